package galmenia.avd.com.galmenia.accident;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.f;
import com.a.a.a.g;
import com.avd.galmenia.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.settings.login.SelectLogin;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

/**
 * Let user provide information about oneself and the opposite parties driver.
 */
public class AccidentPersonSelectionActivity extends AppCompatActivity implements f {
    /**
     * Slot i shows photoPaths entry i. The three slots match the limit of three pictures checked
     * by the add button.
     */
    ImageView[] pictureViews = new ImageView[3];

    /** Toast to inform user about maximum reached. */
    Toast maxPicturesToast;

    /** Current accident report with two drivers involved, which can be modified. */
    private AccidentReport person;

    /** Person views for images - used for images click listeners (deletion). */
    ImageView personPicture1;
    ImageView personPicture2;
    ImageView personPicture3;

    /** Auxiliary members required to access the media chooser and camera.*/
    private g mediaChooser;
    private String mediaPath;
    private int chooserType;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        saveOppositePerson();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident_person_selection);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        final RelativeLayout layout = (RelativeLayout)findViewById(R.id.accidentPersonActivity);
        layout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground),
                Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // inform when maximum was reached
        maxPicturesToast = Toast.makeText(getBaseContext(), R.string.maximal_drei_bilder, Toast.LENGTH_LONG);

        // remember image views
        personPicture1 = (ImageView)findViewById(R.id.ivPersonPicture1);
        personPicture2 = (ImageView)findViewById(R.id.ivPersonPicture2);
        personPicture3 = (ImageView)findViewById(R.id.ivPersonPicture3);

        // handle deletion request when clicked on image views
        personPicture1.setOnClickListener(deletePictureListener);
        personPicture2.setOnClickListener(deletePictureListener);
        personPicture3.setOnClickListener(deletePictureListener);
        pictureViews[0] = personPicture1;
        pictureViews[1] = personPicture2;
        pictureViews[2] = personPicture3;

        // open camera or image dialog when clicked on plus button
        findViewById(R.id.ivAddPicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked before the sketch check, so a full report shows the toast
                // even when it was created from a sketch.
                if (person.photoPaths.size() >=3) {
                    maxPicturesToast.show();
                    return;
                }

                if (!person.sketchDescription.isEmpty()) {
                    // Created from sketch, no editing.
                    return;
                }

                new AlertDialog.Builder(AccidentPersonSelectionActivity.this)
                        .setPositiveButton(R.string.take_picture, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                takePicture();
                            }
                        })
                        .setNegativeButton(R.string.choose_picture, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                choosePicture();
                            }
                        })
                        .show();
            }
        });

        // Loaded here as well so the click listeners have a report before the first onResume;
        // refreshViews loads it again.
        person = AppData.getInstance().getAccident();

        // on click, show detailed information about one's driver license
        findViewById(R.id.personDriverLicenseSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open license activity
                Intent intent = new Intent(AccidentPersonSelectionActivity.this, AccidentDriverLicenseActivity.class);
                intent.putExtra("ownLicense", true);
                startActivity(intent);
            }
        });

        // on click, show detailed information about someone else's driver license
        findViewById(R.id.oppositeDriverLicenseSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open license activity
                Intent intent = new Intent(AccidentPersonSelectionActivity.this, AccidentDriverLicenseActivity.class);
                intent.putExtra("ownLicense", false);
                startActivity(intent);
            }
        });

        // on click, show detailed information about oneself
        findViewById(R.id.personSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open logged in user details (same as in settings section)
                Intent intent = new Intent(AccidentPersonSelectionActivity.this, SelectLogin.class);
                startActivity(intent);
            }
        });

        // colorize topics
        int color = Color.WHITE;
        if (AppConfig.getInstance().brand.darkForeground) {
            color = Color.BLACK;
        }
        ((TextView)findViewById(R.id.accidentPersonHeader)).setTextColor(color);

        ((TextView)findViewById(R.id.topic_person)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_opposite_person)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_pictures)).setTextColor(color);
        ((ImageView)findViewById(R.id.ivAddPicture)).setColorFilter(color);
    }

    /**
     * Save information provided by the user about the opposite person.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveOppositePerson();
    }

    /**
     * Retrieve information provided by the user and update views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshViews();
    }

    /**
     * Update views with data from the current accident report.
     */
    private void refreshViews() {
        // User details are shown only once a user state is defined; otherwise the field keeps its
        // layout text.
        if (AppData.getInstance().getUserState() != AppData.UserState.USERSTATE_UNDEFINED) {
            ((TextView) findViewById(R.id.personSelection))
                    .setText(AppData.getInstance().getUser().firstName + " " + AppData.getInstance().getUser().lastName
                            + "\n" + AppData.getInstance().getUser().email);
        }

        // With no accident nothing below runs and the pictures stay as they were. Driver fields
        // are copied only when non-empty, so an empty model value leaves the view's current text
        // in place.
        person = AppData.getInstance().getAccident();
        if (person == null) {
            return;
        }

        String descDriverLicenseA;
        // The summary is empty only when both number and class are empty. Otherwise it is number,
        // newline, class: number "X1" with class "B" gives "X1\nB", and a missing number gives
        // "\nB".
        if (person.licenseInfoA.licenseNumber.isEmpty() &&
            person.describeLicenseA().isEmpty()) {
            descDriverLicenseA = "";
        }
        else {
            descDriverLicenseA = person.licenseInfoA.licenseNumber +
                    "\n" + person.describeLicenseA();
        }
        ((TextView) findViewById(R.id.personDriverLicenseSelection)).setText(descDriverLicenseA);

        String descDriverLicenseB;
        if (person.licenseInfoB.licenseNumber.isEmpty() &&
            person.describeLicenseB().isEmpty()) {
            descDriverLicenseB = "";
        }
        else {
            descDriverLicenseB = person.licenseInfoB.licenseNumber +
                    "\n" + person.describeLicenseB();
        }
        ((TextView) findViewById(R.id.oppositeDriverLicenseSelection)).setText(descDriverLicenseB);

        // readonly if created from sketch
        findViewById(R.id.personSelection).setEnabled(person.sketchDescription.isEmpty());

        // update opposite person views with information from current state
        if (person.driver != null) {
            // update first name
            if (!person.driver.firstName.isEmpty()) {
                ((TextView) findViewById(R.id.oppositePersonFirstName)).setText(person.driver.firstName);
            }
            // readonly if created from sketch
            findViewById(R.id.oppositePersonFirstName).setEnabled(person.sketchDescription.isEmpty());

            // update last name
            if (!person.driver.lastName.isEmpty()) {
                ((TextView) findViewById(R.id.oppositePersonLastName)).setText(person.driver.lastName);
            }
            // readonly if created from sketch
            findViewById(R.id.oppositePersonLastName).setEnabled(person.sketchDescription.isEmpty());

            // update street (kept in city, as for witnesses)
            if (!person.driver.city.isEmpty()) {
                ((TextView) findViewById(R.id.oppositePersonStreet)).setText(person.driver.city);
            }
            // readonly if created from sketch
            findViewById(R.id.oppositePersonStreet).setEnabled(person.sketchDescription.isEmpty());

            // update zip (kept in street)
            if (!person.driver.street.isEmpty()) {
                ((TextView) findViewById(R.id.oppositePersonZip)).setText(person.driver.street);
            }
            // readonly if created from sketch
            findViewById(R.id.oppositePersonZip).setEnabled(person.sketchDescription.isEmpty());

            // update city (kept in houseNumber)
            if (!person.driver.houseNumber.isEmpty()) {
                ((TextView) findViewById(R.id.oppositePersonCity)).setText(person.driver.houseNumber);
            }
            // readonly if created from sketch
            findViewById(R.id.oppositePersonCity).setEnabled(person.sketchDescription.isEmpty());

            // update phone
            if (!person.driver.phone.isEmpty()) {
                ((TextView) findViewById(R.id.oppositePersonPhone)).setText(person.driver.phone);
            }
            // readonly if created from sketch
            findViewById(R.id.oppositePersonPhone).setEnabled(person.sketchDescription.isEmpty());

            // update mail
            if (!person.driver.email.isEmpty()) {
                ((TextView) findViewById(R.id.oppositePersonMail)).setText(person.driver.email);
            }
            // readonly if created from sketch
            findViewById(R.id.oppositePersonMail).setEnabled(person.sketchDescription.isEmpty());
        }

        refreshPictures();
    }

    /**
     * Writes the view texts into the driver record and persists the report; reports created from a
     * sketch are left untouched.
     */
    private void saveOppositePerson() {
        // Opposite person is changed only when user is owner of the report.
        if (!person.sketchDescription.isEmpty()) {
            return;
        }

        // The driver can be null, as refreshViews checks, so it is set up before its fields are
        // written.
        person.initDriver();

        // update first name
        person.driver.firstName = ((TextView) findViewById(R.id.oppositePersonFirstName)).getText().toString();

        // update last name
        person.driver.lastName = ((TextView) findViewById(R.id.oppositePersonLastName)).getText().toString();

        // update street
        person.driver.city = ((TextView) findViewById(R.id.oppositePersonStreet)).getText().toString();

        // update zip
        person.driver.street = ((TextView) findViewById(R.id.oppositePersonZip)).getText().toString();

        // update city
        person.driver.houseNumber = ((TextView) findViewById(R.id.oppositePersonCity)).getText().toString();

        // update phone
        person.driver.phone = ((TextView) findViewById(R.id.oppositePersonPhone)).getText().toString();

        // update mail
        person.driver.email = ((TextView)findViewById(R.id.oppositePersonMail)).getText().toString();

        AppData.getInstance().saveAccident(AccidentPersonSelectionActivity.this);
    }

    private void refreshPictures() {
        // update pictures from current report
        for (int i=0; i<pictureViews.length; ++i) {
            // Add missing images from paths
            if (i < person.photoPaths.size()) {
                // Each file holds one serialized byte array with PNG data, written when a picture
                // arrives. Any read error is printed and leaves that slot's current image. A file
                // whose PNG compression failed holds no object, so readObject throws and lands in
                // the IOException branch.
                try {
                    // Images are stored as serialized byte arrays in internal files.
                    FileInputStream fis = openFileInput(person.photoPaths.get(i));
                    ObjectInputStream is = new ObjectInputStream(fis);
                    byte[] image = (byte[]) is.readObject();
                    is.close();
                    // An empty array leaves the slot unchanged.
                    if (image != null && image.length > 0) {
                        Bitmap ivImage = BitmapFactory.decodeByteArray(image, 0, image.length);
                        pictureViews[i].setImageBitmap(ivImage);
                    }
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (StreamCorruptedException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Clear trailing image views.
                ImageView view = pictureViews[i];
                // The cast holds because this class fills slots only through setImageBitmap. A
                // recycled bitmap must not be drawn again, so the drawable is cleared right after.
                if (view.getDrawable()!=null) {
                    // Free memory.
                    ((BitmapDrawable)view.getDrawable()).getBitmap().recycle();

                    // Clear image.
                    view.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Make the user take a photo.
     */
    private void takePicture() {
        // 294 and 291 are the only request codes onActivityResult accepts. The value is kept in
        // instance state so the chooser can be rebuilt.
        chooserType = 294;
        mediaChooser = new g(this, chooserType, "RoadHelp", true);
        mediaChooser.a(this);
        try {
            mediaPath = mediaChooser.c();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Let the user choose an existing photo.
     */
    private void choosePicture() {
        // Same steps as takePicture, only with 291 as the chooser type.
        chooserType = 291;
        mediaChooser = new g(this, chooserType, "RoadHelp", true);
        mediaChooser.a(this);
        try {
            mediaPath = mediaChooser.c();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreate the media chooser required for image taking.
     */
    private void startMediaChooser() {
        // Rebuilt from chooserType and mediaPath as restored in onRestoreInstanceState, for a
        // result that arrives after the activity was recreated.
        mediaChooser = new g(this, chooserType, "RoadHelp", true);
        mediaChooser.a(this);
        mediaChooser.a(mediaPath);
    }

    @Override
    public void a(String s) {
    }

    /**
     * Overwrite image view with image, which was taken or loaded from the SD card.
     *
     * @param mediaChooserResult file information for taken or loaded file
     */
    @Override
    public void a(final com.a.a.a.b mediaChooserResult) {
        // Runs on the UI thread because it changes image views; a null result is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaChooserResult == null) {
                    return;
                }

                try {
                    // Derive internal file name from the chosen file path.
                    String filename = mediaChooserResult.a().substring(mediaChooserResult.a().lastIndexOf("/") + 1);

                    // The internal name is the last path segment: "/x/RoadHelp/IMG_7.jpg" gives
                    // "IMG_7.jpg". MODE_PRIVATE replaces an existing file of the same name.
                    FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    final Bitmap ivImage = BitmapFactory.decodeFile(mediaChooserResult.a(), options);
                    // A file the decoder can't read is no picture: its copy is dropped, nothing is added.
                    if (ivImage == null) {
                        os.close();
                        deleteFile(filename);
                        return;
                    }

                    // PNG is lossless, so the quality value 100 has no effect. When compression
                    // fails, the file is still created but without an object.
                    if(ivImage.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        byte[] picture = stream.toByteArray();
                        os.writeObject(picture);
                    }

                    os.close();

                    // Add a first empty view to be updated by just decoded image.
                    for (int i=0; i < pictureViews.length; ++i) {
                        // The image goes into the first empty slot. When every stored picture
                        // loaded, filled slots come first, so this is the slot for the path added
                        // below.
                        if (pictureViews[i].getDrawable() == null) {
                            pictureViews[i].setImageBitmap(ivImage);
                            break;
                        }
                    }

                    // Delete temporary images.
                    new File(mediaChooserResult.a()).delete();
                    // Both files named by the result are deleted only after the copy has been
                    // written.
                    new File(mediaChooserResult.b()).delete();

                    // Store filename in model.
                    person.photoPaths.add(filename);

                    // Persist the report.
                    AppData.getInstance().saveAccident(AccidentPersonSelectionActivity.this);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void a(com.a.a.a.c c) {

    }

    /**
     * Handle process of media chooser.
     * @param requestCode type of action requested (camera or gallery)
     * @param resultCode result code returned by called activity
     * @param data image file Uri
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK &&
            (291 == requestCode || 294 == requestCode)) {
            if (mediaChooser == null) {
                // mediaChooser is null when the activity was recreated after the picture was
                // requested.
                startMediaChooser();
            }
            mediaChooser.a(requestCode, data);
        }
    }

    /**
     * Ask for confirmation and delete the clicked picture.
     */
    View.OnClickListener deletePictureListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            if (!person.sketchDescription.isEmpty()) {
                // Created from sketch, no editing.
                return;
            }

            new AlertDialog.Builder(AccidentPersonSelectionActivity.this)
                    .setPositiveButton(R.string.POPUP_BUTTON_DELETE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The picture index is stored in the view's tag.
                            int index = Integer.parseInt(v.getTag().toString());
                            // The tag must be the slot index as text, e.g. "1" for the second
                            // picture, or parseInt throws. An empty slot's index is past the end,
                            // so nothing is removed, yet the report is still saved and redrawn.
                            // Removing index 0 of three moves the other two paths to slots 0 and 1
                            // and clears slot 2.
                            if(index < person.photoPaths.size()) {
                                person.photoPaths.remove(index);
                            }
                            AppData.getInstance().saveAccident(AccidentPersonSelectionActivity.this);
                            refreshPictures();

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.POPUP_BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };

    /**
     * Store the media chooser state.
     * @param outState temporary saving state variables
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // startMediaChooser needs both values if the activity is recreated before the result
        // arrives.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mediaPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restore the media chooser state.
     * @param savedInstanceState temporary saving state variables
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Keys are checked so a missing entry leaves the field at its current value.
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                mediaPath = savedInstanceState.getString("media_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
