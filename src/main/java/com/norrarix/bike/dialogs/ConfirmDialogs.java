/*
 * Builds two-button confirmation dialogs from resource ids or plain strings, and the shorter
 * overloads fill in OK and Cancel labels. Only the string-based builder keeps its dialog in the
 * static field. That field therefore holds the latest string-based confirmation, and the
 * resource-id overload leaves it unchanged.
 */
package com.norrarix.bike.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.bike.R;
import com.norrarix.bike.utils.Application;

public class ConfirmDialogs {
	
	/**
	 * Shared by all callers; each string-based showConfirm overwrites it.
	 */
	public static AlertDialog dialog;

	public static void showConfirm(int title, int messageId, int positiveResId,
			int negativeResId, DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				Application.getAppContext());

		// With cancelable off, the back key and outside taps do not close the dialog, so one of
		// the two buttons must be pressed.
		builder.setTitle(title).setMessage(messageId).setCancelable(false)
				.setPositiveButton(positiveResId, positiveListener)
				.setNegativeButton(negativeResId, negativeListener);

		builder.create().show();
	}

	public static void showConfirm(int title, int messageId,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {

		showConfirm(title, messageId, R.string.btn_ok, R.string.btn_cancel,
				positiveListener, negativeListener);
	}

	public static void showConfirm(String title, String message,
			int positiveResId, int negativeResId,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				Application.getAppContext());

		dialog = builder.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(positiveResId, positiveListener)
				.setNegativeButton(negativeResId, negativeListener)
				.create();
		dialog.show();
	}

	public static void showConfirm(String title, String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {

		showConfirm(title, message, R.string.btn_ok, R.string.btn_cancel,
				positiveListener, negativeListener);
	}

}
