/*
 * Runs a repeating vibration pattern for a given number of seconds: vibrateFor starts it and
 * schedules stopVibration on a Timer. A non-null vibrator marks that a vibration is running, so a
 * second call is ignored.
 */
package com.norrarix.bike.utils;

import android.content.Context;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class VibrationHelper {
    private static Vibrator vibrator;
    private static Timer timer;
    final private static long vibratePattern[] = {
            100,
            30,
            100,
            30,
            100,
            200,
            200,
            30,
            200,
            30,
            200,
            200,
            100,
            30,
            100,
            30,
            100,
    };
    
    /**
     * Also runs on the timer's thread when the time is up; clearing vibrator lets the next
     * vibrateFor start.
     */
    public static void stopVibration() {
        if (vibrator == null) {
            return;
        }
        vibrator.cancel();
        timer.cancel();
        vibrator = null;
    }

    public static void vibrateFor(int seconds) {
        if (vibrator != null) {
            return;
        }
        vibrator = (Vibrator) Application.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index 0 loops the whole pattern until cancel.
        vibrator.vibrate(vibratePattern, 0);

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopVibration();
            }
        }, seconds * 1000);
    }

}
