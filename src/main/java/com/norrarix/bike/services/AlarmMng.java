/*
 * Runs as a bound Android service that listens for scan broadcasts, decides per sensor whether to
 * sound an alert, and posts a notification when it does. onStartCommand stores each active
 * sensor's pressure bands in preferences, keyed by MAC address. Each broadcast is kept in
 * alarmState, and the receiver, checkAlert, removeAlert and showAlert all read airpair and
 * position from that stored intent. The static alerts map throttles repeats per tire and alert
 * type.
 */
package com.norrarix.bike.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.norrarix.bike.R;
import com.norrarix.bike.activities.SensorsActivity;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.User;
import com.norrarix.bike.resources.Alert;
import com.norrarix.bike.resources.PressureLimits;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.ConversionFormulas;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.ScanDataAnalyzer;
import com.norrarix.bike.utils.SoundPlayer;
import com.norrarix.bike.utils.VibrationHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class AlarmMng extends Service {

    public static final String TAG = "AlarmMng";
    public static final CharSequence CHANNEL_NAME = "BikeNotificationAlert";

    public class LocalBinder extends Binder {

    }

    /**
     * Assigned only inside showAlert, so cancelNotifications does nothing until a notification has
     * been posted in this process.
     */
    private static NotificationManager notificationManager;
    public static void cancelNotifications(){
        if(notificationManager != null){
            notificationManager.cancelAll();
        }
    }

    /**
     * Maps airpair + position + alert type to its Alert, for example airpair "A", position 1 and
     * type 7 give "A17". Being static, it outlives a single service instance.
     */
    public static HashMap<String, Alert> alerts = new HashMap<>();

    /**
     * Holds the last broadcast intent through setIntent. Every helper here reads airpair, position
     * and readings back from it, so they all describe the broadcast being handled.
     */
    private ScanDataAnalyzer alarmState = new ScanDataAnalyzer();
    private Notification.Builder builder;

    // 1 low battery, 2-4 pressure levels 1-3, 5 temperature, 7 flat tire
    private int alertType;
    /**
     * Turns the alertType set by the last checkAlert call into a message and prefixes the current
     * reading. It then posts a notification that opens SensorsActivity for this bike.
     */
    private void showAlert(int resource, boolean hasVibration) {
        String airpair = alarmState.getIntent().getStringExtra("airpair");
        Integer position = alarmState.getIntent().getIntExtra("position", 0);

        // A missing position extra reads as 0. The bike type, default 2, picks which label arrays
        // are used, and a position beyond an array's end throws ArrayIndexOutOfBoundsException.
        int type = Application.getAppPreferences().getInt(airpair + "BIKETYPE", 2);
        String name = Application.getAppPreferences().getString(airpair + "BIKENAME", null);
        String tire = Application.getStringArray("tirePosIndividualLabel" + type)[position];
        String pos = Application.getStringArray("tirePosAcronym" + type)[position];
        // Used as the notify tag with the fixed id 100, so a later alert for the same airpair and
        // position replaces the earlier notification instead of stacking.
        String msgTag = airpair + position;

        String msg = null;

        // Without a bike name or both tire labels, no notification is posted at all.
        if(name == null || name.isEmpty() || tire == null || tire.isEmpty() || pos == null || pos.isEmpty())
            return;

        // Types 2 to 4 choose high or low wording from isPressureAbove. A type not listed leaves
        // msg null.
        switch (alertType){
            default:
                break;
            case 2:
                if(alarmState.isPressureAbove()){
                    msg = String.format(Application.getStringRes(R.string.msg_tirePressureL1High), name, tire, pos);
                } else {
                    msg = String.format(Application.getStringRes(R.string.msg_tirePressureL1Low), name, tire, pos);
                }
                break;
            case 3:
                if(alarmState.isPressureAbove()){
                    msg = String.format(Application.getStringRes(R.string.msg_tirePressureL2High), name, tire, pos);
                } else {
                    msg = String.format(Application.getStringRes(R.string.msg_tirePressureL2Low), name, tire, pos);
                }
                break;
            case 4:
                if(alarmState.isPressureAbove()){
                    msg = String.format(Application.getStringRes(R.string.msg_tirePressureL3High), name, tire, pos);
                } else {
                    msg = String.format(Application.getStringRes(R.string.msg_tirePressureL3Low), name, tire, pos);
                }
                break;
            case 5:
                msg = String.format(Application.getStringRes(R.string.msg_tireTempratureHigh), name, tire, pos);
                break;
            case 1:
                msg = String.format(Application.getStringRes(R.string.msg_sensorLowBTR), name, tire, pos);
                break;
            case 7:
                msg = String.format(Application.getStringRes(R.string.msg_sensorFlatTire), name, tire, pos);
                break;
        }

        // An absent pressure reads as -1 and adds nothing, while 0 still gets a prefix.
        int pressure = alarmState.getIntent().getIntExtra("pressure",-1);
        if(pressure >= 0){
            int unitIndex = Application.getAppPreferences().getInt("pressureUnit", 0);
            String pStr;

            // Unit 0 shows the raw integer. Unit 2 rounds the converted value to the nearest 0.2
            // and caps it at 87, so 30.47 becomes round(152.35) / 5 = 30.4. Other units show two
            // decimals.
            if(unitIndex == 0){
                pStr = String.valueOf(pressure);
            }else if(unitIndex == 2){
                float ret =DeviceInfo.TimeUtils.evaluateToFloat( ConversionFormulas.unitIdentityFormulas[unitIndex], pressure);
                float rounded = Math.round(ret * 5) / 5f;
                if(rounded>87)
                    rounded=87;

                pStr = String.format("%.1f", rounded);
            }else{
                pStr = String.format("%.2f", DeviceInfo.TimeUtils.evaluateToFloat( ConversionFormulas.unitIdentityFormulas[unitIndex], pressure));
            }
            String pUnit;

            if(unitIndex == 3){
                pUnit = getResources().getStringArray(R.array.pressureUnit)[unitIndex].substring(0,3);
            }else{
                pUnit = getResources().getStringArray(R.array.pressureUnit)[unitIndex];
            }


            // Only pressure types 2 to 4 get the reading prefix, giving "(value unit) message".
            switch (alertType){
                default:
                    break;
                case 2:
                case 3:
                case 4:
                    msg = "(" + pStr + " " + pUnit + ") " + msg;
                    break;
            }
        }

        int temp = alarmState.getIntent().getIntExtra("temperature",-1);
        // Temperature is shown only when above 0 and only for type 5, converted with the formula
        // for the chosen unit.
        if(temp > 0){
            int unitIndex = Application.getAppPreferences().getInt("tempUnit", 0);
            String tStr =  String.format("%d", DeviceInfo.TimeUtils.evaluateToLong(ConversionFormulas.temperatureFormulas[unitIndex], temp));
            String tUnit = getResources().getStringArray(R.array.tempUnit)[unitIndex];

            switch (alertType){
                default:
                    break;
                case 5:
                    msg = "(" + tStr + " " + tUnit + ") " + msg;
                    break;
            }
        }

        Logger2.info(TAG, "***>" + msg);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, SensorsActivity.class);
        intent.putExtra("airpair", airpair);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the current time, so each notification gets its own
        // PendingIntent rather than FLAG_UPDATE_CURRENT rewriting an earlier one's extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "BikeNotificationEmergency";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel emergencyChannel = new NotificationChannel(id, CHANNEL_NAME, importance);
            emergencyChannel.setDescription("BikeNotification-isEmergency");
            notificationManager.createNotificationChannel(emergencyChannel);

            builder = new Notification.Builder(this, id);
            builder.setChannelId(id);
        }else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(Application.getStringRes(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroup("Alert");
            builder.setGroupSummary(true);
        }

        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notificationManager.notify(msgTag, 100, notification);
    }

    private static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norrarix.bike.scan");
        return filter;
    }

    private final IBinder binder = new LocalBinder();
    private HandlerThread thread;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers the receiver for the service's whole life. onDestroy must stay paired with this,
     * since unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("BTScan", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        registerReceiver(alertReceiver, createFilter());
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, "onDestroy");
        unregisterReceiver(alertReceiver);
        thread.quit();
        super.onDestroy();
    }

    /**
     * Without a signed-in user, the service stops itself. Otherwise each status-1 sensor of the
     * user's bikes gets six band limits stored under its MAC address: FL keys take the minima and
     * FU keys the maxima of levels 1 to 3.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (User.getCurrentUser() == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

            SharedPreferences.Editor editor = Application.getPreferencesEditor();
            for (Bike b: Bike.listBy("email",User.getCurrentUser().email)) {
                String ap = b.airpair;
                Logger2.debug(TAG, ">>" + ap);
                for (BikeSensor s: BikeSensor.listBy("airpair", ap)) {
                    Logger2.debug(TAG, ">>Status : " + s.tireAirpair + " = " + s.status);
                    if (s.status != 1) {
                        continue;
                    }
                    // Sensor tirePos counts from 1 while computeLimits expects 0 to 3, so tirePos
                    // 1 reads the fr fields.
                    long[] limits = PressureLimits.computeLimits(b, s.tirePos - 1);
                    editor.putLong(s.macAddr + "FU_L1", limits[1])
                            .putLong(s.macAddr + "FL_L1", limits[0])
                            .putLong(s.macAddr + "FU_L2", limits[3])
                            .putLong(s.macAddr + "FL_L2", limits[2])
                            .putLong(s.macAddr + "FU_L3", limits[5])
                            .putLong(s.macAddr + "FL_L3", limits[4]);
                }
            }

            // All keys are written in one batch. An exception inside the loop skips commit, so
            // none of this pass's values are saved.
            editor.commit();
        } catch(Exception e) {
            Logger2.writeExceptionLog(e);
            e.printStackTrace();
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger2.info(TAG, "onTaskRemoved");
    }

    /**
     * Stores the intent first so every helper reads this broadcast. It then ignores broadcasts
     * with no macAddr, or whose sensor is missing, unreadable or not status 1. The checks run in a
     * fixed order: flat tire, flat-tire reset, clearing, then overheating, level 3, level 2, level
     * 1 and low battery.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alarmState.setIntent(intent);
            String macAddr = intent.getStringExtra("macAddr");

            if(macAddr == null){
                return;
            }

            try {
                BikeSensor bikeSensor = BikeSensor.getOneBy("macAddr", macAddr);
                if(bikeSensor == null) return;

                if(bikeSensor.status != 1){
                    return;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return;
            }

            String airpair = intent.getStringExtra("airpair");
            int position = intent.getIntExtra("position", 0);

            // Category 4 or 2 is handled as a flat tire, type 7, unless the ISALERTATZEROPRESSURE
            // preference (default true) is off, which ends handling. A new or expired flat-tire
            // alert sounds and returns, while an active one falls through to the checks below.
            if(alarmState.isCategory4() || alarmState.isCategory2()){
                if(!Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)){
                    return;
                }
                if(!checkAlert(7)){
                    playAlarm();
                    return;
                }
            }

            alarmState.isLevel1();
            // reset the flat tire alert level of this tire
            if(!alarmState.isPressureBelow() && !alarmState.isCategory2() && !alarmState.isCategory4()
                    && (!alarmState.isLevel3() || !alarmState.isPressureBelowLimit())){
                // Uses the same key form checkAlert builds for type 7. Level 0 keeps the entry but
                // makes isAlerted false, so the next flat reading sounds again.
                String key = airpair + position + "7";
                Alert alert = alerts.get(key);
                if(alert != null){
                    alert.setLevel(0);
                }
            }

            // Readings outside category 1 never sound past this point. The tire's alerts are
            // cleared only when it is not flat, not at level 1 and not overheated.
            if(!alarmState.isCategory1()){
                if(!alarmState.isCategory4() && !alarmState.isCategory2() && !alarmState.isLevel1() && !alarmState.isOverheated()){
                    removeAlert();
                }
                return;
            }

            // Overheating is checked before pressure, so an overheated tire reports type 5 even at
            // level 3. Overheating and levels 3 and 2 end in playAlarm, while level 1 and low
            // battery use playSpectra.
            if(alarmState.isOverheated()){
                if(checkAlert(5)){
                    return;
                }
            } else {
                if (alarmState.isLevel3()) {
                    if (checkAlert(4)) {
                        return;
                    }
                } else if (alarmState.isLevel2()) {
                    if (checkAlert(3)) {
                        return;
                    }
                } else if (alarmState.isLevel1()) {
                    if (checkAlert(2)) {
                        return;
                    }
                    playSpectra();
                    return;
                } else if (alarmState.isLowBattery()) {
                    if (checkAlert(1)) {
                        return;
                    }
                    playSpectra();
                    return;
                } else {
                    removeAlert();
                    return;
                }
            }

            playAlarm();
        }
    };

    /**
     * Drops every alert type for the tire in the stored intent; removing through the iterator
     * avoids ConcurrentModificationException. Stored entries never have a null airpair, because
     * checkAlert returns before storing one.
     */
    private void removeAlert(){
        String airpair = alarmState.getIntent().getStringExtra("airpair");
        int position = alarmState.getIntent().getIntExtra("position", 0);

        for(Iterator<Alert> i = alerts.values().iterator(); i.hasNext();){
            Alert alert = i.next();

            if(alert.getAirpair().equals(airpair) && alert.getPosition() == position) {
                i.remove();
            }
        }
    }

    /**
     * Returns true to hold an alert back and false when the caller should sound it, and records
     * alertType for showAlert. A missing or "0" airpair is always held back. An active entry has
     * its timer reset, so steady repeats keep extending the hold. A missing or expired entry is
     * replaced by a new level 1 alert, which only types 1 and 2 can keep active, so types 3, 4, 5
     * and 7 return false on every broadcast.
     */
    private boolean checkAlert(int alertType){
        this.alertType = alertType;
        String airpair = alarmState.getIntent().getStringExtra("airpair");
        int position = alarmState.getIntent().getIntExtra("position", 0);

        if(airpair == null || airpair.equals("0")) {
            return true;
        }
        // one alert per sensor and alert type
        String key = airpair + position + alertType;
        Logger2.error("Alert? ", key);

        if (alerts.containsKey(key) && alerts.get(key).isAlerted()) {
            alerts.get(key).resetTimer();
            return true;
        } else {
            Alert al = new Alert(airpair, position, alertType, 1);
            alerts.put(key, al);
        }

        return false;
    }

    /**
     * Stays silent while the screen is on and unlocked with SensorsActivity in front. The
     * alarmTone preference (default 0) indexes alarmToneRawFiles. With LONGALERT on, the tone
     * loops and the phone vibrates, both given 30.
     */
    private void playAlarm() {
        if (DeviceInfo.ServiceUtils.isScreenActiveUnlocked() &&
                DeviceInfo.ServiceUtils.isTopActivity(SensorsActivity.class.getName())) {
            return;
        }
        Logger2.info(TAG, "=>" + alarmState.getIntent().getExtras());

        int index = Application.getAppPreferences().getInt("alarmTone", 0);
        String toneFile = getResources().getStringArray(R.array.alarmToneRawFiles)[index];

        Logger2.info(TAG, toneFile);

        if (Application.getAppPreferences().getBoolean("LONGALERT", false)) {
            SoundPlayer.playLoopingSound(Application.getResourceId(toneFile, "raw"), 30);
            VibrationHelper.vibrateFor(30);
            showAlert(Application.getResourceId(toneFile, "raw"), true);
        } else {
            SoundPlayer.playSound(Application.getResourceId(toneFile, "raw"));
            showAlert(Application.getResourceId(toneFile, "raw"), false);
        }
    }

    /**
     * Plays the fixed spectra tone and posts the notification, under the same foreground check as
     * playAlarm.
     */
    private void playSpectra() {
        if (DeviceInfo.ServiceUtils.isScreenActiveUnlocked() &&
                DeviceInfo.ServiceUtils.isTopActivity(SensorsActivity.class.getName())) {
            // the sensors screen is already in front
            return;
        }
        SoundPlayer.playSound(R.raw.fobo_spectra);
        showAlert(R.raw.fobo_spectra, false);
    }
}
