/*
 * Drives the home screen end to end under Robolectric with native graphics and the TableGeocoder
 * shadow. Each test saves a user state, starts the app through to MainActivity with the
 * AppStartTest helpers, then taps tiles, dots and buttons and checks the screens, intents,
 * dialogs, toasts and bitmaps that follow. One local server runs for the whole class, and the
 * location helper is renewed before each test, both through AppStartTest. Time passes by idling
 * the main looper in 100 ms steps, and the helpers share the application's queue of started
 * activities, so each check drains that queue first. failRequests replaces the JVM-wide
 * ProxySelector and must be undone with null in a finally block.
 */
package galmenia.avd.com.galmenia;

import static galmenia.avd.com.galmenia.AppStartTest.runUntil;
import static galmenia.avd.com.galmenia.AppStartTest.saveUser;
import static galmenia.avd.com.galmenia.AppStartTest.startToHome;
import static galmenia.avd.com.galmenia.AppStartTest.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.avd.galmenia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import galmenia.avd.com.galmenia.accident.AccidentActivity;
import galmenia.avd.com.galmenia.breakdown.BreakdownActivity;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.fragments.MapFragment2;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.notfallhilfe.AccidentHelpActivity;
import galmenia.avd.com.galmenia.notfallhilfe.FirstAidActivity;
import galmenia.avd.com.galmenia.notfallhilfe.PasswordActivity;
import galmenia.avd.com.galmenia.recht.RoadSignsActivity;
import galmenia.avd.com.galmenia.recht.ViolationsActivity;
import galmenia.avd.com.galmenia.search.fillingStationSearch.FillingStationSearchActivity;
import galmenia.avd.com.galmenia.search.lawyerSearch.LawyerSearchActivity;
import galmenia.avd.com.galmenia.search.parkingSpaceSearch.ParkingSpaceSearchActivity;
import galmenia.avd.com.galmenia.settings.Settings;

/** The home screen: pages, dots, background and user line, every tile, the map page with SOS, sharing and torch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TableGeocoder.class)
public class HomeTest {

    /**
     * Indexed by the 1-based field number minus one: field 1 is TILES[0] and field 6 is TILES[5],
     * so a configured field outside 1..6 throws ArrayIndexOutOfBoundsException in the tile loop.
     */
    private static final int[] TILES = {R.id.homescreen_tile_1, R.id.homescreen_tile_2, R.id.homescreen_tile_3,
            R.id.homescreen_tile_4, R.id.homescreen_tile_5, R.id.homescreen_tile_6};
    /**
     * Expected both after Yes in the club popup and for the tile on page 3, field 6, which has no
     * weblink of its own.
     */
    private static final String CLUB_URL = "https://www.galmenia-club.example/mitglied-werden";
    /**
     * Read once when the class loads, so failRequests(null) can put back the JVM's own selector
     * after a test has replaced it.
     */
    private static final ProxySelector PROXIES = ProxySelector.getDefault();


    /**
     * The application of the current Robolectric environment, used for the files directory, system
     * services and permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static, so the server starts once for every test in the class rather than once per test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /**
     * Runs before every test, so each one starts from the location setup that AppStartTest builds.
     */
    @Before
    public void freshLocationHelper() throws Exception {
        AppStartTest.freshLocationHelper();
    }

    // ------------------------------------------------------------------ helpers

    /** Requests to the service ending in this path fail as without a connection (no proxy answers); null: none. */
    static void failRequests(final String service) {
        // Null restores the saved selector; any other value applies to every URI opened through
        // the default ProxySelector in the JVM until it is reset.
        ProxySelector.setDefault(service == null ? PROXIES : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().endsWith(service)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }

            // Left empty, so nothing is recorded here; the caller of the request sees the failure.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Lets looper time pass in steps of 100 ms, so that self-reposting tasks run as they would in real time. */
    private static void idle(long millis) {
        // Splits the time into whole steps plus a remainder: 250 ms becomes idleFor(100),
        // idleFor(100), idleFor(50), exactly 250 in all. A value of 0 or less runs nothing.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
        }
    }

    /** Drops the screens and intents started so far. */
    private static void dropStarted() {
        // The empty body is enough: each call in the condition removes one intent, until the queue
        // is empty.
        while (nextStarted() != null) { /* older ones */ }
    }

    private static Intent nextStarted() {
        // getNextStartedActivity removes what it returns, so each started intent is seen only
        // once. countDown uses peekNextStartedActivity instead, which leaves the intent for its
        // caller.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the tile and returns the one screen or intent it started (none left from before). */
    private static Intent tap(MainActivity home, int page, int field) {
        // Draining first makes the returned intent the one this tap caused. Null means the tap
        // started nothing, for example when it showed a popup or only turned the page.
        dropStarted();
        tapTile(home, page, field);
        return nextStarted();
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        // The simple name is the failure message when nothing started; the component's full class
        // name must match exactly.
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void assertView(String url, Intent intent) {
        assertNotNull(url, intent);
        // Both the action and the whole data string must match; a matching prefix is not enough.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static ConfirmDialog shownPopup() {
        // Takes whatever dialog Robolectric saw last, so tests that need a fresh one call
        // ShadowDialog.reset() before the action.
        ConfirmDialog popup = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        return popup;
    }

    private static Bitmap background(MainActivity home) {
        // Null while the image view has no drawable or holds one that is not a BitmapDrawable, so
        // runUntil can poll it until the image has been set.
        Drawable drawable = ((ImageView) home.findViewById(R.id.backgroundImage)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Taps the dots at x and runs a second of frames as the page scrolls to its place (the pager's scroll step that
     * each drawn frame makes; nothing draws here).
     */
    private static void touchDots(MainActivity home, float x) {
        // The indicator gets a DOWN and an UP at the same point, 50 ms apart and 5 px from the
        // top. Sixty frames of 16 ms then give the pager about 960 ms. Each frame calls
        // computeScroll by hand, because no drawing happens to advance the scroller.
        CirclePageIndicator dots = home.findViewById(R.id.titles);
        long now = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, x, y and metaState; both events share one
        // downTime, so together they form a single gesture.
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        ViewPager pager = home.findViewById(R.id.pager);
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private static View findText(View view, String text) {
        // Searches depth first in child order and returns the first view whose whole text matches
        // exactly; null when none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id belongs to something other than a TextView, and
        // NullPointerException if the id is not under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ------------------------------------------------------------------ tests

    /**
     * Pages with their configured tiles and the page dots; the background image is downloaded from the stand-in on
     * the first start and shown from its cached file on the next; the user line for free use, member and mandant
     * (whose configuration has the fines tile without a weblink: the violation catalogue opens).
     */
    @Test
    public void pagesDotsBackgroundAndUserLine() throws Exception {
        // Free use, with an empty member number and password.
        saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        final MainActivity home = startToHome();
        ViewPager pager = home.findViewById(R.id.pager);
        // Four pages; the pager opens on page 1, and page 0 holds the map fragment.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(home.pagerAdapter.fragments[0] instanceof MapFragment2);
        // For each configured tile, turns to its page without animation and idles 100 ms so that
        // page's fragment view exists. It then checks that the view for its field is visible and
        // has a drawable, with functionCode as the failure message.
        for (AppConfig.HomescreenPage tile : AppConfig.getInstance().homescreen.pages) {
            pager.setCurrentItem(tile.page, false);
            idle(100);
            ImageView view = home.pagerAdapter.fragments[tile.page].getView().findViewById(TILES[tile.field - 1]);
            assertEquals(tile.functionCode, View.VISIBLE, view.getVisibility());
            assertNotNull(tile.functionCode, view.getDrawable());
        }

        // The dots follow the pages: a tap left or right of them turns one page, never past the ends.
        pager.setCurrentItem(1, false);
        // Back on page 1, the idle lets the dots be laid out with a width. Taps at 10% and 90% of
        // that width land left and right of the dots.
        idle(500);
        View dots = home.findViewById(R.id.titles);
        float left = dots.getWidth() * 0.1f;
        float right = dots.getWidth() * 0.9f;
        // From page 1: left goes to 0, left again stays on 0, right three times goes to 1, 2, 3,
        // and a fourth right stays on 3.
        touchDots(home, left);
        assertEquals(0, pager.getCurrentItem());
        touchDots(home, left);
        assertEquals(0, pager.getCurrentItem());
        for (int page = 1; page <= 3; page++) {
            touchDots(home, right);
            assertEquals(page, pager.getCurrentItem());
        }
        touchDots(home, right);
        assertEquals(3, pager.getCurrentItem());

        // Background: downloaded from the stand-in, kept in the file and the preference.
        runUntil(() -> background(home) != null);
        // Only width and height are compared with the decoded file.
        Bitmap served = BitmapFactory.decodeFile("stubs/data/background.png");
        assertEquals(served.getWidth(), background(home).getWidth());
        assertEquals(served.getHeight(), background(home).getHeight());
        assertTrue(new File(app.getFilesDir(), "backgroundimage.png").isFile());
        // The preference holds the URL the image came from, and that URL points at the local
        // server.
        assertEquals(AppConfig.getInstance().brand.logoUrl, AppData.getInstance().getBackgroundImage(app));
        assertTrue(AppConfig.getInstance().brand.logoUrl.startsWith("http://127.0.0.1:"));
        // The user line is the name, a newline, and a second part that depends on the user state.
        assertEquals("Erika Mustermann\nFreie Nutzung", text(home.getWindow().getDecorView(), R.id.homescreenUsername));

        // Second start as a member: the background comes from the cached file (marked here by its own size).
        Bitmap marked = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        marked.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getFilesDir(), "backgroundimage.png")))) {
            out.writeObject(png.toByteArray());
        }
        // Member with member number and password; the member's number then shows on the second
        // line.
        saveUser(AppData.UserState.USERSTATE_MEMBER, "1234567", "Galmenia2024");
        // Clears the intents left from the previous start before starting again.
        dropStarted();
        final MainActivity member = startToHome();
        runUntil(() -> background(member) != null);
        assertEquals(7, background(member).getWidth());
        assertEquals(5, background(member).getHeight());
        assertEquals("Erika Mustermann\n1234567", text(member.getWindow().getDecorView(), R.id.homescreenUsername));

        // Mandant: the name alone; its fines tile opens the violation catalogue.
        saveUser(AppData.UserState.USERSTATE_MANDANT, "900100", "Autohaus2024");
        dropStarted();
        MainActivity mandant = startToHome();
        // For a mandant, the second part of the line is empty.
        assertEquals("Erika Mustermann\n", text(mandant.getWindow().getDecorView(), R.id.homescreenUsername));
        // Page 2, field 5 is the fines tile. Here it opens ViolationsActivity with code "111",
        // while for free use the same tile opens WebViewActivity with that code.
        Intent fines = tap(mandant, 2, 5);
        assertStarts(ViolationsActivity.class, fines);
        assertEquals("111", fines.getStringExtra("functionCode"));

        // The configuration does not come: the network error, and no home screen.
        failRequests("info/mandantkonfiguration");
        try {
            dropStarted();
            // Resetting makes getLatestDialog see only a dialog shown by this start.
            ShadowDialog.reset();
            Robolectric.buildActivity(Splashscreen.class).setup();
            runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(app.getString(R.string.AVD_NETWORK_ERROR), shownPopup().bodyView.getText().toString());
            // A full second with nothing started shows that the splash screen stayed put after the
            // error.
            idle(1000);
            assertNull(nextStarted());
        } finally {
            failRequests(null);
        }
    }

    /** Every tile of every page that opens another screen, a web page or a popup. */
    @Test
    public void eachTileOpensItsTarget() throws Exception {
        saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        MainActivity home = startToHome();

        // Each tap names page then field; every one of these tiles starts exactly one screen.
        assertStarts(PasswordActivity.class, tap(home, 0, 6));
        assertStarts(BreakdownActivity.class, tap(home, 1, 1));
        assertStarts(AccidentActivity.class, tap(home, 1, 2));
        assertStarts(FillingStationSearchActivity.class, tap(home, 1, 4));
        assertStarts(ParkingSpaceSearchActivity.class, tap(home, 1, 5));
        assertStarts(Settings.class, tap(home, 1, 6));
        assertStarts(FirstAidActivity.class, tap(home, 2, 1));
        assertStarts(AccidentHelpActivity.class, tap(home, 2, 2));
        assertStarts(LawyerSearchActivity.class, tap(home, 2, 3));
        assertStarts(RoadSignsActivity.class, tap(home, 2, 4));
        // Each row is {page, field, functionCode}: {2, 5, 111} means page 2, field 5 starts
        // WebViewActivity with the extra "111".
        int[][] weblinks = {{2, 5, 111}, {2, 6, 112}, {3, 4, 118}, {3, 5, 119}};
        for (int[] w : weblinks) {
            Intent web = tap(home, w[0], w[1]);
            assertStarts(WebViewActivity.class, web);
            assertEquals(String.valueOf(w[2]), web.getStringExtra("functionCode"));
        }

        // Club: a popup; No closes it, Yes opens the club's website.
        assertNull(tap(home, 3, 1));
        ConfirmDialog club = shownPopup();
        assertEquals(home.getString(R.string.POPUP_WEBSITE_AVD), club.bodyView.getText().toString());
        club.noButton.performClick();
        assertFalse(club.isShowing());
        assertNull(nextStarted());
        tapTile(home, 3, 1);
        club = shownPopup();
        club.yesButton.performClick();
        assertView(CLUB_URL, nextStarted());
        assertFalse(club.isShowing());

        assertView("https://www.galmenia-club.example", tap(home, 3, 2));
        // The store intent must also carry FLAG_ACTIVITY_NEW_TASK, checked as a bitmask so other
        // flags may be set too.
        Intent store = tap(home, 3, 3);
        assertView("market://details?id=de.schutzranzen.autofahrer", store);
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Motormiles has no weblink configured: the club's URL.
        assertView(CLUB_URL, tap(home, 3, 6));
    }

    /**
     * The map page: without a position, sharing only shows a popup; a position shows its address and coordinates and
     * moves the map there; sharing then offers a chooser whose text has address, coordinates and map link.
     */
    @Test
    public void mapPageShowsPositionAndSharesIt() throws Exception {
        // Location permissions are granted before the home screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        MainActivity home = startToHome();
        MapFragment2 mapPage = (MapFragment2) home.pagerAdapter.fragments[0];

        // Sharing with no position shows a one-button popup: No is GONE, and Yes closes it.
        assertNull(tap(home, 0, 4));
        ConfirmDialog popup = shownPopup();
        assertEquals(home.getString(R.string.POPUP_COORDINATE_NOT_AVAILABLE), popup.bodyView.getText().toString());
        assertEquals(View.GONE, popup.noButton.getVisibility());
        popup.yesButton.performClick();
        assertFalse(popup.isShowing());

        // A simulated GPS fix; TableGeocoder, set as a shadow on the class, supplies the address
        // for it.
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(50.9413);
        position.setLongitude(6.9582);
        position.setAccuracy(12f);
        position.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
        final View root = mapPage.getView();
        runUntil(() -> text(root, R.id.addressTextView).equals("Trankgasse 7, 50667 Köln"));
        // The coordinate line is "N: lat | O: lon | ± accuracy m", with 12f printed as 12.0.
        runUntil(() -> text(root, R.id.coordTextView).equals("N: 50.9413 | O: 6.9582 | \u00b1 12.0m"));

        // A one-element array lets the lambda hand back the map. The callback comes after the
        // idle, and the camera must then sit on the fix at zoom 12.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapPage.getChildFragmentManager().findFragmentByTag("map")).getMapAsync(m -> map[0] = m);
        idle(100);
        assertEquals(50.9413, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(6.9582, map[0].getCameraPosition().target.longitude, 1e-9);
        assertEquals(12f, map[0].getCameraPosition().zoom, 0f);

        // Once a position is known, the same tile starts a chooser wrapping an ACTION_SEND
        // plain-text intent. Its three lines are the address, the coordinate line and a map query
        // made of lat,lon.
        Intent chooser = tap(home, 0, 4);
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Senden mit …", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Ich bin an dieser Adresse: Trankgasse 7, 50667 Köln"
                        + "\nKoordinaten: N: 50.9413 | O: 6.9582 | \u00b1 12.0m"
                        + "\nPosition auf der Karte: http://maps.google.com?q=50.9413,6.9582",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * SOS: the tile turns to the map page; the button counts down the configured seconds, a tap on the overlay
     * cancels, and at zero the phone dials 112 (the dialer without CALL_PHONE, a direct call with it).
     */
    @Test
    public void sosCountsDownCancelsAndCalls112() throws Exception {
        saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        MainActivity home = startToHome();
        // The SOS tile starts nothing; it turns the pager to the map page 0.
        assertNull(tap(home, 1, 3));
        assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

        View root = home.pagerAdapter.fragments[0].getView();
        View overlay = root.findViewById(R.id.viewCallAmb);
        View button = root.findViewById(R.id.buttonEmergency);
        assertEquals(View.GONE, overlay.getVisibility());

        // The button shows the overlay at "10". The loop waits three ticks, until "7". Tapping the
        // overlay then hides it and resets the counter, and 15 quiet seconds with "10" still shown
        // prove the countdown stopped.
        button.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("10", text(root, R.id.counter));
        while (!text(root, R.id.counter).equals("7")) idle(100);
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("10", text(root, R.id.counter));
        idle(15000);
        assertNull(nextStarted());
        assertEquals("10", text(root, R.id.counter));

        // Without CALL_PHONE, a full run shows 10 down to 0 and then opens the dialer with tel:112
        // and hides the overlay. Five more seconds start nothing further.
        assertEquals(Arrays.asList("10", "9", "8", "7", "6", "5", "4", "3", "2", "1", "0"), countDown(root));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
        assertEquals(View.GONE, overlay.getVisibility());
        idle(5000);
        assertNull(nextStarted());

        // With CALL_PHONE granted, a run of the same 11 values ends in ACTION_CALL instead.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(11, countDown(root).size());
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());

        // Leaving the home screen holds the countdown; back on it, the countdown goes on to the call.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        tapTile(again.get(), 1, 3);
        root = again.get().pagerAdapter.fragments[0].getView();
        root.findViewById(R.id.buttonEmergency).performClick();
        idle(2000);
        again.pause().stop();
        String held = text(root, R.id.counter);
        idle(15000);
        assertNull(nextStarted());
        assertEquals(held, text(root, R.id.counter));
        again.start().resume();
        idle(15000);
        assertEquals("tel:112", nextStarted().getDataString());
    }

    /** Taps SOS and lets time pass until a call is started: the counter values shown, at least a second each. */
    private static List<String> countDown(View root) {
        // Records each counter value once, when it changes, polling every 100 ms. The loop fails
        // after 30 s of looper time with no call.
        root.findViewById(R.id.buttonEmergency).performClick();
        long start = SystemClock.uptimeMillis();
        List<String> shown = new ArrayList<>();
        shown.add(text(root, R.id.counter));
        // Peeks rather than takes, so the call's intent is still there for the caller's
        // nextStarted.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
            assertTrue(SystemClock.uptimeMillis() - start < 30000);
            idle(100);
            if (!shown.get(shown.size() - 1).equals(text(root, R.id.counter))) shown.add(text(root, R.id.counter));
        }
        // Each shown value must have lasted at least a second: 11 values need at least 11000 ms
        // from the tap to the call.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000L * shown.size());
        return shown;
    }

    /** Torch: asks for the camera, then switches the flash to torch and off again; without a flash a toast says so. */
    @Test
    public void torchSwitchesOnAndOffOrTellsThereIsNone() throws Exception {
        // The device reports a camera flash, so the tile goes down the camera path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        MainActivity home = startToHome();

        // The first tap only requests CAMERA; no camera is opened yet. The test then grants it and
        // delivers the result itself with request code 101.
        tapTile(home, 0, 5);
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ReflectionHelpers.getField(home, "camera"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle(100);
        Camera camera = ReflectionHelpers.getField(home, "camera");
        assertNotNull(camera);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        // The second tap clears the field, turns the flash off and releases the camera; the local
        // reference is kept so those can be checked.
        tapTile(home, 0, 5);
        assertNull(ReflectionHelpers.getField(home, "camera"));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());

        // The third tap opens a camera again straight away, since the permission is already held.
        tapTile(home, 0, 5);
        Camera again = ReflectionHelpers.getField(home, "camera");
        assertNotNull(again);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, again.getParameters().getFlashMode());

        // Without the flash feature, a fresh home screen shows no toast at start. The tap then
        // shows the toast and opens no camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        dropStarted();
        ShadowToast.reset();
        MainActivity noFlash = startToHome();
        assertEquals(0, ShadowToast.shownToastCount());
        tapTile(noFlash, 0, 5);
        assertEquals("Licht nicht verfügbar", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(noFlash, "camera"));
    }

    /**
     * The pages the home screen opens to read: a weblink tile's page (offline text first, loaded once online, links
     * to other sites go to the browser, back closes it) and the settings' help page.
     */
    @Test
    public void webPageAndHelpPage() throws Exception {
        saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        MainActivity home = startToHome();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info means no connection, so the page built from the tile's intent shows
        // the offline notice, hides the web view and loads nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebViewActivity magazine = Robolectric.buildActivity(WebViewActivity.class, tap(home, 3, 4)).setup().get();
        View offline = magazine.findViewById(R.id.tvNoConnectivity);
        WebView page = magazine.findViewById(R.id.wvContent);
        assertEquals("Club-Magazin", text(magazine.getWindow().getDecorView(), R.id.webViewHeader));
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertNull(shadowOf(page).getLastLoadedUrl());

        // With Wi-Fi connected, tapping the offline notice swaps the two views and loads the
        // tile's page.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        offline.performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://www.galmenia-club.example/magazin", shadowOf(page).getLastLoadedUrl());

        // No name resolution: a toast; a failed link goes back to the page, the page itself is not loaded again.
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Clearing the shadow's lastUrl through reflection makes getLastLoadedUrl show only what
        // the next call loads. An error for another site's link reloads the page, while an error
        // for the page itself shows one toast and loads nothing.
        ReflectionHelpers.setField(shadowOf(page), "lastUrl", null);
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.breakdown-service.example/a");
        assertEquals("https://www.galmenia-club.example/magazin", shadowOf(page).getLastLoadedUrl());
        ShadowToast.reset();
        ReflectionHelpers.setField(shadowOf(page), "lastUrl", null);
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.galmenia-club.example/magazin");
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(page).getLastLoadedUrl());

        dropStarted();
        // A link to another site is not loaded in the web view: the method returns true and hands
        // the link to the browser with ACTION_VIEW.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.andere-seite.example/artikel"));
        assertView("https://www.andere-seite.example/artikel", nextStarted());
        magazine.findViewById(R.id.btnBack).performClick();
        assertTrue(magazine.isFinishing());

        // Settings is built from the intent of tile 1, 6; its info button starts InfoActivity,
        // which shows the help header and loads the settings help page. The help screen's back
        // control is found by its text and finishes the activity.
        Settings settings = Robolectric.buildActivity(Settings.class, tap(home, 1, 6)).setup().get();
        settings.findViewById(R.id.settingsInfo).performClick();
        Intent helpIntent = nextStarted();
        assertStarts(InfoActivity.class, helpIntent);
        InfoActivity help = Robolectric.buildActivity(InfoActivity.class, helpIntent).setup().get();
        assertEquals("Hilfe", text(help.getWindow().getDecorView(), R.id.infoHeader));
        assertEquals(help.getString(R.string.HELP_PAGE_SETTINGS),
                shadowOf((WebView) help.findViewById(R.id.webViewInfo)).getLastLoadedUrl());
        findText(help.getWindow().getDecorView(), "Zurück").performClick();
        assertTrue(help.isFinishing());
    }
}
