/*
 * Shows one medication entry of a person and, when opened with editing enabled, lets the user
 * change its name, remark, daily-or-weekly rhythm and per-day dosage. onCreate reads the intent
 * extras and opens the database with the medication and dose cursors. onResume calls loadData,
 * which binds the views via bindViews on its first run and then fills them from both cursors;
 * updateDayRows decides which of the eight day rows are visible. saveData updates the medication
 * row, deletes its dose rows and inserts one row per day of the current mode, while
 * discardNewEntry removes a new entry that was never saved. All per-day arrays use index 0 for the
 * daily row and 1 to 7 for the weekdays, the same number stored in the weekday column.
 */
package galmenia.avd.com.galmenia.notfallhilfe.persdata;

import android.app.ActivityGroup;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.notfallhilfe.common.FormUtils;

public class PersDataActivity_medikation_details extends ActivityGroup{
	
	/**
	 * Opened in onCreate before any query and closed in onDestroy.
	 */
	private PersDataConnector db;
	/**
	 * String lookup for the chosen language; fillLabels and updateDayRows index its results by the
	 * position of each key, and it is closed in onDestroy.
	 */
	private PersonRecord strings;	
	
	/** auto-save flag, currently unused */
	private boolean autoSave = false;
	
	/** view with editable fields? */
	private boolean editMode = false;

	/** ID of the DB entry to be displayed */
	private long entryId = 0;
	
	/** ID of the person to which the entry belongs */
	private int personId = -1;	

	/**
	 * Dose rows of this medication, one per stored day, walked in loadData.
	 */
	private Cursor dosageCursor = null;
	/**
	 * Row of the medication itself; loadData reads only its first row.
	 */
	private Cursor medicationCursor = null;
	/** true if a new entry is to be added (if so, it is deleted when discarded) */	
	private boolean newEntry=false;
	
	/** true if saved by the save button */
	private boolean saved = false;
	
	/** language of the displayed strings */
	private int languageId = 1;

	/** unit label appended to the dosage values */
	private String unitSuffix = "";
	
	/** Ids for displaying data */	
	private static final int displayViewIds[] = { R.id.persData_detailed_bez,
		R.id.persData_medication_bezeichnung_bez,
		R.id.persData_medication_details_bez,
		R.id.persData_medication_ryhtmus_bez 
	};	
	/** Ids for editing data */
	private static final int editViewIds[] = { R.id.persData_detailed_bez,
		R.id.persData_medication_bezeichnung_bez_edit,
		R.id.persData_medication_details_bez_edit,
		R.id.persData_medication_ryhtmus_bez_edit
	};	
	
	/** string keys of the labels */	
	private static final String labelKeys[] = { "23","24", "25","117"};
	
	/**
	 * Pairs keys[s] with IDs[s] and stops at the shorter of the two arrays, so the four label keys
	 * fill the four label views in order, e.g. key "23" goes to the first view; views missing from
	 * the given layout are skipped.
	 */
	private void fillLabels(LinearLayout layout, String[] keys, int[] IDs){
		String[] strings = this.strings.getValues(keys);
		for(int s=0; s<IDs.length; s++)
			if( s < keys.length ) {
				TextView tmp = (TextView) layout.findViewById(IDs[s]);
				if( tmp != null)
					tmp.setText(strings[s]);
			}
	}
	
	 /** update the toggle button labels of the given toggle button
	 * @param toggleButton the view representing the toggle button
	 * @param text the new text to display*/
	private void setToggleLabel( ToggleButton toggleButton, String text){
		if( toggleButton != null) {
			// Setting the same text for the current, on and off states keeps the label fixed, so
			// the toggle shows its state only by its look.
			toggleButton.setText(text);
			toggleButton.setTextOn(text);
			toggleButton.setTextOff(text);
		}
	}

	/**
	 * show either the daily row or the weekday rows and update their labels
	 * @param daily whether to show only the daily row (true) or all days (false)*/
	private void updateDayRows(boolean daily) {
		// labels for the day rows
		String[] daysStrings = strings.getValues( new String[] {
			"26", "32", "33", "34","35","36","37","38"
		} );
		// Index 0 labels the dosage, 1 to 3 the morning, noon and evening toggles, and 4 the
		// intake times; daysStrings is indexed by row like dayLayouts.
		String[] rowStrings = strings.getValues( new String[] {
			"27","29","30","31","123"
		});
		
		for( int row = 0; row < dayLayouts.length; row++ ) {
			// With daily true only row 0 stays visible; with daily false rows 1 to 7 do.
			int visible = View.GONE;
			
			// nur die zum Modus passenden Zeilen anzeigen
			if( (daily == true && row == 0) || 
				(daily == false && row != 0) ) {	
				visible = View.VISIBLE;			
			}
			
			// Wochentage ohne Dosierung ausblenden
			if( editMode == false && dosageBars[row].getProgress() == 0 ) {
				// Reads the dosage bars bound in bindViews, so this method must run after it; in
				// edit mode a zero-dosage row stays visible so a dose can be entered.
				visible = View.GONE;
			}			
			dayLayouts[row].setVisibility(visible);
									
			// Wochentag updaten
			TextView tempTextView = (TextView)dayLayouts[row].getChildAt(0);
			// The day name is taken as the row's first child by position, not by id.
			if( tempTextView != null ) {
				tempTextView.setText( daysStrings[row]);
			}
			// Dosierung updaten	
			tempTextView = (TextView)dayLayouts[row].findViewById( R.id.persData_medication_dosierung_bez );
			if( tempTextView != null ) {				
				tempTextView.setText( rowStrings[0] ); 
			}
			
			// Zeitpunkte der Dosierung updaten					
			setToggleLabel( (ToggleButton) dayLayouts[row].findViewById( R.id.persData_medication_taegl_zeitpunkt_morgens ), rowStrings[1] );			
			setToggleLabel( (ToggleButton) dayLayouts[row].findViewById( R.id.persData_medication_taegl_zeitpunkt_mittags ), rowStrings[2] );				
			setToggleLabel( (ToggleButton) dayLayouts[row].findViewById( R.id.persData_medication_taegl_zeitpunkt_abends ), rowStrings[3] );			
			
			// Einnahmezeiten updaten
			tempTextView = (TextView) dayLayouts[row].findViewById( R.id.persData_medication_zeitpunkt_bez );
			if( tempTextView != null ) {				
				tempTextView.setText( rowStrings[4] );
			}
			 		 		
		}
	}
	
	/**
	 * Show / hide the correct views for the data fields
	 */
	private void bindViews() {
		// Restructure the layout
		LinearLayout baseLayout = (LinearLayout) findViewById(R.id.persData_persData_showElements);
		// The display and edit containers are mutually exclusive, so only one set of value views
		// is bound below.
		baseLayout.setVisibility(editMode ? View.GONE : View.VISIBLE);

		LinearLayout baseEditLayout = (LinearLayout) findViewById( R.id.persData_persData_editElements );
		baseEditLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
		
		
		
		
		// select the views containing the values		
		if(editMode) {
			// use the IDs of the edit views
			valueColumns = new String[2];
			valueViews = new TextView[2];
			int[] valueViewIds = new int[2];
			
			// valueColumns[i] pairs with valueViews[i]; loadData fills each view from its column
			// and saveData writes each view back under the same column.
			valueColumns[0] = "bezeichnung";
			valueViewIds[0] = R.id.persData_medication_bezeichnung_value_edit;

			valueColumns[1] = "bemerkung";
			valueViewIds[1] =R.id.persData_medication_details_value_edit;
			
			// initialize the views
			for( int i=0; i<valueViewIds.length; i++ ) {
				valueViews[i] = (TextView) baseEditLayout.findViewById( valueViewIds[i] );
			}
			
			// Only index 0 of flagColumns and dailyToggles is filled, and loadData and saveData
			// read only that index.
			flagColumns = new String[2];
			dailyToggles = new ToggleButton[1];
			
			flagColumns[0] = "taeglverordnung";
			dailyToggles[0] = (ToggleButton) baseEditLayout.findViewById( R.id.persData_medication_ryhtmus_value_edit );
			// Enabled only in edit mode, so in display mode the user cannot flip the rhythm and
			// fire the listener below.
			dailyToggles[0].setEnabled( editMode );
			// The checked text reuses key "26", the label of the daily row 0.
			dailyToggles[0].setTextOn( strings.getValue("26"));
			dailyToggles[0].setTextOff( strings.getValue("124"));

			dailyToggles[0].setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToggleButton toggleButton = (ToggleButton) v;
					// Switching the rhythm swaps the visible rows at once without touching stored
					// data.
					updateDayRows( toggleButton.isChecked() );
				}
			});
						
		} else {						
			// Mirrors the edit branch, looking up the read-only views inside the display
			// container.
			valueColumns = new String[2];
			valueViews = new TextView[2];
			int[] valueViewIds = new int[2];
			
			// show values by corresponding ID
			valueColumns[0] = "bezeichnung";
			valueViewIds[0] = R.id.persData_medication_bezeichnung_value;

			valueColumns[1] = "bemerkung";
			valueViewIds[1] =R.id.persData_medication_details_value;

			// initialize the views
			for( int i=0; i<valueViewIds.length; i++ ) {
				valueViews[i] = (TextView) baseLayout.findViewById( valueViewIds[i] );
			}
			
			flagColumns = new String[2];
			dailyToggles = new ToggleButton[1];

			
			flagColumns[0] = "taeglverordnung";
			dailyToggles[0] = (ToggleButton) baseLayout.findViewById( R.id.persData_medication_ryhtmus_value );
			dailyToggles[0].setEnabled( editMode );
			dailyToggles[0].setTextOn( strings.getValue("26"));
			dailyToggles[0].setTextOff( strings.getValue("124"));

			dailyToggles[0].setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ToggleButton toggleButton = (ToggleButton) v;
					updateDayRows( toggleButton.isChecked() );
				}
			});
		}
		
		if(editMode) {
			// The save and cancel buttons are found by tag, not by id.
			LinearLayout saveCancelLayout = (LinearLayout)findViewById(R.id.persData_medication_SaveCancle);
			Button save = (Button)saveCancelLayout.findViewWithTag("SaveButton");
			Button cancle = (Button)saveCancelLayout.findViewWithTag("CancleButton");

		
			saveCancelLayout.setVisibility(View.VISIBLE);
			save.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// saveData returns true once it has written, so the screen then closes.
					if(saveData())
						finish();
				}
			});
		
			cancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Runs before finish so a new entry that was never saved is deleted.
					discardNewEntry();
					finish();
				}
			});
		}
		else{
			LinearLayout saveCancelLayout = (LinearLayout)findViewById(R.id.persData_medication_SaveCancle);
			saveCancelLayout.setVisibility(View.GONE);
		}
		// Rebuilt on each bind; the per-day control arrays are fixed at eight slots by their field
		// initializers.
		dayLayouts = new LinearLayout[8];
			
		/** rows for the days, 0 = display only if daily entry */
		dayLayouts[0] = (LinearLayout) findViewById( R.id.persData_medication_layout_taegl );
		dayLayouts[1] = (LinearLayout) findViewById( R.id.persData_medication_layout_mo );
		dayLayouts[2] = (LinearLayout) findViewById( R.id.persData_medication_layout_di );
		dayLayouts[3] = (LinearLayout) findViewById( R.id.persData_medication_layout_mi );
		dayLayouts[4] = (LinearLayout) findViewById( R.id.persData_medication_layout_do );
		dayLayouts[5] = (LinearLayout) findViewById( R.id.persData_medication_layout_fr );
		dayLayouts[6] = (LinearLayout) findViewById( R.id.persData_medication_layout_sa );
		dayLayouts[7] = (LinearLayout) findViewById( R.id.persData_medication_layout_so );
		
		for(int i =0; i < dayLayouts.length; i++){
			dosageBars[i] = (SeekBar) dayLayouts[i].findViewById( R.id.persData_medication_dosierung_seekbar);
			dosageTexts[i] = (TextView) dayLayouts[i].findViewById( R.id.persData_medication_dosierung_value );
			
			morningToggles[i] = (ToggleButton) dayLayouts[i].findViewById( R.id.persData_medication_taegl_zeitpunkt_morgens );
			noonToggles[i] = (ToggleButton) dayLayouts[i].findViewById( R.id.persData_medication_taegl_zeitpunkt_mittags );
			eveningToggles[i] = (ToggleButton) dayLayouts[i].findViewById( R.id.persData_medication_taegl_zeitpunkt_abends );			

			// Each listener writes to its own row's dosage text.
			dosageListeners[i] = new DosageListener( dosageTexts[i]);
			// Registered before loadData sets progress, so progress set later can update the
			// label.
			dosageBars[i].setOnSeekBarChangeListener( dosageListeners[i] );
		}

		// Labels go into whichever container is visible, using the matching set of view ids.
		fillLabels(editMode ? baseEditLayout : baseLayout, editMode ? labelKeys: labelKeys, editMode ? editViewIds : displayViewIds);
	}
	
	/**
	 * read data from cursors, and store it in the views
	 */
	private void loadData() {
		// query the person, managed by the activity
		startManagingCursor( db.queryPerson(personId) );
		
		boolean daily;

		// valueColumns is null only before the first bind, so views are bound once per activity
		// and later resumes reuse them.
		if(valueColumns == null) {
			// the views are bound on the first load
			bindViews();
		}
		
		medicationCursor.moveToFirst();

		// columns that are set in the default way
		int columnCount = valueColumns.length;
		// A null value hides its row in display mode; in edit mode the row stays so the empty
		// field can be filled.
		for(int col=0; col<columnCount; col++) {
			// if no data view exists for this metadata value: ignore
			if( valueViews[col] == null )
				continue;
			
			String value;
			value = getStringColumn( medicationCursor, valueColumns[col] );
			View valueParent = (View) valueViews[col].getParent();
						
			if( value !=null) {
				if( valueParent != null)
					valueParent.setVisibility( View.VISIBLE);
				valueViews[col].setText( value );
			}
			else if( valueParent != null && !editMode) {
				valueParent.setVisibility( View.GONE);
			}
		}					


		// subview displaying individual dosage on each day
		if( dosageCursor.getCount() > 0 ) {
			// store values
			dosageCursor.moveToFirst();
			// Visits each stored dose row once.
			while( dosageCursor.isAfterLast() == false ) {

				// The weekday value is used directly as the array index: 0 is the daily row, 1 to
				// 7 the weekdays, as written by saveData.
				int weekDay = getIntColumn(dosageCursor, "wochentag");
				boolean morning = getBooleanColumn(dosageCursor, "morgends");
				boolean noon = getBooleanColumn(dosageCursor, "mittags");
				boolean evening = getBooleanColumn(dosageCursor, "abends");
				double dosage = getDoubleColumn(dosageCursor, "dosierung");

				// Converts the stored dosage to quarter steps on the bar; the listener then
				// updates the row text.
				dosageListeners[weekDay].setProgressFromDosage(dosageBars[weekDay], dosage );
				morningToggles[weekDay].setChecked( morning );
				noonToggles[weekDay].setChecked( noon );
				eveningToggles[weekDay].setChecked( evening );
				
				// Only rows that have a stored dose are set here; the others keep their layout
				// state.
				morningToggles[weekDay].setEnabled(editMode);
				noonToggles[weekDay].setEnabled(editMode);
				eveningToggles[weekDay].setEnabled(editMode);
				dosageBars[weekDay].setEnabled(editMode);
				
				dosageCursor.moveToNext();
			}		
		}
		daily = getBooleanColumn(medicationCursor, flagColumns[0]);

		// Runs after the bars are set because display mode hides rows whose bar is at zero.
		updateDayRows(daily);
		// setChecked does not fire the click listener, so the rows were already updated directly
		// above.
		dailyToggles[0].setChecked(daily);			
	}

	/** save the data of this activity*/
	private boolean saveData() {
		// store plain values
		ContentValues values = new ContentValues();

		int columnCount = valueColumns.length;
		for( int col=0; col<columnCount; col++) {
			values.put( valueColumns[col], valueViews[col].getText().toString() );
		}
		boolean daily = dailyToggles[0].isChecked();
		values.put( flagColumns[0], daily);
		
		// Updates the medication row selected by person and entry id.
		db.updateEntry("medikation", values, personId, entryId);
		
		// delete data for specific days of the week
		db.deleteByIds( "tagesdosis", new String[] {"medikation_id" }, new long[] { entryId } );		
		
		// save data set for specific days of the week
		for( int d=0; d<dayLayouts.length; d++) {
			if( morningToggles[d].isChecked()==false && 
				noonToggles[d].isChecked()==false && 
				eveningToggles[d].isChecked()==false )
			{ 
			}
			
			// Only rows of the current mode are written: daily stores row 0, weekly stores rows 1
			// to 7 even when their dosage is zero. Since every dose row was deleted just before,
			// the other mode's rows are dropped.
			boolean entry = (daily && d==0) || (!daily && d!=0);
			
			if(entry) {
				ContentValues dosageValues = new ContentValues();
				dosageValues.put("wochentag",d);
				// Bar progress back to dosage, e.g. 6 steps give 1.5.
				double dosage = dosageListeners[d].dosageFromProgress(dosageBars[d].getProgress());
				dosageValues.put("dosierung", dosage);
				dosageValues.put("medikation_id", entryId);
				dosageValues.put("morgends", morningToggles[d].isChecked());					
				dosageValues.put("mittags", noonToggles[d].isChecked());
				dosageValues.put("abends", eveningToggles[d].isChecked());
				db.insertRow("tagesdosis", dosageValues);			
			}
		}		
		// Marks the entry as saved so a later discardNewEntry keeps it.
		saved = true;
		return true;
	}
		
	public void discardNewEntry() {
    	// Deletes only an entry created for this screen and never saved.
    	if(newEntry == true && saved == false) {
			db.deleteByIds("medikation", new String[] {"_id"}, new long[] { entryId } );
		}    	
	}

	@Override 
	public void onBackPressed() {
		// In edit mode Back asks for confirmation instead of leaving directly.
		if(editMode) {
			View.OnClickListener save = new View.OnClickListener() {
				public void onClick(View v) {
					saveData();
					finish();
				}
			};

			View.OnClickListener cancel = new View.OnClickListener() {
				public void onClick(View v) {
					discardNewEntry();
					finish();
				}
			};

			// The dialog gets the save listener first and the cancel listener second; both close
			// the screen.
			FormUtils.showConfirmDialog( this, save, cancel);
		}
		else		
			super.onBackPressed();			
	}
	
	/** database columns of the displayed values and of the flags */
	private String[] valueColumns = null;
	private String[] flagColumns = null;

	/** holds the views where the meta data values are displayed */
	private TextView[] valueViews = null;

	/** daily toggle button per view */
	private ToggleButton[] dailyToggles = null;

	/** layouts of the individual day rows */
	private LinearLayout[] dayLayouts = null;
	
	/** data view for details based on the day of the week */
	private TextView dosageTexts[] = new TextView[8];
	/**
	 * Eight slots each, indexed like dayLayouts.
	 */
	private SeekBar dosageBars[] = new SeekBar[8];
	private ToggleButton morningToggles[] = new ToggleButton[8];
	private ToggleButton noonToggles[] = new ToggleButton[8];
	private ToggleButton eveningToggles[] = new ToggleButton[8];
	private DosageListener dosageListeners[] = new DosageListener[8];

	
	/**
	 *  controlling the seekbars
	 */
	private class DosageListener implements SeekBar.OnSeekBarChangeListener {
		
		private TextView label = null;
		
		public DosageListener(TextView view) {
			label = view;
		}
		
		/**
		 * Each bar step is a quarter dose, e.g. progress 5 gives 1.25.
		 */
		private double dosageFromProgress( int progress) {
			return progress * 0.25;
		}
		
		public void setProgressFromDosage( SeekBar seekBar, double dosage) {
			// Rounds to the nearest quarter step, e.g. 1.3 / 0.25 = 5.2 gives 5, which displays as
			// 1.25.
			seekBar.setProgress( new Long( Math.round( dosage / 0.25) ).intValue() );
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			double dosage = dosageFromProgress( progress );
			// The text is a space, the dosage as a Java double string and the unit suffix, e.g.
			// progress 4 gives " 1.0" followed by the suffix.
			label.setText( " " + dosage + unitSuffix);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}	
	}
	
	private Cursor getNewWeeklyCursor(long medicationId) {
		return db.queryDosesByMedication(medicationId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	    
	    super.onCreate(savedInstanceState);        
		setContentView(R.layout.persdata_detailed_medication);	
		RelativeLayout t =(RelativeLayout) findViewById(R.id.persDataMed);
		// The brand colour is stored as hex digits without the leading '#'.
		t.setBackgroundColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));
		Bundle extras = getIntent().getExtras();

		// determine display / edit mode and reference to the entry
		if( extras != null && extras.containsKey("ValuesEditable")) {
			entryId = extras.getLong( "DBEntryID" );
			newEntry = extras.getBoolean("NewEntry");			
			editMode = extras.getBoolean( "ValuesEditable" );
			// A missing language extra yields 0, not the field's default of 1.
			languageId = extras.getInt("LanguageID",0);
			personId = extras.getInt("PersonID", -1);
		} else {
			editMode = false;
		}
		
		// string set with the selected language
		strings = new PersonRecord(this, languageId, 0);
		// unit label of the dosage
		unitSuffix = " " + strings.getValue("28");	
		
		// get data from the database
		db = new PersDataConnector(this);
	    db.open();
		medicationCursor = db.queryEntry("medikation", personId, entryId);
		// Managed cursors follow the activity lifecycle.
		startManagingCursor(medicationCursor);
		
		dosageCursor = getNewWeeklyCursor(entryId);
		startManagingCursor(dosageCursor);
		TextView heading;
		int color=Color.WHITE;
		// Black heading on brands with a dark foreground, white otherwise.
		if(AppConfig.getInstance().brand.darkForeground)color=Color.BLACK;
		heading = (TextView) findViewById(R.id.persDataMedicationHeader);
		heading.setTextColor(color);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater infl = getMenuInflater();
		
		// Edit mode offers save and cancel; display mode offers the switch to editing.
		if(editMode)
			infl.inflate(R.menu.persdata_menu_save_cancle, menu);
		else
			infl.inflate(R.menu.persdata_menu_changemode, menu);
		
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the database and the string lookup opened in onCreate.
		db.close();
		strings.close();
	}
	
	  /* Handles item selections */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_element_save:
                // The menu save closes the screen without checking the result.
                saveData();
                finish();              
                return true;
                
            case R.id.menu_element_cancle:
                discardNewEntry();
                finish();
                return true;
            case R.id.menu_element_changemode:            

            	// Opens a new instance of this screen in edit mode for the same entry, person,
            	// language and new-entry flag; this display instance stays beneath it.
            	Bundle bundle =new Bundle();

     		    bundle.putBoolean("ValuesEditable", true);
     		    bundle.putLong("DBEntryID", entryId);
     		    bundle.putInt("LanguageID", languageId);
     		    bundle.putBoolean("NewEntry", newEntry);
     		    bundle.putInt("PersonID", personId);
     		    Intent intent = new Intent(this,PersDataActivity_medikation_details.class);
                intent.putExtras(bundle);
            	startActivity(intent);
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loads on every resume, so the views are refilled each time the screen comes back to the
		// front.
		loadData();
	}
	
	private int getIntColumn(Cursor c, String column ) {
		// Throws if the cursor lacks the column.
		int columnIndex = c.getColumnIndexOrThrow(column);
		return c.getInt( columnIndex );
	}
	
	private double getDoubleColumn(Cursor c, String column ) {
		int columnIndex = c.getColumnIndexOrThrow(column);
		return c.getDouble( columnIndex );
	}

	private String getStringColumn(Cursor c, String column ) {
		int columnIndex = c.getColumnIndexOrThrow(column);
		return c.getString( columnIndex );
	}
	
	private boolean getBooleanColumn(Cursor c, String column ) {
		int columnIndex = c.getColumnIndexOrThrow(column);
		// Any positive stored integer counts as true; zero and negatives as false.
		return c.getInt( columnIndex) > 0;		
	}

}
