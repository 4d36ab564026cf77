/*
 * Drives the filling station, parking and lawyer searches under Robolectric. Each test grants or
 * withholds the location permission, opens a search from its home tile and feeds position fixes
 * through the shadow LocationManager. Results are awaited by polling with AppStartTest.runUntil
 * plus settle, which alternates looper time with short real sleeps so background requests can post
 * their results. Taps go as raw touch events to row views and to the map view at the projected
 * pixel of a marker. Detail and settings screens are built from the Intents the searches recorded,
 * and their results are handed back with receiveResult.
 */
package galmenia.avd.com.galmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avd.galmenia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.search.fillingStationSearch.FillingStation;
import galmenia.avd.com.galmenia.search.fillingStationSearch.FillingStationDetailsActivity;
import galmenia.avd.com.galmenia.search.fillingStationSearch.FillingStationFavouritesActivity;
import galmenia.avd.com.galmenia.search.fillingStationSearch.FillingStationSearchActivity;
import galmenia.avd.com.galmenia.search.lawyerSearch.LawyerDetailsActivity;
import galmenia.avd.com.galmenia.search.lawyerSearch.LawyerEntry;
import galmenia.avd.com.galmenia.search.lawyerSearch.LawyerSearchActivity;
import galmenia.avd.com.galmenia.search.parkingSpaceSearch.ParkingSpace;
import galmenia.avd.com.galmenia.search.parkingSpaceSearch.ParkingSpaceDetailsActivity;
import galmenia.avd.com.galmenia.search.parkingSpaceSearch.ParkingSpaceSearchActivity;
import galmenia.avd.com.galmenia.settings.FuelActivity;
import galmenia.avd.com.galmenia.utils.PickerActivity;

/**
 * The searches against the online-service stand-in: filling stations (tile 1/4) with fuel filter, details and
 * favourites, parking (tile 1/5) with the payment filter and details, lawyers (tile 2/3) with details and call.
 * The device stands in Köln (50.94, 6.95); the stand-in's data lie around Köln and Bonn.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The device position for most fixes; the tests check lists in nearest-first order from here.
     */
    private static final double LAT = 50.94;
    private static final double LNG = 6.95;

    /**
     * Counts every fix of the run. Each fix is stamped this many seconds ahead of now, so no two
     * fixes share a time even when sent within one millisecond.
     */
    private static int fixes;

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** As a fresh process has them: LocationHelper without location, manager or flags; AppData without fuel filter or favourites. */
    @Before
    public void freshProcess() throws Exception {
        AppStartTest.freshLocationHelper();
        // Reflection walks every field of AppData, static and instance alike. Final fields are
        // skipped because they cannot be set, and primitive ones because Field.set rejects null
        // for them. Static fields take a null receiver, and instance fields are cleared on the
        // current instance.
        for (Field f : AppData.class.getDeclaredFields()) {
            if (Modifier.isFinal(f.getModifiers()) || f.getType().isPrimitive()) continue;
            f.setAccessible(true);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : AppData.getInstance(), null);
        }
        // Every test starts as a free-use user; the reset above does not touch what is stored.
        AppStartTest.saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
    }

    // ------------------------------------------------------------------ helpers

    private static void grantLocation() {
        // Both fine and coarse location are granted. Tests that never call this run without any
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Home screen, tile tap, the search screen as a started activity. */
    private static <T extends Activity> ActivityController<T> openTile(int page, int field, Class<T> cls) throws Exception {
        MainActivity home = AppStartTest.startToHome();
        AppStartTest.tapTile(home, page, field);
        // started checks that the tile started the expected class before setup drives the screen
        // to resumed.
        ActivityController<T> controller = Robolectric.buildActivity(cls, started(home, cls)).setup();
        // the map hands itself over and reports itself loaded, which starts the location service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    private static Intent started(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** The device's position fix. */
    private static void locate(Context context, double lat, double lng) {
        // A GPS fix with 10 m accuracy.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis() + ++fixes * 1000L);
        // The elapsed-realtime stamp is set to now so the fix counts as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the registered listeners; the idle then runs whatever
        // they post.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's rows and for the reload a zoom-out may start to end; returns the names in list order. */
    private static List<String> names(ListView list, int count) throws Exception {
        // First waits for the exact row count, then for the progress bar to hide, settling after
        // each. A reload started by the first rows therefore has to end, and the final assert
        // rejects a reload that changed the count.
        AppStartTest.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        settle();
        View progress = list.getRootView().findViewById(R.id.progressBar);
        if (progress != null) {
            AppStartTest.runUntil(() -> progress.getVisibility() == View.GONE);
            settle();
        }
        assertEquals(count, list.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Object item = list.getAdapter().getItem(i);
            // Any item that is neither a station nor a car park is cast to LawyerEntry.
            names.add(item instanceof FillingStation ? ((FillingStation) item).name
                    : item instanceof ParkingSpace ? ((ParkingSpace) item).name : ((LawyerEntry) item).name);
        }
        return names;
    }

    private static void settle() throws Exception {
        // Five rounds of 100 ms looper time and a 20 ms real sleep give 500 ms of looper time in
        // all, enough for queued map and network callbacks to run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The row view the list draws for a position (its selection shows as a grey background). */
    private static View row(ListView list, int position) {
        // A fresh, unattached view; its background shows whether the adapter marks this position
        // as selected.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int highlightedRow(ListView list) {
        int found = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A ColorDrawable background marks the selected row. The colour must be the grey, at
            // most one row may be marked, and -1 means none is.
            if (row(list, i).getBackground() instanceof ColorDrawable) {
                assertEquals(0xFFDDDDDD, ((ColorDrawable) row(list, i).getBackground()).getColor());
                assertEquals("one highlighted row", -1, found);
                found = i;
            }
        }
        return found;
    }

    /** A finger tap on the visible row of the list at this position. */
    private static void tapRow(ListView list, int position) throws Exception {
        // A touch needs a laid-out child, so the wait is for that child to exist. The child index
        // is the position minus the first visible position.
        AppStartTest.runUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        tap(list.getChildAt(position - list.getFirstVisiblePosition()), 10, 10);
        settle();
    }

    private static void tap(View view, float x, float y) {
        // Down and up at the same point 50 ms apart form a tap, not a long press or a drag.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    private static SupportMapFragment mapFragment(AppCompatActivity activity) {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private static GoogleMap map(AppCompatActivity activity) {
        // A one-element array lets the callback assign the map. The idle delivers the callback,
        // and the result stays null if the map never hands itself over.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment(activity).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Taps the map at the marker standing on this position (dpAbove 20), or at its open info window (dpAbove 70). */
    private static void tapMap(AppCompatActivity activity, LatLng position, int dpAbove) throws Exception {
        // Converts the position to a screen pixel and moves up by dpAbove times the density. For
        // example, at density 2, 70 dp is 140 px above the anchor.
        Point at = map(activity).getProjection().toScreenLocation(position);
        float dp = activity.getResources().getDisplayMetrics().density;
        tap(mapFragment(activity).getView(), at.x, at.y - dpAbove * dp);
        settle();
    }

    /** A finger drags the map until this position stands in its centre. */
    private static void drag(AppCompatActivity activity, LatLng to) {
        // The finger goes down at the centre and lifts at 2·centre − from, moving the map by
        // centre − from so the target ends up in the middle. For example, with the centre at (200,
        // 300) and the target at (260, 300), the finger lifts at (140, 300), 60 px to the left.
        Point from = map(activity).getProjection().toScreenLocation(to);
        Point centre = map(activity).getProjection().toScreenLocation(map(activity).getCameraPosition().target);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            boolean down = action == MotionEvent.ACTION_DOWN;
            // All three events share down time t and event time t + 50; the move already reaches
            // the end point.
            mapFragment(activity).getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, action,
                    down ? centre.x : 2 * centre.x - from.x, down ? centre.y : 2 * centre.y - from.y, 0));
        }
    }

    private static LatLng position(FillingStation station) {
        return new LatLng(station.latitude, station.longitude);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The body of the app's open popup (ConfirmDialog). */
    private static String popup() throws Exception {
        // Waits until a dialog is showing and reads its body text, which assumes the popup layout
        // with txtBody.
        AppStartTest.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.txtBody)).getText().toString();
    }

    /** Picks a row in the picker that the fuel settings start for a result and hands the choice back. */
    private static void pick(FuelActivity fuel, int field, String choice) {
        // Opens the picker for one field and builds it from the Intent the settings screen
        // recorded.
        fuel.findViewById(field).performClick();
        Intent request = started(fuel, PickerActivity.class);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request).setup().get();
        ListView list = picker.findViewById(R.id.listView_picker);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // If several rows match the choice, the last one wins.
            if (choice.equals(String.valueOf(list.getAdapter().getItem(i)))) position = i;
        }
        assertTrue(choice + " offered", position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The pick must finish the picker. Its result code and Intent are then delivered to the
        // settings screen as the system would deliver them.
        assertTrue(picker.isFinishing());
        shadowOf(fuel).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    // ------------------------------------------------------------------ filling stations

    /**
     * The station search sends the fuel type and brand filter: a list nearest first with the price of the fuel, a
     * marker per row; a row tap opens that marker's info window, a marker tap selects its row, the info window opens
     * the details; the fuel settings (diesel, ARAL) reload the list with the brand's station only; back from them
     * the position is followed again.
     */
    @Test
    public void fillingStationsListMarkersAndFuelFilter() throws Exception {
        grantLocation();
        // The controller is kept so the search can be paused and resumed around the settings
        // screen.
        ActivityController<FillingStationSearchActivity> controller = openTile(1, 4, FillingStationSearchActivity.class);
        FillingStationSearchActivity search = controller.get();
        locate(search, LAT, LNG);
        ListView list = search.findViewById(R.id.listView_fss);
        assertEquals(Arrays.asList("Shell Köln-Deutz", "ESSO Station Köln-Ehrenfeld", "JET Köln Bonner Straße",
                "ARAL Tankstelle Aachener Straße"), names(list, 4));
        // A row shows the fuel's label and price, then the distance rounded to one kilometre.
        assertEquals("E5 1.859 € - ca. 2 km", rowText(list, 0, R.id.textview_fs_cell_distance));
        // The pattern allows either rounding of this station's distance.
        assertTrue(rowText(list, 3, R.id.textview_fs_cell_distance), rowText(list, 3, R.id.textview_fs_cell_distance).matches("E5 1\\.839 € - ca\\. (3\\.9|4) km"));
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());

        // row -> marker: the map centres on the station and opens its marker's info window, which opens its details
        FillingStation esso = (FillingStation) list.getAdapter().getItem(1);
        tapRow(list, 1);
        assertEquals(1, highlightedRow(list));
        // Selecting the row must centre the camera exactly on the station, to within 1e-9 degrees.
        assertEquals(esso.latitude, map(search).getCameraPosition().target.latitude, 1e-9);
        assertEquals(esso.longitude, map(search).getCameraPosition().target.longitude, 1e-9);
        // 70 dp above the anchor hits the open info window, which starts the details; the station
        // travels under KEY_FS.
        tapMap(search, position(esso), 70);
        assertEquals("TS-KOE-004", ((FillingStation) started(search, FillingStationDetailsActivity.class).getSerializableExtra("KEY_FS")).id);

        // marker -> row: a tap on the ARAL marker selects its row; its info window opens the ARAL details
        FillingStation aral = (FillingStation) list.getAdapter().getItem(3);
        // 20 dp above hits the marker itself, which selects its row without starting anything.
        tapMap(search, position(aral), 20);
        assertEquals(3, highlightedRow(list));
        tapMap(search, position(aral), 70);
        assertEquals("TS-KOE-001", ((FillingStation) started(search, FillingStationDetailsActivity.class).getSerializableExtra("KEY_FS")).id);
        assertEquals(4, list.getAdapter().getCount());

        // the filter: fuel settings for a result, diesel and ARAL picked, back to the search, which reloads
        search.findViewById(R.id.btnfilter).performClick();
        Intent fuelRequest = started(search, FuelActivity.class);
        // The search is paused while the settings screen is in front, as it would be on a device.
        controller.pause();
        ActivityController<FuelActivity> fuelController = Robolectric.buildActivity(FuelActivity.class, fuelRequest).setup();
        FuelActivity fuel = fuelController.get();
        pick(fuel, R.id.kraftstoff, "diesel");
        pick(fuel, R.id.marke, "ARAL");
        // After a pause and resume the settings screen still shows both choices, so they were
        // stored rather than held only in the views.
        fuelController.pause().resume();
        assertEquals("diesel", text(fuel, R.id.kraftstoff));
        assertEquals("ARAL", text(fuel, R.id.marke));
        fuel.onBackPressed();
        // Back gives RESULT_CANCELED with no data, so the reload on resume must come from the
        // stored filter, not from the result.
        shadowOf(search).receiveResult(fuelRequest, Activity.RESULT_CANCELED, null);
        controller.resume();
        // Only the brand's one station remains, now priced for diesel.
        AppStartTest.runUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("ARAL Tankstelle Aachener Straße"), names(list, 1));
        assertTrue(rowText(list, 0, R.id.textview_fs_cell_distance), rowText(list, 0, R.id.textview_fs_cell_distance).startsWith("Diesel 1.659 € - ca. "));

        // back from the settings the position is followed again: the favourites get the new one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        locate(search, LAT + 0.01, LNG);
        search.findViewById(R.id.ivFavourites).performClick();
        // The favourites screen receives the latest fix's latitude, proving the position is
        // followed again after the settings screen.
        assertEquals(LAT + 0.01, started(search, FillingStationFavouritesActivity.class).getDoubleExtra("lat", 0), 1e-9);
    }

    /**
     * Rows without a fuel type show the price alone. Station details (prices, opening hours, address, distance),
     * navigation to it, the favourite star (on, off), and the favourites listed nearest first with their distance
     * when the search had a position.
     */
    @Test
    public void fillingStationDetailsNavigationAndFavourites() throws Exception {
        grantLocation();
        // An empty fuel id means no fuel type is chosen, so rows show the price alone.
        AppData.getInstance().getFuel().id = ""; // no fuel type chosen
        FillingStationSearchActivity search = openTile(1, 4, FillingStationSearchActivity.class).get();
        locate(search, LAT, LNG);
        ListView list = search.findViewById(R.id.listView_fss);
        names(list, 4);
        assertEquals("1.859 € - ca. 2 km", rowText(list, 0, R.id.textview_fs_cell_distance));

        row(list, 0).findViewById(R.id.imagebutton_fs_cell_infoicon).performClick();
        FillingStationDetailsActivity shell = open(search, FillingStationDetailsActivity.class);
        // The details load after the screen opens; the opening hours text is the last field to
        // arrive.
        AppStartTest.runUntil(() -> text(shell, R.id.hoursText).length() > 0);
        assertEquals("Shell Köln-Deutz", text(shell, R.id.fsName));
        assertEquals("Deutz-Kalker Straße 46", text(shell, R.id.fsStreet));
        assertEquals("50679 Köln", text(shell, R.id.fsCity));
        assertEquals("2 km", text(shell, R.id.fsDistance));
        assertEquals("1.859 €", text(shell, R.id.e5Text));
        assertEquals("1.799 €", text(shell, R.id.e10Text));
        assertEquals("1.679 €", text(shell, R.id.dieselText));
        assertEquals("Mo-Fr\n06:00 bis 22:00\nSa-So\n07:00 bis 22:00\n", text(shell, R.id.hoursText));
        assertEquals(View.GONE, shell.findViewById(R.id.progressBar).getVisibility());

        shell.findViewById(R.id.startNavigation).performClick();
        Intent navigation = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The navigation target is postal code and street joined with +, with walking mode.
        assertEquals("google.navigation:q=50679+Deutz-Kalker+Straße+46&mode=w", navigation.getData().toString());

        assertEquals(R.drawable.nonfavourite, starIcon(shell));
        shell.findViewById(R.id.ivFavourite).performClick();
        assertEquals(R.drawable.favourite, starIcon(shell));

        // open-all-day hours, and a star set then taken back
        for (int position : new int[] {1, 2, 3}) {
            row(list, position).findViewById(R.id.imagebutton_fs_cell_infoicon).performClick();
            FillingStationDetailsActivity details = open(search, FillingStationDetailsActivity.class);
            AppStartTest.runUntil(() -> text(details, R.id.hoursText).length() > 0);
            details.findViewById(R.id.ivFavourite).performClick();
            if (position == 1) {
                assertEquals("Mo-So\nganztägig geöffnet\n", text(details, R.id.hoursText));
            }
            if (position == 2) {
                details.findViewById(R.id.ivFavourite).performClick();
                assertEquals(R.drawable.nonfavourite, starIcon(details));
            }
        }
        // the favourites are stored: a new process reads them back
        freshProcessKeepingPrefs();
        assertEquals(3, AppData.getInstance().getFillingStations().size());

        search.findViewById(R.id.ivFavourites).performClick();
        ActivityController<FillingStationFavouritesActivity> favourites = Robolectric.buildActivity(
                FillingStationFavouritesActivity.class, started(search, FillingStationFavouritesActivity.class)).setup();
        ListView favList = favourites.get().findViewById(R.id.listView);
        assertEquals(Arrays.asList("Shell Köln-Deutz", "ESSO Station Köln-Ehrenfeld", "ARAL Tankstelle Aachener Straße"), names(favList, 3));
        // The favourites screen computes distances from the search's position; the pattern allows
        // either rounding.
        assertTrue(rowText(favList, 2, R.id.textview_fs_cell_distance), rowText(favList, 2, R.id.textview_fs_cell_distance).matches("(3\\.9|4\\.0) km"));

        // a favourite taken back on its details is gone from the list on return
        row(favList, 0).performClick();
        // The favourites screen is paused while the details are in front, so its resume below
        // triggers the refresh.
        favourites.pause();
        FillingStationDetailsActivity again = open(favourites.get(), FillingStationDetailsActivity.class);
        // The first favourite by distance is the station with id TS-KOE-002.
        assertEquals("TS-KOE-002", ((FillingStation) again.getIntent().getSerializableExtra("KEY_FS")).id);
        assertEquals(R.drawable.favourite, starIcon(again));
        // Taking the star back and returning must drop the station from the list on resume.
        again.findViewById(R.id.ivFavourite).performClick();
        again.onBackPressed();
        favourites.resume();
        assertEquals(Arrays.asList("ESSO Station Köln-Ehrenfeld", "ARAL Tankstelle Aachener Straße"), names(favList, 2));
    }

    // ------------------------------------------------------------------ parking

    /**
     * Parking nearest first; the payment filter dialog's row "Sparkasse" sends the network filter and narrows the
     * list to that network, each row with its card icon (the radius widening until two are found), "Alle" sends
     * none; the details show free places and fee; the map dragged to Bonn loads the car parks there; the dialog
     * re-created by a turn of the screen still filters.
     */
    @Test
    public void parkingListPaymentFilterAndDetails() throws Exception {
        grantLocation();
        ActivityController<ParkingSpaceSearchActivity> controller = openTile(1, 5, ParkingSpaceSearchActivity.class);
        // Leaving and returning before any fix must not stop the screen from searching once the
        // fix comes.
        controller.pause().resume(); // left and back before the position came
        ParkingSpaceSearchActivity search = controller.get();
        locate(search, LAT, LNG);
        ListView list = search.findViewById(R.id.listView_pss);
        assertEquals(Arrays.asList("Parkhaus Neumarkt-Galerie", "Parkhaus Dom", "Tiefgarage Rheinauhafen", "P+R Weiden West"), names(list, 4));
        assertEquals("ca. 0.48 km", rowText(list, 0, R.id.textview_ps_cell_distance));

        // Row 3 of the filter is the card network; the list narrows to that network's two car
        // parks.
        filterRow(search, 3, "Sparkasse");
        AppStartTest.runUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Parkhaus Neumarkt-Galerie", "Parkhaus Markt"), names(list, 2));
        for (int i = 0; i < 2; i++) {
            ImageView icon = row(list, i).findViewById(R.id.imageview_ps_cell_icon);
            assertEquals(R.drawable.cardservice_sp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Row 0 clears the filter, and all four car parks return.
        filterRow(search, 0, "Alle");
        AppStartTest.runUntil(() -> list.getAdapter().getCount() == 4);

        row(list, 1).findViewById(R.id.imagebutton_ps_cell_infoicon).performClick();
        ParkingSpaceDetailsActivity dom = open(search, ParkingSpaceDetailsActivity.class);
        // The details load after opening; the free-places text arrives last.
        AppStartTest.runUntil(() -> text(dom, R.id.freeText).length() > 0);
        assertEquals("Freie Plätze: 112 von 600", text(dom, R.id.freeText));
        assertEquals("3,50 € je Stunde, Tageshöchstsatz 30,00 €", text(dom, R.id.priceText));
        assertEquals("Parkhaus Dom", text(dom, R.id.psName));
        assertEquals("Trankgasse 3", text(dom, R.id.psStreet));
        assertEquals("50667 Köln", text(dom, R.id.psCity));
        // The pattern allows either rounding of the distance.
        assertTrue(text(dom, R.id.psDistance), text(dom, R.id.psDistance).matches("Entfernung: ca\\. 0\\.(59|60) km"));
        assertEquals(View.GONE, dom.findViewById(R.id.progressBar).getVisibility());

        // the map dragged to Bonn at the same zoom: the car parks there
        drag(search, new LatLng(50.735, 7.1028));
        assertEquals(Arrays.asList("Parkhaus Markt", "Parkhaus Friedensplatz", "Parkhaus Bahnhof", "Parkplatz Rheinaue"), names(list, 4));

        // the screen turns while the filter dialog is open; its re-created rows still filter
        search.findViewById(R.id.btnfilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView turned = controller.recreate().get().findViewById(R.id.listView_pss);
        names(turned, 4);
        filterRow(null, 3, "Sparkasse");
        assertEquals(Arrays.asList("Parkhaus Neumarkt-Galerie", "Parkhaus Markt"), names(turned, 2));
    }

    /** Opens the parking filter dialog (unless search is null: it is open) and taps a row. */
    private static void filterRow(ParkingSpaceSearchActivity search, int position, String label) throws Exception {
        // A null search means the dialog is already open, so only the row tap is done.
        if (search != null) search.findViewById(R.id.btnfilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView rows = dialog.getListView();
        // The filter always offers seven rows; the label check guards the position used.
        assertEquals(7, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(position, null, rows);
        assertEquals(label, ((TextView) row.findViewById(R.id.description)).getText().toString());
        rows.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a row must close the dialog.
        assertFalse(dialog.isShowing());
    }

    // ------------------------------------------------------------------ lawyers

    /**
     * Lawyers nearest first; the details show phone and e-mail; the call icon asks, then asks for the call
     * permission: refused it opens the dialler, granted it calls. A lawyer without phone has no call icon. The map
     * dragged to Bonn loads the lawyers there.
     */
    @Test
    public void lawyersListDetailsAndCall() throws Exception {
        grantLocation();
        // Leaving and returning before any fix must not stop the screen from searching once the
        // fix comes.
        LawyerSearchActivity search = openTile(2, 3, LawyerSearchActivity.class).pause().resume().get(); // left and back before the position came
        locate(search, LAT, LNG);
        ListView list = search.findViewById(R.id.listView_las);
        assertEquals(Arrays.asList("Kanzlei Hoffmann & Partner", "Rechtsanwältin Dr. Sabine Krüger", "Anwaltsbüro Neumann"), names(list, 3));
        assertEquals("ca. 0.74 km", rowText(list, 0, R.id.textview_la_cell_distance));

        row(list, 0).findViewById(R.id.imagebutton_la_cell_infoicon).performClick();
        LawyerDetailsActivity hoffmann = open(search, LawyerDetailsActivity.class);
        AppStartTest.runUntil(() -> text(hoffmann, R.id.emailText).length() > 0);
        assertEquals("Kanzlei Hoffmann & Partner", text(hoffmann, R.id.laName));
        assertEquals("Hohenzollernring 52", text(hoffmann, R.id.laStreet));
        assertEquals("50672 Köln", text(hoffmann, R.id.laCity));
        assertEquals("Entfernung: ca. 0.74 km", text(hoffmann, R.id.laDistance));
        assertEquals("0221 2578900", text(hoffmann, R.id.telText));
        assertEquals("kontakt@hoffmann-partner.example", text(hoffmann, R.id.emailText));

        // cancelled: nothing is dialled
        hoffmann.findViewById(R.id.ivCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Abbrechen", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertNull(shadowOf(hoffmann).getNextStartedActivity());
        assertNull(shadowOf(hoffmann).getLastRequestedPermission());

        // without the call permission: asked for, refused -> the dialler with the number
        confirmCall(hoffmann);
        // The confirmed call without the permission asks for it with request code 101.
        ShadowActivity.PermissionsRequest asked = shadowOf(hoffmann).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(asked.requestedPermissions));
        // The denial is delivered by hand, because no user answers the request here; the screen
        // then opens the dialler with the number.
        hoffmann.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        Intent dial = shadowOf(hoffmann).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0221 2578900", dial.getData().toString());
        // with the permission: the call itself
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        confirmCall(hoffmann);
        Intent call = shadowOf(hoffmann).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0221 2578900", call.getData().toString());

        row(list, 2).findViewById(R.id.imagebutton_la_cell_infoicon).performClick();
        LawyerDetailsActivity neumann = open(search, LawyerDetailsActivity.class);
        AppStartTest.runUntil(() -> text(neumann, R.id.emailText).length() > 0);
        // With no phone number the call icon is invisible and the phone field is empty.
        assertEquals(View.INVISIBLE, neumann.findViewById(R.id.ivCall).getVisibility());
        assertEquals("", text(neumann, R.id.telText));

        // the map dragged to Bonn at the same zoom: the lawyers there (widened to 20 km)
        drag(search, new LatLng(50.7295, 7.104));
        assertEquals(Arrays.asList("Verkehrsrechtskanzlei am Bonner Talweg", "Rechtsanwälte Berger & Vogt"), names(list, 2));
    }

    private static void confirmCall(Activity details) {
        // Clicks the call icon and confirms with the positive button, then idles so the screen
        // acts on it.
        details.findViewById(R.id.ivCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("Anrufen", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ rules and error paths

    /**
     * Without a position no search is sent and the favourites come sorted by name without distance; the details
     * of a favourite the service no longer knows show the refusal popup, those of a station without opening hours
     * none. Far from every station the search (10 km, then once 25 km) ends in an empty list without popup, the
     * map dragged elsewhere loads that area, and the lawyer and parking searches end at 50 km. Offline a search shows the no-internet popup once, and searches again once online.
     */
    @Test
    public void noPositionEmptyResultsRefusalAndOffline() throws Exception {
        // Loads what is stored first, so the toggles below add to the full set and the save writes
        // all four favourites.
        AppData.getInstance().load(RuntimeEnvironment.getApplication());
        // Favourite TS-KOE-999 is unknown to the service, and one favourite lies outside Köln.
        favourite("TS-KOE-002", "Shell Köln-Deutz", 50.936, 6.9772);
        favourite("TS-KOE-999", "Zapfhaus Alt", 50.93, 6.96);
        favourite("TS-KOE-001", "ARAL Tankstelle Aachener Straße", 50.93668, 6.8939);
        favourite("TS-LEV-001", "OMV Leverkusen", 51.0665, 7.0077);
        AppData.getInstance().saveFillingStations(RuntimeEnvironment.getApplication());

        // No location permission is granted yet, so no fix arrives and no search is sent: the
        // adapter stays null.
        MainActivity home = AppStartTest.startToHome();
        AppStartTest.tapTile(home, 1, 4);
        FillingStationSearchActivity search = Robolectric.buildActivity(FillingStationSearchActivity.class,
                started(home, FillingStationSearchActivity.class)).setup().get();
        settle();
        ListView list = search.findViewById(R.id.listView_fss);
        assertNull(list.getAdapter());

        search.findViewById(R.id.ivFavourites).performClick();
        FillingStationFavouritesActivity favourites = open(search, FillingStationFavouritesActivity.class);
        ListView favList = favourites.findViewById(R.id.listView);
        // Without a position the favourites are sorted by name and their distance text is empty.
        assertEquals(Arrays.asList("ARAL Tankstelle Aachener Straße", "OMV Leverkusen", "Shell Köln-Deutz", "Zapfhaus Alt"), names(favList, 4));
        assertEquals("", rowText(favList, 0, R.id.textview_fs_cell_distance));
        // a station without opening hours
        row(favList, 1).performClick();
        FillingStationDetailsActivity omv = open(favourites, FillingStationDetailsActivity.class);
        AppStartTest.runUntil(() -> text(omv, R.id.e5Text).length() > 0);
        assertEquals("1.869 €", text(omv, R.id.e5Text));
        assertEquals("", text(omv, R.id.hoursText));
        // Row 3 is the unknown favourite. Its details show the refusal popup and hide the progress
        // bar, and the popup is closed before going on.
        row(favList, 3).performClick();
        FillingStationDetailsActivity gone = open(favourites, FillingStationDetailsActivity.class);
        assertEquals(gone.getString(R.string.fs_no_success), popup());
        assertEquals(View.GONE, gone.findViewById(R.id.progressBar).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.txYes).performClick();

        // far from every station (Hamburg)
        grantLocation();
        AppStartTest.tapTile(home, 1, 4);
        FillingStationSearchActivity far = Robolectric.buildActivity(FillingStationSearchActivity.class,
                started(home, FillingStationSearchActivity.class)).setup().get();
        settle();
        // A fix far from every station gives an empty list after the search has widened.
        locate(far, 53.55, 9.99);
        ListView farList = far.findViewById(R.id.listView_fss);
        assertEquals(0, names(farList, 0).size());
        assertEquals(View.GONE, far.findViewById(R.id.progressBar).getVisibility());
        // The latest dialog is still the refusal closed earlier, so the empty result raised no
        // popup.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the map dragged to Köln, then on to Bonn, at the same zoom: each time the stations there load
        drag(far, new LatLng(LAT, LNG));
        assertEquals(5, names(farList, 5).size());
        drag(far, new LatLng(50.7214, 7.1085));
        assertEquals(Arrays.asList("Total Bonn Reuterstraße", "AVIA Bonn-Beuel", "JET Köln Bonner Straße"), names(farList, 3));
        // no lawyer there and one car park without card network and zip: widened up to 50 km, the lists show what
        // there is; navigation to the car park goes by its street
        AppStartTest.tapTile(home, 2, 3);
        LawyerSearchActivity noLawyer = open(home, LawyerSearchActivity.class);
        settle();
        assertEquals(0, names(noLawyer.findViewById(R.id.listView_las), 0).size());
        AppStartTest.tapTile(home, 1, 5);
        ParkingSpaceSearchActivity parking = open(home, ParkingSpaceSearchActivity.class);
        ListView oneParking = parking.findViewById(R.id.listView_pss);
        settle();
        assertEquals(Arrays.asList("Parkplatz Ballindamm"), names(oneParking, 1));
        ImageView plain = row(oneParking, 0).findViewById(R.id.imageview_ps_cell_icon);
        assertEquals(R.drawable.cardservice_default, shadowOf(plain.getDrawable()).getCreatedFromResId());
        row(oneParking, 0).findViewById(R.id.imagebutton_ps_cell_infoicon).performClick();
        ParkingSpaceDetailsActivity ballindamm = open(parking, ParkingSpaceDetailsActivity.class);
        ballindamm.findViewById(R.id.startNavigation).performClick();
        // The car park has no postal code, so the navigation target starts with the + that joins
        // the empty code to the street.
        assertEquals("google.navigation:q=+Ballindamm+40&mode=w", shadowOf(ballindamm).getNextStartedActivity().getData().toString());

        // offline: the popup once per offline stretch, and the search once online again
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the last search.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the next search must show the no-internet popup instead of
        // sending a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppStartTest.tapTile(home, 2, 3);
        LawyerSearchActivity offline = Robolectric.buildActivity(LawyerSearchActivity.class,
                started(home, LawyerSearchActivity.class)).setup().get();
        settle();
        locate(offline, LAT, LNG);
        assertEquals(offline.getString(R.string.no_internet), popup());
        assertEquals(View.GONE, offline.findViewById(R.id.progressBar).getVisibility());
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.txYes).performClick();
        // the next fix after the update interval (5 s): the camera follows, the search finds no network again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        locate(offline, LAT + 0.001, LNG);
        settle();
        assertEquals(LAT + 0.001, map(offline).getCameraPosition().target.latitude, 1e-9);
        // The same dialog is still the latest, so this offline stretch raised no second popup, and
        // the list was never filled.
        assertEquals(first, ShadowDialog.getLatestDialog());
        ListView lawyers = offline.findViewById(R.id.listView_las);
        assertNull(lawyers.getAdapter());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, the next fix after the interval searches again and finds the three lawyers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        locate(offline, LAT, LNG);
        assertEquals(3, names(lawyers, 3).size());
    }

    private static void favourite(String id, String name, double lat, double lng) {
        // Builds a minimal station. Street, postal code and brand are empty strings rather than
        // unset, and the city is fixed.
        FillingStation station = new FillingStation();
        station.id = id;
        station.name = name;
        station.latitude = lat;
        station.longitude = lng;
        station.street = "";
        station.postalCode = "";
        station.city = "Köln";
        station.brand = "";
        // The fields were cleared in freshProcess, so the toggle adds the station instead of
        // removing it.
        AppData.getInstance().toggleFillingStation(station);
    }

    private static int starIcon(Activity details) {
        // Compares the star by the resource id its drawable was created from.
        return shadowOf(((android.widget.ImageView) details.findViewById(R.id.ivFavourite)).getDrawable()).getCreatedFromResId();
    }

    private static void freshProcessKeepingPrefs() throws Exception {
        // Clears AppData's fields as freshProcess does, but leaves the location helper and the
        // stored user alone. It then reloads from storage as a new process would.
        for (Field f : AppData.class.getDeclaredFields()) {
            if (Modifier.isFinal(f.getModifiers()) || f.getType().isPrimitive()) continue;
            f.setAccessible(true);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : AppData.getInstance(), null);
        }
        AppData.getInstance().load(RuntimeEnvironment.getApplication());
    }
}
