// Stand-in for an image-chooser library (gallery pick or camera capture) so the project's code runs under Robolectric.
package com.a.a.a;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image chooser: type 291 picks an image from the gallery, type 294 takes a photo with the camera, both started
 * for a result with the type as request code. The image ends up as a file of its own in the app's storage
 * (files/chooser/&lt;folder&gt;), handed to the listener with a thumbnail beside it. The camera writes through the
 * FileProvider "&lt;package&gt;.fileprovider" (res/xml/file_paths.xml).
 */
public class g {

    private static final int PICK_PICTURE = 291;
    private static final int CAPTURE_PICTURE = 294;
    private static final int THUMBNAIL_SIZE = 300;

    private final Activity activity;
    private final int type;
    private final String folderName;
    private final boolean createThumbnail;
    private f listener;
    private String filePath;

    public g(Activity activity, int type, String folderName, boolean createThumbnail) {
        this.activity = activity;
        this.type = type;
        this.folderName = folderName;
        this.createThumbnail = createThumbnail;
    }

    public void a(f listener) {
        this.listener = listener;
    }

    /** Restores the camera's target file of a chooser made before the activity was recreated. */
    public void a(String filePath) {
        this.filePath = filePath;
    }

    /** Starts the gallery or the camera; returns the file the camera writes to (null for the gallery). */
    public String c() {
        if (type == PICK_PICTURE) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, PICK_PICTURE);
            return null;
        }
        if (type != CAPTURE_PICTURE) {
            throw new IllegalArgumentException("Unbekannte Bildquelle: " + type);
        }
        File file = newImageFile();
        filePath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, CAPTURE_PICTURE);
        return filePath;
    }

    /** Takes the result of the gallery or camera and hands the image file to the listener. */
    public void a(int requestCode, Intent data) {
        try {
            File image;
            if (requestCode == CAPTURE_PICTURE) {
                image = new File(filePath);
            } else {
                if (data == null || data.getData() == null) {
                    listener.a("Es wurde kein Bild ausgewählt.");
                    return;
                }
                image = newImageFile();
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                try (OutputStream out = new FileOutputStream(image)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            String thumbnailPath = createThumbnail ? writeThumbnail(image).getAbsolutePath() : null;
            listener.a(new b(image.getAbsolutePath(), thumbnailPath));
        } catch (IOException e) {
            listener.a("Das Bild konnte nicht übernommen werden: " + e.getMessage());
        }
    }

    private File newImageFile() {
        File folder = new File(new File(activity.getFilesDir(), "chooser"), folderName);
        folder.mkdirs();
        return new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /** A copy scaled down to about THUMBNAIL_SIZE pixels; fails when the file is no readable image. */
    private File writeThumbnail(File image) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("kein lesbares Bild");
        }
        File thumbnail = new File(image.getParentFile(), "thumb_" + image.getName());
        try (OutputStream out = new FileOutputStream(thumbnail)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return thumbnail;
    }
}
