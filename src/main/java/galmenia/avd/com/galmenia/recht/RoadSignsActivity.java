/*
 * Shows the road-sign categories for one selectable country and lets the user download that
 * country's sign data. onCreate styles the screen from the brand config, fills a country picker
 * from the AddressFormatter lists, preselects the country stored in preferences and then calls
 * loadSigns. loadSigns reads cached categories by the displayed country name and, when there are
 * none, offers a download through InfoWebService. The answer arrives in onResponse, which parses
 * the JSON entries into HelpImage objects, stores them in AppData and reloads the list without the
 * popup. The fields countryText and countryIso hold the current country and are shared by all
 * these steps.
 */
package galmenia.avd.com.galmenia.recht;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.HelpImage;
import galmenia.avd.com.galmenia.model.RoadSign;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.custom.RoadSignCategoryAdapter;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.AddressFormatter;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.DialogSpinner;
import pass.common.ResponseCallback;

/**
 * Registers itself as the ResponseCallback for InfoWebService requests; onResponse makes every
 * view change through runOnUiThread, so it does not rely on being called on the UI thread.
 */
public class RoadSignsActivity extends AppCompatActivity implements ResponseCallback {

    private ListView signsList;
    private TextView countryText;
    private ImageView countryIcon;
    /**
     * Code of the selected country, used as the iso extra for RoadSignDetailActivity and as the
     * key for the download timestamp. The category lookup and the download request use the name
     * shown in countryText instead.
     */
    private String countryIso;
    private DialogSpinner countryPicker;
    private AddressFormatter countryHelper = new AddressFormatter();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // override closing transition
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_signs);
        // override opening transition
        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);

        // set backgroundcolor
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.roadSigns);
        // backgroundColor is stored without a leading hash, so one is prepended before parsing,
        // e.g. 1A2B3C becomes #1A2B3C; a malformed value makes parseColor throw.
        relativeLayout.setBackgroundColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        // The action bar is hidden because the layout supplies its own header line.
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        // color statusbar if possible
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // set headerline to black if brand.darkText is true
        if (AppConfig.getInstance().brand.darkForeground){
            ((TextView) findViewById(R.id.roadSignsHeader)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.tv_countryHeader)).setTextColor(Color.BLACK);
            ((ImageView) findViewById(R.id.ivRefresh)).setColorFilter(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        } else {
            ((TextView) findViewById(R.id.roadSignsHeader)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.tv_countryHeader)).setTextColor(Color.WHITE);
            ((ImageView) findViewById(R.id.ivRefresh)).setColorFilter(Color.WHITE);
        }

        countryText = (TextView) findViewById(R.id.tv_country);
        countryIcon = (ImageView) findViewById(R.id.iv_country);

        // create list adapter for spinner
        countryPicker = new DialogSpinner(this, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row, an index into the same AddressFormatter lists that
                // buildCountryItems walked, so flag, name and code all belong to one country.
                countryIcon.setImageResource(countryHelper.getFlagResId(which));
                countryText.setText(countryHelper.getCountryName(which));
                countryIso = countryHelper.getCountryCode(which);
                // Passing true lets loadSigns offer a download when the newly chosen country has
                // no cached categories.
                loadSigns(true);
            }
        });
        // The from keys must match the keys that buildCountryItems writes, and
        // CountrySpinnerAdapter.getView reads them under the same names.
        CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(this, buildCountryItems(), R.layout.country_spinner_view,
                new String[]{"Icon", "Name"},
                new int[]{R.id.country_spinner_image, R.id.country_spinner_text});
        countryPicker.setAdapter(adapter);

        // get default iso for sign preselection
        String signDefaultIso = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_LANDISO), "de");

        // preselect country for signs
        int countryIndex = countryHelper.indexOfCode(signDefaultIso);
        // select matching country
        countryIso = countryHelper.getCountryCode(countryIndex);
        // The country comes from the saved map address ISO in preferences, or de when none is
        // stored; its one index selects the code, flag and name together.
        countryIcon.setImageResource(countryHelper.getFlagResId(countryIndex));
        countryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping either the flag or the country name opens the same picker dialog.
                countryPicker.performClick();
            }
        });
        countryText.setText(countryHelper.getCountryName(countryIndex));
        countryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryPicker.performClick();
            }
        });

        // load sign categories for country
        signsList = (ListView) findViewById(R.id.roadSignsSelection);

        findViewById(R.id.ivRefresh).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                final ConfirmDialog confirmDialog = new ConfirmDialog(RoadSignsActivity.this,
                        RoadSignsActivity.this.getResources().getString(R.string.POPUP_HINT_TITLE),
                        RoadSignsActivity.this.getResources().getString(R.string.POPUP_DOWNLOAD_SIGN_DATA),
                        RoadSignsActivity.this.getResources().getString(R.string.POPUP_BUTTON_NO),
                        RoadSignsActivity.this.getResources().getString(R.string.POPUP_BUTTON_YES));
                confirmDialog.setNoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setYesListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Emptying the list first keeps the old categories off screen while the
                        // download runs; onResponse hides the progress bar again.
                        RoadSignCategoryAdapter adapter = new RoadSignCategoryAdapter(RoadSignsActivity.this, new RoadSign[]{});
                        signsList.setAdapter(adapter);
                        findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
                        // start request service to load data
                        InfoWebService webService = new InfoWebService(RoadSignsActivity.this);
                        // The code is derived from the displayed name rather than from countryIso
                        // and is upper-cased, so a country whose code is de is requested as DE.
                        webService.requestRoadSigns(RoadSignsActivity.this, RoadSignsActivity.this.countryHelper.getCountryCode(RoadSignsActivity.this.countryHelper.indexOfCountryName(RoadSignsActivity.this.countryText.getText().toString())).toUpperCase());
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        });

        loadSigns(true);
    }

    private void loadSigns(boolean withPopup){
        // Categories are looked up by the displayed country name, so countryText must already be
        // set, as onCreate and the picker listener ensure before calling here.
        final RoadSign[] signs = AppData.getInstance().getCategories(countryText.getText().toString());
        // withPopup is false after a download, so an empty result then shows an empty list instead
        // of prompting for the download again.
        if (signs.length == 0 && withPopup){
            final ConfirmDialog confirmDialog = new ConfirmDialog(this,
                getResources().getString(R.string.POPUP_HINT_TITLE),
                getResources().getString(R.string.POPUP_DOWNLOAD_SIGN_DATA),
                getResources().getString(R.string.POPUP_BUTTON_NO),
                getResources().getString(R.string.POPUP_BUTTON_YES));
            confirmDialog.setNoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.setYesListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
                // start request service to load data
                InfoWebService webService = new InfoWebService(RoadSignsActivity.this);
                webService.requestRoadSigns(RoadSignsActivity.this, RoadSignsActivity.this.countryHelper.getCountryCode(RoadSignsActivity.this.countryHelper.indexOfCountryName(RoadSignsActivity.this.countryText.getText().toString())).toUpperCase());
                confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
        // The adapter is set even when signs is empty. The click listener indexes the same final
        // array, so a row position always maps to the sign that row shows.
        RoadSignCategoryAdapter adapter = new RoadSignCategoryAdapter(this, signs);
        signsList.setAdapter(adapter);
        signsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent roadSignIntent = new Intent(RoadSignsActivity.this, RoadSignDetailActivity.class);
                roadSignIntent.putExtra("cat", signs[position].getCategory());
                // The detail screen receives the category together with countryIso, not the
                // displayed name.
                roadSignIntent.putExtra("iso", countryIso);
                startActivity(roadSignIntent);
            }
        });
    }

    private List<? extends Map<String, ?>> buildCountryItems(){
        // Builds one map per AddressFormatter index, in order, so a list position equals the index
        // the picker listener receives. Each map holds the flag resource id under Icon and the
        // name under Name.
        List<Map<String, Object>> countryItems = new ArrayList<>();
        String countryName;
        Integer flagResId;
        for (int i = 0; i < countryHelper.getCount(); i++) {
            Map<String,Object> object = new HashMap<>();
            flagResId = countryHelper.getFlagResId(i);
            object.put("Icon", flagResId);
            countryName = countryHelper.getCountryName(i);
            object.put("Name", countryName);
            countryItems.add(object);
        }
        return countryItems;
    }

    class CountrySpinnerAdapter extends SimpleAdapter {
        private List<? extends Map<String,?>> entries;
        LayoutInflater inflater;

        public CountrySpinnerAdapter(Context context, List<? extends Map<String,?>> values,
                                     int resource, String[] from, int[] to) {
            super(context, values, resource, from, to);
            entries = values;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View handle, ViewGroup parent) {
            // Reuses the recycled row when one is given; otherwise it inflates a new row with no
            // parent.
            if (handle == null)
                handle = inflater.inflate(R.layout.country_spinner_view, null);

            ImageView imageView = (ImageView) handle.findViewById(R.id.country_spinner_image);
            int r = (Integer) entries.get(position).get("Icon");
            // The flag is set as the view's background rather than its image source; the cast
            // fails if an entry lacks an Integer under Icon.
            imageView.setBackgroundResource(r);

            TextView textView = (TextView) handle.findViewById(R.id.country_spinner_text);
            String t = (String) entries.get(position).get("Name");
            textView.setText(t);

            return handle;
        }
    }

    @Override
    public void onResponse(String reference, boolean ok, Object data) {
        // hide progressbar
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress bar is hidden on the UI thread for every response, failed ones
                // included.
                findViewById(R.id.pbLoading).setVisibility(View.GONE);
            }
        });

        // check if response call for correct instance
        if (reference == "info/Verkehrszeichenkatalog" && ok && data != null) {
            Logger.logInfo(RoadSignsActivity.class.getSimpleName(), "Incoming data: " + data);

            // The timestamp is saved under countryIso before any entry is parsed.
            AppData.getInstance().saveSignTimestamp(this, countryIso);
            // convert json data into signs collection
            JSONArray list = (JSONArray) data;
            final ArrayList<HelpImage> signs = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject entry = list.getJSONObject(i);
                    // An entry is kept only if it has both Verkehrszeichen and Land, and its
                    // nested sign has all five of Bild, Art, Nummer, Bezeichnung and Aktualisiert.
                    // Other entries are logged and skipped, and a JSONException drops only that
                    // one entry.
                    if (entry.has("Verkehrszeichen") && entry.has("Land")) {
                        JSONObject sign = entry.getJSONObject("Verkehrszeichen");
                        if (sign.has("Bild") && sign.has("Art") && sign.has("Nummer") && sign.has("Bezeichnung") && sign.has("Aktualisiert")) {
                            HelpImage s = new HelpImage(this, sign.getString("Nummer"), sign.getString("Art"), sign.getString("Bezeichnung"), sign.getString("Bild"), entry.getString("Land"), sign.getString("Aktualisiert"));
                            signs.add(s);
                        } else {
                            Logger.logInfo(RoadSignsActivity.class.getSimpleName(), "Skipping entry " + i);
                        }
                    } else {
                        Logger.logInfo(RoadSignsActivity.class.getSimpleName(), "Skipping entry " + i);
                    }
                } catch (JSONException e) {
                    // continue with next element
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Storing the signs and reloading run on the UI thread because loadSigns
                    // replaces the list adapter. Passing false avoids a second download prompt if
                    // the new data still yields no categories for the shown name.
                    AppData.getInstance().addSigns(RoadSignsActivity.this, signs);
                    loadSigns(false);
                }
            });
        }
    }
}
