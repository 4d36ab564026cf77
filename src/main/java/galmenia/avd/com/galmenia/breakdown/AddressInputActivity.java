/*
 * Collects an address (contact, phone, company, street, ZIP, place and country) and keeps it in
 * the app's shared preferences. restoreAddress fills the fields from the stored keys. The flag
 * icon opens a country dialog, and a pick there updates countryIso and the icon. The search button
 * runs buttonOKPressed, which calls saveAddress only when street, ZIP or place has text. It then
 * reports RESULT_SAVED or RESULT_EMPTY through setResult and closes, while a back press always
 * reports RESULT_EMPTY. onCreate must run initViews before applyTextColor and restoreAddress,
 * because both use the fields and dialog that initViews assigns.
 */
package galmenia.avd.com.galmenia.breakdown;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.AddressFormatter;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class AddressInputActivity extends AppCompatActivity {

    /**
     * Result codes handed to setResult: RESULT_EMPTY when nothing was stored (back press, or
     * street, ZIP and place all blank), RESULT_SAVED after saveAddress has run.
     */
    public static int RESULT_EMPTY = 100;
    public static int RESULT_SAVED = 101;

    private TextView headerView;
    private TextView contactLabel;
    private EditText contactInput;
    private TextView phoneLabel;
    private EditText phoneInput;
    private TextView companyLabel;
    private EditText companyInput;
    private TextView streetLabel;
    private EditText streetInput;
    private TextView zipLabel;
    private EditText zipInput;
    private TextView placeLabel;
    private EditText placeInput;
    /**
     * The click listener of this picker receives the chosen list position, which equals an
     * AddressFormatter index because buildCountryList fills the adapter in index order.
     */
    private pass.common.DialogSpinner countryDialog;
    private AddressFormatter countryLookup = new AddressFormatter();
    /**
     * Code that saveAddress writes; it starts as the stored code read in initViews and changes
     * only when the user picks a row in countryDialog.
     */
    private String countryIso;

    private ImageView countryIcon;

    private Button searchButton;

    /**
     * Looks up every view, wires the search button and flag icon, and builds countryDialog;
     * applyTextColor and restoreAddress dereference the fields set here, so it must run first.
     */
    private void initViews() {
        // Header
        headerView = (TextView) findViewById(R.id.tv_addressHeader);

        // Search button
        searchButton = (Button) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonOKPressed(view);
            }
        });

        // Fields
        contactLabel = (TextView) findViewById(R.id.tv_contact);
        contactInput = (EditText) findViewById(R.id.et_contact);
        phoneLabel = (TextView) findViewById(R.id.tv_phone);
        phoneInput = (EditText) findViewById(R.id.et_phone);
        companyLabel = (TextView) findViewById(R.id.tv_company);
        companyInput = (EditText) findViewById(R.id.et_company);
        streetLabel = (TextView) findViewById(R.id.tv_street);
        streetInput = (EditText) findViewById(R.id.et_street);
        zipLabel = (TextView) findViewById(R.id.tv_countryZIP);
        zipInput = (EditText) findViewById(R.id.et_ZIP);
        placeLabel = (TextView) findViewById(R.id.tv_place);
        placeInput = (EditText) findViewById(R.id.et_place);

        // country combo box
        countryDialog = new pass.common.DialogSpinner(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The position in which is also the AddressFormatter index, so flag and code match
                // the tapped row. countryIcon is assigned further down, but this listener runs
                // only on a pick, after initViews has finished.
                countryIcon.setImageResource(countryLookup.getFlagResId(which));

                countryIso = countryLookup.getCountryCode(which);
            }
        });

        // Create adapter for the country dialog
        CountrySpinnerAdapter ccDialogAdapter = new CountrySpinnerAdapter(this, buildCountryList(),
                R.layout.country_spinner_view,
                new String[] { "Icon", "Name" },
                new int[] { R.id.country_spinner_image, R.id.country_spinner_text });

        countryDialog.setAdapter(ccDialogAdapter);

        // get ISO countryCode
        String iso = AppData.getPreferences(this).getString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_LANDISO), "DE");

        // keep the stored country unless the user picks another one
        countryIso = iso;

        // Turns the stored code back into an index so that the flag for that country is shown.
        int selectedIndex = countryLookup.indexOfCode(iso);

        // Show image for the given position
        countryIcon = (ImageView) this.findViewById(R.id.iv_selectCountry);
        countryIcon.setImageResource(countryLookup.getFlagResId(selectedIndex));

        countryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the flag opens the country dialog, so the icon serves as the visible
                // control of the picker.
                countryDialog.performClick();
            }
        });
    }

    /**
     * Picks one foreground color from the brand configuration and applies it to the header, every
     * label and the search button; the input fields keep the colors from the layout.
     */
    private void applyTextColor(){
        // white text color by default
        int textColor = Color.WHITE;

        // black text color if the configuration asks for it
        if(AppConfig.getInstance().brand.darkForeground) {
            textColor = Color.BLACK;
        }

        headerView.setTextColor(textColor);
        contactLabel.setTextColor(textColor);
        phoneLabel.setTextColor(textColor);
        companyLabel.setTextColor(textColor);
        streetLabel.setTextColor(textColor);
        zipLabel.setTextColor(textColor);
        placeLabel.setTextColor(textColor);

        searchButton.setTextColor(textColor);
    }

    /**
     * Draws each country row from the maps built by buildCountryList, reading the flag resource id
     * under "Icon" and the display name under "Name".
     */
    class CountrySpinnerAdapter extends SimpleAdapter {

        LayoutInflater inflater;
        private List<? extends Map<String, ?>> items;

        CountrySpinnerAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                              String[] from, int[] to) {

            super(context, data, resource, from, to);

            items = data;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only a null convertView is inflated and recycled rows are reused; both paths
            // overwrite image and text, so a reused row never shows the previous country.
            if (convertView == null) {

                convertView = inflater.inflate(
                        R.layout.country_spinner_view,
                        null);
            }

            // buildCountryList stores the "Icon" value as an int resource id boxed as Integer,
            // hence the cast; it is set as the background rather than as image content.
            convertView.findViewById(R.id.country_spinner_image).setBackgroundResource((Integer) items.get(position).get("Icon"));

            ((TextView) convertView.findViewById(R.id.country_spinner_text)).setText((String) items.get(position).get("Name"));

            return convertView;
        }
    }

    /**
     * Builds one map per country in index order 0 to getCount()-1, so a list position
     * equals an AddressFormatter index.
     */
    private List<? extends Map<String, ?>> buildCountryList() {

        int size = countryLookup.getCount();
        List<Map<String, Object>> fillMaps = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;

        for (int i = 0; i < size; i++) {
            map = new HashMap<String, Object>();
            map.put("Icon", countryLookup.getFlagResId(i));
            map.put("Name", countryLookup.getCountryName(i));
            fillMaps.add(map);
        }

        return fillMaps;
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_EMPTY and saves nothing, even when fields were edited.
        setResult(RESULT_EMPTY);
        hideKeyboard();
        super.onBackPressed();
        // transition animation
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null){
            // The decor view's token closes the keyboard whichever field currently has focus.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Logger.logInfo("AdressInputActivity", "hideSoftInputFromWindow");
        }
    }

    /**
     * Save last entered address to shared preferences
     */
    private void saveAddress() {

        // Every value is trimmed. Contact, phone and company are written only when non-empty, so
        // clearing one keeps the previously stored value. Street, ZIP, place and country are
        // always written, so a now blank street replaces an old one.
        String contact = contactInput.getText().toString().trim();
        String telefon = phoneInput.getText().toString().trim();
        String company = companyInput.getText().toString().trim();

        // do not save empty strings
        if (!contact.equals("")) {
            AppData.getPreferences(this).edit().putString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ANSPRECHPARTNER), contact).apply();
        }

        if (!telefon.equals("")) {
            AppData.getPreferences(this).edit().putString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_TELEFON), telefon).apply();
        }

        if (!company.equals("")) {
            AppData.getPreferences(this).edit().putString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_FIRMA), company).apply();
        }

        String street = streetInput.getText().toString().trim();
        String zip = zipInput.getText().toString().trim();
        String place = placeInput.getText().toString().trim();

        AppData.getPreferences(this).edit().putString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_STRASSE), street).apply();
        AppData.getPreferences(this).edit().putString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_PLZ), zip).apply();
        AppData.getPreferences(this).edit().putString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ORT), place).apply();
        // countryIso holds the stored code or the user's last pick, so the country carries over
        // into the next initViews and restoreAddress.
        AppData.getPreferences(this).edit().putString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_LANDISO), countryIso).apply();

    }

    /**
     * Restore last address from shared preferences
     */
    private void restoreAddress() {

        // Missing keys read as empty strings, so a first launch shows blank fields.
        String contact = AppData.getPreferences(this).getString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ANSPRECHPARTNER), "");
        String telefon = AppData.getPreferences(this).getString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_TELEFON), "");
        String company = AppData.getPreferences(this).getString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_FIRMA), "");

        String street = AppData.getPreferences(this).getString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_STRASSE), "");
        String zip = AppData.getPreferences(this).getString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_PLZ), "");
        String place = AppData.getPreferences(this).getString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ORT), "");
        String iso = AppData.getPreferences(this).getString(this.getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_LANDISO), "");

        AddressFormatter countryLookup = new AddressFormatter();
        // Turns the stored code into a list position for the dialog's pre-selection.
        int index = countryLookup.indexOfCode(iso);

        // set pre-selection to last used item
        countryDialog.setSelection(index);

        // Set values
        contactInput.setText(contact);
        phoneInput.setText(telefon);
        companyInput.setText(company);

        streetInput.setText(street);
        zipInput.setText(zip);
        placeInput.setText(place);
    }

    //
    // UI events
    //

    public void buttonOKPressed(View v) {

        // Only street, ZIP and place decide emptiness. With just a phone number typed, allEmpty
        // stays true, the result is RESULT_EMPTY and the phone number is not saved.
        boolean allEmpty = true;
        int ret = RESULT_EMPTY;

        // Check if all fields are empty
        if (!streetInput.getText().toString().trim().equals("")) {
            allEmpty = false;
        }
        if (!zipInput.getText().toString().trim().equals("")) {
            allEmpty = false;
        }
        if (!placeInput.getText().toString().trim().equals("")) {
            allEmpty = false;
        }

        if (allEmpty == true) {
            ret = RESULT_EMPTY;
        } else {
            // Otherwise save and close activity
            saveAddress();
            ret = RESULT_SAVED;
        }

        // Return result
        setResult(ret);

        // Close activity
        hideKeyboard();
        // finish comes after setResult and hideKeyboard, so the result code is already set and the
        // keyboard closes while the window is still attached.
        finish();

        // transition animation
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    //
    // Android life cycle events
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_input);

        // transition animation
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // set toolbar color
        RelativeLayout header = (RelativeLayout) findViewById(R.id.addressInputRL);
        // backgroundColor is expected without the leading '#', e.g. "1A2B3C" becomes "#1A2B3C". A
        // value parseColor cannot read throws IllegalArgumentException.
        int color = Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor);

        header.setBackgroundColor(color);

        // configure the action bar, if present
        if (getSupportActionBar() != null) {
            // Hidden so that only the layout's header RelativeLayout, colored above, shows at the
            // top.
            getSupportActionBar().hide();
        }

        // set color of status bar
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground),
                Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // instantiate all UI element references
        initViews();

        applyTextColor();

        // restore user address
        restoreAddress();
    }

    @Override
    protected void onPause() {
        // Closes the keyboard whenever the activity leaves the foreground, not only on back or
        // search.
        hideKeyboard();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
