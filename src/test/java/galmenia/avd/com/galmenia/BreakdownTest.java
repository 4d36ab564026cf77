/*
 * Walks through the breakdown report screens end to end with Robolectric, against the same
 * OnlineServiceStub server as AppStartTest, with TableGeocoder installed as a shadow. Every test
 * starts through openBreakdown, after freshProcess has cleared the singletons that survive between
 * tests in one JVM. Robolectric never launches sub-screens by itself. The test reads the intent a
 * screen started, builds that activity with startAt, and hands its result back with returnResult
 * or brings the caller to the front with back. popup, waitForPopup and tapYes check and answer the
 * app's dialogs by their body text.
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
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avd.galmenia.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import galmenia.avd.com.galmenia.breakdown.AddressInputActivity;
import galmenia.avd.com.galmenia.breakdown.BreakdownActivity;
import galmenia.avd.com.galmenia.breakdown.CauseInputActivity;
import galmenia.avd.com.galmenia.breakdown.LocationActivity;
import galmenia.avd.com.galmenia.breakdown.TargetLocationActivity;
import galmenia.avd.com.galmenia.breakdown.statuschat.ChatFragment;
import galmenia.avd.com.galmenia.breakdown.statuschat.StatusChatActivity;
import galmenia.avd.com.galmenia.breakdown.statuschat.StatusListFragment;
import galmenia.avd.com.galmenia.model.AddressCatalog;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.BreakdownData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.model.CauseCatalog;
import galmenia.avd.com.galmenia.model.UserData;
import galmenia.avd.com.galmenia.settings.PrivacyActivity;
import galmenia.avd.com.galmenia.settings.login.SelectLogin;
import galmenia.avd.com.galmenia.settings.vehicles.Vehicles;
import galmenia.avd.com.galmenia.utils.ChatHistoryManager;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import pass.common.WsConnector;

/** The breakdown report from the home tile: overview, location, destination, cause, service, hotline, sending, status and chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TableGeocoder.class)
public class BreakdownTest {

    /**
     * The Robolectric application of the running test; it is used for preferences, system services
     * and granting permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // The server lives in AppStartTest's static field, so both classes reuse the same start
        // and stop code.
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** As a fresh process: no breakdown, user, cars or case in AppData, a new LocationHelper, empty catalogs and chat history. */
    @Before
    public void freshProcess() throws Exception {
        // AppData and the other singletons outlive a single test in the same JVM, so their state
        // is cleared by reflection before each test.
        AppData data = AppData.getInstance();
        // Each name must be a field declared directly on AppData's runtime class; getDeclaredField
        // does not search superclasses and throws NoSuchFieldException otherwise.
        for (String name : new String[] {"breakdown", "accident", "user", "cars"}) set(data, name, null);
        set(data, "accidentId", -1);
        AppStartTest.freshLocationHelper();
        set(AddressCatalog.class, "addresses", null);
        set(CauseCatalog.class, "causes", null);
        // Drops any listener that a previous test's chat screen may have left, then empties the
        // history.
        ChatHistoryManager.getInstance().removeListener();
        ChatHistoryManager.getInstance().clear();
        // Every data source gets a default MediaInfo, so media the app plays does not fail in
        // ShadowMediaPlayer for lack of registered info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * The report asks for each missing item in order (person, vehicle, place, cause, privacy), each popup leading to
     * its screen; the overview then shows the entered values, schaden/New carries them, the case number is kept, the
     * fields lock and the status button opens.
     */
    @Test
    public void reportAsksForMissingItemsThenSendsAndLocks() throws Exception {
        ActivityController<BreakdownActivity> ba = openBreakdown();
        BreakdownActivity screen = ba.get();
        // The member from openBreakdown already fills the person line with name and member number.
        // The report still asks for person data below, because address and phone are missing.
        assertEquals("Erika Mustermann\n1234567", text(screen, R.id.personSelection));
        assertEquals("Panne jetzt melden", text(screen, R.id.getHelpButton));
        assertFalse(screen.findViewById(R.id.btn_status).isEnabled());

        // person: member data without address and phone
        screen.findViewById(R.id.getHelpButton).performClick();
        // The person is the first missing item; Yes opens the login screen. The test then fills
        // address and phone directly in AppData instead of going through that screen.
        tapYes(popup("Bitte vervollständigen Sie Ihre persönlichen Daten."));
        assertEquals(SelectLogin.class.getName(), next(screen).getComponent().getClassName());
        UserData user = AppData.getInstance().getUser();
        user.address = "Musterweg 1, 50667 Köln";
        user.phone = "0221 123456";
        // Persisting the user means the next tap on the help button finds the person complete and
        // moves on to the vehicle.
        AppData.getInstance().saveUser(app);

        // vehicle
        screen.findViewById(R.id.getHelpButton).performClick();
        tapYes(popup("Bitte wählen Sie ein Fahrzeug aus."));
        assertEquals(Vehicles.class.getName(), next(screen).getComponent().getClassName());
        // The vehicle screen opened by the popup is never built; its outcome is written straight
        // into the current car in AppData.
        Car car = AppData.getInstance().getCurrentCar(app);
        car.model = "VW Golf";
        car.licensePlate = "K-GA 2024";
        AppData.getInstance().saveCars(app);
        // back() pauses and resumes the overview, which refreshes its fields from AppData.
        back(ba);
        assertEquals("VW Golf\nK-GA 2024", text(screen, R.id.vehicleSelection));

        // place: the popup opens the location screen in place mode, which takes the position
        screen.findViewById(R.id.getHelpButton).performClick();
        tapYes(popup("Bitte legen Sie Ihren Standort fest."));
        Intent placeIntent = next(screen);
        // The location screen gets its mode through this extra; destination mode uses another
        // value, as openLocation shows.
        assertEquals("standort", placeIntent.getStringExtra("LOCATION_ACTIVITY_MODE"));
        LocationActivity place = startAt(placeIntent, LocationActivity.class).get();
        // The position is delivered through the location manager and reverse geocoded into the
        // address line.
        positionAndWait(place, 50.9425, 6.9580, "Trankgasse 7, 50667 Köln");
        place.findViewById(R.id.btn_saveLocation).performClick();
        back(ba);
        // The overview splits the address at its comma: street on the first line, postcode and
        // city on the second.
        assertEquals("Trankgasse 7\n50667 Köln", text(screen, R.id.mapsSelection));

        // cause: picked from the service's list, with a detail text cut to 40 characters in the overview
        screen.findViewById(R.id.getHelpButton).performClick();
        tapYes(popup("Bitte geben Sie die Pannenursache an."));
        ActivityController<CauseInputActivity> cause = startAt(next(screen), CauseInputActivity.class);
        cause.get().findViewById(R.id.textView_CauseInput_Cause).performClick();
        // Tapping the cause field starts a PickerActivity for a result; pick chooses the row by
        // its text and returns it.
        pick(cause, "Reifenpanne");
        assertEquals("Reifenpanne", text(cause.get(), R.id.textView_CauseInput_Cause));
        ((EditText) cause.get().findViewById(R.id.editText_CauseInput_CauseDetail))
                .setText("Vorne rechts platt, Ersatzrad fehlt, stehe auf dem Parkstreifen");
        cause.get().onBackPressed();
        back(ba);
        // The detail is cut after 40 characters and ends with three dots. "Vorne rechts platt,
        // Ersatzrad fehlt, ste" is exactly the first 40 characters of the entered text.
        assertEquals("Reifenpanne\nVorne rechts platt, Ersatzrad fehlt, ste...", text(screen, R.id.causeInformation));

        // privacy: the popup opens the privacy screen, where the user agrees
        screen.findViewById(R.id.getHelpButton).performClick();
        tapYes(popup("Bitte stimmen Sie der Datenschutzerklärung zu."));
        PrivacyActivity privacy = startAt(next(screen), PrivacyActivity.class).get();
        privacy.findViewById(R.id.toggleButton).performClick();
        assertTrue(((ToggleButton) privacy.findViewById(R.id.toggleButton)).isChecked());
        back(ba);

        // send: cancel first keeps the report unsent, then send
        screen.findViewById(R.id.getHelpButton).performClick();
        // With all five items present, the button asks for confirmation instead of naming a
        // missing item.
        Dialog confirm = popup("Möchten Sie die Pannenmeldung jetzt absenden?");
        confirm.findViewById(R.id.txNo).performClick();
        idle();
        assertFalse(confirm.isShowing());
        // No on the confirmation sends nothing, so no case number is stored.
        assertFalse(AppData.getInstance().hasAccidentId());
        screen.findViewById(R.id.getHelpButton).performClick();
        tapYes(popup("Möchten Sie die Pannenmeldung jetzt absenden?"));
        // The answer comes from the server on a worker thread, so the test uses waitForPopup
        // rather than popup.
        Dialog coming = waitForPopup("Ihre Pannenmeldung ist eingegangen. Den Stand der Hilfe sehen Sie unter Status.");
        int number = AppData.getInstance().getAccidentId();
        // The test only requires the server to return a case number of at least 4711.
        assertTrue(number >= 4711);

        // Reads the stored case back from the server, with the member number as entry number, to
        // prove what the report carried.
        JsonObject stored = serverCase(number, "1234567");
        assertEquals("Panne", stored.get("Art").getAsString());
        assertEquals("1234567", stored.get("EingangNr").getAsString());
        assertEquals("K-GA 2024", stored.get("Kennzeichen").getAsString());
        assertEquals("Köln", stored.get("Ort").getAsString());
        assertEquals("Ihre Pannenmeldung Nr. " + number + " ist in der Einsatzzentrale eingegangen.", stored.get("Status").getAsString());

        // locked: every field off, the button says help is coming, the status button opens the status screen
        for (int field : new int[] {R.id.personSelection, R.id.vehicleSelection, R.id.mapsSelection, R.id.causeInformation,
                R.id.serviceSelection, R.id.destinationSelection}) {
            // After a successful report, every selection field of the overview is disabled.
            assertFalse(screen.findViewById(field).isEnabled());
        }
        assertEquals("Hilfe ist unterwegs", text(screen, R.id.getHelpButton));
        assertTrue(screen.findViewById(R.id.btn_status).isEnabled());
        // Yes in the received popup opens the status screen, the same as the status button below.
        tapYes(coming);
        assertEquals(StatusChatActivity.class.getName(), next(screen).getComponent().getClassName());
        screen.findViewById(R.id.btn_status).performClick();
        assertEquals(StatusChatActivity.class.getName(), next(screen).getComponent().getClassName());

        // a fresh overview stays locked and only repeats that help is coming
        BreakdownActivity again = Robolectric.buildActivity(BreakdownActivity.class).setup().get();
        // A new overview built from the same AppData reads the stored case number and starts in
        // the locked state.
        idle();
        assertFalse(again.findViewById(R.id.mapsSelection).isEnabled());
        assertEquals("Zielortauswahl nicht verfügbar", text(again, R.id.destinationSelection));
        again.findViewById(R.id.getHelpButton).performClick();
        // The help button of a locked overview only repeats this popup; noScreenStarted proves
        // that Yes opens nothing.
        tapYes(popup("Ihre Pannenmeldung ist eingegangen. Den Stand der Hilfe sehen Sie unter Status."));
        noScreenStarted(again);
    }

    /**
     * Place mode: GPS may be tapped before the map is ready, fixes still come after help and back; the position is
     * reverse geocoded and saved (GPS segment stays GPS); the map mode looks up the moved
     * map (later fixes do not replace it) with its hint at most twice; an address by hand with the country chooser
     * is forward geocoded and saved; an empty address form changes nothing.
     */
    @Test
    public void locationFromPositionAndByHand() throws Exception {
        ActivityController<BreakdownActivity> ba = openBreakdown();
        BreakdownActivity screen = ba.get();

        // GPS tapped before the map is ready; after help and back the fixes still come
        screen.findViewById(R.id.mapsSelection).performClick();
        // Only create() runs, so the map is not ready when GPS is tapped; the rest of the
        // lifecycle follows after the tap.
        ActivityController<LocationActivity> placeScreen = Robolectric.buildActivity(LocationActivity.class, next(screen)).create();
        LocationActivity place = placeScreen.get();
        place.findViewById(R.id.scb_gps).performClick();
        placeScreen.start().postCreate(null).resume().visible();
        idle();
        assertEquals("Standort", text(place, R.id.tv_addressHeader));
        assertEquals("Standort übernehmen", text(place, R.id.btn_saveLocation));
        // Place mode hides the delete button; destination mode shows it.
        assertEquals(View.INVISIBLE, place.findViewById(R.id.btn_delete).getVisibility());
        place.findViewById(R.id.locationHelp).performClick();
        assertEquals(InfoActivity.class.getName(), next(place).getComponent().getClassName());
        // Coming back from the help screen must not stop location updates, which the
        // positionAndWait call below proves.
        back(placeScreen);
        positionAndWait(place, 50.9425, 6.9580, "Trankgasse 7, 50667 Köln");
        // Coordinates show degrees and whole minutes. 50.9425° gives 0.9425 × 60 = 56.55, shown as
        // 56', and 6.9580° gives 0.958 × 60 = 57.48, shown as 57'.
        assertTrue(text(place, R.id.tv_coordinates).startsWith("N: 50° 56' "));
        assertTrue(text(place, R.id.tv_coordinates).contains("| O: 6° 57' "));
        // Tapping GPS again while GPS is already selected starts no screen.
        place.findViewById(R.id.scb_gps).performClick();
        noScreenStarted(place);
        place.findViewById(R.id.btn_saveLocation).performClick();
        assertTrue(place.isFinishing());
        back(ba);
        assertEquals("Trankgasse 7\n50667 Köln", text(screen, R.id.mapsSelection));
        BreakdownData breakdown = AppData.getInstance().getBreakdown();
        // Coordinates are stored multiplied by one million, so 50.9425 becomes 50942500, compared
        // within a delta of 1.
        assertEquals(50942500, breakdown.locationLatitude, 1);
        assertEquals(6958000, breakdown.locationLongitude, 1);

        // on the map: the hint shows on the first two switches only; the moved map's centre is looked up
        ActivityController<LocationActivity> byHand = openLocation(screen, R.id.mapsSelection, "standort");
        positionAndWait(byHand.get(), 50.9425, 6.9580, "Trankgasse 7, 50667 Köln");
        // Switching to map mode shows the hint popup for the first time.
        byHand.get().findViewById(R.id.scb_map).performClick();
        Dialog hint = popup("Verschieben Sie die Karte, bis die Nadel auf Ihrem Standort steht.");
        tapYes(hint);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) byHand.get().getSupportFragmentManager().findFragmentById(R.id.mv_map)).getMapAsync(m -> map[0] = m);
        idle();
        // Moving the camera changes the map centre, whose address is then reverse geocoded into
        // the address line.
        map[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.7350, 7.1028)));
        AppStartTest.runUntil(() -> "Stockenstraße 4, 53113 Bonn".equals(text(byHand.get(), R.id.tv_address)));
        // a later fix of the device does not replace the place picked on the map
        positionAndWait(byHand.get(), 50.9426, 6.9581, "Stockenstraße 4, 53113 Bonn");
        // settle gives any late lookup caused by that position time to arrive, so the next
        // assertion would see a replaced address.
        settle();
        assertEquals("Stockenstraße 4, 53113 Bonn", text(byHand.get(), R.id.tv_address));
        byHand.get().findViewById(R.id.scb_map).performClick();
        // The second switch to the map shows a new hint popup, a different instance from the
        // first.
        assertTrue(popup("Verschieben Sie die Karte, bis die Nadel auf Ihrem Standort steht.") != hint);
        tapYes(ShadowDialog.getLatestDialog());
        byHand.get().findViewById(R.id.scb_map).performClick();
        idle();
        // The third switch shows no hint: the latest dialog is still the dismissed second one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // by hand: an empty form returns "empty" and keeps the shown address
        byHand.get().findViewById(R.id.scb_address).performClick();
        // The address form is started for a result; search on empty fields returns RESULT_EMPTY.
        ActivityController<AddressInputActivity> empty = startAt(nextForResult(byHand.get()), AddressInputActivity.class);
        empty.get().findViewById(R.id.btn_search).performClick();
        assertEquals(AddressInputActivity.RESULT_EMPTY, shadowOf(empty.get()).getResultCode());
        returnResult(byHand, empty.get());
        // An empty result keeps the address picked on the map.
        assertEquals("Stockenstraße 4, 53113 Bonn", text(byHand.get(), R.id.tv_address));

        byHand.get().findViewById(R.id.scb_address).performClick();
        AddressInputActivity form = startAt(nextForResult(byHand.get()), AddressInputActivity.class).get();
        ((EditText) form.findViewById(R.id.et_street)).setText("Stephansplatz 1");
        ((EditText) form.findViewById(R.id.et_ZIP)).setText("1010");
        ((EditText) form.findViewById(R.id.et_place)).setText("Wien");
        form.findViewById(R.id.iv_selectCountry).performClick();
        // The country chooser is an AlertDialog whose list has two rows; clicking row 1 picks it
        // and closes the chooser.
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = countries.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(1);
        idle();
        assertFalse(countries.isShowing());
        form.findViewById(R.id.btn_search).performClick();
        // A filled form returns RESULT_SAVED, and the address is forward geocoded into
        // coordinates.
        assertEquals(AddressInputActivity.RESULT_SAVED, shadowOf(form).getResultCode());
        returnResult(byHand, form);
        // Both the coordinate line and the address change, so the wait checks both before saving.
        AppStartTest.runUntil(() -> text(byHand.get(), R.id.tv_coordinates).startsWith("N: 48° 12' ")
                && "Stephansplatz 1, 1010 Wien".equals(text(byHand.get(), R.id.tv_address)));
        byHand.get().findViewById(R.id.btn_saveLocation).performClick();
        back(ba);
        assertEquals("Stephansplatz 1\n1010 Wien", text(screen, R.id.mapsSelection));
        // breakdown is the object read earlier in this test. These checks pass only because the
        // app writes the chosen country, as ISO code and name, into that same BreakdownData
        // instance.
        assertEquals("at", breakdown.locationCountryIso);
        assertEquals("Österreich", breakdown.locationCountry);
    }

    /**
     * Destination mode: the GPS segment reads "Liste" and opens the stored destinations; a chosen one is geocoded and
     * saved with company, contact and phone; a destination by hand carries the form's contact; delete removes it.
     */
    @Test
    public void destinationFromListByHandAndDelete() throws Exception {
        ActivityController<BreakdownActivity> ba = openBreakdown();
        BreakdownActivity screen = ba.get();
        // No destination is set yet, so its line is empty.
        assertEquals("", text(screen, R.id.destinationSelection));

        ActivityController<LocationActivity> target = openLocation(screen, R.id.destinationSelection, "zielort");
        LocationActivity destination = target.get();
        assertEquals("Zielort", text(destination, R.id.tv_addressHeader));
        assertEquals("Zielort übernehmen", text(destination, R.id.btn_saveLocation));
        // In destination mode, the GPS segment reads Liste and opens the stored destination list
        // instead of locating the device.
        assertEquals("Liste", text(destination, R.id.scb_gps));
        assertEquals(View.VISIBLE, destination.findViewById(R.id.btn_delete).getVisibility());
        destination.findViewById(R.id.scb_gps).performClick();
        Intent listIntent = nextForResult(destination);
        assertEquals(TargetLocationActivity.class.getName(), listIntent.getComponent().getClassName());

        // back from the list changes nothing
        ActivityController<TargetLocationActivity> list = startAt(listIntent, TargetLocationActivity.class);
        // Back from the list returns RESULT_BACK, which leaves the destination unchanged.
        list.get().onBackPressed();
        assertEquals(TargetLocationActivity.RESULT_BACK, shadowOf(list.get()).getResultCode());
        returnResult(target, list.get());

        destination.findViewById(R.id.scb_gps).performClick();
        TargetLocationActivity stored = startAt(nextForResult(destination), TargetLocationActivity.class).get();
        ListView rows = stored.findViewById(R.id.lv_targetLocations);
        // The list holds four stored destinations, each shown as company and city.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("Kfz-Meisterbetrieb Breuer, Köln", rows.getAdapter().getItem(0));
        assertEquals("Werkstatt am Bonner Bogen, Bonn", rows.getAdapter().getItem(2));
        // Row 2 is chosen; its address is geocoded, and its company, contact and phone go into the
        // breakdown.
        shadowOf(rows).performItemClick(2);
        assertEquals(TargetLocationActivity.RESULT_SELECTED, shadowOf(stored).getResultCode());
        returnResult(target, stored);
        AppStartTest.runUntil(() -> text(destination, R.id.tv_coordinates).startsWith("N: 50° 44' ")
                && "Stockenstraße 4, 53113 Bonn".equals(text(destination, R.id.tv_address)));
        destination.findViewById(R.id.btn_saveLocation).performClick();
        back(ba);
        BreakdownData breakdown = AppData.getInstance().getBreakdown();
        assertEquals("Stockenstraße 4\n53113 Bonn", text(screen, R.id.destinationSelection));
        assertEquals("Werkstatt am Bonner Bogen", breakdown.targetCompany);
        assertEquals("Herr Klein", breakdown.targetContactPerson);
        assertEquals("0228 9765430", breakdown.targetPhone);
        // 50.735 multiplied by one million is 50735000.
        assertEquals(50735000, breakdown.targetLatitude, 1);

        // by hand: the form's contact, phone and company go with the destination
        ActivityController<LocationActivity> manual = openLocation(screen, R.id.destinationSelection, "zielort");
        // The form's company, contact and phone replace those taken from the list entry.
        manual.get().findViewById(R.id.scb_address).performClick();
        AddressInputActivity form = startAt(nextForResult(manual.get()), AddressInputActivity.class).get();
        ((EditText) form.findViewById(R.id.et_contact)).setText("Frau Jansen");
        ((EditText) form.findViewById(R.id.et_phone)).setText("0221 555");
        ((EditText) form.findViewById(R.id.et_company)).setText("Domgarage");
        ((EditText) form.findViewById(R.id.et_street)).setText("Trankgasse 7");
        ((EditText) form.findViewById(R.id.et_ZIP)).setText("50667");
        ((EditText) form.findViewById(R.id.et_place)).setText("Köln");
        form.findViewById(R.id.btn_search).performClick();
        returnResult(manual, form);
        AppStartTest.runUntil(() -> text(manual.get(), R.id.tv_coordinates).startsWith("N: 50° 56' ")
                && "Trankgasse 7, 50667 Köln".equals(text(manual.get(), R.id.tv_address)));
        manual.get().findViewById(R.id.btn_saveLocation).performClick();
        back(ba);
        assertEquals("Trankgasse 7\n50667 Köln", text(screen, R.id.destinationSelection));
        assertEquals("Domgarage", breakdown.targetCompany);
        assertEquals("Frau Jansen", breakdown.targetContactPerson);
        assertEquals("0221 555", breakdown.targetPhone);

        // delete removes the chosen destination
        LocationActivity delete = openLocation(screen, R.id.destinationSelection, "zielort").get();
        // Delete finishes the location screen and clears the destination's street and coordinates.
        delete.findViewById(R.id.btn_delete).performClick();
        assertTrue(delete.isFinishing());
        back(ba);
        assertEquals("", text(screen, R.id.destinationSelection));
        assertNull(breakdown.targetStreet);
        assertNull(breakdown.targetLatitude);
    }

    /**
     * The service picker: a service without destinations makes the destination unavailable, one with destinations
     * enables it again. The hotline asks first; No calls nothing, Yes asks for the call permission and calls, or
     * opens the dialer when it is refused.
     */
    @Test
    public void serviceSetsDestinationFlagAndHotlineCalls() throws Exception {
        ActivityController<BreakdownActivity> ba = openBreakdown();
        BreakdownActivity screen = ba.get();

        // The service field opens the picker for a result; pick returns the chosen service to the
        // overview.
        screen.findViewById(R.id.serviceSelection).performClick();
        pick(ba, "Pannenhilfe vor Ort");
        assertEquals("Pannenhilfe vor Ort", text(screen, R.id.serviceSelection));
        // Service 1 has no destinations, so the destination line shows the unavailable text and is
        // disabled.
        assertEquals(1, (int) AppData.getInstance().getBreakdown().serviceId);
        assertEquals("Zielortauswahl nicht verfügbar", text(screen, R.id.destinationSelection));
        assertFalse(screen.findViewById(R.id.destinationSelection).isEnabled());

        screen.findViewById(R.id.serviceSelection).performClick();
        pick(ba, "Abschleppen");
        assertEquals("Abschleppen", text(screen, R.id.serviceSelection));
        // Service 2 takes destinations again, so the line is empty and enabled.
        assertEquals(2, (int) AppData.getInstance().getBreakdown().serviceId);
        assertEquals("", text(screen, R.id.destinationSelection));
        assertTrue(screen.findViewById(R.id.destinationSelection).isEnabled());

        screen.findViewById(R.id.breakdownCall).performClick();
        Dialog ask = popup("Möchten Sie die Pannenhotline jetzt anrufen?");
        // No closes the question and starts nothing.
        ask.findViewById(R.id.txNo).performClick();
        idle();
        assertFalse(ask.isShowing());
        noScreenStarted(screen);

        // refused permission: the dialer with the number
        screen.findViewById(R.id.breakdownCall).performClick();
        tapYes(popup("Möchten Sie die Pannenhotline jetzt anrufen?"));
        // Without the permission, Yes first requests CALL_PHONE with request code 101; the test
        // answers the request as denied.
        assertEquals(101, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(101, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied permission falls back to ACTION_DIAL, which needs no permission, with the
        // hotline number.
        Intent dial = next(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49800123456", dial.getDataString());

        // granted permission: the call itself
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted beforehand, Yes starts ACTION_CALL directly.
        screen.findViewById(R.id.breakdownCall).performClick();
        tapYes(popup("Möchten Sie die Pannenhotline jetzt anrufen?"));
        Intent call = next(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+49800123456", call.getDataString());
    }

    /** A report the service refuses (a cause it does not know) shows the error popup whose Call opens the dialer; nothing locks. */
    @Test
    public void refusedReportOffersTheHotline() throws Exception {
        ActivityController<BreakdownActivity> ba = openBreakdown();
        // The server does not know cause id 999, so it refuses the report.
        readyToSend(999);
        back(ba);
        BreakdownActivity screen = ba.get();
        screen.findViewById(R.id.getHelpButton).performClick();
        tapYes(popup("Möchten Sie die Pannenmeldung jetzt absenden?"));
        // The error text comes from resources, so the test reads the same string.
        Dialog error = waitForPopup(screen.getString(R.string.POPUP_BREAKDOWN_ERROR_TEXT));
        // A refused report stores no case number and leaves the fields editable and the button
        // text unchanged.
        assertFalse(AppData.getInstance().hasAccidentId());
        assertTrue(screen.findViewById(R.id.mapsSelection).isEnabled());
        assertEquals("Panne jetzt melden", text(screen, R.id.getHelpButton));
        // Yes in the error popup is its call button and opens the dialer.
        tapYes(error);
        Intent dial = next(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49800123456", dial.getDataString());
    }

    /**
     * Status and chat of a sent report, also after the screen was turned: the status tab lists the dispatcher's
     * status, the chat tab starts empty; a sent message appears on the right, and after a pause of the screen and the
     * polling pause the dispatcher's answer appears on the left; a message the service refuses shows an error popup;
     * two messages sent at once both appear.
     */
    @Test
    public void statusAndChatFollowTheCase() throws Exception {
        ActivityController<BreakdownActivity> ba = openBreakdown();
        // The server accepts cause id 902, so the report goes through.
        readyToSend(902);
        back(ba);
        BreakdownActivity screen = ba.get();
        screen.findViewById(R.id.getHelpButton).performClick();
        tapYes(popup("Möchten Sie die Pannenmeldung jetzt absenden?"));
        tapYes(waitForPopup("Ihre Pannenmeldung ist eingegangen. Den Stand der Hilfe sehen Sie unter Status."));
        int number = AppData.getInstance().getAccidentId();

        // turned: one page with its two tabs, the header in the brand's text colour
        ActivityController<StatusChatActivity> statusScreen = startAt(next(screen), StatusChatActivity.class).recreate();
        // recreate() destroys and rebuilds the status screen as a rotation does; the fragments
        // found below belong to the new instance.
        idle();
        StatusChatActivity statusChat = statusScreen.get();
        assertEquals(Color.WHITE, ((TextView) statusChat.findViewById(R.id.statuschatHeader)).getCurrentTextColor());
        Fragment page = statusChat.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The page holds exactly two child fragments: the status list and the chat.
        assertEquals(2, page.getChildFragmentManager().getFragments().size());
        StatusListFragment status = null;
        ChatFragment chat = null;
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            if (child instanceof StatusListFragment) status = (StatusListFragment) child;
            if (child instanceof ChatFragment) chat = (ChatFragment) child;
        }
        assertNotNull(status);
        assertNotNull(chat);
        final ListView statusList = status.getListView();
        final ListView chatList = chat.getView().findViewById(R.id.listView_Chat_Page);
        // Status rows come from the server asynchronously, so the test waits for at least one.
        AppStartTest.runUntil(() -> statusList.getAdapter().getCount() >= 1);
        assertEquals("Ihre Pannenmeldung Nr. " + number + " ist in der Einsatzzentrale eingegangen.",
                rowText(statusList, 0, R.id.lblStatusBubble_text));
        assertFalse(status.isHidden());
        // The status tab is shown first; the chat starts hidden and empty.
        assertTrue(chat.isHidden());
        assertEquals(0, chatList.getAdapter().getCount());

        page.getView().findViewById(R.id.statuschat_button_chat).performClick();
        idle();
        assertTrue(status.isHidden());
        assertFalse(chat.isHidden());
        View send = chat.getView().findViewById(R.id.btnChatSend);
        TextView input = chat.getView().findViewById(R.id.txtNewMessageText);
        input.setText("");
        // Send is disabled for empty input and enabled as soon as text is entered.
        assertFalse(send.isEnabled());
        input.setText("Ich stehe auf dem Seitenstreifen.");
        assertTrue(send.isEnabled());
        send.performClick();
        // Sending clears the input at once; the row appears only after the server has answered.
        assertEquals("", input.getText().toString());
        AppStartTest.runUntil(() -> chatList.getAdapter().getCount() == 1);
        assertEquals("Ich stehe auf dem Seitenstreifen.", rowText(chatList, 0, R.id.lblBubble_text));
        // Own messages sit at the right of their row, the dispatcher's at the left.
        assertEquals(Gravity.RIGHT, rowGravity(chatList, 0));

        // back from a pause; the next poll after the pause brings the dispatcher's answer
        statusScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppStartTest.runUntil(() -> chatList.getAdapter().getCount() == 2);
        assertEquals("Ich stehe auf dem Seitenstreifen.", rowText(chatList, 0, R.id.lblBubble_text));
        assertEquals("Vielen Dank für Ihre Nachricht zu Einsatz " + number + ". Ein Mitarbeiter der Einsatzzentrale meldet sich in Kürze.",
                rowText(chatList, 1, R.id.lblBubble_text));
        assertEquals(Gravity.LEFT, rowGravity(chatList, 1));
        // The status list keeps its entry after the pause.
        assertEquals("Ihre Pannenmeldung Nr. " + number + " ist in der Einsatzzentrale eingegangen.",
                rowText(statusList, 0, R.id.lblStatusBubble_text));

        // a blank message is refused by the service: the user is told, nothing is added
        input.setText("   ");
        // Whitespace counts as text for the send button, so the blank message goes to the server,
        // which refuses it.
        assertTrue(send.isEnabled());
        send.performClick();
        tapYes(waitForPopup("Die Nachricht konnte nicht gesendet werden."));
        // The refused message adds no row.
        assertEquals(2, chatList.getAdapter().getCount());

        // two messages sent at once both appear, in order
        input.setText("Warndreieck steht.");
        send.performClick();
        input.setText("Warnweste an.");
        send.performClick();
        // Both messages are sent before either answer arrives, and both must appear in the order
        // they were sent.
        AppStartTest.runUntil(() -> chatList.getAdapter().getCount() == 4);
        assertEquals("Warndreieck steht.", rowText(chatList, 2, R.id.lblBubble_text));
        assertEquals("Warnweste an.", rowText(chatList, 3, R.id.lblBubble_text));

        // The status button switches back and hides the chat again.
        page.getView().findViewById(R.id.statuschat_button_status).performClick();
        idle();
        assertFalse(status.isHidden());
        assertTrue(chat.isHidden());
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** Starts as member 1234567 to the home screen, waits for the cached catalogs and taps the breakdown tile. */
    private ActivityController<BreakdownActivity> openBreakdown() throws Exception {
        // The server must accept this member's logon here, unlike the refused password in
        // AppStartTest.
        AppStartTest.saveUser(AppData.UserState.USERSTATE_MEMBER, "1234567", "Galmenia2024");
        MainActivity home = AppStartTest.startToHome();
        // Waits until both catalogs are cached in preferences, under AddressCatalog.CACHE_KEY and
        // Ursachen, and until the home screen has requested location permission.
        AppStartTest.runUntil(() -> AppData.getPreferences(app).contains(AddressCatalog.CACHE_KEY)
                && AppData.getPreferences(app).contains("Ursachen") && shadowOf(home).getLastRequestedPermission() != null);
        // the user allows the location access the home screen's map asks for
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Request code 100 is the home screen's location request; the grant array has one entry
        // per requested permission, two here.
        assertEquals(100, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Granting the permissions in the shadow application makes later permission checks pass;
        // onRequestPermissionsResult then informs the activity.
        home.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Page 1, field 1 holds the breakdown tile.
        AppStartTest.tapTile(home, 1, 1);
        ActivityController<BreakdownActivity> ba = startAt(next(home), BreakdownActivity.class);
        return ba;
    }

    /** Everything a report needs, as the person, vehicle, location, cause and privacy screens store it. */
    private void readyToSend(int causeId) {
        // Writes the report data directly, without the screens, for the tests that only need a
        // complete report.
        UserData user = AppData.getInstance().getUser();
        user.address = "Musterweg 1, 50667 Köln";
        user.phone = "0221 123456";
        AppData.getInstance().saveUser(app);
        Car car = AppData.getInstance().getCurrentCar(app);
        car.model = "Opel Astra";
        car.licensePlate = "BN-AB 123";
        AppData.getInstance().saveCars(app);
        BreakdownData breakdown = AppData.getInstance().getBreakdown();
        breakdown.locationStreet = "Stockenstraße 4";
        breakdown.locationZip = "53113";
        breakdown.locationCity = "Bonn";
        // Coordinates are stored multiplied by one million: 50.735 becomes 50735000d and 7.1028
        // becomes 7102800d.
        breakdown.locationLatitude = 50735000d;
        breakdown.locationLongitude = 7102800d;
        breakdown.cause = "Reifenpanne";
        // The cause id decides how the server treats the report: 999 is refused and 902 is
        // accepted in the tests here.
        breakdown.causeId = causeId;
        AppData.getInstance().saveBreakdown(app);
        AppData.getInstance().setPrivacyAccepted(app, true);
    }

    /**
     * Taps a location field of the overview, checks the mode and usecase extras of the started
     * intent, and builds the location screen from it.
     */
    private ActivityController<LocationActivity> openLocation(BreakdownActivity screen, int field, String mode) {
        screen.findViewById(field).performClick();
        Intent intent = next(screen);
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mode, intent.getStringExtra("LOCATION_ACTIVITY_MODE"));
        assertEquals("Breakdown", intent.getStringExtra("usecase"));
        return startAt(intent, LocationActivity.class);
    }

    /** Some seconds later (fixes are asked for every 5 s) the device reports the position; waits for the screen to show the address. */
    private void positionAndWait(LocationActivity place, double latitude, double longitude, String address) throws Exception {
        // First passes 6 s of looper time, more than the 5 s request interval, so a location
        // request is due before the position arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The accuracy of 8 m and the current wall-clock and elapsed-realtime timestamps give the
        // location up-to-date values.
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow location manager hands the location to the registered listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The address comes from reverse geocoding, which need not finish within one idle, so the
        // test polls.
        AppStartTest.runUntil(() -> address.equals(text(place, R.id.tv_address)));
    }

    /** Builds the picker the caller started for a result, taps the row with the given text and hands the result back. */
    private void pick(ActivityController<? extends Activity> caller, String row) {
        Intent intent = nextForResult(caller.get());
        assertEquals(PickerActivity.class.getName(), intent.getComponent().getClassName());
        PickerActivity picker = startAt(intent, PickerActivity.class).get();
        ListView list = picker.findViewById(R.id.listView_picker);
        // Scans every row. With duplicate texts the last match wins, and no match leaves -1, so
        // the assertion fails with the row text as its message.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.equals(list.getAdapter().getItem(i).toString())) position = i;
        }
        assertTrue(row, position >= 0);
        // The click sets the picker's result and finishes it, which returnResult checks.
        shadowOf(list).performItemClick(position);
        returnResult(caller, picker);
    }

    /** The caller gets the finished screen's result and comes back to the front. */
    private void returnResult(ActivityController<? extends Activity> caller, Activity finished) {
        // The finished screen must have called finish(), or there is no result to hand back.
        assertTrue(finished.isFinishing());
        // The caller is paused, as it is while a sub-screen covers it.
        caller.pause();
        // The finished screen's starting intent identifies the original startActivityForResult
        // call, from which Robolectric takes the request code.
        shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        caller.resume();
        idle();
    }

    /** The screen comes back to the front after a sub-screen closed. */
    private static void back(ActivityController<? extends Activity> controller) {
        // Pausing and then resuming runs onResume, where the screen reloads its fields; idle then
        // runs anything it posted.
        controller.pause().resume();
        idle();
    }

    private static <T extends Activity> ActivityController<T> startAt(Intent intent, Class<T> type) {
        // Fails early if the intent targets a different screen from the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The next screen started (permission requests are the system's dialogs, not screens). */
    private static Intent next(Activity activity) {
        // Robolectric records permission requests as started intents with the REQUEST_PERMISSIONS
        // action and no component; those are skipped.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Fails if the screen started nothing.
        assertNotNull(intent);
        return intent;
    }

    private static void noScreenStarted(Activity activity) {
        // Drains every started intent. Intents without a component, such as permission requests or
        // dial and call intents, are allowed; any intent naming a screen fails the test with the
        // intent as its message.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(String.valueOf(intent), intent.getComponent());
        }
    }

    private static Intent nextForResult(Activity activity) {
        // Also consumes the matching entry of the plain started-activity queue, so a later next()
        // does not return this intent again.
        next(activity);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static Dialog popup(String body) {
        // Idling first lets a dialog that was posted to the looper show.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so an older popup that is still showing would not be
        // found.
        assertTrue(dialog.isShowing());
        assertEquals(body, ((TextView) dialog.findViewById(R.id.txtBody)).getText().toString());
        return dialog;
    }

    private static Dialog waitForPopup(String body) throws Exception {
        // Waits for a showing dialog whose body matches; the null check covers dialogs that have
        // no txtBody view.
        AppStartTest.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtBody) != null
                && body.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtBody)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    private static void tapYes(Dialog dialog) {
        // txYes is the confirming button of the app's popups, and the dialog must close after it
        // is clicked.
        dialog.findViewById(R.id.txYes).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row through the adapter with no recycled view, so the check does not
        // depend on the list having been laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static int rowGravity(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Reads the gravity from the LinearLayout params of the bubble layout in that row.
        return ((LinearLayout.LayoutParams) row.findViewById(R.id.chat_bubble_layout).getLayoutParams()).gravity;
    }

    /** Gives background look-ups that might still come a moment to arrive. */
    private static void settle() throws InterruptedException {
        // 20 rounds of 100 ms looper time and a 25 ms real sleep give 2 s of simulated time and
        // about 0.5 s of wall time; unlike runUntil, it never fails.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private static void idle() {
        // Runs only the tasks due now on the main looper; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's answer to schaden/Get for the case, asked with the app's logon token. */
    private static JsonObject serverCase(int number, String entry) throws Exception {
        // The app's logon token is held in WsConnector's static authToken field; get(null) works
        // because the field is static.
        Field token = WsConnector.class.getDeclaredField("authToken");
        token.setAccessible(true);
        HttpURLConnection connection = (HttpURLConnection) new URL(AppStartTest.server.baseUrl() + "schaden/Get").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", (String) token.get(null));
        try (OutputStream out = connection.getOutputStream()) {
            // For case 4711 and entry 1234567, the body is
            // {"SchadenNr":4711,"EingangNr":"1234567"}: the number unquoted, the entry quoted.
            out.write(("{\"SchadenNr\":" + number + ",\"EingangNr\":\"" + entry + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // getInputStream throws IOException for an HTTP error status, so a case the server
            // cannot return fails the test.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // A Class target means a static field of that class, set with a null receiver; any other
        // object means an instance field of its runtime class.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // getDeclaredField finds only fields declared on that exact class, private ones included.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }
}
