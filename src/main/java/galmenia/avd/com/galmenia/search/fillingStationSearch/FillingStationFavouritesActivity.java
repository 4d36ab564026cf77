/*
 * Lists the favourite filling stations held in AppData. onCreate reads optional "lat"/"long"
 * extras. Each onResume rebuilds the list: with a position, distances are recomputed and the
 * stations are sorted nearest first; without one, they are sorted by name and the distance column
 * is blanked. Tapping any part of a row opens FillingStationDetailsActivity with that station
 * under "KEY_FS".
 */
package galmenia.avd.com.galmenia.search.fillingStationSearch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.GeoUtils;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class FillingStationFavouritesActivity extends AppCompatActivity{

    private ListView listView;
    private FavouriteAdapter adapter;
    /**
     * Boxed so that null means no position is known. Bundle.getDouble returns 0.0 for a missing
     * key, so extras without "lat" give 0.0 rather than null.
     */
    private Double latitude, longitude;


    private void setBrandIcon(String brandName, ImageView ivBrand) {
        ivBrand.setImageResource(FuelBrandIcons.getBrandIconRes(brandName));
    }

    /**
     * Overwrites distance on every station in the given list, measured from the current
     * latitude/longitude.
     */
    private void updateDistances(List<FillingStation> fuelList) {
        for (FillingStation filling : fuelList) {
            filling.distance = GeoUtils.distanceKm(latitude, longitude, filling.latitude, filling.longitude);
        }
    }

    /**
     * The adapter is created once and reused; clear followed by addAll replaces its contents on
     * each call. The list from AppData is sorted in place before it is added.
     */
    private void refreshList() {
        if(adapter == null){
            adapter = new FavouriteAdapter(FillingStationFavouritesActivity.this, new ArrayList<FillingStation>());
        }
        adapter.clear();

        List<FillingStation> fuelList = AppData.getInstance().getFillingStations();

        if (longitude == null || latitude == null) {
            // sort by name
            Collections.sort(fuelList, new Comparator<FillingStation>() {
                @Override
                public int compare(FillingStation lhs, FillingStation rhs) {
                    // String.compareTo is case-sensitive and lexicographic, so "Zeta" sorts before
                    // "alpha"; a station with a null name makes the sort throw.
                    return lhs.name.compareTo(rhs.name);
                }
            });

            adapter.setHideDistance(true);

        } else {
            // sort by distance
            updateDistances(fuelList);
            Collections.sort(fuelList, new Comparator<FillingStation>() {
                @Override
                public int compare(FillingStation lhs, FillingStation rhs) {
                    // Ascending, so a station 1.2 km away comes before one 3.5 km away.
                    return Double.compare(lhs.distance, rhs.distance);
                }
            });

            adapter.setHideDistance(false);

        }

        adapter.addAll(fuelList);
        listView.setAdapter(adapter);
        // The adapter is reassigned on every refresh, so the list shows the freshly sorted
        // contents.
        listView.postInvalidate();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filling_station_favourites);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        ((RelativeLayout)findViewById(R.id.fsFavourites)).setBackgroundColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        if (getIntent().getExtras() != null) {
            latitude = getIntent().getExtras().getDouble("lat");
            longitude = getIntent().getExtras().getDouble("long");
        }

        if(AppConfig.getInstance().brand.darkForeground){
            ((TextView)findViewById(R.id.header)).setTextColor(Color.BLACK);
        }else{
            ((TextView)findViewById(R.id.header)).setTextColor(Color.WHITE);
        }

        listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void onPause() {
        // Leaving this screen, including when a details screen opens over it, plays the right-side
        // transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on resume picks up favourites that were toggled in the details screen.
        refreshList();
    }

    /**
     * Keeps its own reference to the list given to ArrayAdapter. clear and addAll change that same
     * list, so items.get(position) follows the adapter's contents.
     */
    private class FavouriteAdapter extends ArrayAdapter<FillingStation> {



        ArrayList<FillingStation> items = new ArrayList<FillingStation>();
        Context context;
        boolean hideDistance = false;


        public FavouriteAdapter(Context _context, ArrayList<FillingStation> _items) {
            super(_context, R.layout.layout_fs_cell, _items);
            context = _context;
            items = _items;
        }


        public void setHideDistance(boolean hide) {
            // Takes effect on the next getView call; refreshList sets it before adding items.
            hideDistance = hide;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.layout_fs_cell, parent,
                    false);

            final TextView txNameVal = (TextView) rowView.findViewById(R.id.textview_fs_cell_name);
            final TextView txDistVal = (TextView) rowView.findViewById(R.id.textview_fs_cell_distance);
            final ImageView ivIcon = (ImageView) rowView.findViewById(R.id.imageview_fs_cell_icon);
            ImageButton ibInfo = (ImageButton) rowView.findViewById(R.id.imagebutton_fs_cell_infoicon);

            final FillingStation station = items.get(position);

            // One listener is shared by the row, the info button and both texts, so a tap anywhere
            // opens the details for this station.
            View.OnClickListener open = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FillingStationFavouritesActivity.this, FillingStationDetailsActivity.class);
                    intent.putExtra("KEY_FS", station);
                    FillingStationFavouritesActivity.this.startActivity(intent);
                }
            };

            rowView.setOnClickListener(open);
            ibInfo.setOnClickListener(open);
            txNameVal.setOnClickListener(open);
            txDistVal.setOnClickListener(open);

            txNameVal.setText(station.name);
            // The distance is concatenated raw, so 3.456789 shows as "3.456789 km", unlike the
            // rounded value on the details screen.
            txDistVal.setText(hideDistance ? "" : station.distance + " km");
            setBrandIcon(station.brand, ivIcon);

            return rowView;
        }
    }
}
