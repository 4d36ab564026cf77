package pass.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

/**
 * Shows the rows of an adapter in a single-choice dialog; a tapped row is selected, the dialog
 * closes and the listener gets the row position.
 */
public class DialogSpinner {

	private Context context;
	private DialogInterface.OnClickListener listener;
	private ListAdapter adapter;
	private int selection = -1;

	public DialogSpinner(Context context, DialogInterface.OnClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	public void setSelection(int position) {
		this.selection = position;
	}

	public boolean performClick() {
		new AlertDialog.Builder(context).setSingleChoiceItems(adapter, selection, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selection = which;
				dialog.dismiss();
				listener.onClick(dialog, which);
			}
		}).show();
		return true;
	}
}
