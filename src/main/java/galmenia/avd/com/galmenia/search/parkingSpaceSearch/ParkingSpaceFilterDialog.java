/*
 * Builds a list dialog of filter options, each row with a name and an icon, and turns the tapped
 * row into a network code. The code goes to the hosting search activity's onFilterSelected, which
 * starts a new search with it. Row positions in the name and image arrays must match the indexes
 * handled in the click switch.
 */
package galmenia.avd.com.galmenia.search.parkingSpaceSearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.search.filter.FilterAdapter;
import galmenia.avd.com.galmenia.utils.Logger;

public class ParkingSpaceFilterDialog extends DialogFragment {
	
	private ParkingSpaceSearchActivity activity;

	/**
	 * onClick reports to the activity that hosts the dialog, also after it was re-created.
	 */
	public void setSearchActivity(ParkingSpaceSearchActivity pActivity){
		activity = pActivity;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		String[] nameArray={getResources().getString(R.string.all),
				"CashPool",
				"Cash Group",
				"Sparkasse",
				"BankCard ServiceNetz",
				"ING-DiBa",
				"Bitcoin"};

		// Icons must stay in the same order as the names, because the filter adapter pairs them by
		// position.
		Integer[] imageArray = {R.drawable.cardservice_default,
				R.drawable.cardservice_cp,
				R.drawable.cardservice_cg,
				R.drawable.cardservice_sp,
				R.drawable.cardservice_bc,
				R.drawable.cardservice_db,
				R.drawable.cardservice_bi};

		FilterAdapter adapter = new FilterAdapter(getActivity(), nameArray, imageArray);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.filter))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String network;
						// Row index 1 to 6 picks the code for the name at that position: row 1,
						// CashPool, gives CP.
						switch (which){
							case 1:{
								network = "CP";
								break;
							}
							case 2:{
								network = "CG";
								break;
							}
							case 3:{
								network = "SP";
								break;
							}
							case 4:{
								network = "BC";
								break;
							}
							case 5:{
								network = "DB";
								break;
							}
							case 6:{
								network = "BI";
								break;
							}
							// Row 0 falls through to default, so it and any index outside 1 to 6
							// give ALL, which the activity sends as an unfiltered request.
							case 0:{}
							default:{
								network = "ALL";
								break;
							}
						}
						Logger.logInfo("info", "network for request: " + network);
						((ParkingSpaceSearchActivity) getActivity()).onFilterSelected(network);
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
