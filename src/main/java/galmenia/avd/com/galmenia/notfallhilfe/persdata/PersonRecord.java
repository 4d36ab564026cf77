package galmenia.avd.com.galmenia.notfallhilfe.persdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import galmenia.avd.com.galmenia.notfallhilfe.db.EmergencyDatabase;

/**
 * Display texts of the personal data screens by field id, read from the caption table of
 * notruf.sqlite in one language. Call close when done.
 */
public class PersonRecord {
	private EmergencyDatabase database;
	private ContentValues captions;
	private int languageId;

	public PersonRecord(Context context, int languageId, int flags) {
		this.languageId = languageId;
		database = new EmergencyDatabase(context).open();
		captions = database.getCaptions(languageId);
	}

	/**
	 * Returns null for a null or unknown field id.
	 */
	public String getValue(String fieldId) {
		return captions.getAsString(fieldId);
	}

	public String[] getValues(String[] fieldIds) {
		String[] result = new String[fieldIds.length];
		for (int i = 0; i < fieldIds.length; i++) {
			result[i] = getValue(fieldIds[i]);
		}
		return result;
	}

	/**
	 * All entries of one field type, with the columns _id, fieldid and string.
	 */
	public Cursor query(String fieldTypeId) {
		return database.queryByType(fieldTypeId, languageId);
	}

	public void close() {
		database.close();
	}
}
