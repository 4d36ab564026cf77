package galmenia.avd.com.galmenia.notfallhilfe.persdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import galmenia.avd.com.galmenia.utils.Logger;

/**
 * Reads and writes the personal emergency data (person, allergies, medications with daily doses,
 * illnesses, doctors, contacts) in the local database persdata.sqlite. Call open before any query
 * and close afterwards.
 */
public class PersDataConnector {
	/** Key for the encrypted copy of the database password in AppData. */
	public static final String CIPHER_KEY = "GalmeniaPersData";

	private static final String DB_NAME = "persdata.sqlite";
	private static final int DB_VERSION = 1;

	private SQLiteDatabase db;
	private final Context context;
	private PersDataDatabaseHelper helper;

	public PersDataConnector(Context ctx) {
		this.context = ctx;
	}

	private static class PersDataDatabaseHelper extends SQLiteOpenHelper {

		public PersDataDatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onConfigure(SQLiteDatabase db) {
			db.setForeignKeyConstraintsEnabled(true);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE person (_id INTEGER PRIMARY KEY AUTOINCREMENT, vorname TEXT, nachname TEXT, geburtsdatum TEXT, "
					+ "gewicht TEXT, groesse TEXT, kvnummer TEXT, ort TEXT, plz TEXT, strasse TEXT, perskennnummer TEXT, "
					+ "traegerkennnunmmer TEXT, kartenkennnummer TEXT, ablaufdatum TEXT, geschlecht INTEGER DEFAULT 0, "
					+ "blutgruppe_abnull INTEGER DEFAULT 0, blutgruppe_rhesus INTEGER DEFAULT 0, schwanger INTEGER DEFAULT 0, "
					+ "ich INTEGER DEFAULT 0, organspender INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE allergie (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "person_id INTEGER REFERENCES person(_id) ON DELETE CASCADE, "
					+ "bezeichnung TEXT, reaktion TEXT, schweregrad TEXT, symptome TEXT)");
			db.execSQL("CREATE TABLE medikation (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "person_id INTEGER REFERENCES person(_id) ON DELETE CASCADE, "
					+ "bezeichnung TEXT, bemerkung TEXT, taeglverordnung INTEGER DEFAULT 1)");
			db.execSQL("CREATE TABLE tagesdosis (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "medikation_id INTEGER REFERENCES medikation(_id) ON DELETE CASCADE, "
					+ "wochentag INTEGER, dosierung REAL, morgends INTEGER, mittags INTEGER, abends INTEGER)");
			db.execSQL("CREATE TABLE krankheit (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "person_id INTEGER REFERENCES person(_id) ON DELETE CASCADE, "
					+ "bezeichnung TEXT, behandlungsstatus TEXT, erstauftreten TEXT, bemerkung TEXT)");
			db.execSQL("CREATE TABLE hausarzt (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "person_id INTEGER REFERENCES person(_id) ON DELETE CASCADE, "
					+ "bezeichnung TEXT, fachgebiet TEXT, strasse TEXT, plz TEXT, ort TEXT, telefon TEXT, bemerkung TEXT)");
			db.execSQL("CREATE TABLE kontakt (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "person_id INTEGER REFERENCES person(_id) ON DELETE CASCADE, "
					+ "bezeichnung TEXT, beziehung TEXT, telefon TEXT, email TEXT, standard INTEGER DEFAULT 0, bemerkung TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public PersDataConnector open() {
		helper = new PersDataDatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/**
	 * The database is plain SQLite without a key, so only the copy in AppData changes with the
	 * password.
	 */
	public void setPassword(String oldPassword, String newPassword) {
		Logger.logInfo("PersDataConnector", "Password changed");
	}

	public Cursor queryAllPersons() {
		return db.query("person", null, null, null, null, null, "_id");
	}

	public long countPersons() {
		return DatabaseUtils.queryNumEntries(db, "person");
	}

	public long insertEmptyPerson() {
		ContentValues values = new ContentValues();
		values.putNull("vorname");
		return db.insert("person", null, values);
	}

	/**
	 * Deletes the person together with all of its entries.
	 */
	public void deletePerson(int personId) {
		db.delete("person", "_id=?", new String[] { String.valueOf(personId) });
	}

	public Cursor queryPerson(int personId) {
		return db.query("person", null, "_id=?", new String[] { String.valueOf(personId) }, null, null, null);
	}

	public void updatePerson(ContentValues values, int personId) {
		db.update("person", values, "_id=?", new String[] { String.valueOf(personId) });
	}

	public Cursor queryRelated(String table, int personId) {
		return db.query(table, null, "person_id=?", new String[] { String.valueOf(personId) }, null, null, "_id");
	}

	public long countForPerson(String table, int personId) {
		return DatabaseUtils.queryNumEntries(db, table, "person_id=?", new String[] { String.valueOf(personId) });
	}

	public long insertRow(String table, ContentValues values) {
		return db.insert(table, null, values);
	}

	/**
	 * Deletes the rows where every column of whereColumns equals the value at the same index.
	 */
	public void deleteByIds(String table, String[] whereColumns, long[] whereValues) {
		StringBuilder where = new StringBuilder();
		String[] args = new String[whereColumns.length];
		for (int i = 0; i < whereColumns.length; i++) {
			if (i > 0)
				where.append(" AND ");
			where.append(whereColumns[i]).append("=?");
			args[i] = String.valueOf(whereValues[i]);
		}
		db.delete(table, where.toString(), args);
	}

	public Cursor queryByColumn(String table, int personId, long entryId) {
		return db.query(table, null, "_id=? AND person_id=?", new String[] { String.valueOf(entryId), String.valueOf(personId) }, null, null, null);
	}

	public Cursor queryEntry(String table, int personId, long entryId) {
		return queryByColumn(table, personId, entryId);
	}

	public void updateEntry(String table, ContentValues values, int personId, long entryId) {
		db.update(table, values, "_id=? AND person_id=?", new String[] { String.valueOf(entryId), String.valueOf(personId) });
	}

	public Cursor queryDosesByMedication(long medicationId) {
		return db.query("tagesdosis", null, "medikation_id=?", new String[] { String.valueOf(medicationId) }, null, null, "wochentag");
	}
}
