/*
 * Gives access to a SQLite file shipped as the asset notruf.sqlite. open builds a helper, which
 * copies the asset into the app's database directory if the file is missing or has no notruf
 * table, and then opens it. The same copy runs again when SQLiteOpenHelper sees an older version.
 * Queries read the notruf table for emergency numbers by country code, and the ice table for
 * captions and field values by language.
 */
package galmenia.avd.com.galmenia.notfallhilfe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import galmenia.avd.com.galmenia.utils.Logger;

/**
 * Wraps the bundled notruf.sqlite. Call open before any query and close afterwards.
 */
public class EmergencyDatabase {
	private SQLiteDatabase db;
	private final Context context;
	private EmergencyDatabaseHelper helper;

	public EmergencyDatabase(Context ctx) {
		this.context = ctx;
	}

	private static class EmergencyDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Static, and overwritten by each helper constructor with the context's database
		 * directory; every path below is built from it.
		 */
		private static String dbPath = "/data/data/com.avd.galmenia/databases/";
		private static String dbName = "notruf.sqlite";
		private SQLiteDatabase database;
		private final Context context;

		public EmergencyDatabaseHelper(Context context) {
			// Because a version is passed, SQLiteOpenHelper calls onUpgrade, which copies the
			// asset again, when the existing file records an older version.
			super(context, dbName, null, 10);
			this.context = context;
			dbPath = context.getDatabasePath(dbName).getParent() + "/";
		}

		/**
		 * True only if the file opens read-only and a SELECT on notruf succeeds. A missing file,
		 * or one without that table, gives false, and any handle opened for the check is closed
		 * again.
		 */
		private boolean databaseExists() {
			SQLiteDatabase checkDB;
			try {
				checkDB = SQLiteDatabase.openDatabase(dbPath + dbName, null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				Logger.logErrorWithException("CaptionValuesDBConnector", "Database does't exist yet.", e);
				checkDB = null;
			}

			if (checkDB != null) {

				try {
					Cursor c = checkDB.rawQuery("SELECT * FROM notruf", null);
					c.close();
				} catch (SQLiteException e) {
					Logger.logErrorWithException("CaptionValuesDBConnector", "Database is empty.", e);
					checkDB.close();
					return false;
				}
				checkDB.close();
			}
			return checkDB != null ? true : false;
		}

		/**
		 * Overwrites the target file with the asset's bytes in chunks of 1024; read returns -1 at
		 * the end, which stops the loop.
		 */
		private void copyFromAssets() throws IOException {
			// Open your local db as the input stream
			InputStream myInput = context.getAssets().open(dbName);

			String outFileName = dbPath + dbName;

			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the in-put file to the out-put file
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}

		public void prepare() throws IOException {
			boolean dbExist = databaseExists();

			if (dbExist) {
				// do nothing - database already exist
			} else {
				// By calling this method and empty database will be created
				// into
				// the default system path of your application so we are gonna
				// be
				// able to overwrite that database with our database.

				this.getReadableDatabase().close();

				// The getReadableDatabase call just before has created the database directory and
				// an empty file, so the copy has somewhere to write.
				try {

					copyFromAssets();

				} catch (IOException e) {

					// The IOException is turned into an Error, so callers see an unchecked failure
					// rather than the IOException that prepare declares.
					throw new Error("Error copying database" + e.getLocalizedMessage());

				}
			}
		}

		/**
		 * Falls back to read-only when opening read-write throws. This handle is separate from the
		 * one getReadableDatabase returns and is closed in close.
		 */
		public void openDatabaseFile() {
			String myPath = dbPath + dbName;
			try {
				database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
				database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			}
		}

		@Override
		public synchronized void close() {

			if (database != null)
				database.close();

			super.close();

		}

		/**
		 * Nothing to create here: the schema and data come from the copied asset.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			try {

				copyFromAssets();

			} catch (IOException e) {

				throw new Error("Error copying database");

			}

		}

	}

	/**
	 * Order matters: prepare makes sure the file exists before either open, and
	 * getReadableDatabase may run onUpgrade and copy the file again.
	 */
	public EmergencyDatabase open() {

		helper = new EmergencyDatabaseHelper(context);

		try {
			helper.prepare();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		try {
			helper.openDatabaseFile();
		} catch (SQLException sqle) {
			throw sqle;
		}

		db = helper.getReadableDatabase();

		return this;
	}

	/**
	 * Only valid after open. Otherwise helper and db are null.
	 */
	public void close() {
		helper.close();
		db.close();
	}

	/**
	 * Maps the fieldid of each ice row for this language to its string; if a fieldid repeats, the
	 * last row's value is kept.
	 */
	public ContentValues getCaptions(int language) {
		String selection = "lang=?";
		String[] selectionArgs = { String.valueOf(language) };
		Cursor c = db.query("ice", null, selection, selectionArgs, null, null,
				null, null);
		ContentValues cv = new ContentValues(c.getCount());
		int keyColumn = c.getColumnIndex("fieldid");
		int valueColumn = c.getColumnIndex("string");
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			cv.put(c.getString(keyColumn), c.getString(valueColumn));
		}
		c.close();
		return cv;
	}

	/**
	 * The returned cursor stays open, so the caller must close or manage it.
	 */
	public Cursor queryByType(String type, int languageID) {
		String selection = "fieldtypeid=? and lang=?";
		String[] selectionArgs = { type, String.valueOf(languageID) };

		return db.query("ice", null, selection, selectionArgs, null,
				null, null, null);
	}

	/**
	 * Returns null when no row has this code, which getContacts uses as its cue to try a second
	 * code. Otherwise only the first matching row is read, into the eight listed columns keyed by
	 * column name.
	 */
	public HashMap<String, String> getEmergencyNumbers(String code) {
		Cursor cursor = db.query("notruf", null, "code=?", new String[] {code}, null, null, null, null);
        String[] cols = new String[] {"_id","galmenia","kuestenwache","feuerwehr","rettungsdienst", "bergrettung","vergiftung","polizei"};
        HashMap<String, String> emergencyFields = null;

		if(cursor.getCount() > 0)
		{
			emergencyFields = new HashMap<String, String>(cols.length);
			cursor.moveToFirst();
			for (int i = 0; i < cols.length; i++) {
				int colIndex = cursor.getColumnIndex(cols[i]);
				emergencyFields.put(cols[i], cursor.getString(colIndex));
			}
		}
		cursor.close();

		return emergencyFields;
	}

}
