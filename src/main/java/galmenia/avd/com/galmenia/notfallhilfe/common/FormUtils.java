/*
 * Static helpers for the detail forms. They read typed columns from a database Cursor by name,
 * parse dd.MM.yyyy dates, show a yes/no save-changes dialog, and preselect a Cursor-backed Spinner
 * entry by its stored value. The methods share no state.
 */
package galmenia.avd.com.galmenia.notfallhilfe.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.avd.galmenia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;

public class FormUtils {
    /**
     * A missing column throws IllegalArgumentException, because getColumnIndexOrThrow is used.
     */
    public static final String getStringColumn(final Cursor cursor, final String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    public static final int getIntColumn(final Cursor cursor, final String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * Any positive stored int counts as true, so 1 or 5 gives true and 0 gives false.
     */
    public static final boolean getBooleanColumn(final Cursor cursor, final String columnName) {
        return getIntColumn(cursor, columnName) > 0;
    }

    public static final Calendar parseDate(final String dateString) {
        final SimpleDateFormat sdfmt = new SimpleDateFormat("dd.MM.yyyy");
        final Calendar retVal = Calendar.getInstance();
        try {
            retVal.setTime(sdfmt.parse(dateString));
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * ctx must be an Activity because of the cast. Each wrapper passes null as the view to the
     * caller's listener, then dismisses the dialog.
     */
    public static final void showConfirmDialog(final Context ctx, final View.OnClickListener yesListener, final View.OnClickListener noListener) {
        final ConfirmDialog dialog = new ConfirmDialog((Activity) ctx, ctx.getResources().getString(R.string.POPUP_HINT_TITLE),
                ctx.getResources().getString(R.string.menu_text_saveChanges), ctx.getResources().getString(R.string.POPUP_BUTTON_NO),
                ctx.getResources().getString(R.string.POPUP_BUTTON_YES));
        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noListener.onClick(null);
                dialog.dismiss();
            }
        });
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesListener.onClick(null);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void selectSpinnerItem(final Spinner spin, final String key, final String nr) {
        // The selection is cleared first, so a null nr or a value with no match leaves nothing
        // selected.
        spin.setSelection(AdapterView.INVALID_POSITION);
        if (nr != null) {
            int index = -1;
            for (int i = 0; i < spin.getCount(); i++) {
                Cursor dbcursor = (Cursor) spin.getItemAtPosition(i);
                if (index == -1) {
                    // The key's column index is looked up once, from the first row, and reused for
                    // all later rows.
                    index = dbcursor.getColumnIndex(key);
                }
                // The first match wins; for example, nr "3" with row values "1", "3" selects
                // position 1.
                if (nr.equals(dbcursor.getString(index))) {
                    spin.setSelection(i);
                    return;
                }
            }
        }
    }
}
