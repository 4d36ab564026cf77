/*
 * Lists the violation categories of the fine catalogue, lets the user narrow them by vehicle type,
 * and opens ViolationDetailActivity or FinesCalculator. onCreate restores the saved filter from
 * AppData, then either requests the catalogue through InfoWebService or, when StationIndex already
 * holds it, calls showViolations at once. onResponse groups the catalogue entries by offence into
 * a new map, publishes it to StationIndex and shows the list on the UI thread.
 * ViolationFilterDialog calls applyFilter, which normalises the choice, saves it and redraws the
 * list, so selectedFilter is the state shared by the saved preference and the list.
 */
package galmenia.avd.com.galmenia.recht;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Station;
import galmenia.avd.com.galmenia.model.StationIndex;
import galmenia.avd.com.galmenia.custom.ViolationsAdapter;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;

/**
 * Violation categories from the fine catalogue, filtered by vehicle type. The catalogue is kept in
 * the static StationIndex.stationsByOffence, so it is downloaded only while that is null.
 */
public class ViolationsActivity extends AppCompatActivity implements ResponseCallback {

    /**
     * Display text of the chosen vehicle filter, or null for no filter; it is restored from
     * AppData and rewritten by applyFilter.
     */
    private String selectedFilter;
    private ListView violationsList;
    private ImageView filterIcon;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // override closing transition
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_violations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_violations);
        // override opening transition
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // set backgroundcolor
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.violations);
        relativeLayout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // color statusbar if possible
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        filterIcon = (ImageView) findViewById(R.id.violationsFilter);
        violationsList = (ListView) findViewById(R.id.violationsSelection);

        // The saved filter sets the icon before the catalogue arrives, so the icon matches the
        // choice while the list is still loading.
        selectedFilter = AppData.getInstance().getViolationFilter(this);
        updateFilterIcon(selectedFilter);

        // set headerline to black if brand.darkText is true
        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) findViewById(R.id.violationsHeader)).setTextColor(Color.BLACK);
            filterIcon.setColorFilter(Color.BLACK);
            ((ImageView) findViewById(R.id.ivCalc)).setColorFilter(Color.BLACK);
        } else {
            ((TextView) findViewById(R.id.violationsHeader)).setTextColor(Color.WHITE);
            filterIcon.setColorFilter(Color.WHITE);
            ((ImageView) findViewById(R.id.ivCalc)).setColorFilter(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        }

        filterIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViolationFilterDialog dialog = new ViolationFilterDialog();
                dialog.setViolationsActivity(ViolationsActivity.this);
                dialog.show(getFragmentManager(), "filterDialog");
            }
        });

        violationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent violationDetailIntent = new Intent(ViolationsActivity.this, ViolationDetailActivity.class);
                // Each row's item is an offence name string, which the detail screen uses both to
                // look up its stations and as its header.
                violationDetailIntent.putExtra("category", (String) violationsList.getItemAtPosition(position));
                startActivity(violationDetailIntent);
            }
        });

        // open fines calculator
        findViewById(R.id.llFinesCalculator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent finesCIntent = new Intent(ViolationsActivity.this, FinesCalculator.class);
                startActivity(finesCIntent);
            }
        });

        // load fine data for menu
        if (StationIndex.stationsByOffence == null) {
            // start request service to load data
            InfoWebService webService = new InfoWebService(this);
            // A download happens only while the static map is null; once it is set, later visits
            // reuse it. The progress bar stays visible until showViolations hides it.
            webService.requestFineCatalog(this);
        } else {
            showViolations();
        }
    }

    private void updateFilterIcon(String filter) {
        Logger.logInfo("info", "Changing filter icon for filter: " + filter);
        // Compares against the localized strings, except for the bus, which is matched by the
        // literal KOM. Anything else, null included, shows the plain filter icon.
        if (getString(R.string.kfz).equals(filter)) {
            filterIcon.setImageResource(R.drawable.icon_pkw);
        } else if (getString(R.string.lkw).equals(filter)) {
            filterIcon.setImageResource(R.drawable.icon_lkw);
        } else if ("KOM".equals(filter)) {
            filterIcon.setImageResource(R.drawable.icon_bus);
        } else if (getString(R.string.fahrrad).equals(filter)) {
            filterIcon.setImageResource(R.drawable.icon_fahrrad);
        } else {
            filterIcon.setImageResource(R.drawable.filter);
        }
    }

    private void showViolations() {
        // null means no filter. A selected filter starts as an empty string and becomes KFZ, LKW
        // or Fahrrad when it matches those strings, so the bus choice KOM reaches getOffenceNames
        // as an empty string.
        String filterType = selectedFilter == null ? null : "";
        if (selectedFilter != null) {
            if (selectedFilter.equals(getString(R.string.kfz))) {
                filterType = "KFZ";
            } else if (selectedFilter.equals(getString(R.string.lkw))) {
                filterType = "LKW";
            } else if (selectedFilter.equals(getString(R.string.fahrrad))) {
                filterType = "Fahrrad";
            }
        }
        // StationIndex.stationsByOffence must be set before this runs; onCreate calls this only in
        // that case, and onResponse only after assigning it.
        ViolationsAdapter adapter = new ViolationsAdapter(ViolationsActivity.this, StationIndex.getOffenceNames(filterType));
        violationsList.setAdapter(adapter);
        // hide progressbar
        findViewById(R.id.pbLoading).setVisibility(View.GONE);
    }

    public void applyFilter(String filterValue) {
        selectedFilter = null;
        // null, empty text and the all entry each clear the filter, so picking all saves null as
        // the preference.
        if (filterValue != null && !filterValue.isEmpty() && !filterValue.equals(getString(R.string.all))) {
            selectedFilter = filterValue;
        }
        // The icon gets the raw choice rather than selectedFilter; in every cleared case it still
        // falls through to the default icon.
        updateFilterIcon(filterValue);
        AppData.getInstance().setViolationFilter(this, selectedFilter);
        Logger.logInfo("info", "Selected Filter: " + selectedFilter);
        showViolations();
    }

    @Override
    public void onResponse(String reference, boolean ok, Object data) {
        // build map
        Map<String, List<Station>> stationsByOffence = new HashMap<>();

        // The reference is not checked, so any response delivered here is parsed as the fine
        // catalogue. When ok is false or data is null, nothing is published and showViolations is
        // not called.
        if (ok && data != null) {

            // convert json data into offences/station map
            JSONArray list = (JSONArray) data;
            int added = 0;
            for (int i = 0; i < list.length(); i++) {
                try {
                    // optJSONObject yields null for an element that is not an object. The
                    // resulting NullPointerException, a non-numeric Punkte that makes parseInt
                    // throw, or a missing Tatbestand for getString all reach the catch below,
                    // which skips only that entry.
                    JSONObject entry = list.optJSONObject(i);
                    Station station = new Station(
                            entry.optString("Tatbestand", ""),
                            entry.optString("Beschreibung", ""),
                            entry.optString("StrafeInEuro", ""),
                            Integer.parseInt(entry.optString("Punkte", "0")),
                            entry.optString("FahrverbotMonate", ""),
                            entry.optString("Mandat", ""));

                    // Stations are grouped under their Tatbestand text and keep catalogue order
                    // within each list; for example, three entries with the same Tatbestand form
                    // one key with a three-element list.
                    if (stationsByOffence.containsKey(entry.getString("Tatbestand"))) {
                        stationsByOffence.get(entry.getString("Tatbestand")).add(station);
                    } else {
                        List<Station> offenceStations = new ArrayList<Station>();
                        offenceStations.add(station);
                        stationsByOffence.put(entry.getString("Tatbestand"), offenceStations);
                    }
                    // added counts only the entries that made it into the map.
                    added++;
                } catch (Exception e) {
                    Logger.logInfo("ViolationsActivity", "Entry could not be added: " + e.getMessage());
                }
            }
            Logger.logInfo("ViolationsActivity", added + " entries added");

            // The map is assigned only after every entry has been parsed. Setting it is what makes
            // later visits skip the download.
            StationIndex.stationsByOffence = stationsByOffence;

            // showViolations changes views, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showViolations();
                }
            });

        }

    }
}
