/*
 * List adapter that shows one row per accident witness with the full name and phone number.
 */
package galmenia.avd.com.galmenia.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.List;

import galmenia.avd.com.galmenia.model.AccidentReport;

public class WitnessAdapter extends ArrayAdapter<AccidentReport.Witness> {
    private final Context context;
    private final List<AccidentReport.Witness> witnesses;

    public WitnessAdapter(Context context, List<AccidentReport.Witness> witnesses) {
        super(context, R.layout.witness_item, witnesses);
        this.context = context;
        this.witnesses = witnesses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.witness_item, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.witnessName);
        TextView textViewPhone = (TextView) rowView.findViewById(R.id.witnessPhone);

        // First and last name are joined with a space; a null part is printed as "null" by string
        // concatenation.
        textView.setText(witnesses.get(position).firstName + " " + witnesses.get(position).lastName);
        textViewPhone.setText(witnesses.get(position).phone);

        return rowView;
    }
}
