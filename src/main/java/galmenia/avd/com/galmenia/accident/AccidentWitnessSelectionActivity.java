/*
 * Lists the witnesses of the current accident report and lets the user open, add or delete them. A
 * tap opens the detail screen with the row position as the "witness" extra, and the add button
 * opens it without one. A long press offers deletion through a confirm dialog. When the report has
 * a sketch, deletion is refused and the add button is hidden. The list is refreshed on every
 * resume so changes made on the detail screen show up.
 */
package galmenia.avd.com.galmenia.accident;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.List;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.custom.WitnessAdapter;

public class AccidentWitnessSelectionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accident_witness_selection);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		((RelativeLayout) findViewById(R.id.accidentWitnessActivity))
				.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		witnessListView = (ListView) findViewById(R.id.lvWitnesses);
		witnessListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// onItemLongClick returns false, so the list also delivers a click after a long
				// press. This check keeps that click from opening the detail screen while the
				// delete dialog is showing.
				if (deleteDialog == null || !deleteDialog.isShowing()) {
					startActivity(new Intent(AccidentWitnessSelectionActivity.this,
							AccidentWitnessDetailActivity.class).putExtra("witness", position));
				}
			}
		});
		witnessListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// For a report with a sketch the long press shows no dialog, and the following
				// click opens the witness with its inputs disabled.
				if (!AppData.getInstance().getAccident().sketchDescription.isEmpty()) {
					return false;
				}

				deleteDialog = new ConfirmDialog(AccidentWitnessSelectionActivity.this, getResources().
						getString(R.string.POPUP_HINT_TITLE), getResources().getString(
						R.string.POPUP_DELETE_WITNESS), getResources().getString(
						R.string.POPUP_BUTTON_CANCEL), getResources().getString(
						R.string.POPUP_BUTTON_DELETE));
				deleteDialog.setNoListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						deleteDialog.dismiss();
					}
				});
				deleteDialog.setYesListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Removes the entry at the captured position from the report's own list,
						// saves the report and refreshes the view before closing the dialog.
						witnesses.remove(position);
						AppData.getInstance().saveAccident(AccidentWitnessSelectionActivity.this);
						refreshWitnesses();
						deleteDialog.dismiss();
					}
				});
				deleteDialog.show();

				return false;
			}
		});

		witnesses = AppData.getInstance().getAccident().witnesses;
		witnessAdapter = new WitnessAdapter(this, witnesses);
		witnessListView.setAdapter(witnessAdapter);

		ImageView addWitnessView = (ImageView) findViewById(R.id.ivAddWitness);

		if (AppConfig.getInstance().brand.darkForeground) {
			((TextView) findViewById(R.id.accidentWitnessHeader)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.noWitnesses)).setTextColor(Color.BLACK);
		} else {
			((TextView) findViewById(R.id.accidentWitnessHeader)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.noWitnesses)).setTextColor(Color.WHITE);
		}

		// The add icon is tinted white whatever the darkForeground setting.
		addWitnessView.setColorFilter(Color.WHITE);

		if (!AppData.getInstance().getAccident().sketchDescription.isEmpty()) {
			addWitnessView.setVisibility(View.GONE);
		}

		addWitnessView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No extra is passed, so the detail screen treats this as a new witness.
				startActivity(new Intent(AccidentWitnessSelectionActivity.this,
						AccidentWitnessDetailActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshWitnesses();
	}

	/**
	 * Tells the adapter the data changed, then shows the empty-list label only when the witness
	 * count is 0.
	 */
	private void refreshWitnesses() {
		witnessAdapter.notifyDataSetChanged();
		witnesses = AppData.getInstance().getAccident().witnesses;

		findViewById(R.id.noWitnesses)
				.setVisibility(witnesses.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	ListView witnessListView;

	WitnessAdapter witnessAdapter;

	ConfirmDialog deleteDialog;

	List<AccidentReport.Witness> witnesses;
}
