/*
 * Drives the app with Robolectric from its splash screen to the home screen, against an
 * OnlineServiceStub server that is started once per class and whose base URL reaches the app
 * through the ws.url system property. The static helpers are shared with BreakdownTest. runUntil
 * polls a condition while it advances the main looper. saveUser writes the logged-on user into the
 * AppData singleton before any activity is built. freshLocationHelper resets the LocationHelper
 * singleton. startToHome waits for the splash screen to hand over to MainActivity, and tapTile
 * presses a home tile. saveUser must run before startToHome, because the splash screen logs on
 * with the saved user, as refusedLogonShowsServerMessage shows.
 */
package galmenia.avd.com.galmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationListener;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avd.galmenia.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import galmenia.avd.com.galmenia.fragments.MainFragment;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.UserData;
import galmenia.avd.com.galmenia.utils.LocationHelper;
import onlineservice.OnlineServiceStub;

/**
 * Starts the app from its launcher activity against the online-service stand-in. startsToHomeScreen is also the
 * README's start command: it writes a PNG of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Shared by every test class that calls startServer; BreakdownTest also reads its baseUrl to
     * query stored cases directly.
     */
    static OnlineServiceStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Serves the answers kept under stubs/data; the property is set here, before any test
        // builds an activity.
        server = OnlineServiceStub.start("stubs/data");
        System.setProperty("ws.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and the app's worker threads) until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 100 ms looper time plus a 20 ms real sleep, which is about 30 s of
        // simulated time and at least 6 s of wall time before the test fails. The sleep gives the
        // app's worker threads time to run, because idleFor only advances the main looper.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static void saveUser(AppData.UserState state, String memberNumber, String password) {
        // Loads the persisted data first, so the user edited below is the one AppData holds;
        // saveUser then writes it back for the splash screen to read.
        AppData.getInstance().load(RuntimeEnvironment.getApplication());
        UserData user = AppData.getInstance().getUser();
        user.firstName = "Erika";
        user.lastName = "Mustermann";
        user.memberNumber = memberNumber;
        user.password = password;
        // The state selects free use or member; startsToHomeScreen passes empty credentials with
        // free use, while the member tests pass a number and a password.
        AppData.getInstance().setUserState(state);
        AppData.getInstance().saveUser(RuntimeEnvironment.getApplication());
    }

    /** LocationHelper is a process singleton: give it the fields of a fresh instance (its listener stays its own). */
    static void freshLocationHelper() throws Exception {
        // A new instance supplies the default value of every instance field. Static fields are
        // skipped so the singleton reference stays, and LocationListener fields are skipped so the
        // singleton keeps its own listener object.
        LocationHelper fresh = new LocationHelper();
        for (Field field : LocationHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() == LocationListener.class) continue;
            field.setAccessible(true);
            // setAccessible is needed because the fields may be private; each value is copied by
            // reference from the fresh instance.
            field.set(LocationHelper.getInstance(), field.get(fresh));
        }
    }

    /** Starts the app from its launcher activity as the start does and returns the home screen it opens. */
    static MainActivity startToHome() throws InterruptedException {
        // setup() runs create through visible; the splash screen then works in the background and
        // starts MainActivity itself.
        final Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        final Intent[] next = new Intent[1];
        // The lambda stores the intent in a one-element array because it cannot assign a local.
        // getNextStartedActivity consumes the intent, so it is kept for the assertion and the
        // build below.
        runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // MainActivity is built from the splash screen's own intent, so it receives whatever
        // extras that intent carries.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** Swipes to the configured page (0 is the map page) and taps the tile in the given field (1 to 6). */
    static void tapTile(MainActivity home, int page, int field) {
        // With the SOS page disabled, every page moves down by one. Page 1 is index 1 when showSos
        // is true and index 0 when it is false.
        int index = AppConfig.getInstance().sos.showSos ? page : page - 1;
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(index, false);
        // Idling lets the pager create the page's fragment and its view before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        int[] tiles = {R.id.homescreen_tile_1, R.id.homescreen_tile_2, R.id.homescreen_tile_3,
                R.id.homescreen_tile_4, R.id.homescreen_tile_5, R.id.homescreen_tile_6};
        // Field 1 maps to tiles[0]; a field outside 1 to 6 throws ArrayIndexOutOfBoundsException.
        home.pagerAdapter.fragments[index].getView().findViewById(tiles[field - 1]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The splash screen logs on, loads the configuration and opens the home screen with its tiles and user line. */
    @Test
    public void startsToHomeScreen() throws Exception {
        saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        final MainActivity home = startToHome();
        // The background image arrives asynchronously, so its drawable is the sign that the home
        // screen has finished loading.
        runUntil(() -> ((ImageView) home.findViewById(R.id.backgroundImage)).getDrawable() != null);
        View page = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // If several MainFragments are attached, the last one wins; if none is attached, page
            // stays null and the tile loop throws.
            if (fragment instanceof MainFragment) page = fragment.getView();
        }
        for (int tile : new int[] {R.id.homescreen_tile_1, R.id.homescreen_tile_2, R.id.homescreen_tile_3,
                R.id.homescreen_tile_4, R.id.homescreen_tile_5, R.id.homescreen_tile_6}) {
            ImageView view = page.findViewById(tile);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertNotNull(view.getDrawable());
        }
        TextView userLine = home.findViewById(R.id.homescreenUsername);
        // The user line is the first and last name, a newline, then the free-use title string from
        // resources.
        assertEquals("Erika Mustermann\n" + home.getString(R.string.title_activity_freeuse_data), userLine.getText().toString());

        View screen = home.getWindow().getDecorView();
        // NATIVE graphics mode makes draw render real pixels into the bitmap; the decor view
        // already has its laid-out size from setup().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen: " + png);
    }

    /** A refused logon shows the server's message in a popup. */
    @Test
    public void refusedLogonShowsServerMessage() throws Exception {
        // The server refuses this member number and password, as the expected message shows.
        saveUser(AppData.UserState.USERSTATE_MEMBER, "1234567", "falsch");
        Robolectric.buildActivity(Splashscreen.class).setup();
        // The popup appears only after the server's answer arrives on a worker thread, so the test
        // polls instead of idling once.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView body = popup.findViewById(R.id.txtBody);
        assertNotNull(body);
        // trim() makes the check ignore whitespace before or after the message.
        assertEquals("Mitgliedsnummer oder Passwort ist nicht korrekt.", body.getText().toString().trim());
    }
}
