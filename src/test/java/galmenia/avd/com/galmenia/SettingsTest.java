/*
 * Drives the settings screens end to end under Robolectric, always starting from the home screen
 * and working the real views: tapping rows and buttons, typing into fields and waiting for the
 * popups that follow. Before every test, the in-memory state of AppData, the catalogues and the
 * service token is nulled by reflection, so each test starts as a new process would. Within a
 * test, the same reset followed by AppData.load checks what was stored in preferences. Screens
 * started with startActivity are rebuilt from the intent the caller recorded, while result-based
 * flows (pickers, the model catalogue) are replayed by hand with receiveResult, with pause and
 * resume around them. Server lifecycle, user saving, tile taps and request failures come from
 * AppStartTest and HomeTest.
 */
package galmenia.avd.com.galmenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avd.galmenia.R;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galmenia.avd.com.galmenia.breakdown.TargetLocationActivity;
import galmenia.avd.com.galmenia.model.AddressCatalog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.model.CauseCatalog;
import galmenia.avd.com.galmenia.model.DefaultFilter;
import galmenia.avd.com.galmenia.model.VehicleCatalog;
import galmenia.avd.com.galmenia.settings.DisclaimerActivity;
import galmenia.avd.com.galmenia.settings.FuelActivity;
import galmenia.avd.com.galmenia.settings.PrivacyActivity;
import galmenia.avd.com.galmenia.settings.Settings;
import galmenia.avd.com.galmenia.settings.login.FreeuseDataActivity;
import galmenia.avd.com.galmenia.settings.login.MandantDataActivity;
import galmenia.avd.com.galmenia.settings.login.MemberDataActivity;
import galmenia.avd.com.galmenia.settings.login.RegisterActivity;
import galmenia.avd.com.galmenia.settings.login.RequestPWActivity;
import galmenia.avd.com.galmenia.settings.login.SelectLogin;
import galmenia.avd.com.galmenia.settings.vehicles.CarLine;
import galmenia.avd.com.galmenia.settings.vehicles.CarManufacturer;
import galmenia.avd.com.galmenia.settings.vehicles.CarModel;
import galmenia.avd.com.galmenia.settings.vehicles.Vehicles;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import pass.common.WsConnector;

/**
 * The settings reached from the home screen's settings tile (page 1, field 6): menu, login kinds, registration,
 * forgotten password, vehicles with the model catalogue, fuel filter, privacy consent and disclaimer, run through
 * the real views against the online-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the first test of the class; the AfterClass method below stops the
        // server again after the last one, so all tests of this class share one server.
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Before
    public void freshProcess() throws Exception {
        // Memory is cleared before the user is saved, so the reflection pass cannot wipe whatever
        // saveUser sets up.
        forgetMemory();
        // location granted before, so the map page asks nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every test starts as a free-use user with empty member number and password, unless it
        // saves another user itself, as freeUseLoginFromMember does with a member.
        AppStartTest.saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
    }

    /** Drops what a process keeps in memory (AppData, the catalogues, the service token), as a new process has it. */
    private static void forgetMemory() throws Exception {
        // Only fields that AppData declares itself are visited; inherited fields keep their
        // values.
        for (Field f : AppData.class.getDeclaredFields()) {
            int m = f.getModifiers();
            // Instance fields of reference type are nulled. Primitives are skipped because
            // Field.set with null throws for them, finals are left alone, and statics are handled
            // by clearStatic below.
            if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                // AppData.getInstance() is the object whose fields are reset, so any code that
                // holds this instance sees the emptied fields.
                f.set(AppData.getInstance(), null);
            }
        }
        // The static caches are named one by one; if a field is renamed, getDeclaredField throws
        // NoSuchFieldException, and every test fails in setup instead of running against a stale
        // cache.
        clearStatic(AppData.class, "fillingStations");
        clearStatic(VehicleCatalog.class, "types", "manufacturers");
        clearStatic(CauseCatalog.class, "causes");
        clearStatic(AddressCatalog.class, "addresses");
        clearStatic(WsConnector.class, "authToken");
    }

    /**
     * A null target is what Field.set takes for a static field. Naming a primitive static field
     * would throw IllegalArgumentException, so only reference-typed statics may be listed.
     */
    private static void clearStatic(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() {
        // Runs every task that is due on the main looper, so work the app posted (list clicks,
        // dialog handlers, result delivery) has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that {@code from} started last, built and shown. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // Takes the next start the shadow recorded and removes it, so a second call yields the
        // following start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // A wrong screen fails here, with the expected and actual class names in the message.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built from that same intent and set up through create, start, resume and
        // visible, so it sees every extra the caller put in.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Starts the app, taps the settings tile and returns the settings menu. */
    private static ActivityController<Settings> openSettings() throws InterruptedException {
        // The settings screen is the start recorded by the home screen right after the tile tap.
        MainActivity home = AppStartTest.startToHome();
        AppStartTest.tapTile(home, 1, 6);
        return next(home, Settings.class);
    }

    /** Opens the settings and their login row. */
    private static SelectLogin openLoginKinds() throws InterruptedException {
        Settings settings = openSettings().get();
        // The login row is row 0; the index is positional, so reordering the menu changes what
        // this helper opens.
        clickRow((ListView) settings.findViewById(R.id.settingsSelection), 0);
        return next(settings, SelectLogin.class).get();
    }

    private static void clickRow(ListView list, int position) {
        // The row view is made fresh from the adapter, because the list may not have laid out its
        // children in the test. performItemClick hands the listener this view, the position and
        // the adapter's id, and the idle afterwards runs whatever the listener posted.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    private static List<String> rows(ListView list) {
        // Collects the adapter items as strings, so it matches items that are strings or whose
        // toString gives the row text; a null item becomes the text null.
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    private static void clickRow(ListView list, String text) {
        // The first matching row is clicked; if the text is missing, the failure message lists
        // every row, so a catalogue change is visible in the failure.
        int position = rows(list).indexOf(text);
        assertTrue(text + " not in " + rows(list), position >= 0);
        clickRow(list, position);
    }

    /** Runs the action and waits for the popup that it opens. */
    private static Dialog popupAfter(Runnable action) throws InterruptedException {
        // Remembers the dialog that was newest before the action, because getLatestDialog keeps
        // returning an old dialog after it has closed.
        final Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // The wait ends only when a different dialog is showing, which covers popups raised at
        // once by local checks and popups raised later after a server reply.
        AppStartTest.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != before && d.isShowing();
        });
        // Read again after the wait, so the dialog returned is the one that satisfied the
        // condition.
        return ShadowDialog.getLatestDialog();
    }

    /** The rows of the breakdown's destination list. */
    private static ListAdapter destinations() {
        // A new destination screen is built on every call, so its list reflects what the address
        // catalogue holds at that moment rather than an earlier state.
        TargetLocationActivity list = Robolectric.buildActivity(TargetLocationActivity.class).setup().get();
        return ((ListView) list.findViewById(R.id.lv_targetLocations)).getAdapter();
    }

    private static String body(Dialog popup) {
        // The app's popups carry their message in txtBody; trimming makes comparisons ignore
        // leading and trailing whitespace from resources or server texts.
        return ((TextView) popup.findViewById(R.id.txtBody)).getText().toString().trim();
    }

    private static void tap(Dialog popup, int button) {
        // Used with txYes or txNo; the idle lets the button's handler finish dismissing, finishing
        // the screen or starting another before the test continues.
        popup.findViewById(button).performClick();
        idle();
    }

    private static String s(int id) {
        // Assertions compare against the resource text as the app loads it, so a changed
        // translation does not break them.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Only setText is called; text-change listeners fire, but no focus change or keyboard action
     * takes place.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        // Works for any TextView, including EditText and buttons, since it reads only getText.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the button and waits for the popup; returns its text. */
    private static Dialog press(final Activity screen, final int button) throws InterruptedException {
        // performClick runs the click listener synchronously; the popup may come then or after a
        // reply, and popupAfter covers both.
        return popupAfter(() -> screen.findViewById(button).performClick());
    }

    /** Taps OK on the success popup of a login and returns the home screen it opens (CLEAR_TOP, so a new one). */
    private static MainActivity homeAfterLogin(Activity login, Dialog success) {
        // OK on the success popup must start the home screen; the start is read from the login
        // screen's record.
        tap(success, R.id.txYes);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The CLEAR_TOP flag must be set on that intent; other flags are ignored.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A new MainActivity is built from that intent, so it draws the user state as it is after
        // the login.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The caller opened a picker for a result: the picker is built, the row tapped, and its result handed back
     * while the caller pauses and resumes as on a device. Returns the picker's header.
     */
    private static String pick(ActivityController<? extends Activity> caller, String row) {
        // The caller must have started the picker for a result; the recorded request is what
        // receiveResult later matches.
        ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The caller pauses before the picker is built, as it would on a device when the picker
        // covers it.
        caller.pause();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        ListView list = picker.findViewById(R.id.listView_picker);
        // A null row stands for leaving the picker with back; a picker that sets no result then
        // returns RESULT_CANCELED without data, which must leave the caller unchanged.
        if (row == null) {
            picker.onBackPressed();
        } else {
            // The row is found by the drawn text, not by the adapter item, because some pickers
            // use their own adapters whose items are not the shown strings.
            int position = Arrays.asList(rowTexts(list)).indexOf(row);
            assertTrue(row + " not offered", position >= 0);
            clickRow(list, position);
        }
        // Both a row tap and back must finish the picker, otherwise the caller would never get its
        // result.
        assertTrue(picker.isFinishing());
        // The result code and data the picker set go to the caller's onActivityResult before it
        // resumes, the same order a device uses.
        shadowOf(caller.get()).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        caller.resume();
        idle();
        // The header is read after the picker has finished; its views still exist, so the title it
        // showed can be checked.
        return text(picker, R.id.pickerHeader);
    }

    /** Row texts as the list draws them (some pickers use their own adapters). */
    private static String[] rowTexts(ListView list) {
        // One entry per adapter row, each drawn through getView.
        String[] texts = new String[list.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The label is looked for as description, then as android.R.id.text1, and finally as
            // the row itself if the row is a TextView; if none matches, label is null and the next
            // line throws NullPointerException.
            TextView label = row.findViewById(R.id.description);
            if (label == null) label = row.findViewById(android.R.id.text1);
            if (label == null && row instanceof TextView) label = (TextView) row;
            texts[i] = label.getText().toString();
        }
        return texts;
    }

    /**
     * The field's click must open a DatePickerDialog, or the cast fails.
     */
    private static void chooseDate(final View field, int year, int month, int day) throws InterruptedException {
        DatePickerDialog picker = (DatePickerDialog) popupAfter(field::performClick);
        // The month is zero-based as DatePickerDialog.updateDate takes it, so (2019, 2, 5) shows
        // as 5.3.2019 and (1990, 4, 17) as 17.5.1990 in the fields.
        picker.updateDate(year, month, day);
        // The positive button delivers the date to the screen's date listener; the idle lets the
        // field update.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ------------------------------------------------------------------ jobs

    /**
     * The menu rows open login, vehicles, fuel, privacy, disclaimer, the feedback mail and the help page; while a
     * sent breakdown report is open, login and vehicles are refused with a message and open nothing.
     */
    @Test
    public void menuRowsOpenTheirScreensAndRefuseLoginAndVehiclesWhileBreakdownIsOpen() throws Exception {
        // An accident id is saved before the settings open, which puts the app into the state with
        // an open breakdown report that the first loop checks.
        AppData.getInstance().saveAccidentId(RuntimeEnvironment.getApplication(), 4711);
        Settings settings = openSettings().get();
        ListView menu = settings.findViewById(R.id.settingsSelection);
        // Six rows: login, vehicles, fuel, privacy, disclaimer and the feedback mail; help is a
        // separate button, not a row.
        assertEquals(6, menu.getAdapter().getCount());

        // Rows 0 and 1 (login and vehicles) must only toast. The toast is reset each time so an
        // earlier text cannot satisfy the check, and the null start shows that nothing opened.
        for (int row : new int[] {0, 1}) {
            ShadowToast.reset();
            clickRow(menu, row);
            assertEquals(s(R.string.w_hrend_sie_auf_hilfe_warten), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(settings).getNextStartedActivity());
        }

        // Clearing the accident lifts the block; each row click is followed at once by consuming
        // its start, so starts cannot shift to the wrong row.
        AppData.getInstance().resetAccident(settings);
        Class<?>[] screens = {SelectLogin.class, Vehicles.class, FuelActivity.class, PrivacyActivity.class, DisclaimerActivity.class};
        for (int row = 0; row < screens.length; row++) {
            clickRow(menu, row);
            assertEquals(screens[row].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // Row 5 wraps an ACTION_SEND mail in a chooser, so the mail itself is taken from the
        // chooser's EXTRA_INTENT extra.
        clickRow(menu, 5);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@roadclub.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The help button is not part of the list; it starts InfoActivity and passes the settings
        // help page through the url extra.
        settings.findViewById(R.id.settingsInfo).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(s(R.string.HELP_PAGE_SETTINGS), help.getStringExtra("url"));
    }

    /**
     * Member login (online access by username): a wrong password shows the server's refusal, the right one
     * makes the user a member with the contract's member number on the home screen. The forgotten-password
     * button opens the club's page.
     */
    @Test
    public void memberLoginAndForgottenPassword() throws Exception {
        // Row 0 of the login kinds is the member login.
        SelectLogin select = openLoginKinds();
        clickRow((ListView) select.findViewById(R.id.loginSelection), 0);
        MemberDataActivity member = next(select, MemberDataActivity.class).get();

        // The forgotten-password button starts a screen that loads a fixed page into its WebView;
        // the shadow records the last URL loaded.
        member.findViewById(R.id.requestChangePWButton).performClick();
        RequestPWActivity requestPw = next(member, RequestPWActivity.class).get();
        assertEquals("https://www.autoclub.example/login/passwort-vergessen/",
                shadowOf((WebView) requestPw.findViewById(R.id.webViewPW)).getLastLoadedUrl());

        type(member, R.id.editText_vorname, "Max");
        type(member, R.id.editText_nachname, "Mustermann");
        type(member, R.id.editText_rufnummer, "0221 123456");
        type(member, R.id.editText_benutzername, "max.mustermann");
        type(member, R.id.editText_password, "Falsch2024");
        // A wrong password: the popup shows the server's refusal text as sent, and the user state
        // is USERSTATE_UNDEFINED, not the free-use state saved at setup.
        Dialog refused = press(member, R.id.loginButton);
        assertEquals("Benutzername oder Passwort ist nicht korrekt.", body(refused));
        assertEquals(AppData.UserState.USERSTATE_UNDEFINED, AppData.getInstance().getUserState());
        tap(refused, R.id.txYes);

        // Only the password changes; name, phone and username keep what was typed above.
        type(member, R.id.editText_password, "Galmenia2024");
        Dialog success = press(member, R.id.loginButton);
        assertEquals(s(R.string.MEMBER_LOGON_SUCCESSFUL), body(success));
        assertEquals(AppData.UserState.USERSTATE_MEMBER, AppData.getInstance().getUserState());
        // The member number comes from the server's answer; the test never typed it.
        assertEquals("1234567", AppData.getInstance().getUser().memberNumber);
        MainActivity home = homeAfterLogin(member, success);
        // The home screen shows the full name, a line break, and then the member number.
        assertEquals("Max Mustermann\n1234567", text(home, R.id.homescreenUsername));
    }

    /**
     * Mandant login: a wrong password shows the server's refusal; the right one loads the mandant's configuration
     * (its colour on the home screen) and its destinations; afterwards, choosing free use first asks.
     */
    @Test
    public void mandantLogin() throws Exception {
        // Row 1 of the login kinds is the mandant login.
        SelectLogin select = openLoginKinds();
        clickRow((ListView) select.findViewById(R.id.loginSelection), 1);
        MandantDataActivity mandant = next(select, MandantDataActivity.class).get();
        // The form opens with a first name already filled in; the test did not type it.
        assertEquals("Erika", text(mandant, R.id.editText_vorname));

        type(mandant, R.id.editText_rufnummer, "02236 99887");
        type(mandant, R.id.editText_mitgliedsnummer, "900100");
        type(mandant, R.id.editText_password, "Autohaus2023");
        // A wrong password: the refusal text is shown and the state falls to USERSTATE_UNDEFINED.
        Dialog refused = press(mandant, R.id.loginButton);
        assertEquals("Kundennummer oder Passwort ist nicht korrekt.", body(refused));
        assertEquals(AppData.UserState.USERSTATE_UNDEFINED, AppData.getInstance().getUserState());
        tap(refused, R.id.txYes);

        // The configuration does not come: no crash, the club's configuration stays; the destination list
        // shown before now has the mandant's destinations.
        assertEquals("Kfz-Meisterbetrieb Breuer, Köln", destinations().getItem(0));
        // Right password, but the configuration request is made to fail, to show that the login
        // still completes without it.
        type(mandant, R.id.editText_password, "Autohaus2024");
        final Throwable[] crash = new Throwable[1];
        // The default handler is swapped for one that records the throwable, so a crash on another
        // thread becomes a failed assertion instead of being lost; the original handler is put
        // back in finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Only requests for this path fail; the finally block calls failRequests with null, so the
        // failure does not carry over into later steps or other tests.
        HomeTest.failRequests("info/mandantkonfiguration");
        try {
            Dialog done = press(mandant, R.id.loginButton);
            assertNull(crash[0]);
            assertEquals(s(R.string.MANDANT_LOGON_SUCCESSFUL), body(done));
            // dismiss closes the popup without pressing OK, so no home screen starts and the test
            // stays on the mandant form.
            done.dismiss();
        } finally {
            HomeTest.failRequests(null);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The brand is still the club's, since the configuration never came, while the
        // destinations already switched: the two are loaded separately.
        assertEquals("Galmenia Automobilclub", AppConfig.getInstance().brand.name);
        assertEquals("Autohaus Rheinblick GmbH, Wesseling", destinations().getItem(0));

        // Same form and password with requests working again; now the configuration arrives, so
        // brand and cached addresses change to the mandant's.
        Dialog success = press(mandant, R.id.loginButton);
        assertEquals(s(R.string.MANDANT_LOGON_SUCCESSFUL), body(success));
        assertEquals(AppData.UserState.USERSTATE_MANDANT, AppData.getInstance().getUserState());
        assertEquals("Autohaus Rheinblick", AppConfig.getInstance().brand.name);
        // The address catalogue is also kept in preferences under AddressCatalog.CACHE_KEY; with
        // the empty default, contains is false if nothing was stored.
        assertTrue(AppData.getPreferences(mandant).getString(AddressCatalog.CACHE_KEY, "").contains("Autohaus Rheinblick GmbH"));
        MainActivity home = homeAfterLogin(mandant, success);
        // No member number is shown for a mandant, so the second line of the name field is empty.
        assertEquals("Erika Mustermann\n", text(home, R.id.homescreenUsername));
        // The home screen background must be a ColorDrawable with the mandant's colour; any other
        // drawable fails the cast.
        assertEquals(0xFF1F6E43, ((ColorDrawable) home.findViewById(R.id.homescreen).getBackground()).getColor());

        // From the new home screen back to the login kinds: with a mandant logged on, free use
        // (row 2) gives a warning popup and starts no screen.
        AppStartTest.tapTile(home, 1, 6);
        Settings settings = next(home, Settings.class).get();
        clickRow((ListView) settings.findViewById(R.id.settingsSelection), 0);
        SelectLogin again = next(settings, SelectLogin.class).get();
        Dialog warning = popupAfter(() -> clickRow((ListView) again.findViewById(R.id.loginSelection), 2));
        assertEquals(s(R.string.DATA_ALREADY_MANDANT_TITLE), body(warning));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * Free use while logged on as a member: a warning comes first (No keeps the member), then the free-use form
     * logs on without member number and password, and the home screen names free use.
     */
    @Test
    public void freeUseLoginFromMember() throws Exception {
        // Saving a member overrides the free-use user from setup, so choosing free use has to warn
        // first.
        AppStartTest.saveUser(AppData.UserState.USERSTATE_MEMBER, "1234567", "Galmenia2024");
        SelectLogin select = openLoginKinds();
        final ListView kinds = select.findViewById(R.id.loginSelection);

        // Row 2 is free use; with a member logged on, it warns first.
        Dialog warning = popupAfter(() -> clickRow(kinds, 2));
        assertEquals(s(R.string.DATA_ALREADY_MEMBER_TITLE), body(warning));
        // No keeps the member and starts nothing.
        tap(warning, R.id.txNo);
        assertNull(shadowOf(select).getNextStartedActivity());
        assertEquals(AppData.UserState.USERSTATE_MEMBER, AppData.getInstance().getUserState());

        // The same row again; this time Yes goes on to the free-use form.
        warning = popupAfter(() -> clickRow(kinds, 2));
        tap(warning, R.id.txYes);
        FreeuseDataActivity freeUse = next(select, FreeuseDataActivity.class).get();
        type(freeUse, R.id.editText_vorname, "Jonas");
        type(freeUse, R.id.editText_nachname, "Gast");
        type(freeUse, R.id.editText_rufnummer, "0171 555000");

        // The logon fails (no connection for it): the spinner goes, an error popup shows, free use is not kept.
        HomeTest.failRequests("auth/LogOn");
        // While the logon request fails, the popup's header is the error title, the progress bar
        // is INVISIBLE again, and the state is USERSTATE_UNDEFINED, neither member nor free use.
        try {
            Dialog failed = press(freeUse, R.id.loginButton);
            assertEquals(s(R.string.POPUP_ERROR_TITLE), ((TextView) failed.findViewById(R.id.txtHeader)).getText().toString());
            assertEquals(View.INVISIBLE, freeUse.findViewById(R.id.progressBar_freeuse_data).getVisibility());
            assertEquals(AppData.UserState.USERSTATE_UNDEFINED, AppData.getInstance().getUserState());
            tap(failed, R.id.txYes);
        } finally {
            // Requests work again after this, whatever happened inside the try.
            HomeTest.failRequests(null);
        }
        // The same form, unchanged, now logs on with working requests.
        Dialog success = press(freeUse, R.id.loginButton);
        assertEquals(s(R.string.FREEUSE_LOGON_SUCCESSFUL), body(success));
        assertEquals(AppData.UserState.USERSTATE_FREEUSE, AppData.getInstance().getUserState());
        // Member number and password are stored as empty strings, not as null.
        assertEquals("", AppData.getInstance().getUser().memberNumber);
        assertEquals("", AppData.getInstance().getUser().password);
        MainActivity home = homeAfterLogin(freeUse, success);
        // For free use, the second line under the name is the title string of the free-use screen.
        assertEquals("Jonas Gast\n" + s(R.string.title_activity_freeuse_data), text(home, R.id.homescreenUsername));
    }

    /**
     * Registration: each check of the form gives its popup, the server's refusal is shown, and a valid
     * registration gives the member an online access with which he then logs on.
     */
    @Test
    public void registrationThenLogin() throws Exception {
        SelectLogin select = openLoginKinds();
        clickRow((ListView) select.findViewById(R.id.loginSelection), 0);
        ActivityController<MemberDataActivity> memberScreen = next(select, MemberDataActivity.class);
        MemberDataActivity member = memberScreen.get();

        // The register button starts RegisterActivity; the member screen is paused while covered,
        // and resuming it at the end is what shows the registered names in its form.
        member.findViewById(R.id.registerButton).performClick();
        memberScreen.pause();
        RegisterActivity register = next(member, RegisterActivity.class).get();
        // An empty last name gives the missing-data popup before any other check is made.
        type(register, R.id.editText_nachname, "");
        Dialog popup = press(register, R.id.doneButton);
        assertEquals(s(R.string.POPUP_MISSING_DATA_TEXT), body(popup));
        tap(popup, R.id.txYes);

        // The two passwords differ only in their last digit, which gives the mismatch popup.
        fillRegistration(register, "9999999", "Geheim2024", "Geheim2025");
        popup = press(register, R.id.doneButton);
        assertEquals(s(R.string.POPUP_DIFFERENT_PASSWORDS), body(popup));
        tap(popup, R.id.txYes);

        // Each password breaks one rule: no upper case, no lower case, no digit, too short at
        // seven characters. The assertion message names the password that got through.
        for (String weak : new String[] {"geheim2024", "GEHEIM2024", "Geheimwort", "Geh2024"}) {
            fillRegistration(register, "9999999", weak, weak);
            popup = press(register, R.id.doneButton);
            assertEquals(weak, s(R.string.POPUP_PASSWORD_CONVENTION), body(popup));
            tap(popup, R.id.txYes);
        }

        // A complete, valid form with a member number the server does not know: the server's text
        // is shown, and OK on it also finishes the registration screen.
        fillRegistration(register, "9999999", "Geheim2024", "Geheim2024");
        popup = press(register, R.id.doneButton);
        assertEquals("Die Mitgliedsnummer 9999999 ist uns nicht bekannt.", body(popup));
        tap(popup, R.id.txYes);
        assertTrue(register.isFinishing());

        // The member screen starts a second registration; this one gets a birthday as well.
        member.findViewById(R.id.registerButton).performClick();
        register = next(member, RegisterActivity.class).get();
        fillRegistration(register, "5550001", "Geheim2024", "Geheim2024");
        chooseDate(register.findViewById(R.id.editText_birthday), 1990, 4, 17);
        // The date picker's month 4 appears as 5, because the picker counts months from zero.
        assertEquals("17.5.1990", text(register, R.id.editText_birthday));
        popup = press(register, R.id.doneButton);
        assertEquals(s(R.string.MEMBER_REGISTER_SUCCESSFUL), body(popup));
        tap(popup, R.id.txYes);
        // OK on the success popup finishes the registration screen as well.
        assertTrue(register.isFinishing());

        // Resuming the member screen fills in the registered first and last name; only phone,
        // username and password are typed.
        memberScreen.resume();
        assertEquals("Klaus", text(member, R.id.editText_vorname));
        assertEquals("Beispiel", text(member, R.id.editText_nachname));
        type(member, R.id.editText_rufnummer, "0214 777");
        type(member, R.id.editText_benutzername, "klaus.beispiel");
        type(member, R.id.editText_password, "Geheim2024");
        Dialog success = press(member, R.id.loginButton);
        assertEquals(s(R.string.MEMBER_LOGON_SUCCESSFUL), body(success));
        // The member number of the session is the one registered, taken from the logon answer.
        assertEquals("5550001", AppData.getInstance().getUser().memberNumber);
        assertEquals("Klaus Beispiel\n5550001", text(homeAfterLogin(member, success), R.id.homescreenUsername));

        // the access exists once: a second registration for the same member is refused by the server
        member.findViewById(R.id.registerButton).performClick();
        // The same member number registered again is refused, so the online access exists only
        // once per member.
        register = next(member, RegisterActivity.class).get();
        fillRegistration(register, "5550001", "Geheim2024", "Geheim2024");
        assertEquals("Für diese Mitgliedsnummer besteht bereits ein Online-Zugang.", body(press(register, R.id.doneButton)));
    }

    /**
     * Every field gets fixed data except the member number and the two passwords, which each call
     * varies. The birthday is not set here, so it keeps what was picked before or stays empty.
     */
    private static void fillRegistration(RegisterActivity register, String memberNumber, String password, String repeat) {
        type(register, R.id.editText_vorname, "Klaus");
        type(register, R.id.editText_nachname, "Beispiel");
        type(register, R.id.editText_plz, "51063");
        type(register, R.id.editText_mitgliedsnummer, memberNumber);
        type(register, R.id.editText_benutzername, "klaus.beispiel");
        type(register, R.id.editText_password, password);
        type(register, R.id.editText_passwordReapeat, repeat);
        type(register, R.id.editText_email, "klaus.beispiel@example.de");
    }

    /** The login forms refuse incomplete input with a popup and send nothing (the user state stays). */
    @Test
    public void loginFormsRefuseIncompleteInput() throws Exception {
        // Each form is opened from the same login list; the popups are closed with OK but the
        // forms stay open, and the test moves on to the next kind.
        SelectLogin select = openLoginKinds();
        ListView kinds = select.findViewById(R.id.loginSelection);

        // Member form with phone and username but no password.
        clickRow(kinds, 0);
        MemberDataActivity member = next(select, MemberDataActivity.class).get();
        type(member, R.id.editText_rufnummer, "0221 1");
        type(member, R.id.editText_benutzername, "max.mustermann");
        Dialog popup = press(member, R.id.loginButton);
        assertEquals(s(R.string.POPUP_MISSING_DATA_TEXT), body(popup));
        tap(popup, R.id.txYes);

        // Mandant form with phone and password but no member number.
        clickRow(kinds, 1);
        MandantDataActivity mandant = next(select, MandantDataActivity.class).get();
        type(mandant, R.id.editText_rufnummer, "0221 1");
        type(mandant, R.id.editText_password, "Autohaus2024");
        popup = press(mandant, R.id.loginButton);
        assertEquals(s(R.string.POPUP_MISSING_DATA_TEXT), body(popup));
        tap(popup, R.id.txYes);

        // Free-use form with an empty last name.
        clickRow(kinds, 2);
        FreeuseDataActivity freeUse = next(select, FreeuseDataActivity.class).get();
        type(freeUse, R.id.editText_nachname, "");
        type(freeUse, R.id.editText_rufnummer, "0221 1");
        popup = press(freeUse, R.id.loginButton);
        assertEquals(s(R.string.POPUP_MISSING_DATA_TEXT), body(popup));

        // No refused form changed the saved user: the state is still free use and the last name is
        // the one saved at setup.
        assertEquals(AppData.UserState.USERSTATE_FREEUSE, AppData.getInstance().getUserState());
        assertEquals("Mustermann", AppData.getInstance().getUser().lastName);
    }

    /**
     * Vehicles: the configured types, five slots with their arrows, the fuel/drive/colour pickers, the
     * registration date, plate and weight, the reset of a slot, and all of it shown again after reopening in a
     * new process.
     */
    @Test
    public void vehicleSlotsPickersDateAndReset() throws Exception {
        // The settings controller is kept, so the same settings screen can reopen vehicles after
        // the memory reset at the end.
        ActivityController<Settings> settingsScreen = openSettings();
        ListView menu = settingsScreen.get().findViewById(R.id.settingsSelection);
        clickRow(menu, 1);
        ActivityController<Vehicles> screen = next(settingsScreen.get(), Vehicles.class);
        Vehicles vehicles = screen.get();

        // All five type icons are visible, so the configuration offers every vehicle type.
        for (int icon : new int[] {R.id.vehicle_pkw, R.id.vehicle_krad, R.id.vehicle_lkw, R.id.vehicle_bus, R.id.vehicle_womo}) {
            assertEquals(View.VISIBLE, vehicles.findViewById(icon).getVisibility());
        }
        // The counter starts at slot 1 of 5; the back arrow is hidden on the first slot and, as
        // checked later, the next arrow on the last.
        assertEquals("1/5", text(vehicles, R.id.currentCar));
        assertEquals(View.INVISIBLE, vehicles.findViewById(R.id.previousCar).getVisibility());
        assertEquals(View.VISIBLE, vehicles.findViewById(R.id.nextCar).getVisibility());

        // The truck icon sets the type of slot 1; fuel, drive and colour are then picked through
        // PickerActivity.
        vehicles.findViewById(R.id.vehicle_lkw).performClick();
        vehicles.findViewById(R.id.fuelSelection).performClick();
        assertEquals(s(R.string.PICKER_TITLE_FUEL), pick(screen, "Diesel"));
        vehicles.findViewById(R.id.driveSelection).performClick();
        pick(screen, "Automatik");
        vehicles.findViewById(R.id.colorSelection).performClick();
        pick(screen, "Blau");
        vehicles.findViewById(R.id.colorSelection).performClick();
        // A cancelled colour pick keeps the colour chosen just before.
        pick(screen, null);
        // First registration date in zero-based months, shown as 5.3.2019.
        chooseDate(vehicles.findViewById(R.id.firstRegistration), 2019, 2, 5);
        type(vehicles, R.id.licensePlate, "K-GM 2024");
        type(vehicles, R.id.weightInput, "7490");
        assertEquals("Diesel", text(vehicles, R.id.fuelSelection));
        assertEquals("Automatik", text(vehicles, R.id.driveSelection));
        assertEquals("Blau", text(vehicles, R.id.colorSelection));
        assertEquals("5.3.2019", text(vehicles, R.id.firstRegistration));

        // Slot 2 is empty: each slot keeps its own data, and moving on shows the next slot's
        // fields.
        vehicles.findViewById(R.id.nextCar).performClick();
        assertEquals("2/5", text(vehicles, R.id.currentCar));
        assertEquals("", text(vehicles, R.id.licensePlate));
        assertEquals("", text(vehicles, R.id.fuelSelection));
        type(vehicles, R.id.licensePlate, "BN-X 1");
        vehicles.findViewById(R.id.fuelSelection).performClick();
        pick(screen, "Elektro");

        // The reset asks first: No keeps the slot as it is, while Yes empties fuel and plate.
        Dialog reset = popupAfter(() -> vehicles.findViewById(R.id.resetVehicle).performClick());
        assertEquals(s(R.string.POPUP_VEHICLE_RESET), body(reset));
        tap(reset, R.id.txNo);
        assertEquals("Elektro", text(vehicles, R.id.fuelSelection));
        reset = popupAfter(() -> vehicles.findViewById(R.id.resetVehicle).performClick());
        tap(reset, R.id.txYes);
        assertEquals("", text(vehicles, R.id.fuelSelection));
        assertEquals("", text(vehicles, R.id.licensePlate));

        // Three steps from slot 2 reach slot 5, where the next arrow hides; four steps back reach
        // slot 1, which still holds its data.
        for (int i = 0; i < 3; i++) vehicles.findViewById(R.id.nextCar).performClick();
        assertEquals("5/5", text(vehicles, R.id.currentCar));
        assertEquals(View.INVISIBLE, vehicles.findViewById(R.id.nextCar).getVisibility());
        assertEquals(View.VISIBLE, vehicles.findViewById(R.id.previousCar).getVisibility());
        for (int i = 0; i < 4; i++) vehicles.findViewById(R.id.previousCar).performClick();
        assertEquals("1/5", text(vehicles, R.id.currentCar));
        assertEquals("K-GM 2024", text(vehicles, R.id.licensePlate));
        // The last edit before leaving with back must be the one stored; the controller then takes
        // the screen through to destroy.
        type(vehicles, R.id.licensePlate, "K-GM 2025");
        vehicles.onBackPressed();
        screen.pause().stop().destroy();

        // Memory is dropped and AppData reloaded from what was stored, as after a restart; the
        // reopened screen must show it all, including that last plate edit.
        forgetMemory();
        AppData.getInstance().load(RuntimeEnvironment.getApplication());
        clickRow(menu, 1);
        Vehicles reopened = next(settingsScreen.get(), Vehicles.class).get();
        assertEquals("1/5", text(reopened, R.id.currentCar));
        assertEquals("K-GM 2025", text(reopened, R.id.licensePlate));
        assertEquals("7490", text(reopened, R.id.weightInput));
        assertEquals("Diesel", text(reopened, R.id.fuelSelection));
        assertEquals("Automatik", text(reopened, R.id.driveSelection));
        assertEquals("Blau", text(reopened, R.id.colorSelection));
        assertEquals("5.3.2019", text(reopened, R.id.firstRegistration));
        // The stored type is read from the current car, and the truck icon is drawn as selected.
        assertEquals(Car.CarType.LKW, AppData.getInstance().getCurrentCar(reopened).type);
        assertTrue(reopened.findViewById(R.id.vehicle_lkw).isSelected());
        // Slot 2 was reset earlier, so it comes back empty.
        reopened.findViewById(R.id.nextCar).performClick();
        assertEquals("", text(reopened, R.id.licensePlate));
    }

    /**
     * Model catalogue from the vehicle screen: manufacturer, line and model go into the current vehicle, offered
     * only for its type; another type clears the model; a model without a line is found under "andere".
     */
    @Test
    public void modelCatalogueIntoVehicle() throws Exception {
        ActivityController<Settings> settingsScreen = openSettings();
        // Waits until the vehicle catalogue has been cached in preferences, so the manufacturer
        // list is already filled when it opens.
        AppStartTest.runUntil(() -> AppData.getPreferences(RuntimeEnvironment.getApplication()).contains(VehicleCatalog.CACHE_KEY));
        clickRow((ListView) settingsScreen.get().findViewById(R.id.settingsSelection), 1);
        ActivityController<Vehicles> screen = next(settingsScreen.get(), Vehicles.class);
        Vehicles vehicles = screen.get();

        // Passenger-car type: the returned list is the manufacturers offered; the model text shows
        // the manufacturer followed by the model, and the model id is stored in the current car.
        vehicles.findViewById(R.id.vehicle_pkw).performClick();
        assertEquals(Arrays.asList("Volkswagen", "Ford", "Opel", "BMW"),
                chooseModel(screen, "Volkswagen", Arrays.asList("Golf VII", "Passat B8"), "Golf VII",
                        Arrays.asList("1.4 TSI 92 kW", "2.0 TDI 110 kW"), "2.0 TDI 110 kW"));
        assertEquals("Volkswagen 2.0 TDI 110 kW", text(vehicles, R.id.carSelection));
        assertEquals(10102, AppData.getInstance().getCurrentCar(vehicles).modelId.intValue());

        // A model without a line is offered under the andere row of the lines.
        chooseModel(screen, "Opel", Arrays.asList("Corsa F", "Astra K", s(R.string.andere)), s(R.string.andere),
                Arrays.asList("Sonstiges Modell"), "Sonstiges Modell");
        assertEquals("Opel Sonstiges Modell", text(vehicles, R.id.carSelection));
        assertEquals(30301, AppData.getInstance().getCurrentCar(vehicles).modelId.intValue());

        // Tapping the current type again keeps the model; a different type clears both the shown
        // text and the model field.
        vehicles.findViewById(R.id.vehicle_pkw).performClick();
        assertEquals("Opel Sonstiges Modell", text(vehicles, R.id.carSelection));
        vehicles.findViewById(R.id.vehicle_krad).performClick();
        assertEquals("", text(vehicles, R.id.carSelection));
        assertEquals("", AppData.getInstance().getCurrentCar(vehicles).model);
        // For motorcycles a single manufacturer is offered, so the catalogue is filtered by the
        // current type.
        assertEquals(Arrays.asList("BMW"),
                chooseModel(screen, "BMW", Arrays.asList("R 1250 GS"), "R 1250 GS", Arrays.asList("100 kW"), "100 kW"));
        assertEquals("BMW 100 kW", text(vehicles, R.id.carSelection));
        assertEquals(40201, AppData.getInstance().getCurrentCar(vehicles).modelId.intValue());
    }

    /**
     * Taps the model row of the vehicle screen and walks manufacturer -> line -> model; the finished model
     * screen unwinds the line and manufacturer screens. Returns the manufacturers offered.
     */
    private static List<String> chooseModel(ActivityController<Vehicles> screen, String manufacturer, List<String> lines,
            String line, List<String> models, String model) {
        // The model row starts the manufacturer screen; the vehicle screen is paused while the
        // catalogue covers it.
        screen.get().findViewById(R.id.carSelection).performClick();
        screen.pause();
        ActivityController<CarManufacturer> manufacturers = next(screen.get(), CarManufacturer.class);
        // The extra must be present and false; its default of true makes a missing extra fail
        // here.
        assertFalse(manufacturers.get().getIntent().getBooleanExtra("oppositeCarSelection", true));
        ListView list = manufacturers.get().findViewById(R.id.listView_manufacturer);
        List<String> offered = rows(list);
        clickRow(list, manufacturer);

        // Each level starts the next one for a result, and the test builds that screen from the
        // recorded request.
        ShadowActivity.IntentForResult toLine = shadowOf(manufacturers.get()).getNextStartedActivityForResult();
        assertEquals(CarLine.class.getName(), toLine.intent.getComponent().getClassName());
        CarLine lineScreen = Robolectric.buildActivity(CarLine.class, toLine.intent).setup().get();
        ListView lineList = lineScreen.findViewById(R.id.listView_line);
        assertEquals(lines, rows(lineList));
        clickRow(lineList, line);

        ShadowActivity.IntentForResult toModel = shadowOf(lineScreen).getNextStartedActivityForResult();
        CarModel modelScreen = Robolectric.buildActivity(CarModel.class, toModel.intent).setup().get();
        ListView modelList = modelScreen.findViewById(R.id.listView_model);
        assertEquals(models, rows(modelList));
        clickRow(modelList, model);
        // Picking a model finishes the model screen; passing its result to the line screen
        // finishes that one, and passing the line's result to the manufacturer screen finishes it
        // too, so one pick unwinds all three.
        assertTrue(modelScreen.isFinishing());

        shadowOf(lineScreen).receiveResult(toModel.intent, shadowOf(modelScreen).getResultCode(), shadowOf(modelScreen).getResultIntent());
        assertTrue(lineScreen.isFinishing());
        shadowOf(manufacturers.get()).receiveResult(toLine.intent, shadowOf(lineScreen).getResultCode(), shadowOf(lineScreen).getResultIntent());
        assertTrue(manufacturers.get().isFinishing());
        // Only now does the vehicle screen resume, after all three catalogue screens have
        // finished, and it shows the chosen model.
        screen.resume();
        idle();
        return offered;
    }

    /** Fuel filter: fuel type, brand and card are picked, a cancelled pick changes nothing, and all are kept. */
    @Test
    public void fuelFilterStoredAndShown() throws Exception {
        ActivityController<Settings> settingsScreen = openSettings();
        ListView menu = settingsScreen.get().findViewById(R.id.settingsSelection);
        clickRow(menu, 2);
        ActivityController<FuelActivity> screen = next(settingsScreen.get(), FuelActivity.class);
        FuelActivity fuel = screen.get();
        // Defaults before any choice: fuel type e5, all brands, no card.
        assertEquals("e5", text(fuel, R.id.kraftstoff));
        assertEquals("Alle", text(fuel, R.id.marke));
        assertEquals("", text(fuel, R.id.karte));

        fuel.findViewById(R.id.kraftstoff).performClick();
        assertEquals(s(R.string.PICKER_TITLE_FUEL_TYPE), pick(screen, "diesel"));
        fuel.findViewById(R.id.marke).performClick();
        assertEquals(s(R.string.PICKER_TITLE_FUEL_BRAND), pick(screen, "ARAL"));
        fuel.findViewById(R.id.karte).performClick();
        assertEquals(s(R.string.PICKER_TITLE_FUEL_CARD), pick(screen, "DKV"));
        // A second card pick cancelled with back keeps the card already chosen.
        fuel.findViewById(R.id.karte).performClick();
        pick(screen, null);
        assertEquals("diesel", text(fuel, R.id.kraftstoff));
        assertEquals("ARAL", text(fuel, R.id.marke));
        assertEquals("DKV", text(fuel, R.id.karte));
        fuel.onBackPressed();

        // Memory is dropped and reloaded from preferences, so the filter must have been stored,
        // not just held on the screen.
        forgetMemory();
        AppData.getInstance().load(RuntimeEnvironment.getApplication());
        DefaultFilter stored = AppData.getInstance().getFuel();
        // In the stored filter, id holds the fuel type, label the brand and value the card.
        assertEquals(Arrays.asList("diesel", "ARAL", "DKV"), Arrays.asList(stored.id, stored.label, stored.value));
        clickRow(menu, 2);
        FuelActivity reopened = next(settingsScreen.get(), FuelActivity.class).get();
        assertEquals("diesel", text(reopened, R.id.kraftstoff));
        assertEquals("ARAL", text(reopened, R.id.marke));
        assertEquals("DKV", text(reopened, R.id.karte));
    }

    /** Privacy page with its consent switch (kept across reopening, and revocable) and the disclaimer page. */
    @Test
    public void privacyConsentAndDisclaimer() throws Exception {
        Settings settings = openSettings().get();
        ListView menu = settings.findViewById(R.id.settingsSelection);
        clickRow(menu, 3);
        PrivacyActivity privacy = next(settings, PrivacyActivity.class).get();
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((WebView) privacy.findViewById(R.id.webViewPrivacy)).getLastLoadedUrl());
        ToggleButton consent = privacy.findViewById(R.id.toggleButton);
        // Consent starts off with the nein text; each click writes the consent at once and
        // switches the text.
        assertFalse(consent.isChecked());
        assertEquals(s(R.string.nein), consent.getText().toString());
        consent.performClick();
        assertTrue(AppData.getInstance().isPrivacyAccepted(privacy));
        assertEquals(s(R.string.ja), consent.getText().toString());
        privacy.onBackPressed();

        // Reopening shows the consent still on; a second click withdraws it right away.
        clickRow(menu, 3);
        privacy = next(settings, PrivacyActivity.class).get();
        consent = privacy.findViewById(R.id.toggleButton);
        assertTrue(consent.isChecked());
        consent.performClick();
        assertFalse(AppData.getInstance().isPrivacyAccepted(privacy));

        // Row 4 opens the disclaimer, which loads its page from the app's assets.
        clickRow(menu, 4);
        DisclaimerActivity disclaimer = next(settings, DisclaimerActivity.class).get();
        assertEquals("file:///android_asset/disclaimer.html",
                shadowOf((WebView) disclaimer.findViewById(R.id.webViewDisclaimer)).getLastLoadedUrl());
    }
}
