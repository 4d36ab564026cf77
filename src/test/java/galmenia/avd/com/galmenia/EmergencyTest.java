/*
 * Robolectric tests drive the emergency area the way a user would: a tile on the home screen is
 * tapped, the intent it started is taken from the shadow activity, and the next screen is built by
 * hand from that intent. The chain `tap` → `next` → `open` repeats for every screen, and
 * `ConfirmDialog` popups are checked and answered through `popup` and `confirm`. Each test starts
 * from a fresh home screen under the US locale, and the previous locale is put back afterwards.
 * When a screen opens another, the caller pauses it, and `back` resumes it so that it shows the
 * data the child saved. Checks against storage go through a separate `PersDataConnector`, which
 * each test opens and closes itself.
 */
package galmenia.avd.com.galmenia;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.avd.galmenia.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.notfallhilfe.AccidentHelpActivity;
import galmenia.avd.com.galmenia.notfallhilfe.AudioInterface;
import galmenia.avd.com.galmenia.notfallhilfe.FirstAidActivity;
import galmenia.avd.com.galmenia.notfallhilfe.PasswordActivity;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersDataActivity;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersDataActivity_allergie_details;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersDataActivity_arzt_details;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersDataActivity_kontakt_details;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersDataActivity_krankheit_details;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersDataActivity_medikation_details;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersDataConnector;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersData_SelectPersonActivity;

/**
 * Emergency area: accident help and first aid pages, emergency numbers by SIM country, the password in front of
 * the personal emergency data, the person list, the personal data and its lists of entries.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

    /**
     * The home screen each test starts from; tiles are tapped on it and the screens it starts are
     * read from its shadow.
     */
    private MainActivity home;

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
        // A device hands the selected row's view to onItemSelected; the detail screens read it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * System properties are global to the JVM, so the spinner property is cleared here to keep it
     * from reaching test classes that run later in the same process.
     */
    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The default locale before the test; the help pages pick their file by the default locale, so
     * each test runs under US and restores this value in `restoreLocale`.
     */
    private Locale locale;

    @Before
    public void startHome() throws Exception {
        // Saved before `setDefault`, otherwise `restoreLocale` would put back US instead of the
        // locale the JVM had.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // Each test starts as a free-use user with empty strings for the other two values, and
        // only then builds the home screen, so the screen sees that state.
        AppStartTest.saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        home = AppStartTest.startToHome();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    // --- helpers

    private static void idle() {
        // Runs tasks posted to the main looper, including delayed ones due within 50 ms; anything
        // delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The next screen started (the home screen's permission requests aside), or null. */
    private static Intent started(Activity activity) {
        // The home screen's permission requests are also recorded as started activities; the loop
        // discards them so the first real screen is returned, or null once the queue is empty.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /**
     * Like `started`, but a missing screen fails the test with a message instead of returning
     * null.
     */
    private static Intent next(Activity activity) {
        Intent intent = started(activity);
        assertNotNull("no screen started", intent);
        return intent;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // `buildActivity` would create `cls` whatever component the intent names, so the class is
        // compared first to make sure the code under test really started that screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // `setup()` takes the activity through create, start, post-create, resume and visible, and
        // the idle that follows runs what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /**
     * The page and field select a home tile; the returned activity is the one built from the
     * intent that the tap started.
     */
    private <T extends Activity> T tap(int page, int field, Class<T> cls) {
        AppStartTest.tapTile(home, page, field);
        return open(cls, next(home)).get();
    }

    /**
     * Fails unless the newest dialog is a `ConfirmDialog` that is still showing, so an older or
     * closed popup cannot pass for a new one.
     */
    private static ConfirmDialog popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        return (ConfirmDialog) dialog;
    }

    /** Checks the showing popup's text and taps its only (OK / yes) button. */
    private static void confirm(int text) {
        // The expected body text comes from the string resource resolved by the application, so
        // the comparison holds under any locale.
        ConfirmDialog dialog = popup();
        assertEquals(RuntimeEnvironment.getApplication().getString(text), dialog.bodyView.getText().toString());
        dialog.yesButton.performClick();
        idle();
        // After the button is clicked, the dialog must have closed itself; an open dialog here
        // fails the test.
        assertFalse(dialog.isShowing());
    }

    /** Fills the password fields given (null leaves one as it is) and taps done. */
    private static void enter(PasswordActivity password, String current, String fresh, String repeated) {
        // Index 0 is the current password, 1 the new one and 2 the repetition. Because a null text
        // skips a field, earlier input stays, and a test can correct one field and keep the
        // others.
        int[] fields = {R.id.editText_pw1, R.id.editText_pw2, R.id.editText_pw3};
        String[] texts = {current, fresh, repeated};
        for (int i = 0; i < 3; i++) if (texts[i] != null) type(password, fields[i], texts[i]);
        password.findViewById(R.id.doneButton).performClick();
    }

    private static void opensList(PasswordActivity password) {
        // Checks only that the next started screen is the person list; the list itself is not
        // built here.
        assertEquals(PersData_SelectPersonActivity.class.getName(), next(password).getComponent().getClassName());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * `getDeclaredField` looks only at the target's own class, so a field declared in a superclass
     * throws `NoSuchFieldException`; the field is made accessible because it may be private.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Reads the cursor's current row as strings in the order of `columns`; an unknown column name
     * makes `getColumnIndexOrThrow` throw.
     */
    private static String[] row(Cursor cursor, String... columns) {
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++) values[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
        return values;
    }


    /**
     * Each call opens a new connector on the application context; the tests close it at their end.
     */
    private static PersDataConnector database() {
        return new PersDataConnector(RuntimeEnvironment.getApplication()).open();
    }

    /** Creates the password as a first-time user does and opens the person list behind it. */
    private ActivityController<PersData_SelectPersonActivity> openPersonList() {
        // On the first visit no password exists yet, so only the new and repeat fields are filled,
        // and the creation popup must be confirmed before the list is built.
        PasswordActivity password = tap(0, 6, PasswordActivity.class);
        enter(password, null, "geheim", "geheim");
        confirm(R.string.POPUP_CREATED_PASSWORD);
        return open(PersData_SelectPersonActivity.class, next(password));
    }

    /** The person list with one new (nameless) person; its row opens that person's data (show mode). */
    private ActivityController<PersDataActivity> openNewPerson() {
        PersData_SelectPersonActivity list = openPersonList().get();
        // In edit mode the add button creates an unsaved row, and the save button stores it; the
        // new person has no name yet.
        list.findViewById(R.id.persData_selectperson_addbutton).performClick();
        tapTag(list.findViewById(R.id.persData_selectperson_SaveCancle), "SaveButton");
        idle();
        ListView persons = list.findViewById(R.id.persData_selectperson_list);
        // The click passes the adapter's id for row 0, which the list hands on as the person to
        // open.
        persons.performItemClick(rowView(persons, 0), 0, persons.getAdapter().getItemId(0));
        return open(PersDataActivity.class, next(list));
    }

    /** The row view the list shows at the position. */
    private static View rowView(ListView list, int position) {
        // Idling first lets the list lay out its children. The child index is relative to the
        // first visible position, so a row scrolled out of view gives null, and the assert then
        // reports the child count.
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown, " + list.getChildCount() + " rows", row);
        return row;
    }

    /** Opens the list row's context menu (long press, or a tap in edit mode) and picks the item. */
    private static void contextMenu(ListView list, int position, int itemId) {
        View row = rowView(list, position);
        // A long press shows the row's context menu, which the shadow exposes as the latest
        // `AlertDialog`.
        row.performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no context menu", menu);
        ListAdapter items = menu.getListView().getAdapter();
        // Items are matched by menu item id rather than by position, so the order of the menu does
        // not matter; if the id is missing, the test fails.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** A screen on the stack comes back to the front. */
    private static void back(ActivityController<?> screen) {
        // Pausing and resuming mimics the screen coming back to the front; the tests rely on
        // resume to show what child screens saved or what was changed in between.
        screen.pause().resume();
        idle();
    }

    private static void tapTag(View parent, String tag) {
        // `findViewWithTag` searches the parent and its descendants; the save and cancel buttons
        // are found by tag because the tests look them up without ids.
        parent.findViewWithTag(tag).performClick();
    }

    private static View rowValue(Activity detail, int listId, int row) {
        // Each child of the row container is one labelled row, and its value view may be a text
        // field, a spinner or a checkbox, which callers cast as needed.
        ViewGroup rows = detail.findViewById(listId);
        return rows.getChildAt(row).findViewById(R.id.persData_dynamicItem_Textview1);
    }

    /**
     * Always writes into the edit-mode rows; show-mode rows are read with `rowText` and
     * `SHOW_ROWS`.
     */
    private static void setRow(Activity detail, int row, String text) {
        ((TextView) rowValue(detail, EDIT_ROWS, row)).setText(text);
    }

    private static String rowText(Activity detail, int listId, int row) {
        return ((TextView) rowValue(detail, listId, row)).getText().toString();
    }

    private static void save(Activity screen, int saveCancelId) {
        // The save button is looked up inside the given save/cancel bar, because several screens
        // use the same tag.
        screen.findViewById(saveCancelId).findViewWithTag("SaveButton").performClick();
        idle();
        // A save the screen refuses leaves it open, so this assert fails at the save call rather
        // than at a later check.
        assertTrue(screen.isFinishing());
    }

    private static ListView sectionList(Activity persData, int sectionId) {
        // Every section of the person's data holds its entries in a list view tagged
        // `ListViewElement`.
        return (ListView) persData.findViewById(sectionId).findViewWithTag("ListViewElement");
    }

    private static Intent addEntry(ActivityController<PersDataActivity> edit, int sectionId) {
        edit.get().findViewById(sectionId).findViewWithTag("AddNewElementButton").performClick();
        // The caller screen is paused the way a device pauses it when a child opens, so a later
        // `back` resumes it cleanly.
        edit.pause();
        Intent intent = next(edit.get());
        // Both extras default to false here, so a new-entry intent that lacks either extra fails.
        assertTrue(intent.getBooleanExtra("ValuesEditable", false));
        assertTrue(intent.getBooleanExtra("NewEntry", false));
        return intent;
    }

    private static String dialled(Activity screen) {
        Intent dial = next(screen);
        // Action and data are joined with a space so that a single equality check covers both.
        return dial.getAction() + " " + dial.getDataString();
    }

    /** The columns of the person's first entry in the table, as the app stored them. */
    private static String stored(PersDataConnector db, String table, int personId, String... columns) {
        // Only the first related row is read, and `moveToFirst` returning false, when no row
        // exists, fails the test. The cursor is closed before returning.
        Cursor cursor = db.queryRelated(table, personId);
        assertTrue(cursor.moveToFirst());
        String values = Arrays.toString(row(cursor, columns));
        cursor.close();
        return values;
    }

    /** The texts a row of the person's lists shows. */
    private static String listRow(ListView list, int position) {
        // The three text views of a row are joined with " | ", for example "Penicillin |
        // Hautausschlag | schwer".
        View row = rowView(list, position);
        return text(row, R.id.persData_dynamicItem_Textview1) + " | " + text(row, R.id.persData_dynamicItem_Textview2)
                + " | " + text(row, R.id.persData_dynamicItem_Textview3);
    }

    private static int count(Cursor cursor) {
        // Closes the cursor after counting, so that callers can pass a query result inline.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // --- help pages

    private static final String PAGES = "file:///android_asset/pages/";

    /**
     * Accident help (page 2 field 2) and first aid (page 2 field 1): the page in the device language, the brand
     * colour injected after loading, a tel:112 link opens the dialer and reloads the screen's own page, the page
     * script plays the CPR beat and leaving the screen stops it.
     */
    @Test
    public void accidentHelpAndFirstAidPages() throws Exception {
        // Accident help is page 2, field 2; under the US default locale the English asset is
        // loaded.
        AccidentHelpActivity help = tap(2, 2, AccidentHelpActivity.class);
        WebView web = help.findViewById(R.id.webview1);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(PAGES + "car_crash_instructions_en.html", shadowWeb.getLastLoadedUrl());
        // The shadow web view does not run its client on its own, so `onPageFinished` is called by
        // hand. After that, the last loaded URL is the injected script that carries the brand
        // colour.
        shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
        assertTrue(shadowWeb.getLastLoadedUrl(), shadowWeb.getLastLoadedUrl().contains("document.body.style.backgroundColor = '#2E5C8A'"));
        // Starting a tel: page makes the screen dial and load its own page again, which the next
        // two asserts check.
        shadowWeb.getWebViewClient().onPageStarted(web, "tel:112", null);
        assertEquals(Intent.ACTION_DIAL + " tel:112", dialled(help));
        assertEquals(PAGES + "car_crash_instructions_en.html", shadowWeb.getLastLoadedUrl());

        // Switching to German before first aid opens makes the screen pick the `_de` page.
        Locale.setDefault(Locale.GERMANY);
        final MediaPlayer[] player = new MediaPlayer[1];
        // Every media source is reported as 4000 ms long with no preparation delay, so playback
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Keeps the player that was created last, so its state can be checked after the script
        // asks for audio.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        AppStartTest.tapTile(home, 2, 1);
        ActivityController<FirstAidActivity> aid = open(FirstAidActivity.class, next(home));
        web = aid.get().findViewById(R.id.webview1);
        shadowWeb = shadowOf(web);
        assertEquals(PAGES + "firstaid_de.html", shadowWeb.getLastLoadedUrl());
        shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
        assertTrue(shadowWeb.getLastLoadedUrl().contains("document.getElementById(\"main\").style.backgroundColor = '#2E5C8A'"));

        // The interface is registered under the name "AndAud", which is how the page script
        // reaches it.
        AudioInterface audio = (AudioInterface) shadowWeb.getJavascriptInterface("AndAud");
        audio.playAudio("audio/fehlt.wav"); // an asset the app lacks plays nothing; the next request plays
        audio.playAudio("audio/takt_herzdruckmassage.wav");
        // After the missing asset, the valid file still leads to a started player.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        aid.pause();
        // Pausing the screen stops playback and takes the player to END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        // The screen is resumed so that the dial check below runs against a resumed activity.
        aid.resume();

        // First aid handles a tel: link the same way accident help does.
        shadowWeb.getWebViewClient().onPageStarted(web, "tel:112", null);
        assertEquals(Intent.ACTION_DIAL + " tel:112", dialled(aid.get()));
        assertEquals(PAGES + "firstaid_de.html", shadowWeb.getLastLoadedUrl());
    }

    /**
     * The help screens look up the emergency numbers of the SIM's country in notruf.sqlite and keep that country;
     * without a SIM country the last one is used, and a country without a row has none.
     */
    @Test
    public void emergencyNumbersFollowSimCountry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM reports a lower-case country code, while the preference written below holds it
        // in upper case.
        shadowOf(telephony).setSimCountryIso("at");
        // `helpContent` is private, so it is read by reflection from the screen that the tap
        // opened.
        HashMap<?, ?> numbers = (HashMap<?, ?>) field(tap(2, 2, AccidentHelpActivity.class), "helpContent");
        assertEquals("133", numbers.get("polizei"));
        assertEquals("144", numbers.get("rettungsdienst"));
        assertEquals("AT", app.getSharedPreferences("UserValues", Context.MODE_PRIVATE).getString("countrycode", null));

        // With an empty SIM country, first aid still gets the Austrian numbers, taken from the
        // country code stored above.
        shadowOf(telephony).setSimCountryIso("");
        numbers = (HashMap<?, ?>) field(tap(2, 1, FirstAidActivity.class), "helpContent");
        assertEquals("133", numbers.get("polizei"));

        // A country the database has no row for leaves `helpContent` null.
        shadowOf(telephony).setSimCountryIso("fr");
        assertNull(field(tap(2, 2, AccidentHelpActivity.class), "helpContent"));
    }

    // --- password

    /**
     * Emergency data (page 0 field 6): create the password (refused while the entries differ or are empty),
     * unlock (refused with a wrong one), change it (wrong old one, differing new ones), each success opening the
     * person list, whose leaving closes the password screen; cancel leaves.
     */
    @Test
    public void passwordCreateUnlockAndChange() throws Exception {
        // On the first visit the current-password field and the change button are hidden, while
        // the description and the repeat field are shown.
        PasswordActivity password = tap(0, 6, PasswordActivity.class);
        assertEquals(GONE, password.findViewById(R.id.editText_pw1).getVisibility());
        assertEquals(GONE, password.findViewById(R.id.changepwButton).getVisibility());
        assertEquals(VISIBLE, password.findViewById(R.id.textView_description).getVisibility());
        assertEquals(VISIBLE, password.findViewById(R.id.editText_pw3).getVisibility());

        // Different entries and two empty entries are refused with the same popup, and the stored
        // password stays an empty string.
        enter(password, null, "geheim", "geheimer");
        confirm(R.string.POPUP_DIFFERENT_PASSWORDS);
        enter(password, null, "", "");
        confirm(R.string.POPUP_DIFFERENT_PASSWORDS);
        assertEquals("", AppData.getInstance().getDbPassword(password));

        enter(password, null, "geheim", "geheim");
        // Read before the popup is confirmed; the stored text is not empty and does not contain
        // the password in plain form.
        String stored = AppData.getInstance().getDbPassword(password);
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("geheim"));
        confirm(R.string.POPUP_CREATED_PASSWORD);
        opensList(password);

        // unlock
        password = tap(0, 6, PasswordActivity.class);
        // Once a password exists, only the current-password field is shown, for unlocking.
        assertEquals(VISIBLE, password.findViewById(R.id.editText_pw1).getVisibility());
        assertEquals(GONE, password.findViewById(R.id.editText_pw2).getVisibility());
        enter(password, "falsch", null, null);
        confirm(R.string.POPUP_WRONG_PASSWORD);
        // After a wrong password, no screen is started; `started` returns null instead of failing.
        assertNull(started(password));
        enter(password, "geheim", null, null);
        Intent list = next(password);
        ActivityController<PersData_SelectPersonActivity> persons = open(PersData_SelectPersonActivity.class, list);
        // Back on the person list finishes it; its result is then handed to the password screen
        // with `receiveResult`, after which the password screen finishes too.
        persons.get().onBackPressed();
        assertTrue(persons.get().isFinishing());
        shadowOf(password).receiveResult(list, shadowOf(persons.get()).getResultCode(), shadowOf(persons.get()).getResultIntent());
        assertTrue(password.isFinishing());

        // change
        password = tap(0, 6, PasswordActivity.class);
        // Change mode relabels the first field as the old password and shows the field for the new
        // one.
        password.findViewById(R.id.changepwButton).performClick();
        assertEquals(password.getString(R.string.altes_passwort), text(password, R.id.textView_pw1));
        assertEquals(VISIBLE, password.findViewById(R.id.editText_pw2).getVisibility());
        enter(password, "falsch", "neu123", "neu123");
        // A wrong old password in change mode has its own popup text, different from the unlock
        // message.
        confirm(R.string.POPUP_WRONG_PASSWORD_NEW_INSTALL);
        // The new-password field still holds the text typed before, so only the repetition differs
        // here.
        enter(password, "geheim", null, "neu124");
        confirm(R.string.POPUP_DIFFERENT_PASSWORDS);
        // Neither refused change touched the stored value.
        assertEquals(stored, AppData.getInstance().getDbPassword(password));
        // The old and new fields keep their earlier text; once the repetition matches, the change
        // succeeds.
        enter(password, null, null, "neu123");
        confirm(R.string.POPUP_CHANGED_PASSWORD);
        opensList(password);

        password = tap(0, 6, PasswordActivity.class);
        enter(password, "geheim", null, null);
        // After the change, the old password is refused and the new one opens the list.
        confirm(R.string.POPUP_WRONG_PASSWORD);
        enter(password, "neu123", null, null);
        opensList(password);

        // the same password again is stored as another text
        stored = AppData.getInstance().getDbPassword(password);
        password = tap(0, 6, PasswordActivity.class);
        password.findViewById(R.id.changepwButton).performClick();
        enter(password, "neu123", "neu123", "neu123");
        confirm(R.string.POPUP_CHANGED_PASSWORD);
        assertFalse(stored.equals(AppData.getInstance().getDbPassword(password)));

        password = tap(0, 6, PasswordActivity.class);
        ((ViewGroup) password.findViewById(R.id.doneButton).getParent()).getChildAt(0).performClick(); // cancel
        assertTrue(password.isFinishing());
    }

    // --- persons

    /**
     * The person list: with no person it starts in edit mode; rows are added and removed, kept only on save,
     * dropped on cancel; a row opens that person's data.
     */
    @Test
    public void personListAddDeleteAndOpen() throws Exception {
        ActivityController<PersData_SelectPersonActivity> screen = openPersonList();
        PersData_SelectPersonActivity list = screen.get();
        ListView persons = list.findViewById(R.id.persData_selectperson_list);
        View add = list.findViewById(R.id.persData_selectperson_addbutton);
        View saveCancel = list.findViewById(R.id.persData_selectperson_SaveCancle);
        View change = list.findViewById(R.id.persdata_selectperson_changeModeButton);
        // With no saved person the list starts in edit mode: the add button and the save/cancel
        // bar are shown, and the mode button is hidden.
        assertEquals(VISIBLE, add.getVisibility());
        assertEquals(VISIBLE, saveCancel.getVisibility());
        assertEquals(GONE, change.getVisibility());

        add.performClick();
        add.performClick();
        assertEquals(2, persons.getAdapter().getCount());
        // The delete button inside a row removes it from the adapter at once, even before anything
        // is saved.
        rowView(persons, 1).findViewById(R.id.persData_selectperson_listitem_Delete).performClick();
        assertEquals(1, persons.getAdapter().getCount());
        tapTag(saveCancel, "SaveButton");
        idle();
        PersDataConnector db = database();
        // Only the one row that remained at save time was stored.
        assertEquals(1, db.countPersons());
        // Saving switches to show mode, and a person without a name is shown with the `noName`
        // string.
        assertEquals(GONE, add.getVisibility());
        assertEquals(VISIBLE, change.getVisibility());
        assertEquals(list.getString(R.string.persData_selectpeson_noName), text(rowView(persons, 0), R.id.persData_selectperson_listitem_Textview1));

        change.performClick();
        add.performClick();
        assertEquals(2, persons.getAdapter().getCount());
        // Cancel discards the unsaved added row, so both the adapter and the database keep one
        // person.
        tapTag(saveCancel, "CancleButton");
        idle();
        assertEquals(1, persons.getAdapter().getCount());
        assertEquals(1, db.countPersons());

        change.performClick();
        add.performClick();
        tapTag(saveCancel, "SaveButton");
        assertEquals(2, db.countPersons());
        // The adapter id of the second saved person, checked later as the one that survives.
        long second = persons.getAdapter().getItemId(1);

        change.performClick();
        rowView(persons, 0).findViewById(R.id.persData_selectperson_listitem_Delete).performClick();
        // The removal is not saved yet, and a pause and resume must keep it in the list.
        back(screen); // leaving the app briefly keeps the unsaved removal
        assertEquals(1, persons.getAdapter().getCount());
        tapTag(saveCancel, "SaveButton");
        idle();
        assertEquals(1, db.countPersons());
        assertEquals(1, persons.getAdapter().getCount());
        // The first person was removed, so the remaining row is the second one.
        assertEquals(second, persons.getAdapter().getItemId(0));

        persons.performItemClick(rowView(persons, 0), 0, second);
        Intent person = next(list);
        assertEquals(PersDataActivity.class.getName(), person.getComponent().getClassName());
        // The extra is read as an int and widened to long for the comparison with the adapter id.
        assertEquals(second, person.getIntExtra("PersonID", -1));
        db.close();
    }

    /**
     * The personal data: empty values hidden; the edit screen saves names, birth date (date picker), gender,
     * blood group and organ donor; cancel and "no" on Back keep the old values, "yes" on Back saves.
     */
    @Test
    public void personalDataViewEditSaveAndCancel() throws Exception {
        ActivityController<PersDataActivity> show = openNewPerson();
        PersDataActivity person = show.get();
        // A new person has empty values, so the value views and the empty allergy section are not
        // shown, and the save bar is hidden in show mode.
        assertFalse(person.findViewById(R.id.persData_persData_vorname_value).isShown());
        assertFalse(person.findViewById(R.id.persData_persData_geschl_value).isShown());
        assertFalse(person.findViewById(R.id.persData_persData_blutgruppe_abnull_value).isShown());
        assertFalse(person.findViewById(R.id.persData_mainlist_Allergien).isShown());
        assertEquals(GONE, person.findViewById(R.id.persData_mainlist_SaveCancle).getVisibility());

        // The change-mode button starts another `PersDataActivity` in edit mode. Its intent is
        // kept so that later edit screens for the same person can be reopened.
        person.findViewById(R.id.persdata_mainlistarea_changeModeButton).performClick();
        show.pause();
        Intent editIntent = next(person);
        PersDataActivity edit = open(PersDataActivity.class, editIntent).get();
        type(edit, R.id.persData_persData_vorname_value, "Max");
        type(edit, R.id.persData_persData_name_value, "Mustermann");
        type(edit, R.id.persData_persData_gewicht_value, "82");
        ((Spinner) edit.findViewById(R.id.persData_persData_geschl_value)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.persData_persData_blutgruppe_abnull_value)).setSelection(3);
        ((Spinner) edit.findViewById(R.id.persData_persData_blutgruppe_rhesus_value)).setSelection(2);
        ((CheckBox) edit.findViewById(R.id.persData_persData_organspender_value)).setChecked(true);
        // Clicking the birth date opens a date picker. The month there counts from zero, so 4 is
        // May, and the field shows day.month.year without leading zeros: "17.5.1980".
        edit.findViewById(R.id.persData_persData_geburtsdatum_value).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1980, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("17.5.1980", text(edit, R.id.persData_persData_geburtsdatum_value));
        // Saving finishes the edit screen, and `back(show)` below must then show the saved values.
        save(edit, R.id.persData_mainlist_SaveCancle);

        back(show);
        View root = person.getWindow().getDecorView();
        assertEquals("Max", text(root, R.id.persData_persData_vorname_value));
        assertEquals("Mustermann", text(root, R.id.persData_persData_name_value));
        assertEquals("17.5.1980", text(root, R.id.persData_persData_geburtsdatum_value));
        // Gender position 1 is shown as "männlich", and blood group position 3 with rhesus
        // position 2 is shown combined as "AB -".
        assertEquals("männlich", text(root, R.id.persData_persData_geschl_value));
        assertEquals("AB -", text(root, R.id.persData_persData_blutgruppe_abnull_value));
        // The weight was filled in and is shown, while the empty height stays hidden.
        assertTrue(person.findViewById(R.id.persData_persData_gewicht_value).isShown());
        assertFalse(person.findViewById(R.id.persData_persData_groesse_value).isShown());
        assertTrue(((CheckBox) person.findViewById(R.id.persData_persData_organspender_value)).isChecked());

        // cancel
        edit = open(PersDataActivity.class, editIntent).get();
        assertEquals("Max", text(edit, R.id.persData_persData_vorname_value));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.persData_persData_geschl_value)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) edit.findViewById(R.id.persData_persData_blutgruppe_abnull_value)).getSelectedItemPosition());
        type(edit, R.id.persData_persData_vorname_value, "Moritz");
        // Cancel finishes without saving; the shown name is checked to still be the old one after
        // the "no" case below.
        tapTag(edit.findViewById(R.id.persData_mainlist_SaveCancle), "CancleButton");
        assertTrue(edit.isFinishing());
        // Back, "no"
        edit = open(PersDataActivity.class, editIntent).get();
        type(edit, R.id.persData_persData_vorname_value, "Moritz");
        // Back with unsaved changes asks whether to save them, and "no" finishes the screen
        // without saving.
        edit.onBackPressed();
        ConfirmDialog ask = popup();
        assertEquals(edit.getString(R.string.menu_text_saveChanges), ask.bodyView.getText().toString());
        ask.noButton.performClick();
        assertTrue(edit.isFinishing());
        back(show);
        assertEquals("Max", text(root, R.id.persData_persData_vorname_value));
        // Back, "yes"
        edit = open(PersDataActivity.class, editIntent).get();
        type(edit, R.id.persData_persData_vorname_value, "Moritz");
        edit.onBackPressed();
        // "Yes" saves the change before finishing, and the blood group saved earlier stays as it
        // was.
        popup().yesButton.performClick();
        assertTrue(edit.isFinishing());
        back(show);
        assertEquals("Moritz", text(root, R.id.persData_persData_vorname_value));
        assertEquals("AB -", text(root, R.id.persData_persData_blutgruppe_abnull_value));

        person.onBackPressed();
        assertTrue(person.isFinishing());
        // Leaving the person's data sets `RESULT_OK` for the person list.
        assertEquals(Activity.RESULT_OK, shadowOf(person).getResultCode());
    }

    // --- lists

    /** The person's data in show mode and its edit screen on top, as the change-mode button opens it. */
    @SuppressWarnings("unchecked")
    private ActivityController<PersDataActivity>[] openPersonEditor() {
        ActivityController<PersDataActivity> show = openNewPerson();
        // The show screen is paused before the edit screen is built from its intent; callers get
        // the array with show first and edit second.
        show.get().findViewById(R.id.persdata_mainlistarea_changeModeButton).performClick();
        show.pause();
        return new ActivityController[] {show, open(PersDataActivity.class, next(show.get()))};
    }

    /**
     * Ids shared by all entry detail screens: the rows in edit mode, the rows in show mode, and
     * the save/cancel bar.
     */
    private static final int EDIT_ROWS = R.id.persData_detailed_dynamic_list_edit;
    private static final int SHOW_ROWS = R.id.persData_detailed_dynamic_list_show;
    private static final int DETAIL_BUTTONS = R.id.persData_detailed_dynamic_list_SaveCancle;

    /**
     * Allergies, illnesses, doctors and contacts: a new entry is saved with its spinner choice, date or check,
     * listed in the person's data, a discarded new entry is removed, an entry is edited through the row's menu,
     * shown read-only with its texts translated, and deleted through the row's menu.
     */
    @Test
    public void entryListsAddEditShowAndDelete() throws Exception {
        ActivityController<PersDataActivity>[] screens = openPersonEditor();
        ActivityController<PersDataActivity> show = screens[0], edit = screens[1];
        // The person id is taken from the edit screen's intent, to query that person's rows in
        // each table.
        int personId = edit.get().getIntent().getIntExtra("PersonID", -1);
        PersDataConnector db = database();

        // allergy: add and save
        Activity detail = open(PersDataActivity_allergie_details.class, addEntry(edit, R.id.persData_mainlist_Allergien)).get();
        // Allergy rows: 0 is the name, 1 the reaction and 2 a severity spinner; the details have a
        // field of their own.
        setRow(detail, 0, "Penicillin");
        setRow(detail, 1, "Hautausschlag");
        ((Spinner) rowValue(detail, EDIT_ROWS, 2)).setSelection(2);
        // Idling after `setSelection` lets the spinner deliver the selection to the screen.
        idle();
        type(detail, R.id.persData_detailed_details_edit, "Juckreiz");
        save(detail, DETAIL_BUTTONS);
        back(edit);
        ListView allergies = sectionList(edit.get(), R.id.persData_mainlist_Allergien);
        // The list shows the severity as the translated text "schwer", while the table stores the
        // value "53" for that spinner position.
        assertEquals("Penicillin | Hautausschlag | schwer", listRow(allergies, 0));
        assertEquals("[Penicillin, Hautausschlag, 53, Juckreiz]",
                stored(db, "allergie", personId, "bezeichnung", "reaktion", "schweregrad", "symptome"));

        // a new entry left with cancel is removed again
        detail = open(PersDataActivity_allergie_details.class, addEntry(edit, R.id.persData_mainlist_Allergien)).get();
        setRow(detail, 0, "Nüsse");
        // Cancel on a new entry must also delete the row that was already created for it, which
        // the counts below check.
        detail.findViewById(DETAIL_BUTTONS).findViewWithTag("CancleButton").performClick();
        assertTrue(detail.isFinishing());
        back(edit);
        assertEquals(1, count(db.queryRelated("allergie", personId)));
        assertEquals(1, allergies.getAdapter().getCount());

        // edit through the row's menu
        contextMenu(allergies, 0, R.id.edit_element);
        edit.pause();
        // Picking edit in the row's menu starts the editable detail screen; the edit screen is
        // paused first, as the device would do.
        detail = open(PersDataActivity_allergie_details.class, next(edit.get())).get();
        assertEquals("Penicillin", rowText(detail, EDIT_ROWS, 0));
        // The stored severity is turned back into spinner position 2.
        assertEquals(2, ((Spinner) rowValue(detail, EDIT_ROWS, 2)).getSelectedItemPosition());
        setRow(detail, 1, "Atemnot");
        save(detail, DETAIL_BUTTONS);
        back(edit);
        assertEquals("[Atemnot, 53]", stored(db, "allergie", personId, "reaktion", "schweregrad"));

        // shown read-only from the person's data
        back(show);
        ListView shown = sectionList(show.get(), R.id.persData_mainlist_Allergien);
        // In show mode, tapping a row opens the entry read-only, with its texts translated and its
        // buttons hidden.
        shown.performItemClick(rowView(shown, 0), 0, shown.getAdapter().getItemId(0));
        show.pause();
        detail = open(PersDataActivity_allergie_details.class, next(show.get())).get();
        assertEquals("Penicillin", rowText(detail, SHOW_ROWS, 0));
        assertEquals("Atemnot", rowText(detail, SHOW_ROWS, 1));
        assertEquals("schwer", rowText(detail, SHOW_ROWS, 2));
        assertEquals("Juckreiz", text(detail, R.id.persData_detailed_details));
        assertEquals(GONE, detail.findViewById(DETAIL_BUTTONS).getVisibility());
        // Pressing the mode button in the read-only screen starts an editable copy whose
        // `DBEntryID` is the adapter id of the row.
        detail.findViewById(R.id.persData_detailed_dynamic_list_changeModeButton).performClick();
        Intent intent = next(detail);
        assertTrue(intent.getBooleanExtra("ValuesEditable", false));
        assertEquals(shown.getAdapter().getItemId(0), intent.getLongExtra("DBEntryID", -1));

        // delete through the row's menu
        back(edit);
        // Deleting through the menu removes the row from the table, and the now empty section list
        // is hidden.
        contextMenu(allergies, 0, R.id.delete_element);
        assertEquals(0, count(db.queryRelated("allergie", personId)));
        assertEquals(GONE, allergies.getVisibility());

        // illness with the date of its first appearance
        detail = open(PersDataActivity_krankheit_details.class, addEntry(edit, R.id.persData_mainlist_Krankheiten)).get();
        setRow(detail, 0, "Diabetes");
        setRow(detail, 1, "in Behandlung");
        // Illness row 2 holds the first appearance; clicking it opens a date picker, where month 2
        // is March, giving "5.3.2015".
        rowValue(detail, EDIT_ROWS, 2).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2015, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5.3.2015", rowText(detail, EDIT_ROWS, 2));
        save(detail, DETAIL_BUTTONS);
        // The date is stored as the same text it is shown as, and this is checked before the edit
        // screen resumes.
        assertEquals("[5.3.2015]", stored(db, "krankheit", personId, "erstauftreten"));
        back(edit);
        assertEquals("Diabetes | in Behandlung | 5.3.2015", listRow(sectionList(edit.get(), R.id.persData_mainlist_Krankheiten), 0));

        // doctor with the specialty
        detail = open(PersDataActivity_arzt_details.class, addEntry(edit, R.id.persData_mainlist_Arzt)).get();
        setRow(detail, 0, "Dr. Weber");
        ((Spinner) rowValue(detail, EDIT_ROWS, 1)).setSelection(3);
        idle();
        setRow(detail, 5, "030 123456");
        save(detail, DETAIL_BUTTONS);
        back(edit);
        assertEquals("Dr. Weber | Kardiologie | 030 123456", listRow(sectionList(edit.get(), R.id.persData_mainlist_Arzt), 0));

        // contact with relationship and the default-contact check
        detail = open(PersDataActivity_kontakt_details.class, addEntry(edit, R.id.persData_mainlist_Kontakt)).get();
        setRow(detail, 0, "Anna");
        ((Spinner) rowValue(detail, EDIT_ROWS, 1)).setSelection(1);
        idle();
        setRow(detail, 3, "anna@example.de");
        ((CheckBox) rowValue(detail, EDIT_ROWS, 4)).setChecked(true);
        save(detail, DETAIL_BUTTONS);
        back(edit);
        ListView contacts = sectionList(edit.get(), R.id.persData_mainlist_Kontakt);
        assertEquals("Elternteil", text(rowView(contacts, 0), R.id.persData_dynamicItem_Textview2));
        // Show in the row's menu opens the entry read-only; the edit screen is not paused here.
        contextMenu(contacts, 0, R.id.show_element);
        detail = open(PersDataActivity_kontakt_details.class, next(edit.get())).get();
        assertEquals("Elternteil", rowText(detail, SHOW_ROWS, 1));
        assertEquals("anna@example.de", rowText(detail, SHOW_ROWS, 3));
        assertTrue(((CheckBox) rowValue(detail, SHOW_ROWS, 4)).isChecked());

        // deleting the person in the list deletes its entries
        PersData_SelectPersonActivity list = open(PersData_SelectPersonActivity.class,
                new Intent(detail, PersData_SelectPersonActivity.class)).get();
        list.findViewById(R.id.persdata_selectperson_changeModeButton).performClick();
        rowView((ListView) list.findViewById(R.id.persData_selectperson_list), 0)
                .findViewById(R.id.persData_selectperson_listitem_Delete).performClick();
        // Saving the removal of the person also deletes that person's rows in all four entry
        // tables, which the loop checks.
        tapTag(list.findViewById(R.id.persData_selectperson_SaveCancle), "SaveButton");
        assertEquals(0, db.countPersons());
        for (String table : new String[] {"allergie", "krankheit", "hausarzt", "kontakt"}) {
            assertEquals(table, 0, db.countForPerson(table, personId));
        }
        db.close();
    }

    /**
     * Index 0 is the daily row and 1 to 7 are Monday to Sunday; `days` and `dose` both use this
     * order.
     */
    private static final int[] DAY_ROWS = {R.id.persData_medication_layout_taegl, R.id.persData_medication_layout_mo,
            R.id.persData_medication_layout_di, R.id.persData_medication_layout_mi, R.id.persData_medication_layout_do,
            R.id.persData_medication_layout_fr, R.id.persData_medication_layout_sa, R.id.persData_medication_layout_so};

    /** Which day rows (daily, Monday .. Sunday) the medication screen shows, e.g. "-M---F--". */
    private static String days(Activity medication) {
        StringBuilder shown = new StringBuilder();
        for (int day = 0; day < DAY_ROWS.length; day++) {
            // Each shown row puts its letter at its position and each hidden row puts a dash, so
            // only Monday and Friday shown gives "-M---F--".
            shown.append(medication.findViewById(DAY_ROWS[day]).getVisibility() == VISIBLE ? "DMDMDFSS".charAt(day) : '-');
        }
        return shown.toString();
    }

    /**
     * Sets the row's dose slider and clicks each time-of-day view given by id in that row.
     */
    private static void dose(Activity medication, int day, int progress, int... times) {
        View dayRow = medication.findViewById(DAY_ROWS[day]);
        ((SeekBar) dayRow.findViewById(R.id.persData_medication_dosierung_seekbar)).setProgress(progress);
        for (int time : times) dayRow.findViewById(time).performClick();
    }

    private static String doses(PersDataConnector db, long medicationId) {
        StringBuilder text = new StringBuilder();
        Cursor cursor = db.queryDosesByMedication(medicationId);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // One bracket per dose row, listing weekday, dose, morning, noon and evening.
            text.append(Arrays.toString(row(cursor, "wochentag", "dosierung", "morgends", "mittags", "abends")));
        }
        cursor.close();
        return text.toString();
    }

    /**
     * Medications: a daily dose (quarter steps, morning/noon/evening), shown read-only with only the dosed rows,
     * switched to weekly doses through the row's edit menu, a discarded new one removed, and deleting a
     * medication removes its doses.
     */
    @Test
    public void medicationDailyAndWeeklyDoses() throws Exception {
        ActivityController<PersDataActivity>[] screens = openPersonEditor();
        ActivityController<PersDataActivity> show = screens[0], edit = screens[1];
        int personId = edit.get().getIntent().getIntExtra("PersonID", -1);
        PersDataConnector db = database();

        Activity medication = open(PersDataActivity_medikation_details.class, addEntry(edit, R.id.persData_mainlist_Medikationen)).get();
        ToggleButton daily = medication.findViewById(R.id.persData_medication_ryhtmus_value_edit);
        // A new medication starts in daily mode, with only the daily row shown.
        assertTrue(daily.isChecked());
        assertEquals("D-------", days(medication));
        type(medication, R.id.persData_medication_bezeichnung_value_edit, "Ramipril");
        type(medication, R.id.persData_medication_details_value_edit, "nach dem Essen");
        // Progress counts in quarter steps, so 6 × 0.25 = 1.5, shown as " 1.5 Stück", and morning
        // and evening are ticked.
        dose(medication, 0, 6, R.id.persData_medication_taegl_zeitpunkt_morgens, R.id.persData_medication_taegl_zeitpunkt_abends);
        assertEquals(" 1.5 Stück", text(medication.findViewById(DAY_ROWS[0]), R.id.persData_medication_dosierung_value));
        save(medication, R.id.persData_medication_SaveCancle);
        back(edit);
        ListView medications = sectionList(edit.get(), R.id.persData_mainlist_Medikationen);
        assertEquals("Ramipril", text(rowView(medications, 0), R.id.persData_dynamicItem_Textview1));
        long id = medications.getAdapter().getItemId(0);
        // Daily mode stores a single row with weekday 0: dose 1.5, morning 1, noon 0, evening 1.
        assertEquals("[0, 1.5, 1, 0, 1]", doses(db, id));

        // a new one left with cancel is removed
        medication = open(PersDataActivity_medikation_details.class, addEntry(edit, R.id.persData_mainlist_Medikationen)).get();
        type(medication, R.id.persData_medication_bezeichnung_value_edit, "Aspirin");
        tapTag(medication.findViewById(R.id.persData_medication_SaveCancle), "CancleButton");
        assertTrue(medication.isFinishing());
        back(edit);
        // The cancelled new medication was removed, so only one stays for the person.
        assertEquals(1, count(db.queryRelated("medikation", personId)));

        // read-only
        back(show);
        ListView shown = sectionList(show.get(), R.id.persData_mainlist_Medikationen);
        shown.performItemClick(rowView(shown, 0), 0, id);
        medication = open(PersDataActivity_medikation_details.class, next(show.get())).get();
        assertEquals("Ramipril", text(medication, R.id.persData_medication_bezeichnung_value));
        // Read-only mode hides the edit elements, still shows only the daily row, and disables the
        // slider.
        assertEquals(GONE, medication.findViewById(R.id.persData_persData_editElements).getVisibility());
        assertEquals("D-------", days(medication));
        assertEquals(" 1.5 Stück", text(medication.findViewById(DAY_ROWS[0]), R.id.persData_medication_dosierung_value));
        assertFalse(medication.findViewById(DAY_ROWS[0]).findViewById(R.id.persData_medication_dosierung_seekbar).isEnabled());

        // weekly doses through the row's edit menu
        back(edit);
        contextMenu(medications, 0, R.id.edit_element);
        medication = open(PersDataActivity_medikation_details.class, next(edit.get())).get();
        assertEquals("Ramipril", text(medication, R.id.persData_medication_bezeichnung_value_edit));
        daily = medication.findViewById(R.id.persData_medication_ryhtmus_value_edit);
        // Clicking the daily toggle turns daily mode off, which hides the daily row and shows all
        // seven weekday rows.
        daily.performClick();
        assertFalse(daily.isChecked());
        assertEquals("-MDMDFSS", days(medication));
        // Monday: progress 4 gives a dose of 1 in the morning. Friday: progress 2 gives 0.5 at
        // noon.
        dose(medication, 1, 4, R.id.persData_medication_taegl_zeitpunkt_morgens);
        dose(medication, 5, 2, R.id.persData_medication_taegl_zeitpunkt_mittags);
        save(medication, R.id.persData_medication_SaveCancle);
        // Weekly mode stores seven rows, weekdays 1 to 7; days without a dose are stored as zeros,
        // and the daily row is gone.
        assertEquals("[1, 1, 1, 0, 0][2, 0, 0, 0, 0][3, 0, 0, 0, 0][4, 0, 0, 0, 0][5, 0.5, 0, 1, 0]"
                + "[6, 0, 0, 0, 0][7, 0, 0, 0, 0]", doses(db, id));

        back(show);
        shown.performItemClick(rowView(shown, 0), 0, id);
        medication = open(PersDataActivity_medikation_details.class, next(show.get())).get();
        assertFalse(((ToggleButton) medication.findViewById(R.id.persData_medication_ryhtmus_value)).isChecked());
        // Read-only weekly mode shows only the days that have a dose, here Monday and Friday.
        assertEquals("-M---F--", days(medication));
        assertEquals(" 0.5 Stück", text(medication.findViewById(DAY_ROWS[5]), R.id.persData_medication_dosierung_value));

        // deleting the medication removes its doses
        back(edit);
        // Deleting the medication through the menu also deletes its dose rows, so `doses` returns
        // an empty string.
        contextMenu(medications, 0, R.id.delete_element);
        assertEquals(0, count(db.queryRelated("medikation", personId)));
        assertEquals("", doses(db, id));
        db.close();
    }
}
