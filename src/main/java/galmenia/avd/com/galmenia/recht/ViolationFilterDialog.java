/*
 * Shows the vehicle filter choices from the PICKER_VIOLATIONS array in a ListDialog. The text of
 * the tapped choice is handed to ViolationsActivity.applyFilter, and then the dialog is dismissed.
 */
package galmenia.avd.com.galmenia.recht;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.custom.ListDialog;
import galmenia.avd.com.galmenia.search.filter.FilterAdapter;
import galmenia.avd.com.galmenia.utils.Logger;

/**
 * Vehicle filter picker. The dialog and its click handler both use the ViolationsActivity it is
 * shown in, taken anew in onCreateDialog, so a fragment the system recreates has it too.
 */
public class ViolationFilterDialog extends DialogFragment {

    private ViolationsActivity violationsActivity;

    public void setViolationsActivity(ViolationsActivity violationsActivity) {
        this.violationsActivity = violationsActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast fails if the hosting activity is not a ViolationsActivity.
        violationsActivity = (ViolationsActivity) getActivity();
        final String[] items = getResources().getStringArray(R.array.PICKER_VIOLATIONS);
        // Icons are matched to items by position; the first item gets null and so has no icon.
        Integer[] icons = {null, R.drawable.icon_pkw, R.drawable.icon_lkw, R.drawable.icon_bus, R.drawable.icon_fahrrad};

        FilterAdapter adapter = new FilterAdapter(getActivity(), items, icons);
        final ListDialog dialog = new ListDialog(violationsActivity,
                getResources().getString(R.string.filter), adapter);

        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw display text is passed on. applyFilter turns the all entry into no
                // filter, and ViolationsActivity compares the remaining texts with the kfz, lkw
                // and fahrrad strings.
                String violation = items[position];
                Logger.logInfo(ViolationFilterDialog.class.getName(), "violation for filtering: " + violation);
                violationsActivity.applyFilter(violation);
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
