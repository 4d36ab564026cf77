/*
 * Downloads an image from a URL on an AsyncTask worker thread and hands the decoded Bitmap to a
 * listener on the UI thread. doInBackground stores the result in the bitmap field through
 * fetchBitmap, and onPostExecute reads that field through deliverResult. The field, not the task's
 * Void return value, carries the result between the two threads.
 */
package galmenia.avd.com.galmenia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader extends AsyncTask<Void, Integer, Void> {

	private String url;
	private Context context;

	private Bitmap bitmap;

	private OnBitmapLoadedListener listener;

	public interface OnBitmapLoadedListener {
		void onBitmapLoaded(Bitmap bitmap);
	}

	public BitmapLoader(String bitmapUrl,Context context, OnBitmapLoadedListener listener) {
		this.url = bitmapUrl;
		this.context = context;
		this.listener = listener;
	}

    /**
     * Lade so eben ein Bild herunter.
     */
    public static Bitmap downloadBitmap(final String requestUrl) {

        // This is a blocking network call, so it must run off the main thread, as fetchBitmap
        // does. It returns null on an IOException, and also when decodeStream cannot decode the
        // response.
        try {
            URL url = new URL(requestUrl);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap;
        } catch (IOException e) {
            // getBmpFromUrl error handling
			e.printStackTrace();
            String errorMsg=e.getMessage().toString();
            Logger.logError("getBmpFromUrl error: ",errorMsg);
        }


        return null;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {

		deliverResult(result);

	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		reportProgress(values);
	}

	@Override
	protected Void doInBackground(Void... values) {
		return fetchBitmap(values);
	}

	protected Void fetchBitmap(Void... values) {
		bitmap = downloadBitmap(url);
		return null;
	}

	protected void deliverResult(Void result) {
		// The listener is optional and receives null when the download or decoding failed.
		if (listener != null) {
			listener.onBitmapLoaded(bitmap);
		}
		super.onPostExecute(result);
	}

	protected void reportProgress(Integer... values) {
		super.onProgressUpdate(values);
	}
}
