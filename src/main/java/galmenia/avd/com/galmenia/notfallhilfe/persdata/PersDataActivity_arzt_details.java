package galmenia.avd.com.galmenia.notfallhilfe.persdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.notfallhilfe.common.DetailActivity;
import galmenia.avd.com.galmenia.notfallhilfe.common.FormUtils;

/**
 * DetailView if one doctor is displayed
 */

public class PersDataActivity_arzt_details extends DetailActivity {
    /**
     * Holds the id of the last spinner pick; read in putRowValue for row 1 and null until
     * something is picked.
     */
    String selectedId = null;      //used for saving the spinner-id

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the layout according to the mode (view or edit)
        final LinearLayout llayout = (LinearLayout) findViewById(editable ? editListId : showListId);
        llayout.setVisibility(View.VISIBLE);

        //get an adapter to handle the layout
        adapter = new ArztDetailForm(this, llayout);

        //associate the local views with data from the database
        try {
            // Exceptions are only printed, so the header is still set; if setupViews throws,
            // bindValues does not run.
            setupViews(editable);
            adapter.bindValues();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        //static header for all the details
        final TextView txt = (TextView) findViewById(R.id.persDataDetailHeader);
        txt.setText(R.string.arzt);
        // Black header text for a brand with dark foreground, white for all others.
        if (AppConfig.getInstance().brand.darkForeground)
            txt.setTextColor(Color.BLACK);
        else
            txt.setTextColor(Color.WHITE);
    }

    @Override
    protected void saveValues() {
        // Collected values come first; the value view text then replaces whatever was collected
        // under columnName.
        final ContentValues values = adapter.collectValues();

        /* always store the text of the value view in the adapter's column */
        values.put(adapter.columnName, valueView.getText().toString());
        adapter.addValues(values);

        /* set the dataChanged flag to the parent activity */
        dataChanged = true;
    }

    /**
     * Form for one row of the "hausarzt" table. It owns a PersDataConnector that stays open until
     * release.
     */
    private class ArztDetailForm extends DetailAdapter {

        private PersDataConnector dbHelper;
        private String tableName;

        public ArztDetailForm(final Context context, final ViewGroup layout) {
            super(context, layout);

            defaultText = "";
            tableName = "hausarzt";
            columnName = "bemerkung";
            titleText = getStringFor("25");

            // Parallel arrays by position. The second field, "fachgebiet", has input type 0 and is
            // the only one with the spinner layout when editing.
            columnNames2 = new String[]{"bezeichnung", "fachgebiet", "strasse", "plz", "ort", "telefon"};
            captionNames = getStringsFor(new String[]{"24", "45", "6", "7", "8", "46"});
            final int[] inputTypes2 = new int[]{singleLineInputType, 0, singleLineInputType, 2, multiLineInputType, 2};
            final int[] showLayoutIds = new int[]{R.layout.persdata_detailed_dynamic_listelement_show,
                    R.layout.persdata_detailed_dynamic_listelement_show, R.layout.persdata_detailed_dynamic_listelement_show,
                    R.layout.persdata_detailed_dynamic_listelement_show, R.layout.persdata_detailed_dynamic_listelement_show,
                    R.layout.persdata_detailed_dynamic_listelement_show};
            final int[] editLayoutIds = new int[]{R.layout.persdata_detailed_dynamic_listelement_edit,
                    R.layout.persdata_detailed_dynamic_listelement_edit_spinner, R.layout.persdata_detailed_dynamic_listelement_edit,
                    R.layout.persdata_detailed_dynamic_listelement_edit, R.layout.persdata_detailed_dynamic_listelement_edit,
                    R.layout.persdata_detailed_dynamic_listelement_edit};
            // The input types apply only when editing.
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
            // Row 1 takes the value from selectedId; other rows fall back to the base
            // handling.
            switch (rowIndex) {
                case 1: {
                    values.put(columnName, selectedId);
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
            if (!editable) {
                switch (rowIndex) {
                    case 1: {
                        final String text = cursor.getString(columnIndex);
                        // With hideEmpty set, a stored value of "56" hides the row, and
                        // nothing is written into the text view.
                        if (hideEmpty && "56".equals(text)) {
                            rowView.setVisibility(View.GONE);
                            return true;
                        }
                        rowView.setVisibility(View.VISIBLE);
                        final TextView txtView = (TextView) view;
                        // A zero input type leaves the view's own input type unchanged.
                        if (inputType != 0)
                            txtView.setInputType(inputType);
                        txtView.setText(getStringFor(text));
                        return true;
                    }
                }
            } else {
                switch (rowIndex) {
                    case 1: {
                        final String text = cursor.getString(columnIndex);
                        final Spinner groupPicker = (Spinner) view;
                        // Picking an item copies the text of its savedid view into selectedId.
                        bindSpinner("3", groupPicker, new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                                TextView txtView = (TextView) arg1.findViewById(R.id.savedid);
                                selectedId = txtView.getText().toString();
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        // Preselects by the stored value; if nothing matches, the spinner stays
                        // unselected and selectedId stays null.
                        FormUtils.selectSpinnerItem(groupPicker,"fieldid",text);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onDiscardNewEntry() {
            /* delete the row */
            dbHelper.deleteByIds(tableName, new String[]{"_id"}, new long[]{entryId});
        }

        @Override
        public void release() {
            super.release();
            // Closed after the base release, so the connector must not be used afterwards.
            dbHelper.close();
        }
    }

}
