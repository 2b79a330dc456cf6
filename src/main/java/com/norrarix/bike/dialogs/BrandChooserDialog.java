/*
 * Shows a titled list of bike type names; tapping a row starts BikeSettings with the matching
 * value from the bikeTypes array as the "type" extra, and Cancel only closes the list.
 */
package com.norrarix.bike.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norrarix.bike.R;
import com.norrarix.bike.activities.BikeSettings;

/**
 * Lists the bike types; the choice opens BikeSettings for a new bike of that type.
 */
public class BrandChooserDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_brandChooser)
				.setItems(R.array.bikeTypeNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(), BikeSettings.class);
						// The two arrays must stay parallel: row which of bikeTypeNames is read as
						// entry which of bikeTypes, so a row added to one array alone gives a
						// wrong type or an index error.
						intent.putExtra("type", getResources().getIntArray(R.array.bikeTypes)[which]);
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.create();
	}
}
