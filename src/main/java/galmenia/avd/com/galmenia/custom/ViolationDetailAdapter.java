/*
 * Builds one detail row per violation entry, showing its description, fine, driving ban and
 * points. Values are formatted for display, and colours follow the brand's foreground setting.
 */
package galmenia.avd.com.galmenia.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.Station;

public class ViolationDetailAdapter extends ArrayAdapter<Station> {
    private final Context context;
    private final Station[] details;

    public ViolationDetailAdapter(Context context, Station[] details) {
        // The layout passed to super is only ArrayAdapter's default; getView inflates its own
        // layout and never uses it.
        super(context, R.layout.listitem, details);
        this.context = context;
        this.details = details;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView= inflater.inflate(R.layout.listitem_violations_detail, parent, false);
        TextView descriptionView = (TextView) rowView.findViewById(R.id.txDescription);
        TextView fineValueView = (TextView) rowView.findViewById(R.id.txFineValue);
        TextView drivingBanValueView = (TextView) rowView.findViewById(R.id.txDrivingBanValue);
        TextView pointsValueView = (TextView) rowView.findViewById(R.id.txPointsValue);

        descriptionView.setText(details[position].getName());

        String fine = details[position].getFine();
        // Drops a trailing ".0" so "120.0" shows as "120"; "120.5" is left unchanged.
        if (fine.endsWith(".0")) {
            fine = fine.substring(0, fine.length() - 2);
        }
        // An empty fine shows "-" instead of a euro amount.
        fineValueView.setText(!fine.isEmpty() ? fine + " €" : "-");

        drivingBanValueView.setText(details[position].getDrivingBan());

        // Zero points shows "-"; any other value is printed as a number.
        pointsValueView.setText(details[position].getPoints() == 0 ? "-" : String.valueOf(details[position].getPoints()));

        // Dark-foreground brands get white text on a black row; others get black on white. Every
        // label and value view is coloured here, since the row is freshly inflated with no earlier
        // styling.
        if (AppConfig.getInstance().brand.darkForeground) {
            descriptionView.setTextColor(Color.WHITE);
            ((TextView) rowView.findViewById(R.id.txFine)).setTextColor(Color.WHITE);
            fineValueView.setTextColor(Color.WHITE);
            ((TextView) rowView.findViewById(R.id.txDrivingBan)).setTextColor(Color.WHITE);
            drivingBanValueView.setTextColor(Color.WHITE);
            ((TextView) rowView.findViewById(R.id.txPoints)).setTextColor(Color.WHITE);
            pointsValueView.setTextColor(Color.WHITE);
            rowView.findViewById(R.id.rlViolationsDetailListitem).setBackgroundColor(Color.BLACK);
        } else {
            descriptionView.setTextColor(Color.BLACK);
            ((TextView) rowView.findViewById(R.id.txFine)).setTextColor(Color.BLACK);
            fineValueView.setTextColor(Color.BLACK);
            ((TextView) rowView.findViewById(R.id.txDrivingBan)).setTextColor(Color.BLACK);
            drivingBanValueView.setTextColor(Color.BLACK);
            ((TextView) rowView.findViewById(R.id.txPoints)).setTextColor(Color.BLACK);
            pointsValueView.setTextColor(Color.BLACK);
            rowView.findViewById(R.id.rlViolationsDetailListitem).setBackgroundColor(Color.WHITE);
        }

        return rowView;
    }
}
