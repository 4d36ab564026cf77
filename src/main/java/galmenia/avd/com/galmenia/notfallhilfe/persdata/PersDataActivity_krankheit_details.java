package galmenia.avd.com.galmenia.notfallhilfe.persdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.notfallhilfe.common.DetailActivity;

/**
 * DetailView if one illness is displayed
 */

public class PersDataActivity_krankheit_details extends DetailActivity {

    /**
     * No spinner here, so this activity keeps no selected id.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the layout according to the mode (view or edit)
        final LinearLayout llayout = (LinearLayout) findViewById(editable ? editListId : showListId);
        llayout.setVisibility(View.VISIBLE);

        //get an adapter to handle the layout
        adapter = new KrankheitDetailForm(this, llayout);

        //associate the local views with data from the database
        try {
            // Any exception is only printed, so the header is still set; if setupViews throws,
            // bindValues is skipped.
            setupViews(editable);
            adapter.bindValues();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        //static header for all the details
        final TextView txt = (TextView) findViewById(R.id.persDataDetailHeader);
        txt.setText(R.string.krankheit);
        // Black header for a brand with dark foreground, white otherwise.
        if (AppConfig.getInstance().brand.darkForeground)
            txt.setTextColor(Color.BLACK);
        else
            txt.setTextColor(Color.WHITE);
    }

    @Override
    protected void saveValues() {
        // The value view text overrides any collected value under columnName before the row is
        // updated.
        final ContentValues values = adapter.collectValues();

        /* always store the text of the value view in the adapter's column */
        values.put(adapter.columnName, valueView.getText().toString());
        adapter.addValues(values);

        /* set the dataChanged flag to the parent activity */
        dataChanged = true;
    }

    /**
     * Form for one row of the "krankheit" table. It opens its own PersDataConnector, which is
     * closed only in release.
     */
    private class KrankheitDetailForm extends DetailAdapter {

        private PersDataConnector dbHelper;
        private String tableName;

        public KrankheitDetailForm(final Context context, final ViewGroup layout) {
            super(context, layout);

            defaultText = "";
            tableName = "krankheit";
            columnName = "bemerkung";
            titleText = getStringFor("25");

            // Parallel arrays by position. The third field, "erstauftreten", has input type 0 and
            // uses the button layout when editing.
            columnNames2 = new String[]{"bezeichnung", "behandlungsstatus", "erstauftreten"};
            captionNames = getStringsFor(new String[]{"24", "40", "41"});
            final int[] inputTypes2 = new int[]{singleLineInputType, multiLineInputType, 0};
            final int[] showLayoutIds = new int[]{R.layout.persdata_detailed_dynamic_listelement_show,
                    R.layout.persdata_detailed_dynamic_listelement_show, R.layout.persdata_detailed_dynamic_listelement_show};
            final int[] editLayoutIds = new int[]{R.layout.persdata_detailed_dynamic_listelement_edit,
                    R.layout.persdata_detailed_dynamic_listelement_edit, R.layout.persdata_detailed_dynamic_listelement_edit_button};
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
            // Nothing is special here; every field uses the base handling.
            super.putRowValue(ctx, values, rowValue, cursor, column, columnName, rowIndex);
        }

        @Override
        public boolean onBindCustom(final Context ctx, final View rowView, final View view, final Cursor cursor, final int columnIndex, final int rowIndex,
                                    final int inputType) {
            // In view mode no field gets custom binding.
            if (!editable)
                return false;
            switch (rowIndex) {
                // For row 2 in edit mode, a click on the button opens the date picker. The method
                // still returns false after attaching the listener.
                case 2: {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // The captured view is the same button the listener is attached to.
                            showDatePicker((Button) view);
                        }
                    });
                    break;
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
            // The connector is closed only after the base release.
            dbHelper.close();
        }
    }
}
