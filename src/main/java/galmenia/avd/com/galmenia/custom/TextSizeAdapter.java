/*
 * Array adapter that restyles each row produced by the default ArrayAdapter view, applying a fixed
 * text size, black text and a fixed row height. It works with either a List or an array of items.
 */
package galmenia.avd.com.galmenia.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.List;

public class TextSizeAdapter<T> extends ArrayAdapter<T> {

    public TextSizeAdapter(Context context, int textViewResourceId,   List<T> objects) {
        super(context, textViewResourceId, objects);
    }

    public TextSizeAdapter(Context context, int textViewResourceId, T[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the Item from ListView
        View view = super.getView(position, convertView, parent);

        // Initialize a TextView for ListView each Item
        TextView tv = (TextView) view;

        // If the TextView object is not null
        if (tv != null) {
            // getDimension already returns pixels for the current density, so the size is set in
            // PX units to avoid scaling it a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getResources().getDimension(R.dimen.textview_textsize));
            tv.setTextColor(Color.BLACK);
            // 41dp converted to pixels and truncated by the cast, e.g. 41 × 2.0 density gives 82
            // px, 41 × 1.5 gives 61 px.
            int mHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, tv.getResources().getDisplayMetrics());
            tv.setHeight(mHeightPixels);
            tv.setMinimumHeight(mHeightPixels);
        }

        // Return the view
        return view;
    }
}
