/*
 * Lets the user mark damaged areas of one vehicle on eleven tiles, write a description and attach
 * up to six pictures, all kept in the shared accident record from AppData. The "headline" intent
 * extra picks the target: if it equals R.string.eigenes_fahrzeug, the data goes to photoIds,
 * witnessNotes and sketchPaths, otherwise to sketchIds, otherNotes and documentPaths. A tile's
 * selection lives only in its background color and is copied into the record on back press. New
 * pictures arrive through the a(...) callback, are copied into app-private files, and their file
 * names are saved at once.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.List;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class AccidentVehicleDamageActivity extends AppCompatActivity implements f {

    /**
     * Maps bit values to part labels; tile index i in damageTiles is looked up under key 2^i, so
     * the eleven keys 1..1024 cover tile indices 0..10.
     */
    SparseArray<String> partNames = new SparseArray<>();

    /**
     * Read from the "headline" extra in onCreate. It is both shown as the header and compared with
     * R.string.eigenes_fahrzeug to choose which lists and notes of the record this screen edits.
     */
    String vehicleType;
    /**
     * Tile slots in layout order. The array index, not the view tag, selects the part label, while
     * the tag is what gets stored in the record.
     */
    ImageView[] damageTiles = new ImageView[11];
    /**
     * Six slots, matching the limit of six pictures checked before adding one; slot i shows entry
     * i of the active path list.
     */
    ImageView[] pictureViews = new ImageView[6];
    TextView summaryText;
    /**
     * The record object held by AppData, edited in place; the code calls AppData.saveAccident
     * after each change to persist it.
     */
    AccidentReport accidentData;
    Toast maxImagesToast;


    ImageView addPictureView;
    ImageView damageTile1;
    ImageView damageTile2;
    ImageView damageTile3;
    ImageView damageTile4;
    ImageView damageTile5;
    ImageView damageTile6;
    ImageView damageTile7;
    ImageView damageTile8;
    ImageView damageTile9;
    ImageView damageTile10;
    ImageView damageTile11;
    ImageView accidentPicture1;
    ImageView accidentPicture2;
    ImageView accidentPicture3;
    ImageView accidentPicture4;
    ImageView accidentPicture5;
    ImageView accidentPicture6;

    // Media Chooser
    private g chooser;
    /**
     * Kept with chooserType across recreation through the instance state bundle, so createChooser
     * can rebuild the chooser when a result arrives after the activity was recreated.
     */
    private String mediaPath;
    /**
     * Set to 291 by launchGalleryPicker and 294 by launchCamera; reused by createChooser.
     */
    private int chooserType;

    /**
     * A tile is selected only when its background int equals this exact value; any other
     * background counts as not selected.
     */
    private static final int markedColor = Color.parseColor("#48FF0000");
    private static final int clearColor = Color.parseColor("#00FF0000");

    View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view)
        {
            // A non-empty sketchDescription locks the screen, so taps on pictures do nothing.
            if (!accidentData.sketchDescription.isEmpty())
                return;

            new AlertDialog.Builder(AccidentVehicleDamageActivity.this)
                    .setPositiveButton(R.string.POPUP_BUTTON_DELETE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The view tag is the position in the active path list; an index past
                            // the end, such as an empty slot, deletes nothing.
                            int index = Integer.parseInt(view.getTag().toString());
                            if (vehicleType.equals(getString(R.string.eigenes_fahrzeug))) {
                                if (index < accidentData.sketchPaths.size()) {
                                    // Removes the private copy written by the photo callback
                                    // before dropping its name, so no orphan file is left behind.
                                    deleteFile(accidentData.sketchPaths.get(index));
                                    accidentData.sketchPaths.remove(index);
                                }
                            }
                            else {
                                if (index < accidentData.documentPaths.size()) {
                                    deleteFile(accidentData.documentPaths.get(index));
                                    accidentData.documentPaths.remove(index);
                                }
                            }

                            // The record is saved before the views are reloaded. Deleting index 1
                            // of three pictures leaves two names, so refreshPictures reloads slots
                            // 0 and 1 and clears slot 2.
                            AppData.getInstance().saveAccident(AccidentVehicleDamageActivity.this);
                            refreshPictures();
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

    View.OnClickListener tileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The background is cast to ColorDrawable to read its color, so each tile needs a
            // plain color background.
            ColorDrawable b = (ColorDrawable)v.getBackground();
            if (b.getColor() == markedColor)
                v.setBackgroundColor(clearColor);
            else
                v.setBackgroundColor(markedColor);

            // The summary text is rebuilt after every toggle so it always matches the tiles.
            updateSelectedParts();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident_vehicle_damage);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Keys are powers of two matched to tile positions by updateSelectedParts, e.g. tile index
        // 3 gives 2^3 = 8 and R.string.seitlich_hinten_links.
        this.partNames.put(1, getString(R.string.hinten_links));
        this.partNames.put(2, getString(R.string.hinten_mitte));
        this.partNames.put(4, getString(R.string.hinten_rechts));
        this.partNames.put(8, getString(R.string.seitlich_hinten_links));
        this.partNames.put(16, getString(R.string.seitlich_hinten_rechts));
        this.partNames.put(32, getString(R.string.auf_dem_dach));
        this.partNames.put(64, getString(R.string.seitlich_vorne_links));
        this.partNames.put(128, getString(R.string.seitlich_vorne_rechts));
        this.partNames.put(256, getString(R.string.vorne_links));
        this.partNames.put(512, getString(R.string.vorne_mitte));
        this.partNames.put(1024, getString(R.string.vorne_rechts));

        // The brand's backgroundColor is stored without the leading '#', so it is prepended before
        // parsing.
        int mainColor = Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor);
        ((RelativeLayout)findViewById(R.id.accidentVehicleDamageActivity)).setBackgroundColor(mainColor);

        // Hide standard Action Bar
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        // Same instance that onCreate later reads photoIds, sketchIds and the notes from, and that
        // the listeners change.
        accidentData = AppData.getInstance().getAccident();

        summaryText = (TextView)findViewById(R.id.tvSummary);
        // Built once and reused, so repeated taps on a full list re-show one toast rather than
        // stacking new ones.
        maxImagesToast = Toast.makeText(getBaseContext(), R.string.maximale_unfallbilder_anzahl_erreicht, Toast.LENGTH_LONG);

        addPictureView = (ImageView)findViewById(R.id.ivAddPicture);
        accidentPicture1 = (ImageView)findViewById(R.id.ivAccidentPicture1);
        accidentPicture2 = (ImageView)findViewById(R.id.ivAccidentPicture2);
        accidentPicture3 = (ImageView)findViewById(R.id.ivAccidentPicture3);
        accidentPicture4 = (ImageView)findViewById(R.id.ivAccidentPicture4);
        accidentPicture5 = (ImageView)findViewById(R.id.ivAccidentPicture5);
        accidentPicture6 = (ImageView)findViewById(R.id.ivAccidentPicture6);
        pictureViews[0] = accidentPicture1;
        pictureViews[1] = accidentPicture2;
        pictureViews[2] = accidentPicture3;
        pictureViews[3] = accidentPicture4;
        pictureViews[4] = accidentPicture5;
        pictureViews[5] = accidentPicture6;

        // Every slot shares one listener; the slot's tag tells which list entry it stands for.
        for (ImageView pic : pictureViews)
            pic.setOnClickListener(pictureClickListener);

        addPictureView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Only 6 pictures allowed
                if (vehicleType.equals(getString(R.string.eigenes_fahrzeug))) {
                    // The limit of six equals the number of picture slots, so a picture that is
                    // added always finds a free slot.
                    if (accidentData.sketchPaths.size() >= 6) {
                        maxImagesToast.show();
                        return;
                    }
                }
                else {
                    if (accidentData.documentPaths.size() >= 6) {
                        maxImagesToast.show();
                        return;
                    }
                }

                // Checked after the limit, so a locked screen with six pictures still shows the
                // limit toast.
                if (!accidentData.sketchDescription.isEmpty())
                    return;

                new AlertDialog.Builder(AccidentVehicleDamageActivity.this)
                        .setPositiveButton(R.string.take_picture, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both buttons go through a permission check first; the chooser
                                // starts only once the permissions are granted, either here or in
                                // onRequestPermissionsResult.
                                requestCameraPermissions();
                            }
                        }).setNegativeButton(R.string.choose_picture, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestStoragePermission();
                    }
                }).show();
            }
        });

        damageTile1 = (ImageView)findViewById(R.id.ivDamageTile1);
        damageTile2 = (ImageView)findViewById(R.id.ivDamageTile2);
        damageTile3 = (ImageView)findViewById(R.id.ivDamageTile3);
        damageTile4 = (ImageView)findViewById(R.id.ivDamageTile4);
        damageTile5 = (ImageView)findViewById(R.id.ivDamageTile5);
        damageTile6 = (ImageView)findViewById(R.id.ivDamageTile6);
        damageTile7 = (ImageView)findViewById(R.id.ivDamageTile7);
        damageTile8 = (ImageView)findViewById(R.id.ivDamageTile8);
        damageTile9 = (ImageView)findViewById(R.id.ivDamageTile9);
        damageTile10 = (ImageView)findViewById(R.id.ivDamageTile10);
        damageTile11 = (ImageView)findViewById(R.id.ivDamageTile11);
        damageTile1.setOnClickListener(tileClickListener);
        damageTile2.setOnClickListener(tileClickListener);
        damageTile3.setOnClickListener(tileClickListener);
        damageTile4.setOnClickListener(tileClickListener);
        damageTile5.setOnClickListener(tileClickListener);
        damageTile6.setOnClickListener(tileClickListener);
        damageTile7.setOnClickListener(tileClickListener);
        damageTile8.setOnClickListener(tileClickListener);
        damageTile9.setOnClickListener(tileClickListener);
        damageTile10.setOnClickListener(tileClickListener);
        damageTile11.setOnClickListener(tileClickListener);
        damageTiles[0] = damageTile1;
        damageTiles[1] = damageTile2;
        damageTiles[2] = damageTile3;
        damageTiles[3] = damageTile4;
        damageTiles[4] = damageTile5;
        damageTiles[5] = damageTile6;
        damageTiles[6] = damageTile7;
        damageTiles[7] = damageTile8;
        damageTiles[8] = damageTile9;
        damageTiles[9] = damageTile10;
        damageTiles[10] = damageTile11;

        // Tiles are disabled when sketchDescription is non-empty, so their state cannot change and
        // the later save writes back the loaded selection.
        for (ImageView tile : damageTiles)
            tile.setEnabled(accidentData.sketchDescription.isEmpty());

        // Headline label
        vehicleType = this.getIntent().getExtras().getString("headline");
        TextView headline = (TextView)findViewById(R.id.accidentVehicleDamageHeader);
        headline.setText(vehicleType);

        // Stored values are compared with each tile's tag, so a tile is marked only if its tag
        // parses to a stored id; ids that match no tag are ignored.
        if (vehicleType.equals(getString(R.string.eigenes_fahrzeug))) {
            List<Integer> positions = AppData.getInstance().getAccident().photoIds;
            for (int pos : positions) {
                for (ImageView imageView : damageTiles) {
                    if (Integer.parseInt(imageView.getTag().toString()) == pos)
                        imageView.setBackgroundColor(markedColor);
                }
            }

            EditText editText = (EditText)findViewById(R.id.tvDescription);
            editText.setText(AppData.getInstance().getAccident().witnessNotes);
        }
        else {
            List<Integer> positions = AppData.getInstance().getAccident().sketchIds;
            for (int pos : positions) {
                for (ImageView imageView : damageTiles) {
                    if (Integer.parseInt(imageView.getTag().toString()) == pos)
                        imageView.setBackgroundColor(markedColor);
                }
            }

            EditText editText = (EditText)findViewById(R.id.tvDescription);
            editText.setText(AppData.getInstance().getAccident().otherNotes);
        }

        // The description field follows the same lock rule as the tiles and the picture buttons.
        findViewById(R.id.tvDescription).setEnabled(accidentData.sketchDescription.isEmpty());

        // vehicleType must already be set here, because refreshPictures uses it to choose the path
        // list.
        updateSelectedParts();
        refreshPictures();

        int foreColor = Color.WHITE;
        // darkForeground switches the header texts and the vehicle image to black; otherwise the
        // texts are white and the image gets a white background instead of a color filter.
        if (AppConfig.getInstance().brand.darkForeground) {
            foreColor = Color.BLACK;
            headline.setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.topic_description)).setTextColor(Color.BLACK);
            ((ImageView)findViewById(R.id.ivVehicleDamage)).setColorFilter(Color.BLACK);
        }
        else {
            headline.setTextColor(Color.WHITE);
            ((TextView)findViewById(R.id.topic_description)).setTextColor(Color.WHITE);
            ((ImageView)findViewById(R.id.ivVehicleDamage)).setBackgroundColor(Color.WHITE);
        }

        ((TextView)findViewById(R.id.topic_photos)).setTextColor(foreColor);
        // foreColor, white unless darkForeground is set, is also used for the photos caption and
        // the add icon.
        addPictureView.setColorFilter(foreColor);
    }


    /**
     * Builds a comma-separated list of labels for marked tiles in tile order. If tiles 0 and 9 are
     * marked, the keys are 1 and 512, giving the labels of R.string.hinten_links and
     * R.string.vorne_mitte joined by ", ". With no tile marked the text is empty.
     */
    private void updateSelectedParts()
    {
        String newText = "";
        // Math.pow on these small exponents gives exact doubles, so the int cast yields the exact
        // key 1..1024.
        for (int i=0; i < damageTiles.length; ++i) {
            ImageView damageTile = damageTiles[i];
            ColorDrawable b = (ColorDrawable)damageTile.getBackground();
            if (b.getColor() == markedColor) {
                if (newText.isEmpty())
                    newText = this.partNames.get((int)Math.pow(2.0, i));
                else
                    newText = newText + ", " + this.partNames.get((int)Math.pow(2.0, i));
            }
        }
        summaryText.setText(newText);
    }


    @Override
    public void onBackPressed()
    {
        // The selection is still read from the views after super returns, since the views stay
        // alive while the activity finishes.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        saveDamageSelection();
    }


    /**
     * Collects the tags of marked tiles and the description text into the record, then saves. The
     * stored ids are the tags, which onCreate matches against the tags again on the next visit.
     */
    private void saveDamageSelection()
    {
        List<Integer> imageIds = new ArrayList<Integer>();
        for (ImageView imageView : damageTiles) {
            ColorDrawable b = (ColorDrawable)imageView.getBackground();
            if (b.getColor() == markedColor)
                imageIds.add(Integer.parseInt(imageView.getTag().toString()));
        }

        // Own vehicle and other vehicle each replace their own id list and notes and leave the
        // other's untouched.
        if (vehicleType.equals(getString(R.string.eigenes_fahrzeug))) {
            accidentData.photoIds = imageIds;
            EditText editText = (EditText)findViewById(R.id.tvDescription);
            accidentData.witnessNotes = editText.getText().toString();
        }
        else {
            accidentData.sketchIds = imageIds;
            EditText editText = (EditText)findViewById(R.id.tvDescription);
            accidentData.otherNotes = editText.getText().toString();
        }

        AppData.getInstance().saveAccident(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks stop here and leave the record unchanged.
        if (resultCode != RESULT_OK)
            return;

        // 291: picture picked from the gallery, 294: picture taken with the camera
        if (requestCode == 291 || requestCode == 294)
        {
            // The chooser is null when the activity was recreated while the picker was open;
            // createChooser rebuilds it from the restored type and path.
            if (chooser == null)
                createChooser();

            chooser.a(requestCode, data);
        }
    }


    @Override
    public void a(final com.a.a.a.b photo) {

        // The callback may arrive off the main thread, so view and record updates are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (photo == null)
                    return;

                String mediaUrl = photo.a();

                try {
                    // The private copy is named after the last path segment of photo.a(), so
                    // "/dir/img.jpg" becomes "img.jpg" and an existing copy with that name is
                    // replaced.
                    String filename = photo.a().substring(photo.a().lastIndexOf("/") + 1);
                    FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    Bitmap bitmap = BitmapFactory.decodeFile(mediaUrl, opts);
                    // A file the decoder can't read is no picture: its copy is dropped, nothing is added.
                    if (bitmap == null) {
                        oos.close();
                        deleteFile(filename);
                        return;
                    }
                    // The stored file holds the PNG bytes as one serialized byte array, the format
                    // refreshPictures reads back with readObject.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                        byte[] b = baos.toByteArray();
                        oos.writeObject(b);
                    }
                    oos.close();

                    // The bitmap goes into the first slot without a drawable; slots are filled
                    // from the front, so that is the slot after the last stored picture.
                    for (ImageView img : pictureViews) {
                        if (img.getDrawable() != null)
                            continue;

                        img.setImageBitmap(bitmap);
                        break;
                    }

                    // Both files named by photo are deleted once the private copy exists.
                    File file = new File(photo.a());
                    file.delete();

                    File thumb = new File(photo.b());
                    thumb.delete();

                    List<String> paths;
                    if (vehicleType.equals(getString(R.string.eigenes_fahrzeug)))
                        paths = accidentData.sketchPaths;
                    else
                        paths = accidentData.documentPaths;

                    // Store the loaded picture into the list of sketches/documents and save it
                    paths.add(filename);
                    AppData.getInstance().saveAccident(AccidentVehicleDamageActivity.this);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void a(com.a.a.a.c videos) {
        // Nothing to be done here
    }

    @Override
    public void a(String error) {
    }


    /**
     * Creates a new chooser with type 291 and records the path from chooser.c() so it can be saved
     * with the instance state.
     */
    private void launchGalleryPicker()
    {
        chooserType = 291;
        chooser = new g(this, 291, "RoadAssist", true);
        chooser.a(this);
        try {
            mediaPath = chooser.c();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as launchGalleryPicker but with type 294; the two types are the request codes
     * onActivityResult accepts.
     */
    private void launchCamera()
    {
        chooserType = 294;
        chooser = new g(this, 294, "RoadAssist", true);
        chooser.a(this);
        try {
            mediaPath = chooser.c();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the chooser from the saved type and path and registers this activity again, so a
     * result arriving after recreation still reaches a(...).
     */
    private void createChooser()
    {
        chooser = new g(this, chooserType, "RoadAssist", true);
        chooser.a(this);
        chooser.a(mediaPath);
    }


    private void requestCameraPermissions()
    {
        // Below API 23 permissions are granted at install, so the chooser starts directly.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCamera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
            int permissionStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCamera != PackageManager.PERMISSION_GRANTED || permissionStorage != PackageManager.PERMISSION_GRANTED) {
                // Request code 102 is matched in onRequestPermissionsResult, which starts the
                // camera only if both permissions are granted.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return;
            }
        }

        launchCamera();
    }


    private void requestStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
                // Request code 104 is answered in onRequestPermissionsResult; if the user
                // declines, nothing further happens.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 104);
                return;
            }
        }

        launchGalleryPicker();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 102: {
                // Both results must be granted; if either is denied, or the result arrays are
                // empty, the camera is not started.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    launchCamera();
                }
                break;
            case 104: {
                // Exactly one result is expected, matching the single permission requested.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    launchGalleryPicker();
            }
            break;
        }
    }


    /**
     * Makes the slots match the active path list: slots below its size are reloaded from the
     * private files, and later slots are cleared. A file that cannot be read or deserialized is
     * only logged, and its slot keeps whatever it showed before.
     */
    private void refreshPictures()
    {
        for (int i=0; i < pictureViews.length; ++i)
        {
            List<String> paths;
            if (vehicleType.equals(getString(R.string.eigenes_fahrzeug)))
                paths = accidentData.sketchPaths;
            else
                paths = accidentData.documentPaths;

            if (i < paths.size())
            {
                try {
                    FileInputStream fis = openFileInput(paths.get(i));
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    byte[] b = (byte[])ois.readObject();
                    ois.close();
                    // An empty array decodes to no picture, so the slot is left as it was.
                    if (b != null && b.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                        pictureViews[i].setImageBitmap(bitmap);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else if (pictureViews[i].getDrawable() != null)
            {
                ImageView img = pictureViews[i];
                Bitmap b = ((BitmapDrawable)img.getDrawable()).getBitmap();
                // A slot past the end of the list still holds a bitmap, e.g. after a delete, and
                // it is recycled before the slot is cleared. An empty drawable marks a free slot
                // for the photo callback.
                b.recycle();
                img.setImageDrawable(null);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restores the two values createChooser needs before the superclass restores the views.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type"))
                chooserType = savedInstanceState.getInt("chooser_type");

            if (savedInstanceState.containsKey("media_path"))
                mediaPath = savedInstanceState.getString("media_path");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saved so a result that arrives after the activity was recreated can still be handed to a
        // rebuilt chooser.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mediaPath);
        super.onSaveInstanceState(outState);
    }
}
