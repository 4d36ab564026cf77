package galmenia.avd.com.galmenia.notfallhilfe.persdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.notfallhilfe.common.DetailActivity;
import galmenia.avd.com.galmenia.notfallhilfe.common.FormUtils;

/**
 * DetailView if one contact is displayed
 */

public class PersDataActivity_kontakt_details extends DetailActivity {
    /**
     * Set from the spinner's savedid text and used for row 1 when saving; null until a
     * pick is made.
     */
    String selectedId = null;      //used for saving the spinner-id

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the layout according to the mode (view or edit)
        final LinearLayout llayout = (LinearLayout) findViewById(editable ? editListId : showListId);
        llayout.setVisibility(View.VISIBLE);

        //get an adapter to handle the layout
        adapter = new KontaktDetailForm(this, llayout);

        //associate the local views with data from the database
        try {
            // Errors are printed and swallowed; a throw in setupViews skips bindValues, but
            // the header is still set.
            setupViews(editable);
            adapter.bindValues();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        //static header for all the details
        final TextView txt = (TextView) findViewById(R.id.persDataDetailHeader);
        txt.setText(R.string.kontakt);
        // A brand with dark foreground gets black header text, every other brand white.
        if (AppConfig.getInstance().brand.darkForeground)
            txt.setTextColor(Color.BLACK);
        else
            txt.setTextColor(Color.WHITE);
    }

    @Override
    protected void saveValues() {
        // columnName always takes the value view text, replacing any collected value with that
        // key.
        final ContentValues values = adapter.collectValues();

        /* always store the text of the value view in the adapter's column */
        values.put(adapter.columnName, valueView.getText().toString());
        adapter.addValues(values);

        /* set the dataChanged flag to the parent activity */
        dataChanged = true;
    }

    /**
     * Form for one row of the "kontakt" table. Its PersDataConnector is opened in the constructor
     * and closed only in release.
     */
    private class KontaktDetailForm extends DetailAdapter {

        private PersDataConnector dbHelper;
        private String tableName;

        public KontaktDetailForm(final Context context, final ViewGroup layout) {
            super(context, layout);

            defaultText = "";
            tableName = "kontakt";
            columnName = "bemerkung";
            titleText = getStringFor("25");
            // Parallel arrays by position: "beziehung" uses the spinner layout when editing, and
            // "standard" uses the check layouts in both modes.
            columnNames2 = new String[]{"bezeichnung", "beziehung", "telefon", "email", "standard"};
            captionNames = getStringsFor(new String[]{"24", "48", "46", "49", "50"});
            final int[] inputTypes2 = new int[]{singleLineInputType, 0, 3, 32, 0};
            final int[] showLayoutIds = new int[]{R.layout.persdata_detailed_dynamic_listelement_show,
                    R.layout.persdata_detailed_dynamic_listelement_show, R.layout.persdata_detailed_dynamic_listelement_show,
                    R.layout.persdata_detailed_dynamic_listelement_show, R.layout.persdata_detailed_dynamic_listelement_show_check};
            final int[] editLayoutIds = new int[]{R.layout.persdata_detailed_dynamic_listelement_edit,
                    R.layout.persdata_detailed_dynamic_listelement_edit_spinner, R.layout.persdata_detailed_dynamic_listelement_edit,
                    R.layout.persdata_detailed_dynamic_listelement_edit, R.layout.persdata_detailed_dynamic_listelement_edit_check};
            this.inputTypes2 = editable ? inputTypes2 : null;
            this.layoutViewIds = editable ? editLayoutIds : showLayoutIds;

            dbHelper = new PersDataConnector(context);
            dbHelper.open();

            Cursor dbcursor = dbHelper.queryByColumn(tableName, personId, entryId);

            bindCursor(context, layout, dbcursor, R.id.persData_dynamicItem_Erkl, R.id.persData_dynamicItem_Textview1);
        }

        @Override
        public void addValues(final ContentValues values) {
            dbHelper.updateEntry(tableName, values, personId, entryId);
        }

        @Override
        protected void putRowValue(final Context ctx, final ContentValues values, final View rowValue, final Cursor cursor, final int column, final String columnName,
                                   final int rowIndex) {
            switch (rowIndex) {
                case 1: {
                    values.put(columnName, selectedId);
                    break;
                }
                case 4: {
                    // A checkbox is stored as 1 or 0, which matches the "> 0" test used when
                    // binding it.
                    values.put(columnName, ((CheckBox) rowValue).isChecked() ? 1 : 0);
                    break;
                }
                default: {
                    super.putRowValue(ctx, values, rowValue, cursor, column, columnName, rowIndex);
                    break;
                }
            }
        }

        @Override
        public boolean onBindCustom(final Context ctx, final View rowView, final View view, final Cursor cursor, final int columnIndex, final int rowIndex,
                                    final int inputType) {
            // The spinner is used only when editing. In view mode, row 1 is shown as text even
            // when it is empty, and row 4 is bound in both modes.
            if (rowIndex == 1 && editable) {
                //group-id
                Spinner groupPicker = (Spinner) view;
                String text = cursor.getString(columnIndex);
                bindSpinner("4", groupPicker, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        TextView txtView = (TextView) arg1.findViewById(R.id.savedid);
                        selectedId = txtView.getText().toString();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                // Preselects the row whose fieldid equals the stored value; with no match, nothing
                // is selected.
                FormUtils.selectSpinnerItem(groupPicker,"fieldid",text);
            } else if (rowIndex == 1) {
                /* the default text */
                final String text = cursor.getString(columnIndex);
                rowView.setVisibility(View.VISIBLE);
                final TextView txtView = (TextView) view;
                if (inputType != 0)
                    txtView.setInputType(inputType);
                txtView.setText(getStringFor(text));
            } else if (rowIndex == 4) {
                // Any positive value checks the box; zero or negative values leave it unchecked.
                boolean bval = cursor.getInt(columnIndex) > 0;
                ((CheckBox) view).setChecked(bval);
            } else {
                // Every other row returns false.
                return false;
            }
            return true;
        }

        @Override
        public void onDiscardNewEntry() {
            /* delete the row */
            dbHelper.deleteByIds(tableName, new String[]{"_id"}, new long[]{entryId});
        }

        @Override
        public void release() {
            super.release();
            // The connector is closed after the base release.
            dbHelper.close();
        }
    }

}
