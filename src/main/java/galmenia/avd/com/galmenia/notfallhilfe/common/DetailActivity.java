/*
 * Base activity that shows one field of a record, either read-only or editable, as set by the
 * intent extras read in onCreate. Its DetailAdapter binds cursor columns to inflated rows,
 * supplies the caption, title and main value, and collects edited values. The adapter must be
 * assigned before onResume and onDestroy, because both use it. setupViews switches the main value
 * between a TextView and an EditText. Switching to edit mode starts a fresh instance of the same
 * class with ValuesEditable set. Save, cancel and back all go through saveValues or discardChanges
 * and then finish.
 */
package galmenia.avd.com.galmenia.notfallhilfe.common;

import android.app.ActivityGroup;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.Calendar;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.notfallhilfe.persdata.PersonRecord;

/***************************************
 * Diese Activity dient als Basis fuer Activities, die Details zu einem (Daten-)Satz anzeigen.
 *************************************** */
public class DetailActivity extends ActivityGroup
{
	/**
	 * Read from the ValuesEditable extra. It selects the edit layout in setupViews, the menu in
	 * onCreateOptionsMenu, whether Back asks for confirmation, and whether empty rows stay
	 * visible.
	 */
	protected boolean editable = false;
	/**
	 * entryId, personId and newEntry are passed on unchanged to the edit-mode instance started
	 * from view mode.
	 */
	protected long	entryId = 0;
	protected int	personId = 0;
	protected boolean newEntry = false;
	protected boolean dataChanged = false;

	/**
	 * setContentView uses layoutId, and setupViews looks up the other view ids inside that layout,
	 * so they must belong to it.
	 */
	protected int showListId	= R.id.persData_detailed_dynamic_list_show;
	protected int editListId	= R.id.persData_detailed_dynamic_list_edit;
	protected int layoutId		= R.layout.persdata_detailed_dynamic_list;
	protected int titleId		= R.id.persData_detailed_details_title;
	protected int detailsId		= R.id.persData_detailed_details;
	protected int captionId		= R.id.persData_detailed_bez;
	protected int detailsEditId	= R.id.persData_detailed_details_edit;
	protected int saveCancelId	= R.id.persData_detailed_dynamic_list_SaveCancle;
	protected int saveCancelMenuId = R.menu.persdata_menu_save_cancle;
	protected int changeModeMenuId = R.menu.persdata_menu_changemode;
	protected TextView captionView = null;
	protected TextView titleView = null;
	protected TextView valueView = null;
	protected DetailAdapter adapter;
	/**
	 * Used until onCreate reads the LanguageID extra, which itself defaults to 0. The
	 * DetailAdapter constructor hands whatever value is current at that moment to PersonRecord.
	 */
	private int languageId = 3;


	/** Bindet die Werte eines Datensatzes an die Detailansicht. */
	public class DetailAdapter extends CursorRowBinder
	{
		/**
		 * Set by bindCursor; getValueText reads its first row.
		 */
		protected Cursor 	entryCursor;
		protected int 		singleLineInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		protected int 		multiLineInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		
		/**
		 * Closed by release, which also sets it to null, so calling release a second time does
		 * nothing.
		 */
		private PersonRecord dataSource = null;
		public  String captionText = null;
		protected String defaultText;
		public  String columnName = null;
		public  String titleText = null;
		/**
		 * These arrays must be filled in before bindCursor and bindValues run. columnNames2.length
		 * sets the row count, and layoutViewIds holds either one layout per row or a single shared
		 * one. captionNames must be at least as long as columnNames2, or bind throws. inputTypes2
		 * may stay null, which leaves every row's input type unchanged.
		 */
		protected String[]	columnNames2 = null;
		protected String[]	captionNames = null;
		protected int[]	inputTypes2 = null;
		protected int[] layoutViewIds = null;

		public DetailAdapter(Context context, ViewGroup vg) {
			super();
			// The record source is opened with the current languageId.
			dataSource = new PersonRecord(context, languageId, 0);
		}

        /**
         * Liest den Wert der Spalte columnName aus der ersten Zeile des Cursors.
         */
        public String getValueText() {
			entryCursor.moveToFirst();
			// columnName must name a column of entryCursor, otherwise getColumnIndexOrThrow throws
			// IllegalArgumentException.
			int columnIndex = entryCursor.getColumnIndexOrThrow(columnName);
			return entryCursor.getString(columnIndex);
		}

		protected String getStringFor(String type) {
			return dataSource.getValue(type);
		}

		protected String[] getStringsFor(String[] types) {
			return dataSource.getValues(types);
		}

		protected Cursor queryCursor(String type) {
			Cursor result = dataSource.query(type);
			// The activity manages this cursor from now on, so it follows the activity lifecycle
			// and the caller does not close it.
			startManagingCursor(result);
			return result;
		}
		
		/**
		 * Hook that saveValues calls with all collected values; the base does nothing, so storing
		 * them is left to an override.
		 */
		public void addValues(ContentValues values){};

        public void release() {
			if (dataSource != null)
			{
				dataSource.close();
				dataSource = null;
			}
		}
		
		@Override
		protected void putRowValue(Context context, ContentValues values,
									View rowValue, Cursor rowCursor, int colIndex,
									String dbColumnName, int rowIndex) {
			super.putRowValue(context, values, rowValue, rowCursor, colIndex, dbColumnName, rowIndex);
		}

		/**
		 * @param cursor				Cursor mit den Werten des Datensatzes
		 * @param overviewTitleViewId	id einer TextView, welche die Bezeichnung enthält
		 * @param detailsViewId			id einer TextView, welche den Wert enthält
		 */
		public void bindCursor(Context context, ViewGroup vg, Cursor cursor, int overviewTitleViewId, int detailsViewId) {
			entryCursor = cursor;
			startManagingCursor(entryCursor);
			// The binder inflates one row per column name into vg, replacing any children it
			// already had.
			super.setup(context, vg, columnNames2.length, layoutViewIds, overviewTitleViewId, detailsViewId, inputTypes2);
		};
		
		/**
		 * Returning true tells bindRow that the row is handled, so the default text binding is
		 * skipped.
		 */
		public boolean onBindCustom(Context context, View rowView, View rowValue, Cursor cursor, int colIndex, int rowIndex, int inputType)
		{
			return false;
		}

		public void bindSpinner(String fieldType, Spinner spinner, AdapterView.OnItemSelectedListener l) {
			// The cursor must supply the "string" and "fieldid" columns it maps, plus the _id
			// column that SimpleCursorAdapter requires.
			Cursor spinnerCursor = queryCursor(fieldType);

			// Create a SimpleCursorAdapter using the cursor and a spinner layout
			SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(context,
					R.layout.persdata_spinner_item_multiline, spinnerCursor,
					new String[] {"string", "fieldid" },
					new int[] {android.R.id.text1, R.id.savedid });

			// drop down layout style
			spinnerAdapter.setDropDownViewResource(R.layout.persdata_spinner_item_dropdown_multiline);
			// attaching data adapter to spinner
			spinner.setAdapter(spinnerAdapter);
			spinner.setOnItemSelectedListener(l);
		}

		/**
		 * Bindet den Cursor an die Zeilen; leere Zeilen werden nur ausserhalb
		 * des Bearbeitungsmodus ausgeblendet.
		 * @throws Exception 
		 */
		public void bindValues() throws Exception {
			// Edit mode keeps empty rows visible so they can be filled in.
			boolean hideEmpty = !editable;
			super.bind(entryCursor, columnNames2, captionNames, hideEmpty);
		}
		
		@Override
		protected void bindRow(Context context, View rowView, View rowValue, Cursor cursor,
					int colIndex, int rowIndex, int inputType) {
			if (!onBindCustom(context, rowView, rowValue, cursor, colIndex, rowIndex, inputType))
			{
				super.bindRow(context, rowView, rowValue, cursor, colIndex, rowIndex, inputType);
			}
		}

		/**
		 * Wird aufgerufen, wenn ein neuer, ungespeicherter Eintrag verworfen wird.
		 */
		public void onDiscardNewEntry() {
		}
	}

	/**
	 * Opens a date dialog preset from the button's text and writes the picked date back as
	 * day.month.year, without leading zeros.
	 */
	public void showDatePicker(final Button b) {
		final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker arg0, int year, int month, int day)
			{
				// DatePicker months are 0-based, so month index 0 is written as 1.
				b.setText(new StringBuilder().append(day).append(".")
						.append(month + 1).append(".").append(year).append(""));
			}

		};
		Calendar calendar = FormUtils.parseDate(b.getText().toString());
		DatePickerDialog dialog = new DatePickerDialog(
				this,
				onDateSetListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);
		dialog.show();

	}

	/**
	 * setupViews must have run first, because it assigns valueView. The rows are re-read from the
	 * cursor before the main value is shown.
	 */
	protected void refreshText() {
		adapter.refresh();
		valueView.setText(adapter.getValueText());
	}

	/**
	 * Edit mode shows the EditText and the save/cancel bar and hides the change-mode button; view
	 * mode does the reverse.
	 */
	protected void setupViews(boolean refreshText) {
		captionView = (TextView) findViewById(captionId);
		titleView = (TextView) findViewById(titleId);
		TextView details = (TextView) findViewById(detailsId);
		EditText detailsEdit = (EditText) findViewById(detailsEditId);
		LinearLayout saveCancle = (LinearLayout) findViewById(saveCancelId);
		// Both buttons are found by tag inside the save/cancel layout, not by id.
		Button saveButton = (Button) saveCancle.findViewWithTag("SaveButton");
		Button cancleButton = (Button) saveCancle.findViewWithTag("CancleButton");
		Button changeModeButton = (Button) findViewById(R.id.persData_detailed_dynamic_list_changeModeButton);

		if (editable)
		{
			valueView = detailsEdit;

			details.setVisibility(View.GONE);
			detailsEdit.setVisibility(View.VISIBLE);
			saveCancle.setVisibility(View.VISIBLE);

			saveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveValues();
					finish(); // finish is called, so DetailActivity.onPause()
					// is called
				}
			});

			cancleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					discardChanges();
					finish(); // finish is called, so DetailActivity.onPause()
					// is called
				}
			});
			changeModeButton.setVisibility(View.GONE);
			changeModeButton.setOnClickListener(null);

		}
		else
		{
			valueView = details;

			detailsEdit.setVisibility(View.GONE);
			details.setVisibility(View.VISIBLE);
			saveCancle.setVisibility(View.GONE);
			changeModeButton.setVisibility(View.VISIBLE);

			// getClass() restarts the concrete subclass. This instance stays underneath, so its
			// onResume reloads the text once the edit screen closes.
			final Intent intent = new Intent(this, getClass());

			changeModeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bundle extras = new Bundle();
					extras.putBoolean("ValuesEditable", true);
					extras.putLong("DBEntryID", entryId);
					extras.putInt("PersonID", personId);
					extras.putBoolean("NewEntry", newEntry);
					extras.putInt("LanguageID", languageId);

					intent.putExtras(extras);

					startActivity(intent);
				}
			});
		}

		captionView.setText(adapter.captionText);
		titleView.setText(adapter.titleText);
	}

	protected void saveValues() {
		// collectValues reads each row's text, keyed by its column name. The main value is then
		// put under adapter.columnName, replacing any row value with the same key, and the result
		// goes to addValues.
		ContentValues values = adapter.collectValues();
		values.put(adapter.columnName, valueView.getText().toString());
		
		adapter.addValues(values);

		// Once set, discardChanges no longer runs onDiscardNewEntry for a new entry.
		this.dataChanged = true;
	}

	/**
	 * Is called when editing is cancelled.
	 */
	public void discardChanges() {
		// Only a new entry that was never saved in this activity is cleaned up through onDiscardNewEntry.
		if ((newEntry) && (!dataChanged)) {
			adapter.onDiscardNewEntry();
		}
	}

	@Override
	public void onBackPressed() {
		// Im Bearbeitungsmodus nachfragen, ob gespeichert oder verworfen werden soll
		if (this.editable) {
			FormUtils.showConfirmDialog(this, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveValues();
					finish(); // OK chosen - same as pressing the save button
				}
			},
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					discardChanges();	// Cancel chosen - changes must be removed
					finish(); 			// same as pressing the Cancel button
				}
			});
		} else {
			super.onBackPressed();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(layoutId);
		RelativeLayout mainlayout = (RelativeLayout) findViewById(R.id.persDataDetail);
		// The brand colour string is expected without a '#', so one is prepended here;
		// Color.parseColor throws IllegalArgumentException if the result is not a valid colour.
		mainlayout.setBackgroundColor(Color.parseColor("#"+ AppConfig.getInstance().brand.backgroundColor));



		Bundle extras = getIntent().getExtras();
		// A missing boolean extra reads as false and DBEntryID as 0; LanguageID defaults to 0 and
		// PersonID to -1.
		try {
			this.editable = extras.getBoolean("ValuesEditable");
			this.entryId = extras.getLong("DBEntryID");
			this.newEntry = extras.getBoolean("NewEntry");
			this.languageId = extras.getInt("LanguageID", 0);
			this.personId = extras.getInt("PersonID", -1);
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		// Edit mode offers save and cancel; view mode offers the switch to edit mode.
		int menuId = editable ? saveCancelMenuId : changeModeMenuId;

		inflater.inflate(menuId, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		// Closes the adapter's record source before the activity goes away.
		adapter.release();
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The three menu items repeat the cancel, save and change-mode buttons set up in
		// setupViews.
		switch (item.getItemId()) {

		case R.id.menu_element_cancle:
			discardChanges();
			finish();
			return true;

		case R.id.menu_element_save:
			saveValues();
			finish(); // finish is called, so DetailActivity.onPause() is called
			return true;

		case R.id.menu_element_changemode:

			// These are the same extras the change-mode button sends, so both paths open the edit
			// instance the same way.
			Bundle extras = new Bundle();
			extras.putBoolean("ValuesEditable", true);
			extras.putLong("DBEntryID", entryId);
			extras.putInt("PersonID", personId);
			extras.putBoolean("NewEntry", newEntry);
			extras.putInt("LanguageID", languageId);

			Intent intent = new Intent(this, getClass());
			intent.putExtras(extras);

			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding here shows changes saved by an edit instance that has just finished.
		refreshText();
	}
}
