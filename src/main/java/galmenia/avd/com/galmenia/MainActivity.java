/*
 * Home screen that pages between fragments in a ViewPager, shows the user's name and status,
 * paints a brand background image and drives the camera flash as a torch. AppConfig decides
 * whether a map page is added in front and how many pages are counted, and AppData supplies the
 * user and the cached background id. The background image is read from a private file cache, or
 * downloaded through BitmapLoader and then cached. The torch opens the camera on demand, and
 * create, pause and resume turn it off so the camera is released. The map fragment's location
 * updates follow resume and pause.
 */
package galmenia.avd.com.galmenia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avd.galmenia.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.fragments.MainFragment;
import galmenia.avd.com.galmenia.fragments.MapFragment2;
import galmenia.avd.com.galmenia.fragments.Tile2Fragment;
import galmenia.avd.com.galmenia.fragments.Tile3Fragment;
import galmenia.avd.com.galmenia.utils.BitmapLoader;
import galmenia.avd.com.galmenia.utils.LocationHelper;
import galmenia.avd.com.galmenia.utils.Logger;

public class MainActivity
        extends AppCompatActivity
        implements MainFragment.MainFragmentListener,
        Tile2Fragment.OnFragmentInteractionListener,
        Tile3Fragment.OnFragmentInteractionListener {


    /**
     * Static holder of the camSurface preview, assigned in onCreate and handed to the camera in
     * startTorch; it stays null when the layout has no such surface.
     */
    public static SurfaceHolder surfaceHolder;
    private static final String TAG = MainActivity.class.getSimpleName();
    ImageView backgroundImage;
    TextView usernameView;
    private static SurfaceView preview;
    PagerAdapter pagerAdapter;

    private Camera camera = null;
    /**
     * Tracks the torch state the user asked for, even when no flash exists, so toggleFlash still
     * alternates.
     */
    private boolean flashOn = false;
    private boolean flashAvailable = false;
    ViewPager viewPager;
    private BitmapLoader downloadTask;

    /**
     * Uses the cached file only when the id stored in AppData equals the current brand logoUrl;
     * otherwise, or when reading throws, it downloads the logo and caches it.
     */
    private void loadBackgroundImage(){

        long start = Calendar.getInstance().getTimeInMillis();

        String bgImage = AppData.getInstance().getBackgroundImage(this);

        boolean customImage;

        customImage = bgImage != null && !bgImage.isEmpty() && bgImage.equals(AppConfig.getInstance().brand.logoUrl);

        Bitmap bitmap = null;

        if(customImage) {

            // Despite the .png name, the file holds a Java-serialized byte array of PNG data,
            // written by the download callback below.
            try (FileInputStream fis = openFileInput("backgroundimage.png");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                byte[] buffer = (byte[]) is.readObject();

                if(buffer != null && buffer.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    showBackground(bitmap);
                }

                long end = Calendar.getInstance().getTimeInMillis();
                // Integer division reports whole seconds, so 1999 ms logs as 1s.
                Logger.logInfo(TAG, "Loading Image duration:" + ((end - start) / 1000) + "s");
                // Returns after any readable cache, even an empty array, in which case no
                // background is shown and no download starts; only an exception falls through to
                // the download.
                return;

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                return;
            }

        }

        //Download the image!
        Logger.logInfo(TAG, "New image detected. Starting download...");

        String url = AppConfig.getInstance().brand.logoUrl;

        // Removing backslashes turns escaped slashes such as \/ into /. A blank result skips the
        // download entirely.
        url = url.replace("\\", "");

        if (url.trim().length() > 0) {
            downloadTask = new BitmapLoader(url.trim(), this, new BitmapLoader.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // Use bitmap
                    try {
                        long start = Calendar.getInstance().getTimeInMillis();
                        // The id is stored first; a later load uses the cache only while this id
                        // matches the configured logoUrl.
                        AppData.getInstance().setBackgroundImage(MainActivity.this, AppConfig.getInstance().brand.logoUrl);
                        FileOutputStream fos;
                        ObjectOutputStream os;
                        fos = openFileOutput("backgroundimage.png", MODE_PRIVATE);
                        os = new ObjectOutputStream(fos);

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // compress returns false when encoding fails; the file then holds only the
                        // stream header, a later readObject throws, and loading falls through to a
                        // new download.
                        if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)){

                            os.writeObject(bos.toByteArray());
                        }
                        os.close();
                        long end = Calendar.getInstance().getTimeInMillis();
                        Logger.logInfo(TAG, "Loading Image duration after download:" + ((end - start)/1000) + "s");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The bitmap is shown even when caching it failed.
                    showBackground(bitmap);
                }
            });

            downloadTask.execute();
        }
    }


    /**
     * Builds a two-line label: the name for any defined state, then a second line with a free-use
     * notice, the member number, or nothing for a mandant. In the undefined state the text is left
     * unchanged and only the colour is set.
     */
    private  void updateUserInfo(){
        if(AppData.getInstance().getUserState() != AppData.UserState.USERSTATE_UNDEFINED) {
            usernameView.setText(AppData.getInstance().getUser().firstName + " " + AppData.getInstance().getUser().lastName);
        }
        if(AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_FREEUSE) {
            usernameView.setText(usernameView.getText() + "\n" + getString(R.string.title_activity_freeuse_data));
        }else{
            if(AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MEMBER) {
                usernameView.setText(usernameView.getText() + "\n" + AppData.getInstance().getUser().memberNumber);
            }
            else{
                if(AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MANDANT) {
                    usernameView.setText(usernameView.getText() + "\n");
                }
            }
        }
        if(AppConfig.getInstance().brand.darkForeground){
            usernameView.setTextColor(Color.BLACK);
        }else{
            usernameView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Creates all page fragments up front. With the SOS option the map fragment sits at index 0
     * and the other pages shift one place right.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        public Fragment[] fragments;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            if (AppConfig.getInstance().sos.showSos) {
                fragments = new Fragment[4];
                fragments[0] = MapFragment2.newInstance();
                fragments[1] = MainFragment.newInstance();
                fragments[2] = Tile2Fragment.newInstance();
                fragments[3] = Tile3Fragment.newInstance();
            } else {
                fragments = new Fragment[3];
                fragments[0] = MainFragment.newInstance();
                fragments[1] = Tile2Fragment.newInstance();
                fragments[2] = Tile3Fragment.newInstance();
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        /**
         * Starts at two pages and raises the count to three or four when the home screen config
         * lists page 2 or 3, then drops one slot without SOS. With SOS and a page 3 entry the
         * count is 4 and all fragments show; without SOS and no entries it is 1, showing only
         * MainFragment. The count never exceeds the array length: at most 4 with SOS and 3
         * without.
         */
        @Override
        public int getCount() {
            // Configured home screen pages; one page fewer when the map page is not shown
            int pages = 2;
            for (AppConfig.HomescreenPage page : AppConfig.getInstance().homescreen.pages){
                if (page.page == 2)
                    pages = Math.max(pages, 3);
                if (page.page == 3)
                    pages = Math.max(pages, 4);
            }
            return AppConfig.getInstance().sos.showSos ? pages : pages - 1;
        }
    }

    private void toggleFlash() {
        if (flashOn) {
            turnOffFlash();
        } else {
            turnOnFlash();
        }
    }

    /**
     * Sets flashOn even when no flash exists, after showing a toast, so the next toggle goes to
     * turnOffFlash.
     */
    private void turnOnFlash() {
        if (flashAvailable)
            startTorch();
        else
            Toast
                    .makeText(this, R.string.licht_nicht_verf_gbar, Toast.LENGTH_LONG)
                    .show();
        flashOn = true;
    }

    /**
     * The toast appears only when flashOn is true, so the calls from onCreate, onPause and
     * onResume stay silent while the torch is already off.
     */
    private void turnOffFlash() {
        if (flashAvailable)
            stopTorch();
        else if (flashOn)
            Toast
                    .makeText(this, R.string.licht_nicht_verf_gbar, Toast.LENGTH_LONG)
                    .show();
        flashOn = false;
    }

    private void startTorch() {
        // Opens the camera only when none is held, so repeated calls keep a single instance.
        if (camera == null) {
            camera = Camera.open();
            try {
                // An IOException here is only logged, and the torch is still attempted.
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            // The second setFlashMode replaces the first, so the mode applied is torch.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            // With torch mode set, the flash stays lit while the preview runs.
            camera.startPreview();
        }
    }

    private void stopTorch() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
            // Releasing the camera and clearing the reference lets startTorch open it again on the
            // next call.
            camera.release();
            camera = null;
        }
    }

    public void showBackground(Bitmap bitmap) {
        backgroundImage.setImageBitmap(bitmap);
    }

    /**
     * Casts fragments[0], so it needs the SOS layout, where the map page sits at index 0.
     */
    public void shareLocation() {
        ((MapFragment2)pagerAdapter.fragments[0]).shareLocation();
    }

    /**
     * Request code 101 ties the permission prompt to the branch in onRequestPermissionsResult that
     * toggles once permission is granted. Below API 23 the install-time grant is enough.
     */
    public void requestCameraAndToggle() {
        // check permission (only necessary for API level 23+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // request missing permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 101);
        } else {
            // all necessary permissions granted
            // continue to work
            toggleFlash();
        }
    }

    public void showFirstPage() {
        viewPager.setCurrentItem(0);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // It is cleared again below if the layout has no camera surface.
        flashAvailable =
                getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        pagerAdapter = new PagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // With SOS the pager opens on index 1, the main page, leaving the map one swipe to the
        // left.
        if (AppConfig.getInstance().sos.showSos)
            viewPager.setCurrentItem(1, true);
        else {
            viewPager.setCurrentItem(0, true);
        }

        CirclePageIndicator titlePageIndicator =  (CirclePageIndicator) findViewById(R.id.titles);
        titlePageIndicator.setViewPager(viewPager);

        if(AppConfig.getInstance().brand.darkForeground){
            titlePageIndicator.setFillColor(Color.BLACK);
            titlePageIndicator.setStrokeColor(Color.BLACK);
        }

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.homescreen);
        rl.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        Handler handler = new Handler();
        // The posted runnable runs on the main thread only after onCreate returns, so
        // backgroundImage is already assigned when loadBackgroundImage uses it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBackgroundImage();
            }
        }, 50);


        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        usernameView = (TextView) findViewById(R.id.homescreenUsername);

        updateUserInfo();

        preview = (SurfaceView) findViewById(R.id.camSurface);
        if (preview != null) {
            surfaceHolder = preview.getHolder();
            // Push-buffer type for a camera preview; the call is deprecated, hence the suppression
            // on onCreate.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } else {
            // Without a preview surface the torch is never started, and turning it on only shows
            // the toast.
            flashAvailable = false;
        }
        // Starts in the off state; flashOn is already false, so no toast appears.
        turnOffFlash();
    }

    @Override
    protected void onPause() {
        // Releasing the camera on pause keeps the torch from staying on while the screen is not
        // shown.
        turnOffFlash();
        // Only the SOS layout puts MapFragment2 at index 0; instanceof also rejects null.
        if (pagerAdapter.getItem(0) != null && pagerAdapter.getItem(0) instanceof MapFragment2) {
            ((MapFragment2) pagerAdapter.getItem(0)).stopLocationUpdates();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result goes to LocationHelper first, so location requests share this
        // callback with the camera request.
        LocationHelper.getInstance().handlePermissionResult(this, requestCode, grantResults);

        switch (requestCode) {
            case 101:
                // Only a single granted CAMERA result toggles; a denial leaves the flash state
                // untouched.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleFlash();
                        }
                    });
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the flash state on return, since onPause released the camera.
        turnOffFlash();
        if (pagerAdapter.getItem(0) != null && pagerAdapter.getItem(0) instanceof MapFragment2)
            ((MapFragment2) pagerAdapter.getItem(0)).startLocationUpdates();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
