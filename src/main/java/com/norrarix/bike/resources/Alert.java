/*
 * Keeps one alert record for a sensor position and alert type: its level and the moment its timer
 * was last reset. isAlerted combines level, type and that moment to decide whether the alert still
 * counts as active.
 */
package com.norrarix.bike.resources;

import android.util.Log;

import com.norrarix.bike.utils.DeviceInfo;

public class Alert {
    private String airpair;
    private long lastAlertTime;
    private int level = 0;
    private int position;
    private int type;

    public Alert (String airpair, int position, int type, int level){
        setAirpair(airpair);
        lastAlertTime = DeviceInfo.TimeUtils.currentTimeSeconds();
        this.level = level;
        this.position = position;
        this.type = type;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setAirpair(String airpair) {
        this.airpair = airpair;
    }

    /**
     * Level 2 always counts. Below that, only types 1 and 2 at level 1 or more count, and only
     * while lastAlertTime plus 200 exceeds currentUnixTime.
     */
    public boolean isAlerted(){
        boolean isImportant = type == 1 || type == 2;
        boolean isEmergency = level == 2;
        Log.i("isAlerted", "==>" + level  + " ," + isEmergency);
        return isEmergency || (isImportant && level >= 1 && lastAlertTime + 200 > DeviceInfo.TimeUtils.currentUnixTime());
    }

    public void resetTimer(){
        lastAlertTime = DeviceInfo.TimeUtils.currentTimeSeconds();
    }

    public String getAirpair() {
        return airpair;
    }

    public int getLevel() {
        return level;
    }

    public int getPosition() {
        return position;
    }
}
