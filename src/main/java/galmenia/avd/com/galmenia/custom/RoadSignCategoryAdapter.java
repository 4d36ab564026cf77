/*
 * List adapter for road sign categories. Each row shows the category title and up to three sample
 * sign bitmaps taken from the category's first, second and third sign.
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

import galmenia.avd.com.galmenia.model.RoadSign;

public class RoadSignCategoryAdapter extends ArrayAdapter<RoadSign> {
    private final Context context;
    private final RoadSign[] categories;
    public RoadSignCategoryAdapter(Context context, RoadSign[] categories) {
        super(context, R.layout.road_sign_category_item, categories);
        this.context = context;
        this.categories = categories;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated per call, so image views left unset keep whatever the layout
        // defines.
        View rowView= inflater.inflate(R.layout.road_sign_category_item, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.description);
        ImageView imageView1 = (ImageView) rowView.findViewById(R.id.icon1);
        ImageView imageView2 = (ImageView) rowView.findViewById(R.id.icon2);
        ImageView imageView3 = (ImageView) rowView.findViewById(R.id.icon3);

        textView.setText(categories[position].getTitle());
        // Each sign slot is optional: a null sign leaves its image view untouched. A category with
        // only one sign, for example, fills icon1 only.
        if (categories[position].getFirstSign() != null) {
            imageView1.setImageBitmap(categories[position].getFirstSign().getBitmap(context));
        }
        if (categories[position].getSecondSign() != null) {
            imageView2.setImageBitmap(categories[position].getSecondSign().getBitmap(context));
        }
        if (categories[position].getThirdSign() != null) {
            imageView3.setImageBitmap(categories[position].getThirdSign().getBitmap(context));
        }
        return rowView;
    }
}
