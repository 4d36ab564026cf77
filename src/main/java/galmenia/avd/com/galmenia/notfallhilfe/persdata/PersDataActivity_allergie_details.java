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
 * DetailView if one allergie is displayed
 */

public class PersDataActivity_allergie_details extends DetailActivity {
    /**
     * Written by the spinner listener and read in putRowValue for row 2; stays null until
     * an item is selected.
     */
    String selectedId = null;      //used for saving the spinner-id

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the layout according to the mode (view or edit)
        final LinearLayout llayout = (LinearLayout) findViewById(editable ? editListId : showListId);
        llayout.setVisibility(View.VISIBLE);

        //get an adapter to handle the layout
        adapter = new AllergieDetailForm(this, llayout);

        //associate the local views with data from the database
        try {
            // Any exception here is only printed, so the header below is still set. A failure in
            // setupViews also skips bindValues.
            setupViews(editable);
            adapter.bindValues();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        //static header for all the details
        final TextView txt = (TextView) findViewById(R.id.persDataDetailHeader);
        txt.setText(R.string.allergie);
        // The header is black when the brand's dark-foreground flag is set, white otherwise.
        if (AppConfig.getInstance().brand.darkForeground)
            txt.setTextColor(Color.BLACK);
        else
            txt.setTextColor(Color.WHITE);
    }

    @Override
    protected void saveValues() {
        // The value view text is put after collecting. ContentValues.put replaces, so it wins over
        // any collected value for columnName.
        final ContentValues values = adapter.collectValues();

        /* always store the text of the value view in the adapter's column */
        values.put(adapter.columnName, valueView.getText().toString());
        // Updates only the row for this personId and entryId.
        adapter.addValues(values);

        /* set the dataChanged flag to the parent activity */
        dataChanged = true;
    }

    /**
     * Form for one row of the "allergie" table, chosen by personId and entryId. It opens its own
     * PersDataConnector, and only release closes it.
     */
    private class AllergieDetailForm extends DetailAdapter {

        private PersDataConnector dbHelper;
        private String tableName;

        public AllergieDetailForm(final Context context, final ViewGroup layout) {
            super(context, layout);

            defaultText = "";
            tableName = "allergie";
            columnName = "symptome";
            titleText = getStringFor("121");

            // These arrays line up by position. The third field, "schweregrad", has input type 0
            // and uses the spinner layout when editing.
            columnNames2 = new String[]{"bezeichnung", "reaktion", "schweregrad"};
            captionNames = getStringsFor(new String[]{"24", "43", "44"});
            final int[] inputTypes2 = new int[]{singleLineInputType, multiLineInputType, 0};
            final int[] showLayoutIds = new int[]{R.layout.persdata_detailed_dynamic_listelement_show,
                    R.layout.persdata_detailed_dynamic_listelement_show, R.layout.persdata_detailed_dynamic_listelement_show};
            final int[] editLayoutIds = new int[]{R.layout.persdata_detailed_dynamic_listelement_edit,
                    R.layout.persdata_detailed_dynamic_listelement_edit, R.layout.persdata_detailed_dynamic_listelement_edit_spinner};
            // In view mode no input types are set; only the show layouts are used.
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
            // Row 2 stores the spinner id instead of reading a view, so a null selectedId
            // is written as null.
            switch (rowIndex) {
                case 2: {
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
            // Only row 2 is handled, in both modes; every other row returns false.
            if (!editable) {
                switch (rowIndex) {
                    case 2: {
                        final String text = cursor.getString(columnIndex);
                        rowView.setVisibility(View.VISIBLE);
                        final TextView txtView = (TextView) view;
                        if (inputType != 0)
                            txtView.setInputType(inputType);
                        txtView.setText(getStringFor(text));
                        return true;
                    }
                }
            } else {
                switch (rowIndex) {
                    case 2: {
                        final String text = cursor.getString(columnIndex);
                        final Spinner groupPicker = (Spinner) view;
                        // Each selection copies the text of the chosen row's savedid view into
                        // selectedId.
                        bindSpinner("2", groupPicker, new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                                TextView txtView = (TextView) arg1.findViewById(R.id.savedid);
                                selectedId = txtView.getText().toString();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        // Preselects the row whose fieldid matches the stored value; with no match
                        // or a null value, nothing is selected.
                        FormUtils.selectSpinnerItem(groupPicker, "fieldid", text);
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
            // The connector is closed only after the base adapter is released.
            super.release();
            dbHelper.close();
        }
    }

}
