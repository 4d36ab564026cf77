/*
 * List adapter for settings entries, each shown with an icon looked up by its title text. The
 * title-to-icon map is built in the constructor from the settings_entries string array.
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

import java.util.HashMap;

public class SettingsAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] entries;
    /**
     * Keys are the localized titles, so entries passed in must match those strings exactly to get
     * an icon.
     */
    private final HashMap<String, Integer> iconByTitle = new HashMap<String, Integer>();

    public SettingsAdapter(Context context, String[] entries) {
        super(context, R.layout.listitem, entries);
        this.context = context;
        this.entries = entries;
        // Requires settings_entries to have at least six items; a shorter array throws
        // ArrayIndexOutOfBoundsException here.
        this.iconByTitle.put(context.getResources().getStringArray(R.array.settings_entries)[0], R.drawable.icon_anmeldung);
        this.iconByTitle.put(context.getResources().getStringArray(R.array.settings_entries)[1], R.drawable.icon_fahrzeug);
        this.iconByTitle.put(context.getResources().getStringArray(R.array.settings_entries)[2], R.drawable.icon_tanken);
        this.iconByTitle.put(context.getResources().getStringArray(R.array.settings_entries)[3], R.drawable.icon_nutzung);
        this.iconByTitle.put(context.getResources().getStringArray(R.array.settings_entries)[4], R.drawable.icon_impressum);
        this.iconByTitle.put(context.getResources().getStringArray(R.array.settings_entries)[5], R.drawable.icon_feedback);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.listitem, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.description);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        // Entries with no mapped title keep their layout space but show no icon, because
        // INVISIBLE, unlike GONE, still takes part in layout.
        if (this.iconByTitle.get(entries[position]) != null) {
            imageView.setImageResource(this.iconByTitle.get(entries[position]));
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
        textView.setText(entries[position]);
        return rowView;
    }
}
