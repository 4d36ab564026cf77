/*
 * Shows and edits one person's emergency profile: onCreate reads edit mode, language and person id
 * from the intent extras, opens the database and text lookup, creates a person row if none exists,
 * and setupViews inflates either the show or the edit layouts. Each onResume refills the personal
 * fields from the person row through fillValues and rebuilds the five related lists from
 * tableNames through loadSection. List rows open detail activities through openEntry, or a context
 * menu in edit mode, and saveValues writes the form back before finish. Switching to edit mode
 * starts a new instance of this activity with ValuesEditable set.
 */
package galmenia.avd.com.galmenia.notfallhilfe.persdata;

import android.app.ActivityGroup;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.Calendar;


import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.notfallhilfe.common.CustomListView;
import galmenia.avd.com.galmenia.notfallhilfe.common.FormUtils;

public class PersDataActivity extends ActivityGroup {

  /**
   * Child tables in list-index order. The same index selects the layout in mainListIds, the
   * adapter slot in listAdapters, the detail activity in openEntry and the result of
   * indexForListId, so all five must stay aligned.
   */
  private static final String[] tableNames = new String[] {"allergie", "medikation", "krankheit", "hausarzt", "kontakt",};

  /**
   * Section layouts indexed like tableNames. Each must contain a view tagged ListViewElement, and
   * in edit mode a button tagged AddNewElementButton, because setupViews and loadSection find them
   * by tag.
   */
  private static final int[] mainListIds = new int[] {R.id.persData_mainlist_Allergien, R.id.persData_mainlist_Medikationen, R.id.persData_mainlist_Krankheiten, R.id.persData_mainlist_Arzt, R.id.persData_mainlist_Kontakt};

  /**
   * Columns of the person row, paired by index with valueViewIds: fillValues reads column i into
   * view i and saveValues writes view i back to column i.
   */
  private static final String[] personColumns = new String[] {"vorname", "nachname", "geburtsdatum", "gewicht", "groesse", "kvnummer", "ort", "plz", "strasse", "perskennnummer", "traegerkennnunmmer", "kartenkennnummer", "ablaufdatum"};

  private static final int[] valueViewIds = new int[] {R.id.persData_persData_vorname_value, R.id.persData_persData_name_value, R.id.persData_persData_geburtsdatum_value, R.id.persData_persData_gewicht_value, R.id.persData_persData_groesse_value, R.id.persData_persData_kvnummer_value,
                                                      R.id.persData_persData_ort_value, R.id.persData_persData_plz_value, R.id.persData_persData_strasse_value, R.id.persData_ausland_pers_ken_value, R.id.persData_ausland_traeger_ken_value, R.id.persData_ausland_karte_ken_value,
                                                      R.id.persData_ausland_ablaufdatum_value};

  /**
   * Caption views paired by index with captionKeys. fillCaptions sets view i to the text looked up
   * for key i. Views absent from the inflated layout are skipped.
   */
  private static final int[] captionViewIds = new int[] {R.id.persdata_mainlistareaCaption_persData, R.id.persdata_mainlistareaCaption_karten, R.id.persdata_mainlistareaCaption_medication, R.id.persdata_mainlistareaCaption_diseases, R.id.persdata_mainlistareaCaption_allergies, R.id.persdata_mainlistareaCaption_doctors, R.id.persdata_mainlistareaCaption_contacts, R.id.persdata_mainlistareaCaptionAusland, R.id.persData_persData_organspender_title, R.id.persData_persData_geschl_title, R.id.persData_persData_schwanger_title,
                                                        R.id.persData_persData_blutgruppe_title, R.id.persData_persData_blutgruppe_rhesus_title, R.id.persData_persData_vorname_title, R.id.persData_persData_name_title, R.id.persData_persData_geburtsdatum_title, R.id.persData_persData_gewicht_title, R.id.persData_persData_groesse_title, R.id.persData_persData_kvnummer_title, R.id.persData_persData_ort_title,
                                                        R.id.persData_persData_plz_title, R.id.persData_persData_strasse_title, R.id.persData_ausland_pers_ken_title, R.id.persData_ausland_karte_ken_title, R.id.persData_ausland_traeger_ken_title, R.id.persData_ausland_ablaufdatum_title};

  /**
   * Lookup keys for the captions, fetched in a single getValues call. Both arrays hold 26 entries,
   * and the loop stops at the shorter one.
   */
  private static final String[] captionKeys = new String[] {"1", "118", "23", "39", "42", "82", "47", "18", "14", "11", "15", "16", "122", "2", "3", "4", "10", "9", "5", "8", "7", "6", "19", "21", "20", "22"};

  private PersDataConnector database;
  /**
   * Text source created for languageId. It supplies the captions, the list row header text and the
   * translated values shown in lists and spinners.
   */
  private PersonRecord textLookup;

  private LinearLayout foreignLayout;
  private RelativeLayout foreignSelectLayout;

  private Context context;

  /**
   * Set once from the ValuesEditable extra in onCreate. It decides which layouts are inflated and
   * whether spinners or text views exist. It also decides how list clicks, context menus, the
   * options menu and back presses behave.
   */
  private boolean editable = false;

  private TextView[] valueViews = null;

  private CheckBox organDonorCheck = null, pregnantCheck = null, thatsMeCheck = null;

  private TextView bloodTypeView = null, genderView = null;

  /**
   * Only found in edit mode and nulled in show mode; saveValues uses these null checks to skip the
   * blood group columns.
   */
  private Spinner bloodAbnullSpinner = null, rhesusSpinner = null, genderSpinner = null;

  private ArrayAdapter<CharSequence> abnullAdapter = null, rhesusAdapter = null, genderAdapter = null;

  private LinearLayout[] listLayouts = null;
  private CustomListView[] listViews = null;
  @SuppressWarnings("unused")
  private LinearLayout extraLayout = null;

  /**
   * Positions last reported by the spinner listeners, all starting at 0. saveValues stores these
   * values rather than reading the spinners directly.
   */
  private Integer abnullIndex = 0, rhesusIndex = 0, genderIndex = 0;

  /**
   * personId -1 means no person was passed; onCreate replaces it with the first stored person or a
   * newly inserted one.
   */
  private int personId = -1, languageId = 0;

  /**
   * One adapter slot per section, replaced each time loadSection finds rows.
   */
  private SimpleCursorAdapter[] listAdapters = new SimpleCursorAdapter[5];
  
  
  /**
   * Maps a list view id to its tableNames index. Any unknown id falls back to 0, so an
   * unrecognised list is treated as the first table.
   */
  private int indexForListId(int listId) {
    switch (listId) {
      case R.id.persData_mainlist_Allergien_list:
        return 0;
      case R.id.persData_mainlist_Medikationen_list:
        return 1;
      case R.id.persData_mainlist_Krankheiten_list:
        return 2;
      case R.id.persData_mainlist_Arzt_list:
        return 3;
      case R.id.persData_mainlist_Kontakt_list:
        return 4;
      default:
        return 0;
    }
  }
  
  /**
   * Starts the detail activity for table index 0 to 4, passing mode, row id, person and language
   * as extras. Any other index leaves intent null, so nothing starts.
   */
  private void openEntry(int table, long id, boolean editable, boolean newEntry) {
    Bundle bundle = new Bundle();
    Intent intent = null;

    switch (table) {
      case 0:
        intent = new Intent(this, PersDataActivity_allergie_details.class);
        break;
      case 1:
        intent = new Intent(this, PersDataActivity_medikation_details.class);
        break;
      case 2:
        intent = new Intent(this, PersDataActivity_krankheit_details.class);
        break;
      case 3:
        intent = new Intent(this, PersDataActivity_arzt_details.class);
        break;
      case 4:
        intent = new Intent(this, PersDataActivity_kontakt_details.class);
        break;
    }

    // A row can only be flagged new when it is opened for editing; in show mode NewEntry is always
    // false.
    newEntry = editable ? newEntry : false;

    bundle.putBoolean("ValuesEditable", editable);
    bundle.putBoolean("NewEntry", newEntry);
    bundle.putLong("DBEntryID", id);
    bundle.putInt("PersonID", personId);
    bundle.putInt("LanguageID", languageId);

    if (intent != null) {
      intent.putExtras(bundle);
      startActivity(intent);
    }
  }

  private void openEntry(int table, long id, boolean editable) {
    openEntry(table, id, editable, false);
  }  
  
  /**
   * Builds one list section from the rows related to the person. With rows, it binds them through
   * a SimpleCursorAdapter. Without rows, it hides the list, and in show mode the whole section. In
   * edit mode it also shows and wires the add button. It is called for every section on each
   * onResume and after a delete.
   */
  private void loadSection(final int index, String[] projection, boolean editable) {
    final String tableName = tableNames[index];
    LinearLayout mainLayout = listLayouts[index];
    CustomListView mainListView = listViews[index];
    final long rowCount;

    Cursor myCursor = database.queryRelated(tableName, personId);

    // The count, not the cursor, decides whether the section shows a list or collapses.
    rowCount = database.countForPerson(tableName, personId);

    // The first projection column goes to the header view persData_dynamicItem_Erkl, whose text
    // the binder replaces. The remaining columns fill Textview1 to Textview3, so projection.length
    // must be at most 4. For example, the two-column medikation projection keeps only Erkl and
    // Textview1.
    int[] to = copyPrefix(new int[] {R.id.persData_dynamicItem_Erkl, R.id.persData_dynamicItem_Textview1, R.id.persData_dynamicItem_Textview2, R.id.persData_dynamicItem_Textview3,}, projection.length);

    if (rowCount > 0) {

      listAdapters[index] = new SimpleCursorAdapter(this, R.layout.persdata_mainlist_dynamic_show, myCursor, projection, to);

      // The binder returns true for every view, so the adapter never sets text itself. Header
      // views get the fixed lookup text and all others go through bindCell.
      listAdapters[index].setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
          if (view.getId() != R.id.persData_dynamicItem_Erkl) {
            PersDataActivity.this.bindCell(view, cursor, columnIndex, tableName);
          } else {
            // The header shows the same looked-up text, key "24", on every row, whatever the
            // column value is.
            String value = PersDataActivity.this.textLookup.getValue("24");
            ((TextView) view).setText(value);
          }
          return true;
        }

      });

      mainListView.setAdapter(listAdapters[index]);

      mainListView.setVisibility(View.VISIBLE);
      mainLayout.setVisibility(View.VISIBLE);

      registerForContextMenu(mainListView);

      mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // In show mode a tap opens the row read-only. In edit mode it opens the context menu
          // registered above, which offers the edit actions.
          if (!PersDataActivity.this.editable)
            openEntry(index, id, false);
          else
            PersDataActivity.this.openContextMenu(view);
        }
      });
    } else {
      // With no rows, the section stays visible in edit mode so its add button remains reachable.
      mainListView.setVisibility(View.GONE);
      if (!editable)
        mainLayout.setVisibility(View.GONE);
    }

    if (editable) {
      // The button is found by tag inside this section's layout; a section layout without that tag
      // would fail here.
      Button addButton = (Button) mainLayout.findViewWithTag("AddNewElementButton");
      addButton.setVisibility(View.VISIBLE);

      addButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PersDataActivity.this.addNewEntry(index);
        }
      });
    }
    // The cursor joins the activity's managed cursors so it follows the activity lifecycle; each
    // reload adds a new one.
    if (myCursor != null) {
      startManagingCursor(myCursor);
    }

  }

  /**
   * Binds one list cell. It reads the column as a string and translates the coded columns listed
   * below through textLookup. It sets the text and makes the view visible only when the result is
   * non-empty; otherwise the view keeps its layout state.
   */
  private void bindCell(View view, Cursor cursor, int columnIndex, String tableName) {
    String columnName = cursor.getColumnName(columnIndex);
    String value = cursor.getString(columnIndex);
    
    
    // severity, specialty and relationship values are translated via the text lookup
    if (("allergie".equals(tableName) && "schweregrad".equals(columnName))
        || ("hausarzt".equals(tableName) && "fachgebiet".equals(columnName))
        || ("kontakt".equals(tableName) && "beziehung".equals(columnName))) {
      value = textLookup.getValue(value);
    }

    if (value != null && !value.equals("")) {
      ((TextView) view).setText(value);
      view.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Opens a date picker preset from the button's current text through FormUtils.parseDate. The
   * chosen date is written back to the button as day.month.year.
   */
  private void showDatePicker(final Button button) {

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        StringBuilder time = new StringBuilder();
        time.append(dayOfMonth);
        time.append(".");
        // DatePicker months are zero-based, so month index 2 is written as 3, and day 5 then gives
        // text starting with "5.3.".
        time.append(monthOfYear + 1);
        time.append(".");
        time.append(year);
        time.append("");
        button.setText(time.toString());
      }
    };

    String s = (String) (button).getText();

    Calendar c = FormUtils.parseDate(s);

    DatePickerDialog d = new DatePickerDialog(this, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    d.show();
  }

  /**
   * Reloads the five sections in table order. Each projection repeats bezeichnung so its first
   * copy feeds the row header view and the second feeds the first text view.
   */
  private void loadAllSections(boolean editable) {
    loadSection(0, new String[] {"bezeichnung", "bezeichnung", "reaktion", "schweregrad"}, editable);
    loadSection(1, new String[] {"bezeichnung", "bezeichnung"}, editable);
    loadSection(2, new String[] {"bezeichnung", "bezeichnung", "behandlungsstatus", "erstauftreten",}, editable);
    loadSection(3, new String[] {"bezeichnung", "bezeichnung", "fachgebiet", "telefon"}, editable);
    loadSection(4, new String[] {"bezeichnung", "bezeichnung", "beziehung", "telefon"}, editable);
  }

  /**
   * Copies the first size entries; size must not exceed array.length.
   */
  private int[] copyPrefix(int[] array, int size) {
    int[] result = new int[size];
    for (int i = 0; i < size; i++) {
      result[i] = array[i];
    }
    return result;
  }

  /**
   * Inflates the show or edit layouts according to editable and wires the save/cancel bar and the
   * change-mode button. It stores the value, check box, spinner and list views and fills the
   * captions. It must run before fillValues and loadSection, which use the views stored here.
   */
  private void setupViews() {
    final LinearLayout controlButtonLayout = (LinearLayout) findViewById(R.id.persData_mainlist_SaveCancle);
    final Button saveValuesButton = (Button) controlButtonLayout.findViewWithTag("SaveButton");
    final Button cancelValuesButton = (Button) controlButtonLayout.findViewWithTag("CancleButton");

    int listePersDataEntryView, listeAuslandEntryView;
    LayoutInflater inflater;

    if (this.editable) {
      listePersDataEntryView = R.layout.persdata_mainlist_persdata_edit;
      listeAuslandEntryView = R.layout.persdata_mainlist_auslandkrankenschein_edit;

      controlButtonLayout.setVisibility(View.VISIBLE);

      // Save writes the form to the person row and then closes; cancel closes without writing.
      saveValuesButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PersDataActivity.this.saveValues();
          PersDataActivity.this.finish();
        }
      });

      cancelValuesButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PersDataActivity.this.finish();
        }
      });

    } else {
      listePersDataEntryView = R.layout.persdata_mainlist_persdata_show;
      listeAuslandEntryView = R.layout.persdata_mainlist_auslandkrankenschein_show;

      controlButtonLayout.setVisibility(View.GONE);
    }

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    LinearLayout listePersData = (LinearLayout) findViewById(R.id.persData_listePersData);
    View view = inflater.inflate(listePersDataEntryView, null);
    listePersData.addView(view);

    view = inflater.inflate(listeAuslandEntryView, null);

    foreignLayout = (LinearLayout) findViewById(R.id.persData_listeAusland);

    foreignLayout.addView(view);

    foreignSelectLayout = (RelativeLayout) findViewById(R.id.persData_mainlist_Ausland_Select);

    // The foreign-card section is shown directly, while its selection layout stays hidden.
    foreignLayout.setVisibility(View.VISIBLE);
    foreignSelectLayout.setVisibility(View.GONE);

    // Views are looked up after inflation. Entries missing from the chosen layout stay null and
    // are skipped by fillValues and saveValues.
    valueViews = new TextView[valueViewIds.length];

    for (int i = 0; i < valueViewIds.length; i++) {
      valueViews[i] = (TextView) findViewById(valueViewIds[i]);
    }

    // Captions are filled only now because many caption views live in the layouts inflated just
    // above.
    fillCaptions();

    Button changeModeButton = (Button) findViewById(R.id.persdata_mainlistarea_changeModeButton);

    if (this.editable) {
      changeModeButton.setVisibility(View.GONE);
      changeModeButton.setOnClickListener(null);
    } else {

      changeModeButton.setVisibility(View.VISIBLE);

      // Starts a fresh edit-mode instance for the same person and language on top of this one;
      // when it closes, this instance's onResume reloads the data.
      changeModeButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Bundle bundle = new Bundle();
          bundle.putBoolean("ValuesEditable", true);
          bundle.putInt("LanguageID", languageId);
          bundle.putInt("PersonID", personId);

          Intent intent = new Intent(PersDataActivity.this, PersDataActivity.class);
          intent.putExtras(bundle);

          startActivity(intent);
        }
      });
    }

    pregnantCheck = (CheckBox) findViewById(R.id.persData_persData_schwanger_value);
    organDonorCheck = (CheckBox) findViewById(R.id.persData_persData_organspender_value);
    thatsMeCheck = (CheckBox) findViewById(R.id.persData_persData_thatsme_value);

    // The "ich" check box is hidden, but fillValues still sets it and saveValues still writes it.
    thatsMeCheck.setVisibility(View.GONE);

    // The same ids name spinners in the edit layout and text views in the show layout, so one of
    // each pair is kept and the other is nulled. fillValues and saveValues rely on these nulls
    // together with editable.
    if (this.editable) {
      bloodTypeView = null;
      bloodAbnullSpinner = (Spinner) findViewById(R.id.persData_persData_blutgruppe_abnull_value);

      rhesusSpinner = (Spinner) findViewById(R.id.persData_persData_blutgruppe_rhesus_value);

      genderView = null;
      genderSpinner = (Spinner) findViewById(R.id.persData_persData_geschl_value);

      // Must follow the spinner lookups above, since setupSpinners attaches adapters to them.
      setupSpinners();

    } else {

      bloodTypeView = (TextView) listePersData.findViewById(R.id.persData_persData_blutgruppe_abnull_value);

      bloodAbnullSpinner = null;
      rhesusSpinner = null;

      genderView = (TextView) listePersData.findViewById(R.id.persData_persData_geschl_value);
      genderSpinner = null;
    }

    LinearLayout cardsLayout = (LinearLayout) findViewById(R.id.persData_mainlist_Karten);

    TextView cardsHeader = (TextView) cardsLayout.findViewById(R.id.persData_dynamicItem_Erkl);

    cardsHeader.setText(R.string.persData_mainlistareaCaption_karten_bez);
    // Widens the header so the caption text spans the whole card row.
    cardsHeader.getLayoutParams().width = LayoutParams.FILL_PARENT;

    cardsLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        openEntry(5, 0, PersDataActivity.this.editable);
      }

    });

    // Sections are located only after inflation, because loadSection and onContextItemSelected
    // index into these arrays.
    int count = mainListIds.length;
    listLayouts = new LinearLayout[count];
    listViews = new CustomListView[count];

    for (int i = 0; i < count; i++) {
      listLayouts[i] = (LinearLayout) findViewById(mainListIds[i]);
      listViews[i] = (CustomListView) listLayouts[i].findViewWithTag("ListViewElement");
    }

  }

  /**
   * Inserts a row linked only by person_id and opens it as a new editable entry. The detail
   * activity receives the id of the inserted row.
   */
  private void addNewEntry(int listIndex) {
    ContentValues values = new ContentValues();
    values.put("person_id", personId);
    long id = database.insertRow(tableNames[listIndex], values);
    openEntry(listIndex, id, true, true);
  }

  private void fillCaptions() {
    String captions[] = textLookup.getValues(captionKeys);
    for (int i = 0; i < captionViewIds.length && i < captionKeys.length; i++) {
      TextView captionView = (TextView) findViewById(captionViewIds[i]);
      if (captionView != null)
        captionView.setText(captions[i]);
    }
  }

  /**
   * Copies the person row into the views: text fields, gender, check boxes and blood group. Null,
   * empty or "0" text values hide their field group in show mode; in edit mode they are left as
   * laid out. In edit mode the spinners are preset, and the method returns before building the
   * blood group text.
   */
  private void fillValues() {
    String value;
    boolean booleanValue;
    int intValue;

    Cursor cursor = database.queryPerson(personId);
    startManagingCursor(cursor);

    // Only the first row is read, since the query is for one person id.
    cursor.moveToFirst();

    int personColumnsCount = personColumns.length;

    for (int i = 0; i < personColumnsCount; i++) {

      if (valueViews[i] != null) {
        View fieldGroup = null;
        value = FormUtils.getStringColumn(cursor, personColumns[i]);

        // The field group is the value view's parent, or its grandparent when that parent is a
        // RelativeLayout, so the caption hides together with the value.
        fieldGroup = (View) valueViews[i].getParent();

        if (fieldGroup instanceof RelativeLayout) {
          fieldGroup = (View) fieldGroup.getParent();
        }

        if (value == null || value.equals("") || value.equals("0")) {
          if (fieldGroup != null && !this.editable)
            fieldGroup.setVisibility(View.GONE);
        } else {
          if (fieldGroup != null)
            fieldGroup.setVisibility(View.VISIBLE);
          valueViews[i].setText(value);
        }
      }

    }

    intValue = FormUtils.getIntColumn(cursor, "geschlecht");

    if (editable) {
      View fieldGroup = (View) genderSpinner.getParent();
      if (fieldGroup != null)
        fieldGroup.setVisibility(View.VISIBLE);

      // The stored gender code is used directly as the spinner position, so codes 0 to 2 match the
      // three adapter entries. The selection reaches genderIndex through the listener from
      // setupSpinners, so an untouched spinner saves back its loaded value.
      genderSpinner.setSelection(intValue);
    } else {
      View capGroup = (View) genderView.getParent();

      // In show mode code 0 hides the gender row. Codes 1 and 2 index the three looked-up strings,
      // so entry 0 is never displayed here.
      if (intValue == 0) {
        capGroup.setVisibility(View.GONE);
      } else {
        String genderStrings[] = textLookup.getValues(new String[] {"17", "12", "13"});
        capGroup.setVisibility(View.VISIBLE);
        genderView.setText(genderStrings[intValue]);
      }
    }

    booleanValue = FormUtils.getBooleanColumn(cursor, "schwanger");
    if (pregnantCheck != null)
      pregnantCheck.setChecked(booleanValue);

    booleanValue = FormUtils.getBooleanColumn(cursor, "ich");
    if (thatsMeCheck != null)
      thatsMeCheck.setChecked(booleanValue);

    booleanValue = FormUtils.getBooleanColumn(cursor, "organspender");
    if (organDonorCheck != null)
      organDonorCheck.setChecked(booleanValue);

    StringBuilder sb = new StringBuilder();

    int abnull = FormUtils.getIntColumn(cursor, "blutgruppe_abnull");
    int rhesus = FormUtils.getIntColumn(cursor, "blutgruppe_rhesus");
    
    if (editable) {
      View myView = (View) bloodAbnullSpinner.getParent();
      if (myView != null) 
        myView.setVisibility(View.VISIBLE);
            
      bloodAbnullSpinner.setSelection(abnull);

      myView = (View) rhesusSpinner.getParent();
      if (myView != null) 
        myView.setVisibility(View.VISIBLE);

      rhesusSpinner.setSelection(rhesus);
      return;
    }

    // These arrays are indexed by position like the spinner adapters in setupSpinners, so a stored
    // code means the same in both modes.
    String abnullStrings[] = new String[] {textLookup.getValue("17"), "A", "B", "AB", "0"};
    String rhesusSigns[] = new String[] {textLookup.getValue("17"), "+", "-"};
    
    View myView = (View) bloodTypeView.getParent();
    
    // Example: abnull 3 and rhesus 2 give "AB -", and rhesus 0 adds nothing after the letters.
    // abnull 0 hides the whole group whatever rhesus holds.
    if (abnull == 0) {
      if (myView != null) {
        myView.setVisibility(View.GONE);
      }
    } else {
      if (myView != null) {
        myView.setVisibility(View.VISIBLE);  
      }
      sb.append(abnullStrings[abnull]);
      if (rhesus != 0) {
        sb.append(" ");
        sb.append(rhesusSigns[rhesus]);
      }
      bloodTypeView.setText(sb.toString());
    }

  }

  /**
   * Wires the edit-mode inputs. The birth-date button opens the date picker. Each spinner gets an
   * adapter whose positions match the codes stored in the person row, and a listener that copies
   * the chosen position into genderIndex, abnullIndex or rhesusIndex.
   */
  private void setupSpinners() {
    final Button dateButton = (Button) findViewById(R.id.persData_persData_geburtsdatum_value);
    if (dateButton != null) {
      dateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PersDataActivity.this.showDatePicker(dateButton);
        }
      });
    }

    // Uses the same three lookup keys as the show-mode gender text in fillValues, so positions and
    // stored codes line up.
    genderAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, textLookup.getValues(new String[] {"17", "12", "13"}));
    genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    genderSpinner.setAdapter(genderAdapter);
    genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        PersDataActivity.this.genderIndex = Integer.valueOf(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

    });

    abnullAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new String[] {textLookup.getValue("17"), "A", "B", "AB", "0"});
    abnullAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    bloodAbnullSpinner.setAdapter(abnullAdapter);
    bloodAbnullSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        PersDataActivity.this.abnullIndex = Integer.valueOf(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

    });

    rhesusAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new String[] {textLookup.getValue("17"), "+", "-"});
    rhesusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    rhesusSpinner.setAdapter(rhesusAdapter);
    rhesusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        PersDataActivity.this.rhesusIndex = Integer.valueOf(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

    });
  }

  /**
   * Gathers the text of every present value view, the gender, the blood group spinner positions
   * and the check box states into one ContentValues, then updates the person row. genderIndex is
   * never null in the shown code, so geschlecht is always written.
   */
  public void saveValues() {
    int intValue;

    int personColumnsCount = personColumns.length;
    ContentValues values = new ContentValues();
    for (int i = 0; i < personColumnsCount; i++) {
      if (valueViews[i] != null) {
        // Text is stored as shown, including the birth date in the day.month.year form written by
        // the date picker.
        values.put(personColumns[i], valueViews[i].getText().toString());
      }
    }

    if (genderIndex != null) {
      intValue = genderIndex.intValue();
      values.put("geschlecht", intValue);
    }
    if (organDonorCheck != null)
      values.put("organspender", organDonorCheck.isChecked());

    if (bloodAbnullSpinner != null) {
      values.put("blutgruppe_abnull", abnullIndex);
    }
    if (rhesusSpinner != null) {
      values.put("blutgruppe_rhesus", rhesusIndex);
    }

    if (pregnantCheck != null)
      values.put("schwanger", pregnantCheck.isChecked());
    if (thatsMeCheck != null)
      values.put("ich", thatsMeCheck.isChecked());

    database.updatePerson(values, personId);
  }

  @Override
  public void onBackPressed() {
    // In edit mode FormUtils.showConfirmDialog gets two listeners: the first saves and closes, the
    // second closes without saving. In show mode the activity returns RESULT_OK and slides out to
    // the right.
    if (editable) {
      FormUtils.showConfirmDialog(this, new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PersDataActivity.this.saveValues();

          PersDataActivity.this.finish();
        }
      }, new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          PersDataActivity.this.finish();
        }

      });
    } else {
      Intent resultIntent = new Intent();

      setResult(RESULT_OK, resultIntent);

      PersDataActivity.this.finish();

      super.onBackPressed();
      overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
  }

  /**
   * Handles context menu actions on list rows. The section comes from the row's parent list id
   * through indexForListId. The row's database id comes from AdapterContextMenuInfo.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int listIndex;
    long selectedItemId;

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    if (info == null)
      return false;

    View targetView = info.targetView;
    if (targetView == null)
      return false;

    // The row view's parent is the list it sits in, whose id identifies the section.
    ListView targetList = (ListView) targetView.getParent();
    if (targetList == null)
      return super.onContextItemSelected(item);

    int listId = targetList.getId();

    listIndex = indexForListId(listId);

    selectedItemId = info.id;

    switch (item.getItemId()) {
      case R.id.show_element:
        openEntry(listIndex, selectedItemId, false);
        return true;
      case R.id.edit_element:
        openEntry(listIndex, selectedItemId, true);
        return true;
      // Deletes the row by _id from the section's table, then reloads every section so the removed
      // row disappears.
      case R.id.delete_element:
        selectedItemId = info.id;
        String[] whereClauses = new String[] {"_id"};
        long[] selectionArgs = new long[] {selectedItemId};
        database.deleteByIds(tableNames[listIndex], whereClauses, selectionArgs);

        loadAllSections(editable);

        return true;
      case R.id.new_element:
        addNewEntry(listIndex);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.persdata_mainlist);
    context = this;

    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

    RelativeLayout main_layout = (RelativeLayout) findViewById(R.id.persDataMain);
    // The brand colour is stored without a leading "#", which is added here before parsing.
    main_layout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // Each extra falls back to the field's current value, so missing extras keep show mode,
      // language 0 and person id -1.
      this.editable = extras.getBoolean("ValuesEditable", this.editable);
      this.languageId = extras.getInt("LanguageID", this.languageId);
      this.personId = extras.getInt("PersonID", this.personId);
    }

    textLookup = new PersonRecord(this, languageId, 0);

    database = new PersDataConnector(this);
    database.open();

    // Without a person id, the first stored person is used. If the table is empty, an empty person
    // is inserted and an edit-mode instance is started for it, while this instance also carries on
    // with the new id.
    if (personId < 0) {
      Cursor cursor = database.queryAllPersons();
      long entryCount = cursor.getCount();

      if (entryCount > 0) {
        cursor.moveToFirst();
        personId = FormUtils.getIntColumn(cursor, "_id");
      } else {
        personId = (int) database.insertEmptyPerson();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ValuesEditable", true);
        bundle.putInt("LanguageID", languageId);
        bundle.putInt("PersonID", personId);

        Intent intent = new Intent(this, PersDataActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
      }
      cursor.close();
    }

    // Views are built here once, but are only filled in onResume, which follows onCreate.
    setupViews();


    // Header and mode button text are switched to black or white to match the brand's dark or
    // light foreground setting.
    if (AppConfig.getInstance().brand.darkForeground) {
      ((TextView) findViewById(R.id.persDataHeader)).setTextColor(Color.BLACK);
      ((Button) findViewById(R.id.persdata_mainlistarea_changeModeButton)).setTextColor(Color.BLACK);
      
    } else {
      ((TextView) findViewById(R.id.persDataHeader)).setTextColor(Color.WHITE);
      ((Button) findViewById(R.id.persdata_mainlistarea_changeModeButton)).setTextColor(Color.WHITE);
    }
    
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // The edit menu offers the row actions handled in onContextItemSelected; the show menu is
    // inflated when not editable.
    int menuRes = this.editable ? R.menu.persdata_mainlist_context_edit : R.menu.persdata_mainlist_context_show;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(menuRes, menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Edit mode gets the save/cancel menu and show mode gets the change-mode menu, matching the
    // cases in onOptionsItemSelected.
    int mode = this.editable ? R.menu.persdata_menu_save_cancle : R.menu.persdata_menu_changemode;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(mode, menu);

    return true;
  }

  @Override
  public void onDestroy() {
    // Closes the database and text lookup opened in onCreate.
    super.onDestroy();
    database.close();
    textLookup.close();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {

      case R.id.menu_element_cancle:
        finish();
        return true;
      case R.id.menu_element_save:
        saveValues();
        finish();
        return true;
      case R.id.menu_element_changemode:

        Bundle bundle = new Bundle();
        bundle.putBoolean("ValuesEditable", true);
        bundle.putInt("LanguageID", languageId);
        bundle.putInt("PersonID", personId);

        Intent intent = new Intent(this, PersDataActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);

        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    // Refreshes on every resume, so changes made in detail screens or edit-mode instances started
    // from here appear on return.
    super.onResume();

    fillValues();
    loadAllSections(editable);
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
