/*
 * Static messaging helpers for the user and the log, plus MAC formatting and email checks. The
 * toast and dialog helpers use their own context, set through setAppContext and separate from
 * Application's, so it must be set before they are called.
 */
package com.norrarix.bike.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Messages extends android.app.Application {

    private static Context appContext;
    private static boolean debugMode;

    public static void setAppContext(Context ctx) {
        appContext = ctx;
    }

    public static void showToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * When debugMode is on the error is also shown in a dialog; it is always logged with Log.wtf.
     */
    public static void logError(String tag, Exception ex) {
        if (debugMode)
            Messages.showDialog("Warning", String.format("@%s : %s", tag, ex.getMessage()));
        Log.wtf(tag, ex.getMessage(), ex);
    }

    /**
     * AlertDialog needs a window token, so the stored context must be an Activity for show to
     * succeed.
     */
    public static void showDialog(String title, String message) {
        new AlertDialog.Builder(appContext)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Close this dialog.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Inserts a colon after every two characters, e.g. "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF";
     * input shorter than 12 characters or already holding a colon comes back unchanged.
     */
    public static String formatMacAddress(String macAddress) {
        if ((macAddress == null) || (macAddress.length() < 12)) return macAddress;
        if (macAddress.indexOf(":") != -1) return macAddress;

        String formatted = "";
        int i = 0;
        while (i < macAddress.length()) {
            int j = i + 2;
            if (j < macAddress.length())
                formatted += macAddress.substring(i, j) + ":";
            else if (j >= macAddress.length())
                formatted += macAddress.substring(i, j);

            i = j;
        }
        return formatted;
    }

    public static boolean isValidEmail(String emailAddress) {
        Pattern pattern = Pattern.compile("^\\w([\\w\\+\\.-]*\\w)?@([\\w-]+\\.)+\\w{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }
}
