/*
 * Builds one list row per help image, showing its subtitle beside its bitmap, for use in list
 * views over a fixed array.
 */
package galmenia.avd.com.galmenia.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.HelpImage;

public class RoadSignAdapter extends ArrayAdapter<HelpImage> {
    private final Context context;
    private final HelpImage[] signs;
    public RoadSignAdapter(Context context, HelpImage[] signs) {
        super(context, R.layout.road_sign_item, signs);
        this.context = context;
        this.signs = signs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call; convertView is not reused.
        View rowView= inflater.inflate(R.layout.road_sign_item, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.description);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        textView.setText(signs[position].getSubtitle());
        // The bitmap is fetched through getBitmap each time a row is built.
        imageView.setImageBitmap(signs[position].getBitmap(context));

        return rowView;
    }
}
