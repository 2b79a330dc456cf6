/*
 * Shows one-button message dialogs from resource ids or strings, all non-cancelable so only OK
 * closes them.
 */
package com.norrarix.bike.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.bike.R;
import com.norrarix.bike.utils.Application;

public class MessageDialogs {

	public static void showMessage(int title, int messageId) {

		// The default OK handler just dismisses, for callers that need no follow-up.
		showMessage(title, messageId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
	}

	public static void showMessage(int title, int messageId,
			DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				Application.getAppContext());

		builder.setTitle(title).setMessage(messageId).setCancelable(false)
				.setPositiveButton(R.string.btn_ok, listener);

		builder.create().show();
	}

	/**
	 * Unlike the id overload, this one has no default listener, so callers always supply the OK
	 * handler.
	 */
	public static void showMessage(String title, String message,
			DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				Application.getAppContext());

		builder.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.btn_ok, listener);

		builder.create().show();
	}

}
