/*
 * Shows a single-choice list whose contents are chosen by an int extra holding a string resource
 * id, and returns the tapped entry to the caller as an Intent result before closing. onCreate
 * styles the screen from AppConfig's brand and uses the extra both as the header text and as the
 * switch key. Each case fills exactly one of the option arrays, and that array backs the ListView
 * adapter. The click listener checks the arrays in a fixed order and reads the tapped index from
 * the first one that is set, so each case must fill one array and leave the others null.
 */
package galmenia.avd.com.galmenia.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import galmenia.avd.com.galmenia.custom.TextSizeAdapter;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.Brand;
import galmenia.avd.com.galmenia.model.CauseCatalog;
import galmenia.avd.com.galmenia.model.Option;
import galmenia.avd.com.galmenia.model.OptionCatalog;
import galmenia.avd.com.galmenia.model.ServiceItem;
import galmenia.avd.com.galmenia.search.filter.FilterAdapter;
import galmenia.avd.com.galmenia.search.fillingStationSearch.FuelBrandIcons;

public class PickerActivity extends android.support.v7.app.AppCompatActivity {

    //Views
    private ListView listView;
    private TextView header;

    //Extras
    private int headline;

    //Picker options
    private String[] items = null;
    private Option[] accidents = null;
    private Brand[] brands = null;
    private ServiceItem[] serviceItems = null;
    /**
     * Filled only for the registration-date case, with the newest year first.
     */
    private Integer[] years = null;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Plays the slide-right exit animation after the default back handling has finished the
        // activity.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onPause() {
        // Setting the exit animation here as well covers the path where the screen closes through
        // finish() after a selection rather than through back.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        // Slide-left entry animation, paired with the slide-right exit in onBackPressed and
        // onPause.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        ((RelativeLayout) findViewById(R.id.picker)).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // The layout draws its own header, so the support action bar is hidden when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // brand.backgroundColor is parsed as a hex colour after a "#" prefix. Color.parseColor throws
        // IllegalArgumentException if it is not a valid colour string.
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // Brands flagged darkForeground get black header text, and all others get white.
        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) findViewById(R.id.pickerHeader)).setTextColor(Color.BLACK);
        } else {
            ((TextView) findViewById(R.id.pickerHeader)).setTextColor(Color.WHITE);
        }

        //ListView
        listView = (ListView) findViewById(R.id.listView_picker);
        // Runs on each row tap: it builds a result Intent from the tapped entry, sets RESULT_OK
        // and finishes. If no array is set, finish() still runs without setResult, so the caller
        // gets the default cancelled result.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultIntent;

                //Picker contains strings
                if (items != null) {
                    // position indexes the same array that was handed to the adapter, so row n
                    // maps to items[n].
                    String select = items[position];
                    resultIntent = new Intent();
                    resultIntent.putExtra(PickerActivity.this.getString(R.string.picker_content), select);

                    // Clearing the array means a second tap that arrives before the screen closes
                    // finds no array set, only calls finish() again, and leaves the first result
                    // in place.
                    items = null;
                    PickerActivity.this.setResult(RESULT_OK, resultIntent);
                }
                //Picker contains integers
                else if (years != null) {
                    Integer select = years[position];
                    resultIntent = new Intent();
                    // Years go back as strings under the same picker_content key, so callers read
                    // them the same way as the string lists.
                    resultIntent.putExtra(PickerActivity.this.getString(R.string.picker_content), select.toString());

                    years = null;
                    PickerActivity.this.setResult(RESULT_OK, resultIntent);
                }
                else if (brands != null) {
                    Brand selectedBrand = brands[position];
                    resultIntent = new Intent();

                    resultIntent.putExtra(PickerActivity.this.getString(R.string.picker_content), selectedBrand.name);
                    // Brand results add the numeric id under picker_content2 next to the display
                    // name.
                    resultIntent.putExtra(PickerActivity.this.getString(R.string.picker_content2), selectedBrand.id.intValue());

                    brands = null;
                    PickerActivity.this.setResult(RESULT_OK, resultIntent);
                } else if (accidents != null ) {
                    Option selectedOption = accidents[position];
                    resultIntent = new Intent();

                    // Accident-type results carry only the option id, with no display text.
                    resultIntent.putExtra(PickerActivity.this.getString(R.string.picker_content), selectedOption.id);

                    brands = null;
                    PickerActivity.this.setResult(RESULT_OK, resultIntent);
                }
                //Picker contains services
                else if (serviceItems != null) {
                    ServiceItem selectedOption = serviceItems[position];
                    resultIntent = new Intent();

                    resultIntent.putExtra(PickerActivity.this.getString(R.string.picker_content), selectedOption.name);
                    resultIntent.putExtra(PickerActivity.this.getString(R.string.picker_content2), selectedOption.id.intValue());
                    // Service results carry the name, the id and the item's zielorte under the
                    // three content keys.
                    resultIntent.putExtra(PickerActivity.this.getString(R.string.picker_content3), selectedOption.zielorte);

                    serviceItems = null;
                    PickerActivity.this.setResult(RESULT_OK, resultIntent);
                }
                finish();
            }
        });

        //TextView
        header = (TextView) findViewById(R.id.pickerHeader);

        if (AppConfig.getInstance().brand.darkForeground) {
            header.setTextColor(Color.BLACK);
        } else {
            header.setTextColor(Color.WHITE);
        }

        // The extras must be present and hold the picker_headline int; a missing key reads as 0,
        // and getString(0) then throws Resources.NotFoundException.
        headline = getIntent().getExtras().getInt(getString(R.string.picker_headline));
        header.setText(getString(headline));

        Resources resources = getResources();

        // Each case fills one array and sets a matching adapter; the default case leaves every
        // array null and the list without an adapter.
        switch (headline) {
            case R.string.PICKER_TITLE_ACCIDENTTYPE:
                // Copies OptionCatalog.options into an array sized to match the list.
                accidents = OptionCatalog.options.toArray(new Option[OptionCatalog.options.size()]);

                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, accidents));
                break;

            case R.string.PICKER_TITLE_COLOR:
                items = resources.getStringArray(R.array.PICKER_COLOR);
                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, items));
                break;

            case R.string.PICKER_TITLE_CAUSE:
                CauseCatalog catalog = new CauseCatalog();
                // CauseCatalog returns Brand objects, so causes take the brands branch on tap and
                // return both name and id.
                brands = catalog.getCauses(this);

                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, brands));
                break;

            case R.string.PICKER_TITLE_WEIGHT:
                items = resources.getStringArray(R.array.PICKER_WEIGHT);
                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, items));
                break;

            case R.string.PICKER_TITLE_DRIVE:
                items = resources.getStringArray(R.array.PICKER_TRANSMISSION);
                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, items));
                break;

            case R.string.PICKER_TITLE_FUEL:
                items = resources.getStringArray(R.array.PICKER_FUEL);
                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, items));
                break;

            case R.string.PICKER_TITLE_FUEL_BRAND:
                items = resources.getStringArray(R.array.PICKER_FUELBRAND);
                // Runs parallel to items: brandIcons[y] holds the icon resource for items[y], and
                // FilterAdapter pairs the two by index.
                Integer[] brandIcons = new Integer[items.length];
                for (int y = 0; y < items.length; ++y) {
                    brandIcons[y] = FuelBrandIcons.getBrandIconRes(items[y]);
                }

                listView.setAdapter(new FilterAdapter(this, items, brandIcons));
                break;

            case R.string.PICKER_TITLE_FUEL_CARD:
                items = resources.getStringArray(R.array.PICKER_FUELCARD);
                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, items));
                break;

            case R.string.PICKER_TITLE_FUEL_TYPE:
                items = resources.getStringArray(R.array.PICKER_FUELTYPE);
                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, items));
                break;

            case R.string.PICKER_TITLE_REGISTRATIONDATE:
                List<Integer> yearsList = new ArrayList<>();
                int startYear = Calendar.getInstance().get(Calendar.YEAR);

                // Counts down from the current year to 1899 inclusive, so position 0 is the
                // current year and a current year Y gives Y − 1898 rows.
                for (int i = startYear; i >= 1899; --i) {
                    yearsList.add(i);
                }
                years = new Integer[yearsList.size()];
                yearsList.toArray(years);
                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, years));
                break;

            case R.string.PICKER_TITLE_SERVICE:
                // This copies the service list at creation, so later changes to
                // breakdown.helpList are not shown.
                serviceItems = AppConfig.getInstance().breakdown.helpList.toArray(new ServiceItem[AppConfig.getInstance().breakdown.helpList.size()]);
                listView.setAdapter(new TextSizeAdapter<>(this, android.R.layout.simple_list_item_1, serviceItems));
                break;

            default:
                break;
        }
    }
}
