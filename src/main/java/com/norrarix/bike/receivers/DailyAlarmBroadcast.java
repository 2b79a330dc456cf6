/*
 * Wakes on a scheduled alarm and asks the running BTScanner to store its current readings. Without
 * a running scanner the alarm only logs.
 */
package com.norrarix.bike.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrarix.bike.services.BTScanner;
import com.norrarix.bike.utils.Logger2;

/**
 * Scheduled by BTScanner: stores the latest readings into the sensors through the running
 * scanner, so that they are logged for the cloud sync.
 */
public class DailyAlarmBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.info("DailyAlarmBroadcast", "Store sensor data");
        // With no running scanner nothing is stored and the readings wait for a later alarm or
        // sync.
        if (BTScanner.instance != null) {
            BTScanner.instance.syncReadings(false);
        }
    }
}
