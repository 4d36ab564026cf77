/*
 * Fills a list with text rows, each with an optional icon, inflated from listitem_filter.
 * Descriptions and icons are matched by position, and the descriptions array passed to the
 * superclass sets the row count.
 */
package galmenia.avd.com.galmenia.search.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.Arrays;
import java.util.List;

public class FilterAdapter extends ArrayAdapter<String> {

    private List<String> descriptions;
    private List<Integer> icons;
    private Context context;

    /**
     * @param icons this list will be omitted if it is null
     */
    public FilterAdapter(Context context,String[] descriptions, Integer[] icons){
        // When icons is null the field stays null and every row hides its icon. When it is given,
        // it must have at least as many entries as descriptions, or getView throws for the rows
        // beyond its end.
        super(context, android.R.layout.select_dialog_item, descriptions);
        if(icons!=null) this.icons = Arrays.asList(icons);
        this.context=context;
        this.descriptions = Arrays.asList(descriptions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.listitem_filter, parent, false);
        TextView textView = (TextView) row.findViewById(R.id.description);
        ImageView imageView = (ImageView) row.findViewById(R.id.icon);

        if(icons!=null && icons.get(position)!=null){
            imageView.setImageResource(icons.get(position));
        }else{
            // INVISIBLE rather than GONE keeps the icon's space, so text stays aligned across rows
            // with and without icons.
            imageView.setVisibility(View.INVISIBLE);
        }
        textView.setText(descriptions.get(position));
        return row;
    }
}
