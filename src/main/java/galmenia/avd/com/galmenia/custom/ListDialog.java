/*
 * Dialog that shows a titled list from a caller-supplied adapter, with a brand-coloured separator
 * under the header. The caller sets the item click listener, then shows the dialog; onCreate
 * attaches adapter and listener to the list view.
 */
package galmenia.avd.com.galmenia.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;

public class ListDialog extends Dialog {
    public Activity activity;
    public TextView headerView;
    ListAdapter adapter;
    String title;
    ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;

    public ListDialog(Activity a, String title, ListAdapter adapter) {
        super(a);
        this.activity = a;
        this.title = title;
        this.adapter = adapter;
    }

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_listview);
        headerView = (TextView) findViewById(R.id.txtHeader);
        headerView.setText(title);
        listView = (ListView) findViewById(R.id.lvBody);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Needs a non-null configuration and brand. The background colour is stored without '#'
        // and is prefixed before parsing.
        if (AppConfig.getInstance().brand.darkForeground) {
            findViewById(R.id.separator).setBackgroundColor(Color.BLACK);
        } else {
            findViewById(R.id.separator).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        }
    }
}
