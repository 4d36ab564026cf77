/*
 * Lists stored addresses from AddressCatalog and, when one is tapped, writes its fields into the
 * app preferences under the map-view address keys, then closes with RESULT_SELECTED. The back
 * button closes with RESULT_BACK instead. loadLabels builds labels in the same order as addresses,
 * so a list position maps straight to addresses.get(position). onCreate binds views before
 * colouring the header, and creates countryLookup before the list gets its adapter, so it exists
 * before any tap reaches saveAddress.
 */
package galmenia.avd.com.galmenia.breakdown;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.List;

import galmenia.avd.com.galmenia.model.AddressData;
import galmenia.avd.com.galmenia.model.AddressCatalog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.AddressFormatter;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class TargetLocationActivity extends AppCompatActivity {
    /**
     * Result codes the caller receives: 200 when the user went back, 201 when an address was
     * stored.
     */
    public static int RESULT_BACK = 200;
    public static int RESULT_SELECTED = 201;
    /**
     * One label per address, at the same index as in addresses.
     */
    private List<String> labels;
    private TextView headerView;
    private ListView locationList;
    private List<AddressData> addresses;
    /**
     * Turns an address's country name into an ISO code in saveAddress.
     */
    private AddressFormatter countryLookup;


    /**
     * Colours each row with the brand background and a black or white text colour, reading
     * AppConfig for every row.
     */
    public class LocationAdapter extends ArrayAdapter<String> {

        LocationAdapter(Context context, int textViewResourceId, List<String> strings) {
            super(context, textViewResourceId, strings);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // The base adapter inflates or reuses the row and sets the label; simple_list_item_1
            // puts that text in android.R.id.text1.
            final View vi = super.getView(position, convertView, parent);

            vi.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            final TextView text = (TextView) vi.findViewById(android.R.id.text1);
            text.setTextColor(AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE);
            return vi;
        }
    }

    /**
     * Contact person, phone and company name are written only when non-empty, so an earlier stored
     * value stays under those keys when the address lacks one; equals is called on them, so they
     * must not be null. Street, zip code, city and country code are always written.
     */
    private void saveAddress(AddressData address) {
        if(!address.contactPerson.equals("")) {
            AppData.getPreferences(this).edit()
                    .putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ANSPRECHPARTNER), address.contactPerson).apply();
        }
        if(!address.phone.equals("")) {
            AppData.getPreferences(this).edit()
                    .putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_TELEFON), address.phone).apply();
        }
        if(!address.companyName.equals("")) {
            AppData.getPreferences(this).edit()
                    .putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_FIRMA), address.companyName).apply();
        }

        AppData.getPreferences(this).edit()
                .putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_STRASSE), address.street).apply();
        AppData.getPreferences(this).edit()
                .putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_PLZ), address.zipCode).apply();
        AppData.getPreferences(this).edit()
                .putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ORT), address.city).apply();

        // Country name to index, then index to ISO code; the result depends on how
        // AddressFormatter maps that name.
        int id = countryLookup.indexOfCountryName(address.country);
        String iso = countryLookup.getCountryCode(id);
        AppData.getPreferences(this).edit()
                .putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_LANDISO), iso).apply();
    }

    private void bindViews() {
        headerView = (TextView) findViewById(R.id.tv_targetLocationHeader);
        locationList = (ListView) findViewById(R.id.lv_targetLocations);
        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The position indexes addresses because labels were built in the same order. A
                // null entry closes with RESULT_BACK and saves nothing.
                AddressData address = addresses.get(position);
                if (address != null) {
                    saveAddress(address);
                    setResult(RESULT_SELECTED);
                } else {
                    setResult(RESULT_BACK);
                }
                finish();
            }
        });
    }

    private void applyTextColor() {
        if (AppConfig.getInstance().brand.darkForeground) {
            headerView.setTextColor(Color.BLACK);
        } else {
            headerView.setTextColor(Color.WHITE);
        }
    }

    /**
     * A label is the company and city when a company is set, otherwise street and city: company
     * "North Depot", city "Kiel" gives "North Depot, Kiel"; an empty company with street "Main St
     * 5" gives "Main St 5, Kiel".
     */
    private void loadLabels() {
        addresses = AddressCatalog.getAddresses(this);
        labels = new ArrayList<>();
        // label: company (if present, otherwise street) and city
        for (int i = 0; i < addresses.size(); ++i) {

            if(addresses.get(i).companyName == null || addresses.get(i).companyName.equals(""))
                labels.add(addresses.get(i).street + ", " + addresses.get(i).city);
            else
                labels.add(addresses.get(i).companyName + ", " + addresses.get(i).city);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity.
        setResult(RESULT_BACK);
        super.onBackPressed();
        // Slide-right animation for leaving, the reverse of the slide-left one used on entry in
        // onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target_locations);

        // Applies the slide-left entry animation for this screen.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        RelativeLayout breakdownlayout = (RelativeLayout) findViewById(R.id.targetLocationsRL);
        breakdownlayout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        StatusBarHelper.setStatusBarColor(this, getResources(),
                findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        bindViews();
        applyTextColor();
        loadLabels();
        // Created before the adapter is set, so a tap can never reach saveAddress while it is
        // still null.
        countryLookup = new AddressFormatter();

        final LocationAdapter arrayAdapter = new LocationAdapter(this,
                android.R.layout.simple_list_item_1, labels);

        locationList.setAdapter(arrayAdapter);
    }
}
