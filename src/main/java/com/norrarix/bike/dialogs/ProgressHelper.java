/*
 * Keeps one static indeterminate ProgressDialog shared by all callers. showTitled refuses to open
 * a second one while one is showing, and dismiss, setMessage and setCancelListener do nothing when
 * none is showing.
 */
package com.norrarix.bike.dialogs;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.norrarix.bike.utils.Application;

public class ProgressHelper {

	private static ProgressDialog dialog = null;

	public static void dismiss() {

		if (isShowing())
			dialog.dismiss();

	}

	public static void show(int messageId) {
		show(messageId, true);
	}

	public static void show(int messageId, boolean cancelable) {

		showTitled(null, messageId, cancelable);
	}

	public static void setCancelListener(DialogInterface.OnCancelListener listener) {
		if (isShowing()) {
			// Turns cancellation on even for a dialog that was shown as non-cancelable.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(listener);
		}
	}

	public static void showTitled(Integer title, Integer message,
			boolean cancelable) {

		if (isShowing())
			return;

		// Passing true makes the progress indicator indeterminate.
		dialog = ProgressDialog.show(Application.getAppContext(),
				title != null ? Application.getStringRes(title) : null,
				Application.getStringRes(message), true, cancelable);
	}

	public static void setMessage(String textString) {
		if (isShowing())
			dialog.setMessage(textString);
	}

	public static void setMessage(int resId) {
		setMessage(Application.getStringRes(resId));
	}

	public static boolean isShowing() {
		return (dialog != null && dialog.isShowing());
	}

}
