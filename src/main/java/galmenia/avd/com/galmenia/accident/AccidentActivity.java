/*
 * Runs the accident-report screen. It fills its views from the report, car and user held by the
 * AppData singleton, and writes every edit straight back into the same AccidentReport object,
 * which is saved through saveAccident. Sending starts at the accidentHelp button, which checks
 * user data, vehicle, location and privacy in that order before handing everything to
 * DamageReportService; onResponse stores the returned number in sketchDescription, and from then
 * on updateViews disables the inputs. Up to six photos are kept as serialized PNG byte arrays in
 * app-private files whose names are listed in sketchPaths. Each request*Permission method either
 * continues at once or asks for permission, and onRequestPermissionsResult resumes the action.
 */
package galmenia.avd.com.galmenia.accident;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.f;
import com.a.a.a.g;
import com.avd.galmenia.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.model.Option;
import galmenia.avd.com.galmenia.model.OptionCatalog;
import galmenia.avd.com.galmenia.model.UserData;
import galmenia.avd.com.galmenia.breakdown.LocationActivity;
import galmenia.avd.com.galmenia.notfallhilfe.AccidentHelpActivity;
import galmenia.avd.com.galmenia.settings.PrivacyActivity;
import galmenia.avd.com.galmenia.settings.login.SelectLogin;
import galmenia.avd.com.galmenia.settings.vehicles.Vehicles;
import galmenia.avd.com.galmenia.utils.AccidentMailHelper;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import galmenia.avd.com.galmenia.utils.SelectionActivity;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.utils.TimePickerActivity;
import galmenia.avd.com.galmenia.webservice.DamageReportService;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;

/**
 * Registers itself as the listener for the image chooser (through imageChooser.a(this)) and for
 * the web service replies, which arrive in onResponse. Its a(...) overrides receive the chooser's
 * callbacks.
 */
public class AccidentActivity extends AppCompatActivity implements f, ResponseCallback{

    /**
     * Tag passed to Logger when starting the camera or gallery chooser fails.
     */
    private static final String LOG_TAG = AccidentActivity.class.getSimpleName();

    /**
     * Created in onCreate with this activity as its context. onResponse treats the address
     * schaden/New as the reply to a send made through it.
     */
    private DamageReportService accidentSender;

    /**
     * Built once in onCreate and reused, so repeated taps on the add button show the same toast
     * rather than stacking new ones.
     */
    Toast maxPicturesToast;

    /**
     * Read from AppData once in onCreate. It is checked by isUserDataComplete and passed to
     * sendAccidentReport.
     */
    private UserData memberData;

    //  +++++++ Model data +++++++
    private Car vehicle;
    /**
     * The shared report object from AppData. updateViews fetches it again on every call, so
     * changes made by the selection screens show up here. The segment listeners and saveInputs
     * change it in place, and saveAccident persists it.
     */
    private AccidentReport accident;

    //  +++++++ Input fields +++++++
    ImageView addPictureButton;
    /**
     * The six photo slots, filled in onCreate from ivAccidentPicture1 to ivAccidentPicture6.
     */
    ImageView pictureView1;
    ImageView pictureView2;
    ImageView pictureView3;
    ImageView pictureView4;
    ImageView pictureView5;
    ImageView pictureView6;
    /**
     * Holds the same six views in display order. Slot i shows the file named at sketchPaths index
     * i, which keeps the shown pictures and the stored list in step.
     */
    ImageView[] pictureViews = new ImageView[6];
    /**
     * Maps the physical-damage choice to damageLevelB: 0 no, 1 yes, 2 unknown.
     */
    SegmentedGroup physicalGroup;
    /**
     * Maps the person-injury choice to damageLevelA: 0 no, 1 yes, 2 unknown.
     */
    SegmentedGroup personGroup;
    /**
     * Maps the police choice to collisionCount: 0 no, 1 yes.
     */
    SegmentedGroup policeGroup;
    /**
     * A dialog with no buttons and cancelable set to false. It is shown while a report is being
     * sent, and onBackPressed refuses to leave while it is visible. Only onResponse dismisses it.
     */
    ConfirmDialog sendingDialog;

    //  +++++++ Image chooser +++++++
    private g imageChooser;
    /**
     * 294 when the last chooser was built for a photo, 291 for the gallery. It is kept in the
     * saved instance state so recreateImageChooser can build a matching chooser after the activity
     * is recreated.
     */
    private int chooserType;
    /**
     * Whatever imageChooser.c() returned. It is saved with the instance state and passed back
     * through imageChooser.a(String) when the chooser is rebuilt.
     */
    private String mediaPath;

    /**
     * Shows a two-button hint whose yes button wipes the current report. ConfirmDialog receives
     * buttonright before buttonleft. ivRefresh calls this to confirm a reset, and onCreate calls
     * it to offer a reset when a report was already sent.
     */
    private void showConfirmDialog(String body, String buttonleft, String buttonright)
    {
        final ConfirmDialog dialog = new ConfirmDialog(this,
                getResources().getString(R.string.POPUP_HINT_TITLE),
                body,
                buttonright,
                buttonleft);
        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matters: reset the model, persist the empty report, then redraw.
                // updateViews reads the report back from AppData, and updatePictureViews clears
                // the slots once sketchPaths is empty.
                accident.reset(AccidentActivity.this);
                AppData.getInstance().saveAccident(AccidentActivity.this);
                updateViews();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Receives the chosen or captured image and stores it as an app-private file. It decodes the
     * file at fResult.a(), compresses it to PNG and writes the bytes as one serialized byte[]
     * object. It then shows the bitmap in the first empty slot, deletes the files at a() and b(),
     * and appends the new file name to sketchPaths before saving. The work is posted to the UI
     * thread because it touches the image views.
     */
    @Override
    public void a(com.a.a.a.b result) {

        final com.a.a.a.b fResult = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result is ignored and nothing is stored.
                if (fResult == null)
                {
                    return;
                }

                try {

                    // Keeps only the last path segment as the private file name; for example,
                    // /dir/sub/IMG_7.jpg becomes IMG_7.jpg. Opening it in MODE_PRIVATE replaces
                    // any earlier file with the same name.
                    String targetFileName = fResult.a().substring(fResult.a().lastIndexOf("/") + 1);
                    FileOutputStream fileOutputStream = openFileOutput(targetFileName, Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fileOutputStream);
                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

                    // File (Path) to the image
                    String path = fResult.a();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // If the file can't be decoded, decodeFile returns null and the compress call
                    // throws. The catch below then skips every remaining step, so sketchPaths
                    // stays unchanged.
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, byteArrayOS)) {
                        // The whole PNG is written as a single byte[] object. updatePictureViews
                        // reads it back with readObject and casts it to byte[], so the two formats
                        // must stay the same.
                        os.writeObject(byteArrayOS.toByteArray());
                    }
                    os.close();

                    // Fills the first slot without a drawable, which is the next free position
                    // after the pictures already shown. The add button refuses at six stored
                    // pictures, so a free slot is normally there.
                    for (ImageView currentPictureView : pictureViews) {
                        if (currentPictureView.getDrawable() == null) {
                            currentPictureView.setImageBitmap(bitmap);
                            break;
                        }
                    }

                    // Both chooser files are removed once the copy exists in private storage, so
                    // the picture only lives in the file written above.
                    File temp = new File(fResult.a());
                    temp.delete();
                    temp = new File(fResult.b());
                    temp.delete();

                    // Appending keeps the order of sketchPaths the same as the order of the slots
                    // filled above.
                    accident.sketchPaths.add(targetFileName);
                    AppData.getInstance().saveAccident(AccidentActivity.this);

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * Not used; only the variant taking com.a.a.a.b adds pictures.
     */
    @Override
    public void a(com.a.a.a.c chosen) {}

    @Override
    public void a(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

            }
        });
    }

    /**
     * Handles replies to both the send and the feedback request. UI work is posted with
     * runOnUiThread because the caller may not be on the UI thread.
     */
    @Override
    public void onResponse(String requestAddress, boolean result, final Object resultData) {

        // Failed calls and calls without data return here. A failed send only closes the sending
        // dialog, so the report stays open to be sent again.
        if (!result)
        {
            if (requestAddress.equals("schaden/New"))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendingDialog.dismiss();
                    }
                });
            return;
        }

        // A successful reply without data changes nothing, and the sending dialog stays open.
        if (resultData == null)
            return;

        // The reply text becomes the report number, with every line break removed; for example,
        // "4711\n" is stored as "4711". Once sketchDescription is non-empty, updateViews shows the
        // number, shows the sendAccident button and disables the inputs. A feedback request is
        // then made for that number.
        if (requestAddress.equals("schaden/New"))
        {
            final Object result1 = resultData;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    sendingDialog.dismiss();

                    String anr = result1.toString();
                    accident.sketchDescription = anr.replace("\n", "");
                    AppData.getInstance().saveAccident(AccidentActivity.this);

                    updateViews();

                    InfoWebService iws = new InfoWebService(AccidentActivity.this);
                    iws.requestDamageFeedback(AccidentActivity.this, accident.sketchDescription);
                }
            });
        }
        else if (requestAddress.startsWith("schaden/feedback"))
        {
            // show feedback message
            final Object result1 = resultData;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        final ConfirmDialog dialog = new ConfirmDialog(AccidentActivity.this,
                                getResources().getString(R.string.POPUP_HINT_TITLE),
                                ((JSONArray) result1).getString(0),
                                null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (JSONException jException)
                    {
                        jException.printStackTrace();
                    }
                }
            });

        }

    }

    /**
     * Returns true only if the stored user has enough data for the current user state. Member and
     * mandant users need lastName, street, zipCode and city all non-null and non-empty. Free-use
     * users need only lastName and city. Any other state, such as USERSTATE_UNDEFINED, returns
     * false, which blocks sending.
     */
    public Boolean isUserDataComplete()
    {
        Boolean result = false;

        if (AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MEMBER)
        {
            if (memberData != null &&
                memberData.lastName != null &&
                !memberData.lastName.equals("") &&
                memberData.street != null &&
                !memberData.street.equals("") &&
                memberData.zipCode != null &&
                !memberData.zipCode.equals("") &&
                memberData.city != null &&
                !memberData.city.equals(""))
            {
                result = true;
            }
        }
        else if (AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MANDANT)
        {
            if (memberData != null &&
                memberData.lastName != null &&
                !memberData.lastName.equals("") &&
                memberData.street != null &&
                !memberData.street.equals("") &&
                memberData.zipCode != null &&
                !memberData.zipCode.equals("") &&
                memberData.city != null &&
                !memberData.city.equals(""))
            {
                result = true;
            }
        }
        else if (AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_FREEUSE)
        {
            if (memberData.lastName != null &&
                !memberData.lastName.equals("") &&
                memberData.city != null &&
                !memberData.city.equals(""))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * True when a current car exists and its model is non-empty. The send confirmation text relies
     * on this, because it puts vehicle.model into the message.
     */
    public Boolean hasVehicle()
    {
        // check if a fahrzeug is set
        Boolean result = false;

        if (vehicle != null &&
            vehicle.model != null &&
            !vehicle.model.equals(""))
        {
            result = true;
        }

        return result;
    }

    /**
     * True only when every address part and both coordinates of the accident location are
     * non-null. An empty string still counts as set.
     */
    public Boolean hasAccidentLocation()
    {
        // check if unfallort is set
        Boolean result = false;

        if (accident != null &&
            accident.accidentLocation != null &&
            accident.accidentLocation.street != null &&
            accident.accidentLocation.city != null &&
            accident.accidentLocation.zipCode != null &&
            accident.accidentLocation.country != null &&
            accident.accidentLocation.latitude != null &&
            accident.accidentLocation.longitude != null)
        {
            result = true;
        }

        return result;
    }

    /**
     * Bound from the layout; opens the accident help screen.
     */
    public void showHelp(View view)
    {
        Intent intent = new Intent(this, AccidentHelpActivity.class);
        startActivity(intent);
    }

    /**
     * Without CALL_PHONE, ACTION_DIAL opens the dialer with the hotline number filled in, and that
     * intent needs no permission. With the permission, ACTION_CALL places the call directly. This
     * lets a denied request still reach the hotline, because onRequestPermissionsResult calls this
     * for code 101 whether or not the permission was granted.
     */
    private void callHotline()
    {
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + getResources().getString(R.string.AVD_BREAKDOWN_PHONE_PLAIN)));
            startActivity(intent);
        }
        else
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.AVD_BREAKDOWN_PHONE_PLAIN))));
    }

    /**
     * On API 23 and later, the camera path needs both CAMERA and WRITE_EXTERNAL_STORAGE at run
     * time. If either is missing, both are requested under code 102 and takePicture waits for the
     * result. Older versions grant these at install, so the picture is taken at once.
     */
    private void requestCameraPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            int permissionGranted = PackageManager.PERMISSION_GRANTED;
            int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int permissionWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCamera != permissionGranted || permissionWriteStorage != permissionGranted)
            {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 102);
                return;
            }
        }


        takePicture();
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE under code 104 when it is missing on API 23 and later.
     * Otherwise it opens the gallery chooser right away.
     */
    private  void requestGalleryPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            int permissionGranted = PackageManager.PERMISSION_GRANTED;
            int permissionReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionReadStorage != permissionGranted)
            {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 104);
                return;
            }
        }


        choosePicture();
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE under code 105 before the mail with the report is built. The
     * result handler sends the mail for code 105 even if the permission was denied.
     */
    private void requestFilePermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            int permissionGranted = PackageManager.PERMISSION_GRANTED;
            int permissionWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionWriteStorage != permissionGranted)
            {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 105);
                return;
            }
        }

        AccidentMailHelper.sendAccidentMail(this);
    }

    /**
     * Asks for CALL_PHONE under code 101 when it is missing on API 23 and later. Otherwise it goes
     * straight to callHotline.
     */
    private void requestCallPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            int permissionCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

            if (permissionCall != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CALL_PHONE
                }, 101);
                return;
            }
        }

        callHotline();

    }

    /**
     * Stores results from the type picker (100) and the time picker (200), then saves. Every other
     * code is passed to the image chooser and returns without saving here, because the chooser
     * callback saves after adding the picture. onResume runs after this, so updateViews shows the
     * new values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 100)
        {
            if (resultCode != RESULT_OK)
                return;

            AccidentReport model = AppData.getInstance().getAccident();
            // The picker's default of -1 marks "nothing chosen" and is stored as null. updateViews
            // then shows an empty type label.
            model.severity = data.getIntExtra(getResources().getString(R.string.picker_content), -1);

            if (model.severity == -1)
                model.severity = null;
        }
        else if (requestCode == 200)
        {
            // time
            if (resultCode != RESULT_OK)
                return;

            // The picker's date extra goes into accidentPlace and its time extra into
            // accidentDate. updateViews formats them together in this same order.
            AccidentReport model = AppData.getInstance().getAccident();
            model.accidentPlace = data.getStringExtra(getResources().getString(R.string.timer_picker_date));
            model.accidentDate = data.getStringExtra(getResources().getString(R.string.timer_picker_time));
        }
        else
        {
            // 291: image chosen from gallery, 294: photo taken
            if (resultCode == RESULT_OK && ((requestCode == 291) || (requestCode == 294)))
            {
                // The chooser field is null when this activity instance was recreated while the
                // camera or gallery was open. It is rebuilt from chooserType and mediaPath, which
                // onRestoreInstanceState restored before this result arrived.
                if (imageChooser == null)
                {
                    recreateImageChooser();
                }

                imageChooser.a(requestCode, data);
            }

            return;
        }

        AppData.getInstance().saveAccident(this);
    }

    /**
     * Leaving is blocked while the sending dialog shows, so a send can't be abandoned halfway.
     * Otherwise the activity finishes with the slide-right animation, and the typed text is saved.
     */
    @Override
    public void onBackPressed() {
        // Don't allow back press if we are sending the accident report
        if (sendingDialog.isShowing()) return;
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        saveInputs();
    }

    /**
     * Copies the two free-text fields into the report, trimmed, and persists it. txDescription
     * goes to accidentTime and txPoliceDiary to damageNotes. It runs on pause, on back and before
     * a send, so typed text is never lost or left out.
     */
    private void saveInputs()
    {
        accident.accidentTime = ((TextView)
                findViewById(R.id.txDescription)).getText().toString().trim();
        accident.damageNotes = (((TextView) findViewById(R.id.txPoliceDiary)).getText()
                .toString().trim());

        AppData.getInstance().saveAccident(this);

    }

    /*
     * Here we set the input field content and update the view
     */
    private void updateViews()
    {
        // The report and car are fetched again on every call, so edits made by the selection
        // screens and the time and type pickers appear when this screen resumes.
        accident = AppData.getInstance().getAccident();
        vehicle = AppData.getInstance().getCurrentCar(this);

        // A non-empty sketchDescription means the report was already sent. The help button is then
        // disabled and relabelled, and the same emptiness check drives every setEnabled call
        // below.
        if (!accident.sketchDescription.isEmpty())
        {
            findViewById(R.id.accidentHelp).setEnabled(accident.sketchDescription.isEmpty());
            ((TextView) findViewById(R.id.accidentHelp)).setText(getString(R.string.unfall_gemeldet));
        }
        else
        {
            findViewById(R.id.accidentHelp).setEnabled(accident.sketchDescription.isEmpty());
            ((TextView) findViewById(R.id.accidentHelp)).setText(getString(R.string.unfall_jetzt_melden));
        }

        if (!accident.sketchDescription.isEmpty())
        {
            findViewById(R.id.accidentNumber).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.accidentNumber)).setText(getString(R.string.accident_number, accident.sketchDescription));
        }
        else
        {
            findViewById(R.id.accidentNumber).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.accidentNumber)).setText("");
        }


        if (!accident.sketchDescription.isEmpty())
            findViewById(R.id.sendAccident).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sendAccident).setVisibility(View.GONE);

        // Builds two lines: the logged-in user's name, unless the user state is undefined, then
        // the driver's name if either part is non-empty. When both are missing, the text is only
        // "\n", and the check below shows an empty field instead.
        String text = "";
        text = AppData.getInstance().getUserState() != AppData.UserState.USERSTATE_UNDEFINED ?
                AppData.getInstance().getUser().firstName + " "
                        + AppData.getInstance().getUser().lastName : "";
        text = text + "\n";

        if (accident.driver != null && (  (accident.driver.firstName != null && !accident.driver.firstName.isEmpty()) ||
                (accident.driver.lastName  != null && !accident.driver.lastName.isEmpty())))
        {
            text = text + accident.driver.firstName + " " + accident.driver.lastName;
        }

        if (!text.replace("\n", "").trim().isEmpty())
            ((TextView) findViewById(R.id.personSelection)).setText(text);
        else
            ((TextView) findViewById(R.id.personSelection)).setText("");


        text = "";
        // For example, 3 witnesses uses the plural text with the count 3, exactly 1 uses the
        // singular text, and 0 or null leaves the field empty.
        if (accident.witnesses != null && accident.witnesses.size() > 1)
           text = getString(R.string.zeugen_mit_anzahl, accident.witnesses.size());
        else if (accident.witnesses != null && accident.witnesses.size() == 1)
           text = getString(R.string.zeuge_mit_anzahl);

        if (!text.trim().isEmpty())
            ((TextView) findViewById(R.id.witnessSelection)).setText(text);
        else
            ((TextView) findViewById(R.id.witnessSelection)).setText("");

        // When all three flags are null, the field is blank. Otherwise each flag equal to 1
        // appends its label, and a trailing ", " is cut off. For example, injuredCount 1 and
        // witnessCount 1 join two labels, and the last separator is dropped if the text ends with
        // it.
        if (accident.injuredCount == null && accident.partyCount == null && accident.witnessCount == null)
        {
            ((TextView) findViewById(R.id.txDamageTypeSelection)).setText("");
        }
        else
        {
            text = "";
            if (accident.injuredCount != null && accident.injuredCount == 1)
                text += getString(R.string.haftpflicht_aufz_hlung);

            if (accident.partyCount != null && accident.partyCount == 1)
                text += getString(R.string.vollkasko_aufz_hlung);

            if (accident.witnessCount != null && accident.witnessCount == 1)
                text += getString(R.string.teilkasko_aufz_hlung);


            if (text.endsWith(", "))
                text = text.substring(0, text.length() - 2);
            ((TextView) findViewById(R.id.txDamageTypeSelection)).setText(text);
        }

        findViewById(R.id.txDamageTypeSelection).setEnabled(accident.sketchDescription.isEmpty());

        // When the config hides damage types, the section is hidden and all three flags are forced
        // to 0. The report then carries a defined value, and the next saveAccident stores it.
        if (!AppConfig.getInstance().accident.showDamageType)
        {
            findViewById(R.id.topic_damagetype).setVisibility(View.GONE);
            findViewById(R.id.txDamageTypeSelection).setVisibility(View.GONE);
            accident.injuredCount = 0;
            accident.partyCount = 0;
            accident.witnessCount = 0;
            ((TextView) findViewById(R.id.txDamageTypeSelection)).setText("");
        }

        // Shows the stored notes. It is disabled after sending and hidden, with the value cleared,
        // when the config turns the file number off.
        if (accident.damageNotes != null && !accident.damageNotes.isEmpty())
            ((TextView) findViewById(R.id.txPoliceDiary)).setText(accident.damageNotes);
        else
            ((TextView) findViewById(R.id.txPoliceDiary)).setText("");
        findViewById(R.id.txPoliceDiary).setEnabled(accident.sketchDescription.isEmpty());

        if (!AppConfig.getInstance().accident.showFileNumber)
        {
            findViewById(R.id.topic_police_diary_number).setVisibility(View.GONE);
            findViewById(R.id.txPoliceDiary).setVisibility(View.GONE);
            accident.damageNotes = null;
            ((TextView) findViewById(R.id.txPoliceDiary)).setText("");
        }

        // Builds the vehicle text as "plate model" on the first line and "weather damage" on the
        // second. Each line appears only when its source data is present.
        text = "";
        if (vehicle != null && vehicle.model != null && vehicle.licensePlate != null)
        {
            text = vehicle.licensePlate + " " +  vehicle.model;
        }
        text += "\n";
        if (accident.damageDescription != null)
        {
            text += accident.weatherCondition + " " + accident.damageDescription;
        }
        if (!text.replace("\n", "").trim().isEmpty())
            ((TextView) findViewById(R.id.vehicleSelection)).setText(text);
        else
            ((TextView) findViewById(R.id.vehicleSelection)).setText("");

        text = "";
        // Shows the street on one line and "zip city" on the next. The field is blank when no
        // location is stored.
        if (accident.accidentLocation != null)
        {
            text = accident.accidentLocation.street + "\n" + accident.accidentLocation.zipCode + " " + accident.accidentLocation.city;
            ((TextView) findViewById(R.id.mapsSelection)).setText(text);
        }
        else
            ((TextView) findViewById(R.id.mapsSelection)).setText("");

        findViewById(R.id.mapsSelection).setEnabled(accident.sketchDescription.isEmpty());

        // Calling check triggers the group's change listener, which writes the value back. 0 and 1
        // keep their value, while any other stored number shows as unknown and is rewritten to 2;
        // for example, a stored 5 becomes 2.
        if (accident.damageLevelA != null)
        {
            if (accident.damageLevelA == 0)
            {
                personGroup.check(R.id.segNo);
            }
            else if (accident.damageLevelA == 1)
            {
                personGroup.check(R.id.segYes);
            }
            else
            {
                personGroup.check(R.id.segUnknown);
            }
        }

        if (accident.damageLevelB != null)
        {
            if (accident.damageLevelB == 0)
            {
                physicalGroup.check(R.id.segPhysNo);
            }
            else if (accident.damageLevelB == 1)
            {
                physicalGroup.check(R.id.segPhysYes);
            }
            else
            {
                physicalGroup.check(R.id.segPhysUnknown);
            }
        }

        // All segments and groups are disabled once the report number exists, so sent answers
        // can't be changed.
        findViewById(R.id.segNo).setEnabled(accident.sketchDescription.isEmpty());
        findViewById(R.id.segYes).setEnabled(accident.sketchDescription.isEmpty());
        findViewById(R.id.segUnknown).setEnabled(accident.sketchDescription.isEmpty());

        findViewById(R.id.segPhysNo).setEnabled(accident.sketchDescription.isEmpty());
        findViewById(R.id.segPhysYes).setEnabled(accident.sketchDescription.isEmpty());
        findViewById(R.id.segPhysUnknown).setEnabled(accident.sketchDescription.isEmpty());
        personGroup.setEnabled(accident.sketchDescription.isEmpty());
        physicalGroup.setEnabled(accident.sketchDescription.isEmpty());

        // When the config hides the injury question, the group is hidden and damageLevelA is
        // cleared. It is nulled after the check above, so the listener can't set it again here.
        if (!AppConfig.getInstance().accident.showPersonInjury)
        {
            findViewById(R.id.topic_person_accident).setVisibility(View.GONE);
            personGroup.setVisibility(View.GONE);
            accident.damageLevelA = null;
        }

        // 0 selects "no police". Any other value selects "yes", and that segment's listener then
        // stores 1.
        if (accident.collisionCount != null)
        {
            if (accident.collisionCount == 0)
            {
                policeGroup.check(R.id.segNoPolice);
            }
            else
            {
                policeGroup.check(R.id.segYesPolice);
            }
        }

        findViewById(R.id.segNoPolice).setEnabled(accident.sketchDescription.isEmpty());
        findViewById(R.id.segYesPolice).setEnabled(accident.sketchDescription.isEmpty());
        policeGroup.setEnabled(accident.sketchDescription.isEmpty());

        if (!AppConfig.getInstance().accident.showPoliceReport)
        {
            findViewById(R.id.topic_police).setVisibility(View.GONE);
            policeGroup.setVisibility(View.GONE);
            accident.collisionCount = null;
        }

        // Shows the time only when both the date and the time are set. The minutes after the first
        // colon are padded to two digits: "6:5" becomes "6:05", while "14:30" stays the same. With
        // no colon, indexOf gives -1, so a single character such as "7" becomes "07".
        if (accident.accidentDate != null && !accident.accidentDate.isEmpty() &&
            accident.accidentPlace != null && !accident.accidentPlace.isEmpty())
        {

             // pad a single digit after the colon, e.g. 6:5 -> 6:05
            String accidentDate = accident.accidentDate;
            String minutes =
            accidentDate.substring(accidentDate.indexOf(":") + 1, accidentDate.length());
            if (minutes.length() == 1)
            {
                String paddedMinutes = "0" + minutes;
                accidentDate = accidentDate.substring(0, accidentDate.indexOf(":") + 1)
                    + paddedMinutes;
            }

            ((TextView) findViewById(R.id.txTimeSelection)).setText(
                    getString(
                            R.string.time_string,
                            accident.accidentPlace,
                            accidentDate));
        }
        else
            ((TextView) findViewById(R.id.txTimeSelection)).setText("");

        findViewById(R.id.txTimeSelection).setEnabled(accident.sketchDescription.isEmpty());

        // The label is shown only when the stored severity is the id of a known option.
        ((TextView) findViewById(R.id.txTypeSelection)).setText("");
        // The label is cleared first, then every option is checked. If several options share the
        // id, the last one wins.
        for (Option option : OptionCatalog.options)
            if (accident.severity != null && option.id == accident.severity)
                ((TextView) findViewById(R.id.txTypeSelection)).setText(option.label);
        findViewById(R.id.txTypeSelection).setEnabled(accident.sketchDescription.isEmpty());

        // A non-empty reportId only switches the sketch row to the "sketch present" text.
        if (accident.reportId != null && !accident.reportId.isEmpty())
            ((TextView) findViewById(R.id.txAccidentSketch)).setText(R.string.unfallskizze_vorhanden);
        else
            ((TextView) findViewById(R.id.txAccidentSketch)).setText("");

        if (accident.accidentTime != null && !accident.accidentTime.isEmpty())
            ((TextView) findViewById(R.id.txDescription)).setText(accident.accidentTime);
        else
            ((TextView) findViewById(R.id.txDescription)).setText("");
        findViewById(R.id.txDescription).setEnabled(accident.sketchDescription.isEmpty());

        updatePictureViews();
    }

    /**
     * Makes the six slots match sketchPaths. Slots below its size are loaded from their files, and
     * later slots are cleared. For example, after deleting index 1 out of three pictures, slots 0
     * and 1 reload the two remaining files and slot 2 is emptied.
     */
    private void updatePictureViews()
    {
        for (int i = 0; i < pictureViews.length; ++i)
        {
            if (i < accident.sketchPaths.size())
            {
                try {

                    FileInputStream fileInputStream = openFileInput(accident.sketchPaths.get(i));
                    ObjectInputStream inputStream =  new ObjectInputStream(fileInputStream);

                    byte[] result = null;
                    Object readObject = inputStream.readObject();
                    inputStream.close();
                    result = (byte[]) readObject;

                    // An empty or null array leaves the slot as it was. A read error is only
                    // printed, so the slot also keeps its previous image.
                    if (result != null && result.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                        pictureViews[i].setImageBitmap(bitmap);
                    }

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                // The bitmap of a cleared slot is recycled before the view lets go of it. This
                // expects the drawable to be a BitmapDrawable that no other view is showing.
                ImageView pView = pictureViews[i];
                if (pView.getDrawable() != null) {
                    Bitmap oldImage = ((BitmapDrawable) pView.getDrawable()).getBitmap();
                    oldImage.recycle();
                    pView.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Builds a chooser with code 294 and this activity as listener. The path returned by c() is
     * kept so the chooser can be rebuilt after recreation. A failure is logged, and no picture is
     * added.
     */
    private void takePicture()
    {
        chooserType = 294;
        imageChooser = new g(this, 294, "AvD", true);

        imageChooser.a(this);

        try {
            mediaPath = imageChooser.c();
        }catch (Exception ex){
            Logger.logErrorWithException(LOG_TAG, "Error while taking picture: ", ex);
        }
    }

    /**
     * Same as takePicture, but with code 291. onActivityResult accepts only these two codes for
     * the chooser.
     */
    private void choosePicture()
    {
        chooserType = 291;
        imageChooser = new g(this, 291, "AvD", true);

        imageChooser.a(this);

        try {
            mediaPath = imageChooser.c();
        }catch (Exception ex){
            Logger.logErrorWithException(LOG_TAG, "Error while choosing image: ", ex);
        }
    }

    /**
     * Restores a chooser matching the last request, using the restored chooserType and mediaPath,
     * so the pending result can still be delivered through a(com.a.a.a.b).
     */
    private void recreateImageChooser()
    {
        imageChooser = new g(this, chooserType, "AvD", true);
        imageChooser.a(this);
        imageChooser.a(mediaPath);
    }

    /**
     * Continues the action that asked for permission. The camera (102) and gallery (104) only
     * continue when every requested permission was granted, checked by index in request order:
     * camera at 0, write at 1. The length checks also cover an empty result when the request was
     * cancelled. Calling (101) and mail (105) continue either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission request codes are 101 for calling, 102 for camera plus storage write, 104 for
        // gallery read and 105 for writing the mail attachments. They must match the codes passed
        // in the request methods.
        switch (requestCode)
        {
            case 101:
            {
                callHotline();
                break;
            }
            case 104:
            {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePicture();
                }
                break;
            }
            case 105:
            {
                AccidentMailHelper.sendAccidentMail(this);
                break;
            }
            case 102:
            {
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            }
        }
    }

    /**
     * Sets up the layout, brand colors, dialogs and every listener, then loads the model. Views
     * are not filled here, because onResume calls updateViews right after.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accident);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        RelativeLayout contentLayout = ((RelativeLayout) findViewById(R.id.accidentActivity));
        // '#' is prepended before parsing, so backgroundColor must hold the hex digits alone, such as
        // 1A2B3C.
        contentLayout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // Passing null for both buttons leaves the dialog with no way to close it from the user
        // side. It stays until onResponse dismisses it.
        sendingDialog = new ConfirmDialog(this,
                getResources().getString(R.string.POPUP_HINT_TITLE),
                getResources().getString(R.string.POPUP_SENDING),
                null, null);
        sendingDialog.setCancelable(false);


        StatusBarHelper.setStatusBarColor(this, getResources(),
                findViewById(R.id.statusBarBackground),
                Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));


        accidentSender = new DamageReportService(this);

        // Uses the base context, and LENGTH_LONG keeps the limit message up long enough to read.
        maxPicturesToast = Toast.makeText(getBaseContext(),
                R.string.maximale_unfallbilder_anzahl_erreicht, Toast.LENGTH_LONG);

        personGroup = (SegmentedGroup) findViewById(R.id.seggrPersonAccident);
        // Each choice writes the report at once. Nothing is saved here, so the value is persisted
        // by the next saveAccident, for example from saveInputs on pause.
        personGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i)
                {
                    case R.id.segNo:
                        accident.damageLevelA = 0;
                        break;
                    case R.id.segYes:
                        accident.damageLevelA = 1;
                        break;
                    case R.id.segUnknown:
                        accident.damageLevelA = 2;
                    default:
                        break;
                }
            }
        });

        physicalGroup = (SegmentedGroup) findViewById(R.id.seggrPhysicalAccident);
        physicalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i)
                {
                    case R.id.segPhysNo:
                        accident.damageLevelB = 0;
                        break;
                    case R.id.segPhysYes:
                        accident.damageLevelB = 1;
                        break;
                    case R.id.segPhysUnknown:
                        accident.damageLevelB = 2;
                    default:
                        break;
                }
            }
        });

        policeGroup = (SegmentedGroup) findViewById(R.id.seggrPoliceCalled);
        policeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i)
                {
                    case R.id.segNoPolice:
                        accident.collisionCount = 0;
                        break;
                    case R.id.segYesPolice:
                        accident.collisionCount = 1;
                        break;
                    default:
                        break;
                }
            }
        });

        // Opens the person screen. It edits the shared report, and the result shows when this
        // screen resumes.
        findViewById(R.id.personSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent personSelectionActivity = new Intent(AccidentActivity.this, AccidentPersonSelectionActivity.class);
                startActivity(personSelectionActivity);
            }
        });

        findViewById(R.id.witnessSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent witnessSelectionActivity = new Intent(AccidentActivity.this, AccidentWitnessSelectionActivity.class);
                startActivity(witnessSelectionActivity);
            }
        });

        // Opens the sketch screen. The "present" label depends on reportId when this screen
        // resumes.
        findViewById(R.id.txAccidentSketch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sketchSelectionActivity = new Intent(AccidentActivity.this, AccidentSketchActivity.class);
                startActivity(sketchSelectionActivity);
            }
        });

        findViewById(R.id.vehicleSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent carSelectionActivity = new Intent(AccidentActivity.this, AccidentVehicleSelectionActivity.class);
                startActivity(carSelectionActivity);
            }
        });

        // The extra carries the string resource id for the picker's headline. The chosen id comes
        // back through onActivityResult under code 100 as severity.
        findViewById(R.id.txTypeSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pass in ID of the string that specifies the title
                Intent intent = new Intent(
                        AccidentActivity.this,
                        PickerActivity.class);
                intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_ACCIDENTTYPE);
                startActivityForResult(intent, 100);
            }
        });

        // The chosen date and time come back through onActivityResult under code 200.
        findViewById(R.id.txTimeSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        AccidentActivity.this,
                        TimePickerActivity.class);
                startActivityForResult(intent, 200);
            }
        });

        // Saves typed text first, so the send includes it. The checks run in a fixed order: user
        // data, vehicle, accident location, accepted privacy. The first failed check shows an
        // error whose OK button opens the screen that fixes it. Only when all pass does the
        // confirmation offer to send.
        findViewById(R.id.accidentHelp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveInputs();

                ConfirmDialog confirmDialog;
                View.OnClickListener listener;

                if (!isUserDataComplete()) {
                    confirmDialog = new ConfirmDialog(AccidentActivity.this,
                            getResources().getString(R.string.POPUP_ERROR_TITLE),
                            getResources().getString(R.string.POPUP_MISSING_MEMBERDATA),
                            null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    final ConfirmDialog dialog = confirmDialog;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myDataActivityIntent = new Intent(AccidentActivity.this, SelectLogin.class);
                            startActivity(myDataActivityIntent);
                            dialog.dismiss();
                        }
                    };
                } else if (!hasVehicle()) {
                    confirmDialog = new ConfirmDialog(AccidentActivity.this,
                            getResources().getString(R.string.POPUP_ERROR_TITLE),
                            getResources().getString(R.string.POPUP_MISSING_CAR),
                            null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    final ConfirmDialog dialog = confirmDialog;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent vehiclesActivity = new Intent(AccidentActivity.this, Vehicles.class);
                            startActivity(vehiclesActivity);
                            dialog.dismiss();
                        }
                    };
                } else if (!hasAccidentLocation()) {
                    confirmDialog = new ConfirmDialog(AccidentActivity.this,
                            getResources().getString(R.string.POPUP_ERROR_TITLE),
                            getResources().getString(R.string.POPUP_MISSING_PLACE_ACCIDENT),
                            null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    final ConfirmDialog dialog = confirmDialog;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent locationActivity = new Intent(AccidentActivity.this, LocationActivity.class);
                            locationActivity.putExtra("usecase", "Accident");
                            locationActivity.putExtra(AccidentActivity.this.getString(R.string.location_activity_mode), AccidentActivity.this.getString(R.string.location_activity_mode_standort));
                            startActivity(locationActivity);
                            dialog.dismiss();
                        }
                    };
                } else if (!AppData.getInstance().isPrivacyAccepted(AccidentActivity.this)) {
                    confirmDialog = new ConfirmDialog(AccidentActivity.this,
                            getResources().getString(R.string.POPUP_ERROR_TITLE),
                            getResources().getString(R.string.POPUP_MISSING_PRIVACY),
                            null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    final ConfirmDialog dialog = confirmDialog;
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent privacyActivityIntent = new Intent(AccidentActivity.this, PrivacyActivity.class);
                            startActivity(privacyActivityIntent);
                            dialog.dismiss();
                        }
                    };

                } else {
                    // vehicle.model is safe to format here because hasVehicle passed.
                    confirmDialog = new ConfirmDialog(AccidentActivity.this,
                            getResources().getString(R.string.MAINVIEW_CALL_HELP_CONFIRMATION_TITLE),
                            getResources().getString(R.string.MAINVIEW_CALL_HELP_CONFIRMATION_TEXT_ACCIDENT, vehicle.model),
                            getResources().getString(R.string.POPUP_BUTTON_CANCEL),
                            getResources().getString(R.string.POPUP_BUTTON_SEND));

                    final ConfirmDialog dialog = confirmDialog;

                    confirmDialog.setNoListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The sending dialog is shown before the request starts. It is
                            // dismissed in onResponse whether the send succeeds or fails.
                            dialog.dismiss();
                            sendingDialog.show();
                            accidentSender.sendAccidentReport(AccidentActivity.this, memberData, vehicle, accident);
                        }
                    };
                }

                confirmDialog.setYesListener(listener);
                confirmDialog.show();
            }
        });

        // Asks before wiping the report; the yes button resets it in showConfirmDialog.
        findViewById(R.id.ivRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog(getString(R.string.eingegebene_daten_zur_cksetzen),
                        getString(R.string.POPUP_BUTTON_YES),
                        getString(R.string.POPUP_BUTTON_NO));
            }
        });

        // Opened without a result code. The chosen damage types are read from the report by
        // updateViews on return.
        findViewById(R.id.txDamageTypeSelection).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                    AccidentActivity.this,
                    SelectionActivity.class);
                intent.putExtra(getString(R.string.picker_headline), R.string.SELECTION_TITLE_DAMAGETYPE);
                startActivity(intent);
            }

        });

        // Asks for confirmation before calling, then goes through the permission check, which ends
        // in a direct call or the dialer.
        findViewById(R.id.accidentCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccidentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ConfirmDialog dialog = new ConfirmDialog(AccidentActivity.this,
                                getResources().getString(R.string.POPUP_HINT_TITLE),
                                getResources().getString(R.string.AVD_HOTLINE_TEXT),
                                getResources().getString(R.string.POPUP_BUTTON_NO),
                                getResources().getString(R.string.POPUP_BUTTON_YES));
                        dialog.setNoListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestCallPermission();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        });


        pictureView1 = (ImageView) findViewById(R.id.ivAccidentPicture1);
        pictureView2 = (ImageView) findViewById(R.id.ivAccidentPicture2);
        pictureView3 = (ImageView) findViewById(R.id.ivAccidentPicture3);
        pictureView4 = (ImageView) findViewById(R.id.ivAccidentPicture4);
        pictureView5 = (ImageView) findViewById(R.id.ivAccidentPicture5);
        pictureView6 = (ImageView) findViewById(R.id.ivAccidentPicture6);
        pictureViews[0] = pictureView1;
        pictureViews[1] = pictureView2;
        pictureViews[2] = pictureView3;
        pictureViews[3] = pictureView4;
        pictureViews[4] = pictureView5;
        pictureViews[5] = pictureView6;

        // All six slots share one delete listener, which finds its index through each view's tag.
        for (ImageView currentView : pictureViews)
            currentView.setOnClickListener(deletePictureListener);

        addPictureButton = (ImageView) findViewById(R.id.ivAddPicture);
        // Refuses at six stored pictures, which is the number of slots, and once the report has
        // been sent. Otherwise it lets the user choose between the camera path and the gallery
        // path, each behind its permission check.
        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check if maximum pictures are reached
                if (accident.sketchPaths.size() >= 6) {
                    maxPicturesToast.show();
                    return;
                }
                if (!accident.sketchDescription.isEmpty()) return;
                new AlertDialog.Builder(AccidentActivity.this)
                        .setPositiveButton(R.string.take_picture, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestCameraPermission();
                            }
                        }).setNegativeButton(R.string.choose_picture,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestGalleryPermission();
                            }
                        })
                        .show();
            }
        });

        // Opens the location screen in accident mode, with the same extras the missing-location
        // error dialog uses.
        findViewById(R.id.mapsSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent locationActivity = new Intent(AccidentActivity.this, LocationActivity.class);
                locationActivity.putExtra("usecase", "Accident");
                locationActivity.putExtra(AccidentActivity.this.getString(R.string.location_activity_mode), AccidentActivity.this.getString(R.string.location_activity_mode_standort));
                startActivity(locationActivity);
            }
        });

        // With a dark foreground, texts and icons turn black and highlight boxes turn black with
        // white text. Otherwise texts turn white, and the brand background color is used for
        // accent text and selected segments.
        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) findViewById(R.id.accidentHeader)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_person)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_witness)).setTextColor(Color.BLACK);
            findViewById(R.id.accidentNumber).setBackgroundColor(Color.BLACK);
            ((TextView) findViewById(R.id.accidentNumber)).setTextColor(Color.WHITE);
            findViewById(R.id.sendAccident).setBackgroundColor(Color.BLACK);
            ((TextView) findViewById(R.id.sendAccident)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_damagetype)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_police_diary_number)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_police)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_vehicle)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_maps)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_person_accident)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_physical_accident)).setTextColor(Color.BLACK);
            personGroup.setTintColor(Color.BLACK, Color.WHITE);
            physicalGroup.setTintColor(Color.BLACK, Color.WHITE);
            policeGroup.setTintColor(Color.BLACK, Color.WHITE);
            ((TextView) findViewById(R.id.topic_time)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_type)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_description)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.topic_photos)).setTextColor(Color.BLACK);
            addPictureButton.setColorFilter(Color.BLACK);
            ((ImageButton) findViewById(R.id.accidentInfo)).setColorFilter(Color.BLACK);
            ((TextView) findViewById(R.id.accidentHelp)).setTextColor(Color.BLACK);
            ((ImageButton) findViewById(R.id.accidentCall)).setColorFilter(Color.BLACK);
            ((ImageView) findViewById(R.id.ivRefresh)).setColorFilter(Color.BLACK);
            ((TextView) findViewById(R.id.topic_accident_sketch)).setTextColor(Color.BLACK);
        }
        else {
            ((TextView) findViewById(R.id.accidentHeader)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_person)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_witness)).setTextColor(Color.WHITE);
            findViewById(R.id.accidentNumber).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.accidentNumber)).setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            findViewById(R.id.sendAccident).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.sendAccident)).setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            ((TextView) findViewById(R.id.topic_police_diary_number)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_vehicle)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_damagetype)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_police)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_maps)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_person_accident)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_physical_accident)).setTextColor(Color.WHITE);
            personGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            physicalGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            policeGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            ((TextView) findViewById(R.id.topic_time)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_type)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_description)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.topic_photos)).setTextColor(Color.WHITE);
            addPictureButton.setColorFilter(Color.WHITE);
            ((ImageButton) findViewById(R.id.accidentInfo)).setColorFilter(Color.WHITE);
            ((TextView) findViewById(R.id.accidentHelp)).setTextColor(Color.WHITE);
            ((ImageButton) findViewById(R.id.accidentCall)).setColorFilter(Color.WHITE);
            ((ImageView) findViewById(R.id.ivRefresh)).setColorFilter(Color.WHITE);
            ((TextView) findViewById(R.id.topic_accident_sketch)).setTextColor(Color.WHITE);
        }

        // Loaded before the send button and the check below, which both read accident.
        memberData = AppData.getInstance().getUser();
        vehicle = AppData.getInstance().getCurrentCar(this);
        accident = AppData.getInstance().getAccident();

        // Sending by mail only works after the report has a number. The write permission is asked
        // for first.
        findViewById(R.id.sendAccident).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accident.sketchDescription.isEmpty())
                    return;
                requestFilePermission();
            }
        });

        // On opening a report that was already sent, the user is offered a reset, with the same
        // yes action as the refresh button.
        if (!accident.sketchDescription.isEmpty()) {
            // An accident was already reported: offer to reset or view it
            showConfirmDialog(getString(R.string.es_wurde_bereits_ein_unfall_gemeldet),
                    getString(R.string.zur_cksetzen),
                    getString(R.string.ansehen));
        }
    }

    /**
     * Deletes a picture after confirmation, unless the report has been sent. The slot's index
     * comes from its numeric tag. A slot past the stored pictures removes nothing but still saves
     * and redraws; for example, tag 2 with only two names stored.
     */
    private View.OnClickListener deletePictureListener = new View.OnClickListener() {
        @Override
        public void onClick(final View imageView) {
            if (!accident.sketchDescription.isEmpty()) {
                return;
            }
            new AlertDialog.Builder(AccidentActivity.this)
                    .setPositiveButton(R.string.POPUP_BUTTON_DELETE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int index = Integer.parseInt(imageView.getTag().toString());
                            if (index < accident.sketchPaths.size()) {
                                // Removes the private file first, then its name. remove(int)
                                // shifts later names down, and updatePictureViews moves their
                                // pictures up to match.
                                deleteFile(accident.sketchPaths.get(index));
                                accident.sketchPaths.remove(index);
                            }
                            AppData.getInstance().saveAccident(AccidentActivity.this);
                            updatePictureViews();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.POPUP_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    };

    /**
     * Saves the typed text whenever the screen loses focus, including when a selection screen or
     * picker opens.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveInputs();
    }

    /**
     * Keeps the chooser request type and path across recreation, so a camera or gallery result can
     * still be routed after the process comes back.
     */
    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mediaPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate and before the pending onActivityResult, so recreateImageChooser sees
     * these values. Missing keys leave the defaults unchanged.
     */
    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }

            if (savedInstanceState.containsKey("media_path")) {
                mediaPath = savedInstanceState.getString("media_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Redraws from AppData each time the screen comes back, after any picker or selection screen
     * has changed the report.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

}
