/*
 * Wraps android.util.Log: each level method writes to logcat when enabled is true and always
 * passes the message to writeDetailedLog, which appends a timestamped CSV line only for two fixed
 * tags. writeExceptionLog separately appends stack traces to an error CSV. Both files come from
 * DeviceInfo.getExternalFile when the class loads.
 */
package com.norrarix.bike.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger2 {
    
    /**
     * Only silences logcat; file logging ignores this flag.
     */
    public static boolean enabled = true;

    public static java.io.File detailedLogFile = DeviceInfo.getExternalFile("detailedLog.csv");
    public static java.io.File errorLogFile = DeviceInfo.getExternalFile("errorLog.csv");

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
        writeDetailedLog(tag, message);
    }

    public static void writeExceptionLog(Throwable t) {
        // Opens the file in append mode, so earlier entries are kept.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(errorLogFile, true))) {
            // Walks the cause chain: each throwable gets a message line, where + "" turns a null
            // message into the text null, then one line per frame; a single blank line ends the
            // whole entry.
            do {
                bw.append(t.getMessage() + "");
                bw.newLine();
                for (StackTraceElement element : t.getStackTrace()) {

                    bw.append(DeviceInfo.TimeUtils.currentDateTimeString() + "," + element.getClassName() + "," + element.getMethodName() + "," + element.getLineNumber());
                    bw.newLine();
                }
                t = t.getCause();
            } while (t != null);
            bw.newLine();
            bw.flush();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
        writeDetailedLog(tag, message);
    }

    public static void info(String tag, String message)
    {
        if (enabled) {
            Log.i(tag, message);
        }
        writeDetailedLog(tag, message);
    }

    public static void wtf(String tag, String message) {
        if (enabled) {
            Log.wtf(tag, message);
        }
        writeDetailedLog(tag, message);
    }

    public static void writeDetailedLog(String tag, String message)
    {
        // Messages under any other tag go only to logcat.
        if(tag.equals("BTLeGatt") || tag.equals("FoboBTGatt")) {
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(detailedLogFile, true))) {
                bw.append(DeviceInfo.TimeUtils.currentDateTimeString() + "," + tag + "," + message);
                bw.newLine();
                bw.flush();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

}
