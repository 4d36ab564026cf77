/*
 * Lets the user draw an accident sketch and, on back, saves it as a PNG in the app's private image
 * directory. The directory path goes into the shared accident's reportId, and onCreate later uses
 * it to reload the same file name. When reportId is set, the saved image replaces the canvas and
 * btnUndo becomes a "new" button. That button clears reportId and brings the canvas back. The
 * AppData accident record is the state shared by onCreate, onBackPressed and the listeners.
 */
package galmenia.avd.com.galmenia.accident;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class AccidentSketchActivity extends AppCompatActivity {
	private static final String LOG_TAG = "AccidentSketchActivity";
	/**
	 * Drawing canvas; it and savedSketchView are toggled so only one is visible.
	 */
	DrawableView sketchView;
	ImageView savedSketchView;

	/**
	 * Used by btnUndo while no saved sketch is shown.
	 */
	View.OnClickListener undoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sketchView.undo();
		}
	};

	View.OnClickListener newSketchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With reportId null, the next onBackPressed writes accidentSketch.png again under the
			// same name.
			AppData.getInstance().getAccident().reportId = null;

			savedSketchView.setVisibility(View.GONE);
			sketchView.setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnUndo)).setText(R.string.r_ckg_ngig);
			findViewById(R.id.btnUndo).setOnClickListener(undoClickListener);
			// Persisting the cleared id means that if the user leaves without drawing, reopening
			// still shows an empty canvas, because no black pixel leaves reportId null.
			AppData.getInstance().saveAccident(AccidentSketchActivity.this);
		}
	};

	/**
	 * Divides by the density scale densityDpi/160. At 320 dpi, 4100 px gives 2050.
	 */
	public static float pxToDp(float px, Context context) {
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	/**
	 * Returns the input unchanged when either target size is zero or negative. Smaller images are
	 * scaled up as well as down.
	 */
	private Bitmap scaleToFit(Bitmap image, int scaleWidth, int scaleHeight) {
		if (scaleHeight > 0 && scaleWidth > 0) {
			Bitmap background;

			// scaling
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			float xyratio = (float)imageWidth / (float)imageHeight;
			float cwh = (float)scaleWidth / (float)scaleHeight;

			if (cwh > xyratio) { // wenn container breiter als das Bild (im Verhältnis)
				imageWidth = (int)(scaleHeight * xyratio);
				imageHeight = scaleHeight;
			} else {
				imageWidth = scaleWidth;
				// Worked example: a 1000x500 image in a 768x768 box has xyratio 2 and gives
				// 768x384. A 500x1000 image takes the first branch and gives 384x768.
				imageHeight = (int)(scaleWidth / xyratio);
			}

			background = Bitmap.createScaledBitmap(image, imageWidth, imageHeight, true);
			return background;
		} else {
			return image;
		}
	}

	/**
	 * Mutates the bitmap in place, so it must be mutable. Only exact opaque black 0xFF000000
	 * counts, so partly transparent stroke edges do not.
	 */
	private boolean whitenTransparentPixels(Bitmap whiten) {
		boolean hasBlackPixels = false;
		int[] allpixels = new int[whiten.getHeight() * whiten.getWidth()];
		whiten.getPixels(allpixels, 0, whiten.getWidth(), 0, 0, whiten.getWidth(), whiten.getHeight());

		for (int i = 0; i < allpixels.length; i++) {
			// The else branch means a pixel replaced with white is never tested for black.
			if (allpixels[i] == Color.TRANSPARENT) { allpixels[i] = Color.WHITE; } // make background white
			else if (allpixels[i] == Color.BLACK) { hasBlackPixels = true; }
		}

		whiten.setPixels(allpixels, 0, whiten.getWidth(), 0, 0, whiten.getWidth(), whiten.getHeight());
		return hasBlackPixels;
	}

	@Override
	public void onBackPressed() {
		// Finishing is not immediate, so the save below still runs and the canvas can still be
		// read.
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		

		// getByteCount needs API level 12, hence the guard; this only logs.
		if (Build.VERSION.SDK_INT >= 12) { Log.d(LOG_TAG, "onBackPressed: " + sketchView.obtainBitmap().getByteCount()); }
		// An existing sketch is never overwritten here. The "new" button must clear reportId
		// first.
		if (AppData.getInstance().getAccident().reportId == null) {
			FileOutputStream sketch = null;
			try {
				ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
				// getDir creates the directory if it is missing. Its path, not the file's, is
				// stored in reportId.
				File accidentSketchDirectory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
				File accidentSketch = new File(accidentSketchDirectory, "accidentSketch.png");
				boolean hasSketch = false;
				try {
					sketch = new FileOutputStream(accidentSketch);
					// The drawing is scaled into a 768 box before saving: its longer side becomes
					// 768 and the other side follows the aspect ratio.
					Bitmap background = scaleToFit(sketchView.obtainBitmap(), 768, 768);
					// A PNG is written only when at least one exact opaque black pixel is found.
					// Otherwise the file is opened but left empty, and reportId stays null.
					hasSketch = whitenTransparentPixels(background); // returns true if there are black pixels
					if (hasSketch) {
						background.compress(Bitmap.CompressFormat.PNG, 100, sketch);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if (sketch != null) {
						// An IOException from close skips to the outer catch and bypasses the
						// reportId update.
						sketch.close();
						sketch = null;
					}
				}
				// The length is 0 when nothing was compressed, since opening the stream truncated
				// the file.
				Log.d(LOG_TAG, "File size: " + accidentSketch.length());
				if (hasSketch) {
					AppData.getInstance().getAccident().reportId = accidentSketchDirectory.getAbsolutePath();
					AppData.getInstance().saveAccident(this);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accident_scetch);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		{ // apply brand color
			((RelativeLayout)findViewById(R.id.accidentSketchActivity)).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
			StatusBarHelper.setStatusBarColor(AccidentSketchActivity.this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
		}

		{ // apply brand style
			if (AppConfig.getInstance().brand.darkForeground) { ((TextView)findViewById(R.id.accidentSketchHeader)).setTextColor(Color.BLACK); }
			else { ((TextView)findViewById(R.id.accidentSketchHeader)).setTextColor(Color.WHITE); }
		}

		savedSketchView = (ImageView)findViewById(R.id.savedSketch);
		sketchView = (DrawableView)findViewById(R.id.sketch);
		DrawableViewConfig config = new DrawableViewConfig();
		config.setStrokeColor(getResources().getColor(android.R.color.black));
		config.setShowCanvasBounds(true);
		config.setStrokeWidth(10f);
		// Equal min and max zoom keep the canvas at a fixed scale.
		config.setMinZoom(1f);
		config.setMaxZoom(1f);
		// The canvas size comes from pxToDp, so it shrinks on denser screens.
		config.setCanvasHeight((int)pxToDp(4100, this));
		config.setCanvasWidth((int)pxToDp(3500, this));
		sketchView.setConfig(config);

		// Once the report was sent, the sketch is read-only: undo is hidden and drawing is
		// disabled.
		if (!AppData.getInstance().getAccident().sketchDescription.isEmpty()) {
			findViewById(R.id.btnUndo).setVisibility(View.INVISIBLE);
			sketchView.setEnabled(false);
		}

		if (AppData.getInstance().getAccident().reportId != null) {
			try {
				sketchView.setVisibility(View.GONE);
				savedSketchView.setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btnUndo)).setText(R.string.newButton);
				File accidentSketch = new File(AppData.getInstance().getAccident().reportId, "accidentSketch.png");
				FileInputStream in = new FileInputStream(accidentSketch);
				// decodeStream yields null for an empty or unreadable file, and the image view
				// then shows nothing.
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				savedSketchView.setImageBitmap(image);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// Set outside the try so the button still starts a new sketch when loading fails.
			findViewById(R.id.btnUndo).setOnClickListener(newSketchClickListener);
		} else {
            findViewById(R.id.btnUndo).setOnClickListener(undoClickListener);
		}
	}
}
