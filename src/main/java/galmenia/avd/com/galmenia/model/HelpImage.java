/*
 * Decodes a Base64 image into a Bitmap and also writes it as a PNG byte array through an
 * ObjectOutputStream into an app-private file named fileName. The bitmap field is transient, so a
 * Java-serialized copy carries only the text fields. On such a copy getBitmap reads the file back,
 * decodes it and caches the result. Decode or write failures are only printed, and the object is
 * still built, with bitmap possibly null.
 */
package galmenia.avd.com.galmenia.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import galmenia.avd.com.galmenia.notfallhilfe.common.Base64Decoder;
import galmenia.avd.com.galmenia.notfallhilfe.common.FormException;

public class HelpImage implements Serializable {
	private String fileName;
	private String title;
	private String subtitle;
	private transient Bitmap bitmap;
	private String caption;
	private String url;

	public HelpImage(Context context, String fileName, String title, String subtitle, String base64Data, String caption, String url) {
		this.fileName = fileName;
		this.title = title;
		this.subtitle = subtitle;

		try
		{
			byte[] data = Base64Decoder.decode(base64Data);

			if (data == null || data.length == 0) {
				// A null or empty decode result goes to the FileNotFoundException handler, so no
				// file is written and bitmap stays null.
				throw new FileNotFoundException("Could not decode file");
			}

			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

			// Data that is no image is treated the same way.
			if (bitmap == null) {
				throw new FileNotFoundException("Could not decode image");
			}

			// write to internal storage in private mode
			FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// When compress returns false, only the stream header is written. A later getBitmap on
			// a deserialized copy then reaches the end of the stream in readObject and throws
			// EOFException, which leaves bitmap null.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream))
				objectOutputStream.writeObject(byteArrayOutputStream.toByteArray());

			objectOutputStream.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (FormException e) {
			e.printStackTrace();
		}

		// caption and url are set after the try, so they are kept even when decoding or writing
		// fails.
		this.caption = caption;
		this.url = url;
	}
	
	public Bitmap getBitmap(Context context) {
		// While bitmap is null, every call tries the file read again, so a missing file is looked
		// up anew each time.
		if (bitmap == null)
		{
			// try to read file from internal storage; both streams are closed afterwards
			try (FileInputStream fileInputStream = context.openFileInput(fileName);
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream))
			{
				byte[] data = (byte[])objectInputStream.readObject();

				if (data != null && data.length > 0)
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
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

		return bitmap;
	}

	public String getTitle() {
		return title;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getCaption() {
		return caption;
	}
}
