/*
 * Shows a plain list dialog from an array resource and passes the tapped row's index, with
 * requestId, to an ItemListener.
 */
package com.norrarix.bike.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.bike.utils.Application;

public class ItemListDialog {

	public static interface ItemListener {
		public void onItemSelected(int requestId, int index);
	}

	public static void showItems(int title, int itemsId, final int requestId,
			final ItemListener listener) {

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row; a list set through setItems closes the dialog after the
				// tap.
				listener.onItemSelected(requestId, which);

			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(
				Application.getAppContext());

		builder.setTitle(title).setItems(itemsId, clickListener);

		builder.create().show();
	}

}
