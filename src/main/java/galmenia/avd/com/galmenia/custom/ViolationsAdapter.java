/*
 * List adapter that shows each violation title string in a row of its own layout.
 */
package galmenia.avd.com.galmenia.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avd.galmenia.R;

public class ViolationsAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] items;

    public ViolationsAdapter(Context context, String[] words) {
        super(context, R.layout.listitem, words);
        this.context = context;
        this.items = words;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout passed to super is not used for the rows; this one is inflated fresh on every
        // call.
        View rowView= inflater.inflate(R.layout.listitem_violations_list, parent, false);
        TextView descriptionView = (TextView) rowView.findViewById(R.id.description);

        descriptionView.setText(items[position]);

        return rowView;
    }
}
