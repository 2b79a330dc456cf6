/*
 * Shows a single-choice list dialog from an array resource and reports row taps and both buttons
 * to one ChoiceListener. Each call is tagged with requestId so one listener can tell several
 * dialogs apart.
 */
package com.norrarix.bike.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.bike.R;
import com.norrarix.bike.utils.Application;

public class ChoiceDialog {

	public static interface ChoiceListener {
		public void onItemSelected(int requestId, int index);

		public void onPositive(int requestId, int index);

		public void onNegative(int requestId, int index);
	}

	public static void showSingleChoice(int title, int choiceId,
			int checkedItem, final int requestId, final ChoiceListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				Application.getAppContext());

		builder.setTitle(title)
				.setSingleChoiceItems(choiceId, checkedItem,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Tapping a row only marks it; the dialog stays open until a
								// button is pressed.
								listener.onItemSelected(requestId, which);

							}
						})
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which here is the button id, so the chosen row is read from the list
						// instead. It is ListView.INVALID_POSITION when nothing was checked.
						listener.onPositive(requestId, ((AlertDialog) dialog).getListView().getCheckedItemPosition());
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the negative button constant, not a row index.
						listener.onNegative(requestId, which);
					}
				});

		builder.create().show();
	}

}
