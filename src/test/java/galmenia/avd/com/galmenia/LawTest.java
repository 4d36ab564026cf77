/*
 * Drives the law screens end to end under Robolectric. Each test starts the home screen through
 * AppStartTest and taps a tile. Every following screen is built from the Intent its predecessor
 * recorded, so the target class is checked before the screen runs. Downloads and catalogue loads
 * run off the main thread and are polled with runUntil, while clicks are settled by idling the
 * main looper. Rows are read back by building each adapter view directly, and the two assert
 * helpers compare an offence row or a calculator result field by field.
 */
package galmenia.avd.com.galmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import galmenia.avd.com.galmenia.fragments.FineDistanceFragment;
import galmenia.avd.com.galmenia.fragments.FineSpeedFragment;
import galmenia.avd.com.galmenia.fragments.FineWeightFragment;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.StationIndex;
import galmenia.avd.com.galmenia.recht.FinesCalculator;
import galmenia.avd.com.galmenia.recht.RoadSignDetailActivity;
import galmenia.avd.com.galmenia.recht.RoadSignsActivity;
import galmenia.avd.com.galmenia.recht.ViolationDetailActivity;
import galmenia.avd.com.galmenia.recht.ViolationsActivity;

/**
 * The law screens: road signs (tile 115), the violation catalogue (tile 111) and its fines calculators, run against
 * the online-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LawTest {

    /**
     * Runs once before any test builds a screen, because the sign downloads and the catalogue
     * loads all go to the server it starts.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The fine catalogue is cached for the process; a fresh process has none. */
    @Before
    public void freshProcess() {
        // The field is static, so without this reset a catalogue loaded by one test would carry
        // over to the next and skip that test's loading path.
        StationIndex.stationsByOffence = null;
    }

    /**
     * Road signs: the first visit offers the download per country (No leaves the list empty), the list shows each
     * category with up to three signs, a category opens its signs, refresh asks again and keeps the stored signs once.
     */
    @Test
    public void roadSignsDownloadPerCountryCategoriesRefreshAndDetail() throws Exception {
        // The user is stored before the home screen starts so the home screen finds it on start;
        // free use needs no credentials, hence the empty strings.
        AppStartTest.saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        MainActivity home = AppStartTest.startToHome();
        // The tile only records an Intent; open builds the started screen from it and checks its
        // class.
        AppStartTest.tapTile(home, 2, 4);
        RoadSignsActivity signs = open(home, RoadSignsActivity.class);
        ListView list = signs.findViewById(R.id.roadSignsSelection);
        // The country label starts on Germany, so the first offer concerns Germany's signs.
        assertEquals("Deutschland", text(signs.getWindow().getDecorView(), R.id.tv_country));

        // Nothing stored: the screen offers the download; No leaves the list empty.
        Dialog offer = shownDialog();
        assertEquals("Hinweis", text(offer.getWindow().getDecorView(), R.id.txtHeader));
        assertEquals(signs.getString(R.string.POPUP_DOWNLOAD_SIGN_DATA), text(offer.getWindow().getDecorView(), R.id.txtBody));
        offer.findViewById(R.id.txNo).performClick();
        idle();
        assertFalse(offer.isShowing());
        // After No the adapter exists but is empty; a null adapter would make this line throw
        // instead.
        assertEquals(0, list.getAdapter().getCount());

        // Refresh asks again; Yes downloads Germany's signs.
        confirmRefresh(signs);
        // The download finishes on another thread, so a single idle is not enough and the count is
        // polled.
        runUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, signs.findViewById(R.id.pbLoading).getVisibility());
        // A TreeMap compares equal whatever order the list shows its rows in. Each value is how
        // many of the row's three icon slots hold a bitmap, so a category with five signs still
        // counts 3.
        Map<String, Integer> germany = new TreeMap<>();
        germany.put("Gefahrzeichen", 2);
        germany.put("Richtzeichen", 2);
        germany.put("Vorschriftzeichen", 3);
        assertEquals(germany, categories(list));

        // One category: all five of its signs with name and image, in the catalogue's order.
        clickRow(list, positionOf(list, "Vorschriftzeichen"));
        RoadSignDetailActivity detail = open(signs, RoadSignDetailActivity.class);
        assertEquals("Vorschriftzeichen", text(detail.getWindow().getDecorView(), R.id.roadSignDetailHeader));
        List<String> rules = Arrays.asList("Vorfahrt gewähren!", "Halt. Vorfahrt gewähren!",
                "Verbot für Fahrzeuge aller Art", "Verbot der Einfahrt", "Zulässige Höchstgeschwindigkeit 50 km/h");
        // signNames also fails if any sign row lacks a bitmap, so the images are checked along
        // with the names.
        assertEquals(rules, signNames(detail));

        // Austria: picked by its name, offered and downloaded on its own.
        signs.findViewById(R.id.tv_country).performClick();
        pickCountry(1);
        assertEquals("Österreich", text(signs.getWindow().getDecorView(), R.id.tv_country));
        // Austria has nothing stored yet, so picking it brings its own offer even though Germany's
        // signs are stored.
        Dialog austriaOffer = shownDialog();
        // Identity check: this is a new dialog, not the German offer dismissed earlier.
        assertTrue(austriaOffer != offer);
        austriaOffer.findViewById(R.id.txYes).performClick();
        runUntil(() -> list.getAdapter().getCount() > 0);
        Map<String, Integer> austria = new TreeMap<>();
        austria.put("Gefahrenzeichen", 1);
        austria.put("Vorschriftszeichen", 3);
        assertEquals(austria, categories(list));

        // Back to Germany by the flag: stored, so no offer.
        signs.findViewById(R.id.iv_country).performClick();
        pickCountry(0);
        // The latest dialog is still the country picker, which proves that choosing a country with
        // stored signs opened no download offer.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(germany, categories(list));

        // Refresh of stored signs: the list is emptied while loading and shows the same categories afterwards.
        confirmRefresh(signs);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, signs.findViewById(R.id.pbLoading).getVisibility());
        // The wait covers both conditions, so a list that fills before the bar hides, or the
        // reverse, is not taken as finished.
        runUntil(() -> signs.findViewById(R.id.pbLoading).getVisibility() == View.GONE && list.getAdapter().getCount() > 0);
        assertEquals(germany, categories(list));

        // After a restart the stored signs come back once each, images read from their files.
        AppData.getInstance().load(RuntimeEnvironment.getApplication());
        runUntil(() -> AppData.getInstance().getSigns("Vorschriftzeichen", "Deutschland").length > 0);
        // The detail must show exactly the same five names in order, so the reload added no second
        // copy of a stored sign.
        clickRow(list, positionOf(list, "Vorschriftzeichen"));
        assertEquals(rules, signNames(open(signs, RoadSignDetailActivity.class)));
    }

    /**
     * A sign download without connection ends the waiting and stores nothing, so the next try brings all signs
     * again.
     */
    @Test
    public void roadSignDownloadWithoutConnectionCanBeRepeated() throws Exception {
        AppStartTest.saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        MainActivity home = AppStartTest.startToHome();
        // Kept so the finally block can put the working address back.
        String online = System.getProperty("ws.url");
        int closedPort;
        // Port 0 lets the system choose a free port. The socket closes when the try block ends,
        // leaving a local port with nothing listening on it for the download to reach.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Set before the screen opens. The refresh below succeeds once the property is restored,
        // which shows the address is read per download.
        System.setProperty("ws.url", "http://127.0.0.1:" + closedPort + "/");
        AppStartTest.tapTile(home, 2, 4);
        RoadSignsActivity signs = open(home, RoadSignsActivity.class);
        ListView list = signs.findViewById(R.id.roadSignsSelection);
        View loading = signs.findViewById(R.id.pbLoading);
        try {
            // Yes on the first-visit offer starts the download against the dead port, and the
            // progress bar shows at once.
            shownDialog().findViewById(R.id.txYes).performClick();
            assertEquals(View.VISIBLE, loading.getVisibility());
            // The bar hiding proves the failed request ends the waiting state instead of leaving
            // it spinning.
            runUntil(() -> loading.getVisibility() == View.GONE);
            assertEquals(0, list.getAdapter().getCount());
        } finally {
            // Runs even when an assertion above fails, so the rest of the test and later tests
            // reach the server again.
            System.setProperty("ws.url", online);
        }

        // If the failed attempt had stored anything, this refresh could not bring every sign; all
        // three categories arriving shows it stored nothing.
        confirmRefresh(signs);
        runUntil(() -> list.getAdapter().getCount() > 0);
        // The values follow the sorted titles (Gefahrzeichen, Richtzeichen, Vorschriftzeichen),
        // giving 2, 2, 3.
        assertEquals(Arrays.asList(2, 2, 3), new ArrayList<>(categories(list).values()));
    }

    /**
     * Tile 111: a weblink in the configuration (free use) opens the web page; the mandant's configuration has none,
     * so the catalogue opens. Its vehicle filter picks the categories, is saved and restored, and a category shows
     * its offences with fine, ban and points.
     */
    @Test
    public void violationsFromTile111FilterSavedAndCategoryDetail() throws Exception {
        AppStartTest.saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        MainActivity freeHome = AppStartTest.startToHome();
        // In free use the configuration routes this tile to the web page, carrying the function
        // code as an extra, instead of the catalogue.
        AppStartTest.tapTile(freeHome, 2, 5);
        Intent web = nextStarted(freeHome);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("111", web.getStringExtra("functionCode"));
        // Drains every remaining Intent recorded on the application. nextStarted falls back to
        // that queue, and a stale entry there would otherwise be taken for the catalogue start.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the free-use session's other started screens are not looked at
        }

        // Stores the mandant user, starts a new home screen and waits until the catalogue list has
        // rows.
        ViolationsActivity violations = openViolationsAsMandant();
        ListView list = violations.findViewById(R.id.violationsSelection);
        assertEquals(Arrays.asList("Abstand", "Geschwindigkeitsüberschreitung außerorts",
                "Geschwindigkeitsüberschreitung innerorts", "Handy am Steuer", "Parken und Halten", "Radweg und Gehweg",
                "Rotlichtverstoß", "Überholen", "Überladung"), rows(list));
        assertEquals(R.drawable.filter, resourceOf(violations, R.id.violationsFilter));

        // Filter LKW: only categories with an offence for trucks; the choice is saved.
        List<String> trucks = Arrays.asList("Abstand", "Geschwindigkeitsüberschreitung außerorts", "Handy am Steuer",
                "Parken und Halten", "Rotlichtverstoß", "Überholen", "Überladung");
        // filter returns the labels in the dialog's order. The position-based click after the
        // rotation below relies on index 2 being LKW.
        assertEquals(Arrays.asList("Alle", "PKW", "LKW", "KOM", "Fahrrad"), filter(violations, "LKW"));
        assertEquals(trucks, rows(list));
        assertEquals(R.drawable.icon_lkw, resourceOf(violations, R.id.violationsFilter));
        // The choice is persisted under its label, and getViolationFilter reads it back from
        // storage.
        assertEquals("LKW", AppData.getInstance().getViolationFilter(violations));

        // Opened again: the saved filter applies at once, from the catalogue already loaded.
        violations.finish();
        // The controller is kept so the same screen can be recreated later in the test.
        ActivityController<ViolationsActivity> screen = Robolectric.buildActivity(ViolationsActivity.class).setup();
        ViolationsActivity again = screen.get();
        ListView againList = again.findViewById(R.id.violationsSelection);
        assertEquals(trucks, rows(againList));
        // The progress bar is already hidden right after setup, with no polling, so the rows came
        // from memory rather than a download.
        assertEquals(View.GONE, again.findViewById(R.id.pbLoading).getVisibility());
        assertEquals(R.drawable.icon_lkw, resourceOf(again, R.id.violationsFilter));

        // A category shows its offences: description, fine in euro, ban in months, points ("-" for none).
        clickRow(againList, trucks.indexOf("Rotlichtverstoß"));
        ViolationDetailActivity detail = open(again, ViolationDetailActivity.class);
        assertEquals("Rotlichtverstoß", text(detail.getWindow().getDecorView(), R.id.violationsDetailHeader));
        ListView offences = detail.findViewById(R.id.lvViolationsDetail);
        assertEquals(3, offences.getAdapter().getCount());
        // assertOffence takes description, fine, ban, points in that order. An empty ban and a
        // point value of "1" mark the lightest case.
        assertOffence(row(offences, 0), "Rotlicht weniger als 1 Sekunde missachtet", "90 €", "", "1");
        assertOffence(row(offences, 1), "Rotlicht länger als 1 Sekunde missachtet", "200 €", "1", "2");
        assertOffence(row(offences, 2), "Radfahrer: Rotlicht missachtet", "60 €", "", "1");

        // The other choices: PKW maps to the KFZ mandate, KOM has no mandate of its own, "Alle" clears the filter.
        filter(again, "PKW");
        assertEquals(Arrays.asList("Abstand", "Geschwindigkeitsüberschreitung außerorts",
                "Geschwindigkeitsüberschreitung innerorts", "Handy am Steuer", "Parken und Halten", "Rotlichtverstoß"),
                rows(againList));
        assertEquals(R.drawable.icon_pkw, resourceOf(again, R.id.violationsFilter));
        filter(again, "Fahrrad");
        assertEquals(Arrays.asList("Handy am Steuer", "Radweg und Gehweg", "Rotlichtverstoß"), rows(againList));
        assertEquals(R.drawable.icon_fahrrad, resourceOf(again, R.id.violationsFilter));
        // KOM keeps all nine categories but still switches the icon, so a choice with no mandate
        // of its own behaves as unfiltered for the list.
        filter(again, "KOM");
        assertEquals(9, againList.getAdapter().getCount());
        assertEquals(R.drawable.icon_bus, resourceOf(again, R.id.violationsFilter));
        filter(again, "Alle");
        assertEquals(9, againList.getAdapter().getCount());
        assertEquals(R.drawable.filter, resourceOf(again, R.id.violationsFilter));
        // Alle removes the saved value instead of storing its label.
        assertNull(AppData.getInstance().getViolationFilter(again));

        // Turned while the filter is open: the recreated dialog filters the recreated screen.
        again.findViewById(R.id.violationsFilter).performClick();
        idle();
        ViolationsActivity turned = screen.recreate().get();
        ListView labels = shownDialog().findViewById(R.id.lvBody);
        // Row 2 is LKW in the label order checked above. The truck list on the recreated screen
        // shows the pick reached it rather than the destroyed one.
        labels.performItemClick(row(labels, 2), 2, 2);
        idle();
        assertEquals(trucks, rows((ListView) turned.findViewById(R.id.violationsSelection)));
    }

    /**
     * The fines calculators behind the catalogue: speed, distance and overload each give fine, points and ban; the
     * cases sit on both sides of the bands of their tables.
     */
    @Test
    public void finesCalculatorsAtTheBandEdges() throws Exception {
        ViolationsActivity violations = openViolationsAsMandant();
        // The calculator is reached from the catalogue screen, so the catalogue must be loaded
        // first.
        violations.findViewById(R.id.llFinesCalculator).performClick();
        FinesCalculator calculator = open(violations, FinesCalculator.class);
        ViewPager pager = calculator.findViewById(R.id.finesPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Überladung", pager.getAdapter().getPageTitle(2).toString());

        // Speed, car in town, 50 allowed: 3 km/h tolerance below 100, 3 % rounded up from 100 on.
        View speed = page(calculator, FineSpeedFragment.class);
        seek(speed, R.id.sbAllowedSpeed, 50);
        assertEquals("50", text(speed, R.id.txAllowedSpeedValue));
        // The driven bar spans from the allowed speed to 75 above it, so with 50 allowed it
        // reaches 125.
        assertEquals(75, ((SeekBar) speed.findViewById(R.id.sbDrivenSpeed)).getMax());
        // driven sets the bar to driven minus allowed. The excess is driven minus tolerance minus
        // allowed: 53 − 3 = 50 gives no fine, while 54 − 3 = 51 gives 1 km/h.
        driven(speed, 50, 53);
        assertNoFine(speed);
        driven(speed, 50, 54);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 1 km/h", "15€", "-", "-");
        driven(speed, 50, 63);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 10 km/h", "15€", "-", "-");
        driven(speed, 50, 64);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 11 km/h", "25€", "-", "-");
        driven(speed, 50, 74);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 21 km/h", "80€", "1", "-");
        driven(speed, 50, 84);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 31 km/h", "160€", "2", "1 Monat");
        // At 100 the tolerance of 3 % is 3, giving 97 and an excess of 47. At 101, 3.03 rounds up
        // to 4, giving 97 again, so both speeds land in the same band.
        driven(speed, 50, 100);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 47 km/h", "200€", "2", "1 Monat");
        driven(speed, 50, 101);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 47 km/h", "200€", "2", "1 Monat");
        // At 124, 3.72 rounds up to 4, giving 120 and an excess of 70. At 125, 3.75 rounds up to
        // 4, giving 121 and an excess of 71, which is the top band.
        driven(speed, 50, 124);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 70 km/h", "480€", "2", "3 Monate");
        driven(speed, 50, 125);
        assertEquals("125+", text(speed, R.id.txDrivenSpeedValue));
        assertFine(speed, "Geschwindigkeitsüberschreitung um 71 km/h", "680€", "2", "3 Monate");
        // Out of town the same 84 km/h costs less.
        driven(speed, 50, 84);
        speed.findViewById(R.id.segOutside).performClick();
        idle();
        assertFine(speed, "Geschwindigkeitsüberschreitung um 31 km/h", "120€", "1", "-");
        // Truck out of town, 100 allowed: the top band starts at 61.
        speed.findViewById(R.id.segLkw).performClick();
        seek(speed, R.id.sbAllowedSpeed, 100);
        assertEquals(66, ((SeekBar) speed.findViewById(R.id.sbDrivenSpeed)).getMax());
        // At 104, 3 % is 3.12, rounded up to 4, giving 100 and no fine. At 105, 3.15 also rounds
        // up to 4, giving 101 and 1 km/h over.
        driven(speed, 100, 104);
        assertNoFine(speed);
        driven(speed, 100, 105);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 1 km/h", "10€", "-", "-");
        driven(speed, 100, 114);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 10 km/h", "10€", "-", "-");
        driven(speed, 100, 115);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 11 km/h", "25€", "-", "-");
        // At 135, 4.05 rounds up to 5, giving 130 and an excess of 30. At 136, 4.08 rounds up to
        // 5, giving 131 and an excess of 31, which brings a two-month ban.
        driven(speed, 100, 135);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 30 km/h", "95€", "1", "-");
        driven(speed, 100, 136);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 31 km/h", "160€", "2", "2 Monate");
        // At 165, 4.95 rounds up to 5, giving an excess of 60. At 166, 4.98 rounds up to 5, giving
        // an excess of 61, which opens the top band.
        driven(speed, 100, 165);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 60 km/h", "440€", "2", "2 Monate");
        driven(speed, 100, 166);
        assertFine(speed, "Geschwindigkeitsüberschreitung um 61 km/h", "600€", "2", "2 Monate");

        // Distance: metres against half the speedometer value; up to 80 km/h one band, above by speed and share.
        View distance = page(calculator, FineDistanceFragment.class);
        // The reference is half the shown speed: 80 km/h gives 40 m, so 40 m is not below it but
        // 39 m is.
        gap(distance, 80, 40);
        assertNoFine(distance);
        gap(distance, 80, 39);
        assertFine(distance, "weniger als 1/2 des Tachowertes", "25€", "-", "-");
        // Up to 80 km/h even 1 m stays in the single band.
        gap(distance, 80, 1);
        assertFine(distance, "weniger als 1/2 des Tachowertes", "25€", "-", "-");
        // At 81 km/h half the speed is 40.5 m and a quarter is 20.25 m, so 40 m falls in the band
        // between a quarter and a half.
        gap(distance, 81, 40);
        assertFine(distance, "zwischen 1/4 und 1/2 des Tachowertes", "35€", "-", "-");
        gap(distance, 100, 50);
        assertNoFine(distance);
        // At 100 km/h half is 50 m: 25 m is still between a quarter and a half, while 24 m is
        // below 5/10 of half, which is 25 m.
        gap(distance, 100, 25);
        assertFine(distance, "zwischen 1/4 und 1/2 des Tachowertes", "35€", "-", "-");
        gap(distance, 100, 24);
        assertFine(distance, "weniger als 5/10 des halben Tachowertes", "75€", "1", "-");
        // 2/10 of 50 is 10 m and 1/10 is 5 m. Exactly 5 m is not below 5, so it lands in the 2/10
        // band; 4 m is below and lands in the 1/10 band.
        gap(distance, 100, 5);
        assertFine(distance, "weniger als 2/10 des halben Tachowertes", "240€", "1", "-");
        gap(distance, 100, 4);
        assertFine(distance, "weniger als 1/10 des halben Tachowertes", "320€", "1", "-");
        // Above 100 km/h the same band adds points and a ban. At 101 km/h, 1/10 of 50.5 is 5.05 m,
        // so 5 m is below it.
        gap(distance, 101, 5);
        assertFine(distance, "weniger als 1/10 des halben Tachowertes", "320€", "2", "3 Monate");
        // At 130 km/h half is 65 m: 2/10 is 13 m, which 13 m does not undercut, while 3/10 is 19.5
        // m, which it does.
        gap(distance, 130, 13);
        assertFine(distance, "weniger als 3/10 des halben Tachowertes", "160€", "2", "1 Monat");
        // At 131 km/h half is 65.5 m: 5/10 is 32.75 m, which 32 m undercuts, and 1/10 is 6.55 m,
        // which 6 m undercuts.
        gap(distance, 131, 32);
        assertFine(distance, "weniger als 5/10 des halben Tachowertes", "100€", "1", "-");
        gap(distance, 131, 6);
        assertFine(distance, "weniger als 1/10 des halben Tachowertes", "400€", "2", "3 Monate");
        // 125 m is the largest distance the bar offers and exactly half of 250 km/h, so even the
        // top speed shows no fine.
        gap(distance, 250, 125);
        assertNoFine(distance);

        // Overload: car up to 3.5 t from more than 5 %, truck driver and owner from 2 %.
        pager.setCurrentItem(2, false);
        idle();
        View weight = page(calculator, FineWeightFragment.class);
        // load sets the percentage directly. 5 % is not more than 5 and shows no fine.
        load(weight, 5);
        assertNoFine(weight);
        load(weight, 6);
        assertFine(weight, "mehr als 5 bis 10 % überladen", "10€", "-", "-");
        load(weight, 11);
        assertFine(weight, "mehr als 10 bis 15 % überladen", "30€", "-", "-");
        load(weight, 21);
        assertFine(weight, "mehr als 20 bis 25 % überladen", "95€", "1", "-");
        // The top bar value shows with a plus, standing for everything above 30 %.
        load(weight, 31);
        assertEquals("31+", text(weight, R.id.txWeightValue));
        assertFine(weight, "mehr als 30 % überladen", "235€", "1", "-");
        // For truck drivers the table starts at 2 %: 1 % shows no fine, both 2 % and 5 % fall in
        // the 2–5 band, and 6 % in the next.
        weight.findViewById(R.id.segLkw).performClick();
        load(weight, 1);
        assertNoFine(weight);
        load(weight, 2);
        assertFine(weight, "2 bis 5 % überladen", "30€", "-", "-");
        load(weight, 5);
        assertFine(weight, "2 bis 5 % überladen", "30€", "-", "-");
        load(weight, 6);
        assertFine(weight, "mehr als 5 bis 10 % überladen", "80€", "1", "-");
        // The owner segment reprices the current 6 % at once, without the bar moving.
        weight.findViewById(R.id.segOwner).performClick();
        assertFine(weight, "mehr als 5 bis 10 % überladen", "140€", "1", "-");
        load(weight, 25);
        assertFine(weight, "mehr als 20 bis 25 % überladen", "380€", "1", "-");
        // 25 % is still the top of the 20–25 band; 26 % moves to the highest band.
        load(weight, 26);
        assertFine(weight, "mehr als 25 % überladen", "425€", "1", "-");
    }

    // ---- helpers ----

    private static ViolationsActivity openViolationsAsMandant() throws InterruptedException {
        AppStartTest.saveUser(AppData.UserState.USERSTATE_MANDANT, "900100", "Autohaus2024");
        MainActivity home = AppStartTest.startToHome();
        AppStartTest.tapTile(home, 2, 5);
        ViolationsActivity violations = open(home, ViolationsActivity.class);
        ListView list = violations.findViewById(R.id.violationsSelection);
        // The adapter may still be null while the catalogue loads, hence the null check before
        // counting.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, violations.findViewById(R.id.pbLoading).getVisibility());
        return violations;
    }

    private static void idle() {
        // Runs everything queued on the main looper; clicks whose effects are posted only show
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        AppStartTest.runUntil(condition);
    }

    private static Intent nextStarted(Activity from) {
        // The screen's own record is checked first and the application's second, so screens
        // started through the application context are found too; it fails when neither has one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = nextStarted(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup drives the screen to resumed, and the idle that follows lets work posted during
        // start run.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh, unattached row view for the position instead of reading an on-screen
        // child, so rows outside the visible area can be read as well.
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickRow(ListView list, int position) {
        // Passes the adapter's item id, as a real row tap would hand it to the click listener.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // Every list read this way has a TextView with id description in its rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(text(row(list, i), R.id.description));
        return texts;
    }

    private static int positionOf(ListView list, String description) {
        int position = rows(list).indexOf(description);
        // Fails with the missing title as its message, instead of going on with index -1.
        assertTrue(description, position >= 0);
        return position;
    }

    private static Dialog shownDialog() {
        idle();
        // Takes the most recently created dialog and requires it to be showing, so a dismissed
        // dialog is never returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static boolean hasImage(View row, int id) {
        Drawable image = ((ImageView) row.findViewById(id)).getDrawable();
        // Only a BitmapDrawable holding a bitmap counts; an empty slot or any other drawable type
        // counts as no image.
        return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null;
    }

    /** Category title -> how many sign images its row shows. */
    private static Map<String, Integer> categories(ListView list) {
        // Rows with the same title would fold into one entry, with the last row's count winning.
        Map<String, Integer> shown = new TreeMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            int images = 0;
            for (int icon : new int[] {R.id.icon1, R.id.icon2, R.id.icon3}) {
                if (hasImage(row, icon)) images++;
            }
            shown.put(text(row, R.id.description), images);
        }
        return shown;
    }

    private static List<String> signNames(RoadSignDetailActivity detail) {
        ListView list = detail.findViewById(R.id.lvRoadSigns);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            assertTrue(hasImage(row, R.id.icon));
            names.add(text(row, R.id.description));
        }
        return names;
    }

    private static void confirmRefresh(RoadSignsActivity signs) {
        // Refresh always asks first with the same text as the first-visit offer. Yes is clicked
        // without idling afterwards, so callers see the state before any download result.
        signs.findViewById(R.id.ivRefresh).performClick();
        Dialog confirm = shownDialog();
        assertEquals(signs.getString(R.string.POPUP_DOWNLOAD_SIGN_DATA), text(confirm.getWindow().getDecorView(), R.id.txtBody));
        confirm.findViewById(R.id.txYes).performClick();
    }

    private static void pickCountry(int position) {
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        ListView list = picker.getListView();
        // The picker must offer exactly two countries; the position doubles as the item id.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(row(list, position), position, position);
        idle();
        assertFalse(picker.isShowing());
    }

    /** Opens the filter dialog, picks the row with this label and returns all labels the dialog offered. */
    private static List<String> filter(ViolationsActivity violations, String label) {
        violations.findViewById(R.id.violationsFilter).performClick();
        Dialog dialog = shownDialog();
        ListView list = dialog.findViewById(R.id.lvBody);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add((String) list.getAdapter().getItem(i));
        // An absent label gives -1, and building row -1 then fails the test.
        int position = labels.indexOf(label);
        list.performItemClick(row(list, position), position, position);
        idle();
        assertFalse(dialog.isShowing());
        return labels;
    }

    private static int resourceOf(Activity activity, int imageId) {
        // Compares the icon by the resource id its drawable was created from, not by its pixels.
        return shadowOf(((ImageView) activity.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The argument order is description, fine, ban, points, which differs from assertFine.
     */
    private static void assertOffence(View row, String description, String fine, String ban, String points) {
        assertEquals(description, text(row, R.id.txDescription));
        assertEquals(fine, text(row, R.id.txFineValue));
        assertEquals(ban, text(row, R.id.txDrivingBanValue));
        assertEquals(points, text(row, R.id.txPointsValue));
    }

    private static View page(FinesCalculator calculator, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type that the pager's fragment
        // manager holds.
        for (Fragment fragment : calculator.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static void seek(View page, int bar, int progress) {
        ((SeekBar) page.findViewById(bar)).setProgress(progress);
        // The idle lets any work posted by the progress change run before the page is read.
        idle();
    }

    private static void driven(View speedPage, int allowed, int driven) {
        // The bar holds the difference from the allowed speed. The label is compared by prefix
        // because the top value shows as "125+".
        seek(speedPage, R.id.sbDrivenSpeed, driven - allowed);
        assertTrue(text(speedPage, R.id.txDrivenSpeedValue).startsWith(String.valueOf(driven)));
    }

    private static void gap(View distancePage, int speed, int metres) {
        // The speed bar shows its progress plus one, and the distance bar runs backwards from 125
        // m. For example, gap(80, 40) sets progress 79 and 85.
        seek(distancePage, R.id.sbDrivenSpeed, speed - 1);
        seek(distancePage, R.id.sbDistance, 125 - metres);
        assertEquals(String.valueOf(speed), text(distancePage, R.id.txDrivenSpeedValue));
        assertEquals(String.valueOf(metres), text(distancePage, R.id.txDistanceValue));
    }

    private static void load(View weightPage, int percent) {
        // The weight bar's progress is the overload percentage itself, with no offset.
        seek(weightPage, R.id.sbWeight, percent);
    }

    /**
     * The argument order is description, fine, points, ban, the reverse of assertOffence for the
     * last two.
     */
    private static void assertFine(View page, String description, String fine, String points, String ban) {
        assertEquals(View.VISIBLE, page.findViewById(R.id.llSummary1).getVisibility());
        assertEquals(description, text(page, R.id.txDescription));
        assertEquals(fine, text(page, R.id.txFineValue));
        assertEquals(points, text(page, R.id.txPointsValue));
        assertEquals(ban, text(page, R.id.txDrivingBanValue));
    }

    private static void assertNoFine(View page) {
        // INVISIBLE rather than GONE: the summary keeps its space when there is no fine.
        assertEquals("Keine Strafe", text(page, R.id.txDescription));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.llSummary1).getVisibility());
    }
}
