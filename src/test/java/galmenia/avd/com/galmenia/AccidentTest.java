package galmenia.avd.com.galmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avd.galmenia.R;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import galmenia.avd.com.galmenia.accident.AccidentActivity;
import galmenia.avd.com.galmenia.accident.AccidentDriverLicenseActivity;
import galmenia.avd.com.galmenia.accident.AccidentPersonSelectionActivity;
import galmenia.avd.com.galmenia.accident.AccidentSketchActivity;
import galmenia.avd.com.galmenia.accident.AccidentVehicleDamageActivity;
import galmenia.avd.com.galmenia.accident.AccidentVehicleSelectionActivity;
import galmenia.avd.com.galmenia.accident.AccidentWitnessDetailActivity;
import galmenia.avd.com.galmenia.accident.AccidentWitnessSelectionActivity;
import galmenia.avd.com.galmenia.breakdown.LocationActivity;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.notfallhilfe.AccidentHelpActivity;
import galmenia.avd.com.galmenia.settings.PrivacyActivity;
import galmenia.avd.com.galmenia.settings.login.SelectLogin;
import galmenia.avd.com.galmenia.settings.vehicles.CarLine;
import galmenia.avd.com.galmenia.settings.vehicles.CarManufacturer;
import galmenia.avd.com.galmenia.settings.vehicles.CarModel;
import galmenia.avd.com.galmenia.settings.vehicles.Vehicles;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import galmenia.avd.com.galmenia.utils.SelectionActivity;
import galmenia.avd.com.galmenia.utils.TimePickerActivity;
import me.panavtec.drawableview.DrawableView;

/**
 * The accident report from the accident tile (page 1, field 2): its screens, photos, sketch, sending to the
 * online-service stand-in and the mail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TableGeocoder.class)
public class AccidentTest {


    private MainActivity home;
    private ActivityController<AccidentActivity> accidentCtl;

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** What lives for a process starts as a fresh process has it. */
    @Before
    public void freshProcess() throws Exception {
        for (String name : new String[] {"accident", "user", "cars", "breakdown"}) {
            set(AppData.getInstance(), name, null);
        }
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        set(AppData.getInstance(), "accidentId", -1);
        AppStartTest.freshLocationHelper();
    }

    // ------------------------------------------------------------------ jobs

    /** Hotline (refused and granted call permission), help, and a sent report: view keeps it locked, reset clears it and its photos. */
    @Test
    public void sentReportViewOrReset_hotlineAndHelp() throws Exception {
        AccidentActivity screen = openAccident();

        click(screen, R.id.accidentCall);
        idle();
        ConfirmDialog call = confirm(R.string.AVD_HOTLINE_TEXT);
        call.yesButton.performClick();
        assertEquals(101, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(101, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PERMISSION_DENIED});
        Intent dial = next(screen);
        assertEquals(Intent.ACTION_DIAL + " tel:+49800123456", dial.getAction() + " " + dial.getDataString());
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(screen, R.id.accidentCall);
        idle();
        confirm(R.string.AVD_HOTLINE_TEXT).yesButton.performClick();
        assertEquals(Intent.ACTION_CALL, next(screen).getAction());

        click(screen, R.id.accidentInfo);
        assertEquals(AccidentHelpActivity.class.getName(), next(screen).getComponent().getClassName());

        grantPictures();
        addPhoto(accidentCtl, false, "AvD", Color.RED);
        String photo = report().sketchPaths.get(0);
        report().sketchDescription = "4711";
        AppData.getInstance().saveAccident(screen);
        accidentCtl.pause().stop().destroy();

        // opened again: "already reported" -> view
        screen = reopenAccident();
        ConfirmDialog sent = confirm(R.string.es_wurde_bereits_ein_unfall_gemeldet);
        assertEquals(screen.getString(R.string.zur_cksetzen), sent.yesButton.getText().toString());
        sent.noButton.performClick();
        assertEquals(screen.getString(R.string.accident_number, "4711") + screen.getString(R.string.unfall_gemeldet),
                text(screen, R.id.accidentNumber) + text(screen, R.id.accidentHelp));
        assertFalse(enabled(screen, R.id.accidentHelp) || enabled(screen, R.id.txDescription));
        assertNotNull(image(screen, R.id.ivAccidentPicture1));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, R.id.ivAddPicture);
        click(screen, R.id.ivAccidentPicture1);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        accidentCtl.pause().stop().destroy();

        // opened again: reset
        screen = reopenAccident();
        confirm(R.string.es_wurde_bereits_ein_unfall_gemeldet).yesButton.performClick();
        assertTrue(report().sketchDescription.isEmpty() && report().sketchPaths.isEmpty() && enabled(screen, R.id.accidentHelp));
        assertFalse(screen.getFileStreamPath(photo).exists());
        assertEquals(GONE, visibility(screen, R.id.accidentNumber));
        assertEquals(screen.getString(R.string.unfall_jetzt_melden), text(screen, R.id.accidentHelp));
        assertNull(image(screen, R.id.ivAccidentPicture1));
        assertEquals(-1, AppData.getInstance().getAccidentId());
    }

    /** Date and time (quick button, stored values shown again, padded minutes), type, damage type, yes/no answers, texts. */
    @Test
    public void dateTimeTypeDamageTypeAnswersAndTexts() throws Exception {
        startHome();   // a second start (logon and loading) loads the accident types again
        AccidentActivity screen = openAccident();

        // a device in summer time since 30 days at half past midnight: the days offered are its own
        TimeZone.setDefault(summerTimeAtHalfPastMidnight());
        try {
            ActivityController<TimePickerActivity> days = open(accidentCtl, R.id.txTimeSelection, TimePickerActivity.class);
            Calendar first = Calendar.getInstance();
            first.add(Calendar.DAY_OF_MONTH, -59);
            assertEquals(new SimpleDateFormat("EEEE, dd MMMM", Locale.GERMANY).format(first.getTime()),
                    ((NumberPicker) days.get().findViewById(R.id.datePicker)).getDisplayedValues()[0]);
            back(days, accidentCtl);
        } finally {
            TimeZone.setDefault(null);
        }
        ActivityController<TimePickerActivity> time = open(accidentCtl, R.id.txTimeSelection, TimePickerActivity.class);
        click(time.get(), R.id.btnTime15);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MINUTE, -15);
        NumberPicker hour = time.get().findViewById(R.id.hourPicker);
        NumberPicker minute = time.get().findViewById(R.id.minutePicker);
        NumberPicker date = time.get().findViewById(R.id.datePicker);
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), hour.getValue());
        assertEquals(expected.get(Calendar.MINUTE), minute.getValue());
        String day = date.getDisplayedValues()[date.getValue()];
        backForResult(time, accidentCtl);
        assertEquals(screen.getString(R.string.time_string, day,
                String.format("%d:%02d", hour.getValue(), minute.getValue())), text(screen, R.id.txTimeSelection));

        time = open(accidentCtl, R.id.txTimeSelection, TimePickerActivity.class);   // shows the stored date and time
        hour = time.get().findViewById(R.id.hourPicker);
        minute = time.get().findViewById(R.id.minutePicker);
        date = time.get().findViewById(R.id.datePicker);
        assertEquals(day + expected.get(Calendar.HOUR_OF_DAY), date.getDisplayedValues()[date.getValue()] + hour.getValue());
        date.setValue(date.getValue() - 1);
        day = date.getDisplayedValues()[date.getValue()];
        hour.setValue(9);
        minute.setValue(5);
        backForResult(time, accidentCtl);
        assertEquals(screen.getString(R.string.time_string, day, "9:05"), text(screen, R.id.txTimeSelection));
        assertEquals("9:5", report().accidentDate);

        ActivityController<PickerActivity> type = open(accidentCtl, R.id.txTypeSelection, PickerActivity.class);
        ListView types = type.get().findViewById(R.id.listView_picker);
        assertEquals(7, types.getAdapter().getCount());
        assertEquals("Parkschaden", types.getAdapter().getItem(3).toString());
        types.performItemClick(null, 3, 3);
        finishForResult(type, accidentCtl);
        assertEquals("Parkschaden", text(screen, R.id.txTypeSelection));
        assertEquals(Integer.valueOf(3), report().severity);

        ActivityController<SelectionActivity> damage = open(accidentCtl, R.id.txDamageTypeSelection, SelectionActivity.class);
        ListView kinds = damage.get().findViewById(R.id.listView_picker);
        kinds.getAdapter().getView(0, null, kinds).performClick();
        kinds.getAdapter().getView(2, null, kinds).performClick();
        back(damage, accidentCtl);
        assertEquals("Haftpflicht, Teilkasko", text(screen, R.id.txDamageTypeSelection));

        click(screen, R.id.segYes);
        click(screen, R.id.segPhysUnknown);
        click(screen, R.id.segYesPolice);
        type(screen, R.id.txPoliceDiary, " AZ 123/26 ");
        type(screen, R.id.txDescription, "Beim Ausparken touchiert.");
        accidentCtl.pause().stop().destroy();
        AccidentReport r = report();
        assertEquals("1|2|1|AZ 123/26|Beim Ausparken touchiert.",
                String.join("|", "" + r.damageLevelA, "" + r.damageLevelB, "" + r.collisionCount, r.damageNotes, r.accidentTime));

        screen = reopenAccident();
        assertEquals(Arrays.asList(R.id.segYes, R.id.segPhysUnknown, R.id.segYesPolice), Arrays.asList(checked(screen, R.id.seggrPersonAccident),
                checked(screen, R.id.seggrPhysicalAccident), checked(screen, R.id.seggrPoliceCalled)));
        assertEquals("AZ 123/26|Beim Ausparken touchiert.|Parkschaden",
                text(screen, R.id.txPoliceDiary) + "|" + text(screen, R.id.txDescription) + "|" + text(screen, R.id.txTypeSelection));
    }

    /**
     * Sections hidden by the configuration (flags set in the test after the start: the stand-in's configuration
     * shows them all) are hidden and their values cleared; the mail of such a report still goes out.
     */
    @Test
    public void hiddenSectionsClearedAndMailed() throws Exception {
        startHome();
        AppConfig.Accident flags = AppConfig.getInstance().accident;
        flags.showDamageType = false;
        flags.showFileNumber = false;
        flags.showPersonInjury = false;
        flags.showPoliceReport = false;
        AccidentReport r = report();   // entered before the configuration changed
        r.injuredCount = r.damageLevelA = r.collisionCount = 1;
        r.damageNotes = "AZ 1";
        AppStartTest.tapTile(home, 1, 2);
        accidentCtl = start(home, AccidentActivity.class);
        AccidentActivity screen = accidentCtl.get();
        for (int id : new int[] {R.id.topic_damagetype, R.id.txDamageTypeSelection, R.id.topic_police_diary_number,
                R.id.txPoliceDiary, R.id.topic_person_accident, R.id.seggrPersonAccident, R.id.topic_police, R.id.seggrPoliceCalled}) {
            assertEquals(GONE, visibility(screen, id));
        }
        assertEquals(VISIBLE, visibility(screen, R.id.seggrPhysicalAccident));
        assertEquals("0 null null", r.injuredCount + " " + r.damageLevelA + " " + r.collisionCount);
        accidentCtl.pause();
        assertEquals("", r.damageNotes);

        r.sketchDescription = "4712";   // sent, at a known place
        r.initLocation();
        r.accidentLocation.street = "Stockenstraße 4";
        r.accidentLocation.city = "Bonn";
        accidentCtl.resume();
        assertNull(r.collisionCount);
        Intent mail = mail(screen, false);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Schadennummer: 4712\nPolizei gerufen: Nein\nPersonenschaden: Nein"));
        assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
    }

    /** Photos: refused permissions, camera and gallery into their slots, the limit of 6, delete. */
    @Test
    public void photosCameraGalleryLimitDelete() throws Exception {
        AccidentActivity screen = openAccident();

        click(screen, R.id.ivAddPicture);
        alert(BUTTON_NEGATIVE);
        assertEquals(104, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(104, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PERMISSION_DENIED});
        click(screen, R.id.ivAddPicture);
        alert(BUTTON_POSITIVE);
        assertEquals(102, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(102, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertNull(next(screen));

        grantPictures();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        addPhoto(accidentCtl, true, "AvD", colors[0]);
        for (int i = 1; i < 6; i++) {
            addPhoto(accidentCtl, false, "AvD", colors[i]);
        }
        int[] slots = {R.id.ivAccidentPicture1, R.id.ivAccidentPicture2, R.id.ivAccidentPicture3,
                R.id.ivAccidentPicture4, R.id.ivAccidentPicture5, R.id.ivAccidentPicture6};
        for (int i = 0; i < 6; i++) {
            assertEquals(colors[i], pixel(screen, slots[i]));
            assertTrue(screen.getFileStreamPath(report().sketchPaths.get(i)).exists());
        }
        assertEquals(0, new File(screen.getFilesDir(), "chooser/AvD").list().length);

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, R.id.ivAddPicture);
        assertEquals(screen.getString(R.string.maximale_unfallbilder_anzahl_erreicht), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        String first = report().sketchPaths.get(0);
        click(screen, R.id.ivAccidentPicture1);
        alert(BUTTON_NEGATIVE);
        assertEquals(6, report().sketchPaths.size());
        click(screen, R.id.ivAccidentPicture1);
        alert(BUTTON_POSITIVE);
        assertEquals(5, report().sketchPaths.size());
        assertFalse(screen.getFileStreamPath(first).exists());
        assertEquals(Color.GREEN, pixel(screen, R.id.ivAccidentPicture1));
        assertNull(image(screen, R.id.ivAccidentPicture6));

        accidentCtl.pause().stop().destroy();
        screen = reopenAccident();
        assertEquals(Color.MAGENTA, pixel(screen, R.id.ivAccidentPicture5));
    }

    /** Persons: own data, opposite driver, both licences with classes and dates, person photos (max 3); witnesses add, edit, delete. */
    @Test
    public void personsLicencesPhotosAndWitnesses() throws Exception {
        AccidentActivity screen = openAccident();
        ActivityController<AccidentPersonSelectionActivity> persons = open(accidentCtl, R.id.personSelection, AccidentPersonSelectionActivity.class);
        AccidentPersonSelectionActivity p = persons.get();
        assertEquals("Erika Mustermann\n", text(p, R.id.personSelection));
        click(p, R.id.personSelection);
        assertEquals(SelectLogin.class.getName(), next(p).getComponent().getClassName());
        String[][] fields = {{"Jan", "Schmidt", "Hauptstraße 5", "53113", "Bonn", "0228 123456", "jan@example.de"}};
        int[] ids = {R.id.oppositePersonFirstName, R.id.oppositePersonLastName, R.id.oppositePersonStreet, R.id.oppositePersonZip,
                R.id.oppositePersonCity, R.id.oppositePersonPhone, R.id.oppositePersonMail};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) p.findViewById(ids[i])).setText(fields[0][i]);
        }

        licence(persons, R.id.personDriverLicenseSelection, "B072RRE2I55", "Stadt Köln", 4, 6);
        assertEquals("B072RRE2I55\nB, BE", text(p, R.id.personDriverLicenseSelection));
        licence(persons, R.id.oppositeDriverLicenseSelection, "X99", "Stadt Bonn", 3);
        assertEquals("X99\nA", text(p, R.id.oppositeDriverLicenseSelection));
        AccidentReport r = report();
        assertEquals("Stadt Köln 5.3.2015 Stadt Bonn", r.licenseInfoA.issueAuthority + " " + r.licenseInfoA.issueDate + " " + r.licenseInfoB.issueAuthority);

        for (int i = 0; i < 3; i++) {
            addPhoto(persons, i == 0, "RoadHelp", Color.BLUE);
        }
        assertNotNull(image(p, R.id.ivPersonPicture3));
        click(p, R.id.ivAddPicture);
        assertEquals(p.getString(R.string.maximal_drei_bilder), ShadowToast.getTextOfLatestToast());
        click(p, R.id.ivPersonPicture2);
        alert(BUTTON_POSITIVE);
        assertEquals(2, r.photoPaths.size());
        assertNull(image(p, R.id.ivPersonPicture3));

        back(persons, accidentCtl);
        assertEquals("Erika Mustermann\nJan Schmidt", text(screen, R.id.personSelection));
        assertFalse(r.isDriverDataMissing());
        assertEquals("jan@example.de", r.driver.email);
        persons = open(accidentCtl, R.id.personSelection, AccidentPersonSelectionActivity.class);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(fields[0][i], text(persons.get(), ids[i]));
        }
        back(persons, accidentCtl);

        ActivityController<AccidentWitnessSelectionActivity> list = open(accidentCtl, R.id.witnessSelection, AccidentWitnessSelectionActivity.class);
        assertEquals(VISIBLE, visibility(list.get(), R.id.noWitnesses));
        witness(list, null, "Anna", "0221 1", true);
        witness(list, null, "Ben", "0221 2", false);
        ListView witnesses = list.get().findViewById(R.id.lvWitnesses);
        assertEquals(2, witnesses.getAdapter().getCount());
        assertEquals(GONE, visibility(list.get(), R.id.noWitnesses));
        back(list, accidentCtl);
        assertEquals(screen.getString(R.string.zeugen_mit_anzahl, 2), text(screen, R.id.witnessSelection));

        list = open(accidentCtl, R.id.witnessSelection, AccidentWitnessSelectionActivity.class);
        witness(list, 0, null, "0221 99", false);
        assertEquals("2 0221 99 Zeugenweg 1 false", r.witnesses.size() + " " + r.witnesses.get(0).phone + " " + r.witnesses.get(0).city
                + " " + r.witnesses.get(0).passenger);
        witnesses = list.get().findViewById(R.id.lvWitnesses);
        witnesses.getOnItemLongClickListener().onItemLongClick(witnesses, null, 1, 1);
        ConfirmDialog delete = confirm(R.string.POPUP_DELETE_WITNESS);
        delete.yesButton.performClick();
        assertEquals(1, witnesses.getAdapter().getCount());
        back(list, accidentCtl);
        assertEquals(screen.getString(R.string.zeuge_mit_anzahl), text(screen, R.id.witnessSelection));
        assertEquals("Anna", r.witnesses.get(0).firstName);
    }

    /** Vehicles: own insurer and VAT, opposite model from the catalogue, colour, plate, damage tiles with notes and photos. */
    @Test
    public void vehiclesInsurerModelDamageAndPhotos() throws Exception {
        AccidentActivity screen = openAccident();
        grantPictures();
        ActivityController<AccidentVehicleSelectionActivity> vehicles = open(accidentCtl, R.id.vehicleSelection, AccidentVehicleSelectionActivity.class);
        AccidentVehicleSelectionActivity v = vehicles.get();
        click(v, R.id.vehicleSelection);
        assertEquals(Vehicles.class.getName(), next(v).getComponent().getClassName());
        type(v, R.id.vehicleInsurance, "Rheinische Versicherung");
        type(v, R.id.vehicleInsuranceNumber, "KV-123");
        type(v, R.id.vehicleGreenCardNumber, "D/123/456");
        click(v, R.id.segOwnRecoverYes);
        click(v, R.id.segOppositeRecoverUnknown);
        type(v, R.id.oppositeVehicleLicensePlate, "BN-XY 77");
        type(v, R.id.oppositeVehicleInsurance, "Bonner Assekuranz");

        // opposite model: manufacturer -> line -> model
        ActivityController<CarManufacturer> maker = open(vehicles, R.id.oppositeVehicleSelection, CarManufacturer.class);
        ActivityController<CarLine> line = pickRow(maker, R.id.listView_manufacturer, "Volkswagen", CarLine.class);
        ActivityController<CarModel> model = pickRow(line, R.id.listView_line, "Golf VII", CarModel.class);
        ListView models = model.get().findViewById(R.id.listView_model);
        models.performItemClick(null, 1, 1);
        assertTrue(model.get().isFinishing());
        for (ActivityController<?> c : Arrays.<ActivityController<?>>asList(model, line, maker)) {
            c.pause().stop().destroy();
        }
        vehicles.resume();
        assertEquals("Volkswagen 2.0 TDI 110 kW", text(v, R.id.oppositeVehicleSelection));

        ActivityController<PickerActivity> colour = open(vehicles, R.id.oppositeVehicleColor, PickerActivity.class);
        ((ListView) colour.get().findViewById(R.id.listView_picker)).performItemClick(null, 2, 2);
        finishForResult(colour, vehicles);
        assertEquals("Silber", text(v, R.id.oppositeVehicleColor));

        damage(vehicles, R.id.vehicleDamage, new int[] {R.id.ivDamageTile1, R.id.ivDamageTile10}, "Hinten links, Vorne Mitte", "Stoßstange eingedrückt", Color.RED);
        damage(vehicles, R.id.oppositeVehicleDamage, new int[] {R.id.ivDamageTile9}, "Vorne links", "Kotflügel verkratzt", Color.GREEN);
        assertEquals(v.getString(R.string.fahrzeug_besch_digt), text(v, R.id.vehicleDamage));
        assertEquals(v.getString(R.string.fahrzeug_besch_digt), text(v, R.id.oppositeVehicleDamage));
        back(vehicles, accidentCtl);

        AccidentReport r = report();
        assertEquals("Rheinische Versicherung|KV-123|D/123/456|BN-XY 77|Bonner Assekuranz|Silber|1|2", String.join("|", r.insurerName,
                r.policyNumber, r.parkingNote, r.weatherCondition, r.lightCondition, r.roadCondition, "" + r.vehicleDamaged, "" + r.ownerCount));
        assertEquals(Arrays.asList(1, 512), r.photoIds);
        assertEquals(Arrays.asList(256), r.sketchIds);
        assertEquals("Stoßstange eingedrückt|Kotflügel verkratzt|1|1",
                String.join("|", r.witnessNotes, r.otherNotes, "" + r.sketchPaths.size(), "" + r.documentPaths.size()));
        assertTrue(text(screen, R.id.vehicleSelection).endsWith("\nBN-XY 77 Volkswagen 2.0 TDI 110 kW"));
    }

    /** Sketch: drawn and undone is not kept; drawn is saved, shown again, and "new" starts over. */
    @Test
    public void sketchDrawUndoSaveShowNew() throws Exception {
        AccidentActivity screen = openAccident();
        ActivityController<AccidentSketchActivity> sketch = open(accidentCtl, R.id.txAccidentSketch, AccidentSketchActivity.class);
        draw(sketch.get());
        click(sketch.get(), R.id.btnUndo);
        back(sketch, accidentCtl);
        assertNull(report().reportId);
        assertEquals("", text(screen, R.id.txAccidentSketch));

        sketch = open(accidentCtl, R.id.txAccidentSketch, AccidentSketchActivity.class);
        draw(sketch.get());
        back(sketch, accidentCtl);
        assertNotNull(report().reportId);
        assertTrue(new File(report().reportId, "accidentSketch.png").length() > 0);
        assertEquals(screen.getString(R.string.unfallskizze_vorhanden), text(screen, R.id.txAccidentSketch));

        sketch = open(accidentCtl, R.id.txAccidentSketch, AccidentSketchActivity.class);
        AccidentSketchActivity s = sketch.get();
        assertEquals(VISIBLE + " " + GONE, visibility(s, R.id.savedSketch) + " " + visibility(s, R.id.sketch));
        assertNotNull(image(s, R.id.savedSketch));
        Button button = s.findViewById(R.id.btnUndo);
        assertEquals(s.getString(R.string.newButton), button.getText().toString());
        button.performClick();
        assertNull(report().reportId);
        assertEquals(VISIBLE, visibility(s, R.id.sketch));
        assertEquals(s.getString(R.string.r_ckg_ngig), button.getText().toString());
        back(sketch, accidentCtl);
        assertEquals("", text(screen, R.id.txAccidentSketch));
    }

    /**
     * Send: the missing user data, vehicle, location (taken from the position and shown) and privacy popups in this
     * order, each opening its screen; offline the send fails and nothing is locked; then schaden/New with the
     * entered values, the number, the feedback, the locked report; then the mail.
     */
    @Test
    public void sendInOrderThenFeedbackLockAndMail() throws Exception {
        AccidentActivity screen = openAccident();
        Context app = app();
        grantPictures();
        addPhoto(accidentCtl, false, "AvD", Color.RED);
        addPhoto(accidentCtl, false, "AvD", Color.GREEN);
        screen.deleteFile(report().sketchPaths.get(1));   // a photo whose file is gone is left out of the report
        click(screen, R.id.segYesPolice);
        type(screen, R.id.txPoliceDiary, "AZ 77");
        type(screen, R.id.txDescription, "Auffahrunfall an der Ampel.");
        report().severity = 0;

        requestSend(screen, R.string.POPUP_MISSING_MEMBERDATA, SelectLogin.class);
        AppData.getInstance().getUser().city = "Köln";
        AppData.getInstance().saveUser(app);
        requestSend(screen, R.string.POPUP_MISSING_CAR, Vehicles.class);
        Car car = AppData.getInstance().getCurrentCar(app);
        car.type = Car.CarType.PKW;
        car.model = "Volkswagen Golf VII";
        car.licensePlate = "K-GM 2024";
        AppData.getInstance().saveCars(app);
        Intent place = requestSend(screen, R.string.POPUP_MISSING_PLACE_ACCIDENT, LocationActivity.class);
        accidentCtl.pause();
        pickLocation(place);
        accidentCtl.resume();
        assertEquals("Trankgasse 7\n50667 Köln", text(screen, R.id.mapsSelection));
        assertEquals(50.9425e6, report().accidentLocation.latitude, 1);
        click(screen, R.id.mapsSelection);
        Intent again = next(screen);
        assertEquals(LocationActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(place.getExtras().toString(), again.getExtras().toString());
        requestSend(screen, R.string.POPUP_MISSING_PRIVACY, PrivacyActivity.class);
        AppData.getInstance().setPrivacyAccepted(app, true);

        // offline: the send fails, the sending popup closes, nothing is stored or locked
        String url = System.getProperty("ws.url");
        System.setProperty("ws.url", "http://127.0.0.1:1/prod/api/");
        try {
            click(screen, R.id.accidentHelp);
            ((ConfirmDialog) ShadowDialog.getLatestDialog()).yesButton.performClick();
            ConfirmDialog sending = confirm(R.string.POPUP_SENDING);
            AppStartTest.runUntil(() -> !sending.isShowing());
        } finally {
            System.setProperty("ws.url", url);
        }
        assertEquals("", report().sketchDescription);
        assertEquals(-1, AppData.getInstance().getAccidentId());
        assertTrue(enabled(screen, R.id.accidentHelp));
        assertEquals(GONE, visibility(screen, R.id.accidentNumber));
        accidentCtl.pause().stop().destroy();
        screen = reopenAccident();

        click(screen, R.id.accidentHelp);
        ConfirmDialog ask = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.MAINVIEW_CALL_HELP_CONFIRMATION_TEXT_ACCIDENT, "Volkswagen Golf VII"), ask.bodyView.getText().toString());
        ask.yesButton.performClick();
        AppStartTest.runUntil(() -> !report().sketchDescription.isEmpty());
        int number = Integer.parseInt(report().sketchDescription);
        assertEquals(number, AppData.getInstance().getAccidentId());
        assertEquals(screen.getString(R.string.accident_number, String.valueOf(number)), text(screen, R.id.accidentNumber));

        JSONObject sent = new JSONObject(AppStartTest.server.receivedReport(number));
        JSONObject info = sent.getJSONObject("UnfallInfo");
        assertEquals("K-GM 2024|Trankgasse 7|50667|Köln|0|Auffahrunfall an der Ampel.|1|AZ 77|1", String.join("|", sent.getString("Kennzeichen"),
                sent.getString("Strasse"), sent.getString("PLZ"), sent.getString("Ort"), info.getString("HergangID"), info.getString("HergangText"),
                info.getString("KZPolizei"), info.getString("Aktenzeichen"), "" + info.getJSONArray("BilderUnfall").length()));

        AppStartTest.runUntil(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing()
                && ((ConfirmDialog) ShadowDialog.getLatestDialog()).bodyView.getText().toString().contains("(K-GM 2024)"));
        ConfirmDialog feedback = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(feedback.bodyView.getText().toString().contains("unter der Nummer " + number + " bei uns eingegangen"));
        feedback.yesButton.performClick();

        assertEquals(screen.getString(R.string.unfall_gemeldet), text(screen, R.id.accidentHelp));
        for (int id : new int[] {R.id.accidentHelp, R.id.txDescription, R.id.txTimeSelection, R.id.txTypeSelection, R.id.mapsSelection, R.id.segNoPolice}) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
        assertEquals(VISIBLE, visibility(screen, R.id.sendAccident));

        // mail
        Intent mail = mail(screen, true);
        assertEquals("Unfallmeldung Nr. " + number, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        for (String line : new String[] {"Schadennummer: " + number, "Unfallort: Trankgasse 7, Köln", "Polizei gerufen: Ja (AZ 77)",
                "Unfallart: Auffahrunfall", "Auffahrunfall an der Ampel.", "Volkswagen Golf VII", "K-GM 2024"}) {
            assertTrue(line + " in " + body, body.contains(line));
        }
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("content://com.avd.galmenia.fileprovider/unfallbilder/" + screen.getString(R.string.accident_mail_common_accident_picture_own) + "1.jpg",
                files.get(0).toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Galmenia/Unfallbilder/" + files.get(0).getLastPathSegment()).length() > 0);
    }

    // ------------------------------------------------------------------ helpers

    private AccidentReport report() {
        return AppData.getInstance().getAccident();
    }

    /** Free use, start to the home screen, tap the accident tile. */
    private AccidentActivity openAccident() throws Exception {
        startHome();
        return reopenAccident();
    }

    /** Free use, start to the home screen; the user allows the location the home screen asks for. */
    private void startHome() throws Exception {
        AppStartTest.saveUser(AppData.UserState.USERSTATE_FREEUSE, "", "");
        home = AppStartTest.startToHome();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            idle();
        }
        while (next(home) != null) {
            // nothing else is started from the home screen
        }
    }

    private AccidentActivity reopenAccident() {
        AppStartTest.tapTile(home, 1, 2);
        accidentCtl = start(home, AccidentActivity.class);
        return accidentCtl.get();
    }

    /** Builds the screen the given one started last (permission requests left aside). */
    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        Intent intent = next(from);
        assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** The next screen the activity started, skipping the system's permission requests. */
    private static Intent next(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** A tap on a view of the parent screen opens the next screen; the parent pauses. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> parent, int viewId, Class<T> cls) {
        parent.get().findViewById(viewId).performClick();
        parent.pause();
        return start(parent.get(), cls);
    }

    private static void back(ActivityController<?> child, ActivityController<?> parent) {
        child.get().onBackPressed();
        child.pause().stop().destroy();
        parent.resume();
        idle();
    }

    /** Back on a screen started for a result: the parent receives what it set. */
    private static void backForResult(ActivityController<?> child, ActivityController<?> parent) {
        child.get().onBackPressed();
        finishForResult(child, parent);
    }

    private static void finishForResult(ActivityController<?> child, ActivityController<?> parent) {
        assertTrue(child.get().isFinishing());
        shadowOf(parent.get()).receiveResult(child.get().getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        child.pause().stop().destroy();
        parent.resume();
        idle();
    }

    private static <T extends Activity> ActivityController<T> pickRow(ActivityController<?> screen, int listId, String row, Class<T> next) {
        ListView list = screen.get().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                screen.pause();
                return start(screen.get(), next);
            }
        }
        throw new AssertionError(row + " not listed");
    }

    private static ConfirmDialog confirm(int body) {
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(body), dialog.bodyView.getText().toString());
        return dialog;
    }

    /** Taps "report now": the popup names the missing item, its OK opens the screen to fix it. */
    private Intent requestSend(AccidentActivity screen, int popup, Class<?> fix) {
        click(screen, R.id.accidentHelp);
        ConfirmDialog dialog = confirm(popup);
        dialog.yesButton.performClick();
        assertFalse(dialog.isShowing());
        Intent intent = next(screen);
        assertEquals(fix.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The location screen for the accident: the position is reverse geocoded and taken over. */
    private static void pickLocation(Intent intent) throws Exception {
        assertEquals("Accident", intent.getStringExtra("usecase"));
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<LocationActivity> location = Robolectric.buildActivity(LocationActivity.class, intent).setup();
        idle();
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(50.9426);
        position.setLongitude(6.9581);
        position.setAccuracy(5);
        position.setTime(System.currentTimeMillis());
        position.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
        TextView address = location.get().findViewById(R.id.tv_address);
        AppStartTest.runUntil(() -> "Trankgasse 7, 50667 Köln".equals(address.getText().toString()));
        click(location.get(), R.id.btn_saveLocation);
        assertTrue(location.get().isFinishing());
        location.pause().stop().destroy();
    }

    private static void grantPictures() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Adds a photo of one colour through the screen's add button: the camera writes its file, the gallery hands a picked file. */
    private static void addPhoto(ActivityController<?> controller, boolean camera, String folder, int color) throws IOException {
        Activity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the chooser names files by the clock
        click(screen, R.id.ivAddPicture);
        ShadowAlertDialog.getLatestAlertDialog().getButton(camera ? BUTTON_POSITIVE : BUTTON_NEGATIVE).performClick();
        idle();
        Intent request = next(screen);
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content://com.avd.galmenia.fileprovider/chooser/" + folder + "/" + output.getLastPathSegment(), output.toString());
            png(new File(screen.getFilesDir(), "chooser/" + folder + "/" + output.getLastPathSegment()), color);
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent());
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
            File picked = png(new File(screen.getCacheDir(), "gallery" + SystemClock.uptimeMillis() + ".png"), color);
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        idle();
    }

    private static File png(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int pixel(Activity screen, int imageId) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(imageId)).getDrawable()).getBitmap().getPixel(1, 1);
    }

    /** A licence screen: number, authority, valid-from date from the date picker, classes by their rows. */
    private static void licence(ActivityController<?> persons, int viewId, String number, String authority, int... classRows) {
        ActivityController<AccidentDriverLicenseActivity> licence = open(persons, viewId, AccidentDriverLicenseActivity.class);
        AccidentDriverLicenseActivity l = licence.get();
        type(l, R.id.driverlicenseNumber, number);
        type(l, R.id.driverlicenseIssued, authority);
        click(l, R.id.driverlicenseValidFrom);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2015, 2, 5);
        picker.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5.3.2015", text(l, R.id.driverlicenseValidFrom));
        ActivityController<SelectionActivity> classes = open(licence, R.id.driverlicenseClass, SelectionActivity.class);
        ListView rows = classes.get().findViewById(R.id.listView_picker);
        assertEquals(17, rows.getAdapter().getCount());
        for (int row : classRows) {
            rows.getAdapter().getView(row, null, rows).performClick();
        }
        back(classes, licence);
        assertEquals(number, text(l, R.id.driverlicenseNumber));
        back(licence, persons);
    }

    /** Adds (index null) or edits a witness on the witness list. */
    private static void witness(ActivityController<AccidentWitnessSelectionActivity> list, Integer index, String firstName, String phone, boolean passenger) {
        ActivityController<AccidentWitnessDetailActivity> detail;
        if (index == null) {
            detail = open(list, R.id.ivAddWitness, AccidentWitnessDetailActivity.class);
        } else {
            ListView witnesses = list.get().findViewById(R.id.lvWitnesses);
            witnesses.performItemClick(null, index, index);
            list.pause();
            detail = start(list.get(), AccidentWitnessDetailActivity.class);
        }
        AccidentWitnessDetailActivity d = detail.get();
        if (firstName != null) {
            type(d, R.id.witnessFirstName, firstName);
            type(d, R.id.witnessLastName, "Zeugin");
            type(d, R.id.witnessStreet, "Zeugenweg 1");
            type(d, R.id.witnessZip, "50667");
            type(d, R.id.witnessCity, "Köln");
        } else {
            assertEquals("Zeugenweg 1", text(d, R.id.witnessStreet));
        }
        type(d, R.id.witnessPhone, phone);
        d.findViewById(passenger ? R.id.segYes : R.id.segNo).performClick();
        back(detail, list);
    }

    /** A damage screen: tiles marked, summary shown, notes and one gallery photo. */
    private static void damage(ActivityController<?> vehicles, int viewId, int[] tiles, String summary, String notes, int color) throws IOException {
        ActivityController<AccidentVehicleDamageActivity> damage = open(vehicles, viewId, AccidentVehicleDamageActivity.class);
        AccidentVehicleDamageActivity d = damage.get();
        click(d, R.id.ivDamageTile2);
        for (int tile : tiles) {
            d.findViewById(tile).performClick();
        }
        click(d, R.id.ivDamageTile2);
        assertEquals(summary, text(d, R.id.tvSummary));
        type(d, R.id.tvDescription, notes);
        addPhoto(damage, false, "RoadAssist", color);
        assertEquals(color, pixel(d, R.id.ivAccidentPicture1));
        back(damage, vehicles);
    }

    /** A zone in summer time from 30 days ago to 30 days on, whose clock shows half past midnight now. */
    private static TimeZone summerTimeAtHalfPastMidnight() {
        long hour = 3600000L;
        long raw = Math.floorMod(hour / 2 - hour - System.currentTimeMillis(), 24 * hour);
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.add(Calendar.DAY_OF_MONTH, -30);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 60);
        return new SimpleTimeZone((int) (raw < 12 * hour ? raw : raw - 24 * hour), "Sommerzeit", start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH), 0, 0, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 0);
    }

    /** One stroke on the sketch area. */
    private static void draw(AccidentSketchActivity sketch) {
        DrawableView view = sketch.findViewById(R.id.sketch);
        assertTrue(view.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 120, 0));
        idle();
    }

    /** Taps "send mail" with or without the storage permission and returns the mail the chooser offers. */
    private static Intent mail(AccidentActivity screen, boolean storageGranted) {
        click(screen, R.id.sendAccident);
        if (!storageGranted) {
            assertEquals(105, shadowOf(screen).getLastRequestedPermission().requestCode);
            screen.onRequestPermissionsResult(105, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PERMISSION_DENIED});
        }
        Intent chooser = next(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(screen.getString(R.string.senden_mit), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        return mail;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Object image(Activity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getDrawable();
    }

    private static boolean enabled(Activity screen, int id) {
        return screen.findViewById(id).isEnabled();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static int checked(Activity screen, int id) {
        return ((RadioGroup) screen.findViewById(id)).getCheckedRadioButtonId();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps a button of the latest list/choice popup. */
    private static void alert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
