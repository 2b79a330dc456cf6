/*
 * Receives Bluetooth LE advertisements, keeps those from tire sensors registered to the current
 * user's bikes, decodes a 4-byte reading from them and publishes it as broadcast Intents.
 * reloadSensors fills static maps from MAC address to airpair and to tire position, which
 * handleAdvertisement uses to filter devices and pick the frame offset and category.
 * isDuplicateReading then updates hourly running averages kept in app preferences and drops
 * repeated payloads, and broadcastSensor builds, caches and sends the Intents. The decode writes
 * its results into instance fields, so parseFrame must run before isDuplicateReading and
 * broadcastSensor for the same advertisement. updateSensors later copies the cached Intents into
 * the stored BikeSensor records.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.DataLog;
import com.norrarix.bike.data.User;
import com.norrarix.bike.services.WearService;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.ScanDataAnalyzer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Receives scan callbacks from the adapter; the maps below are static, so every instance reads and
 * replaces the same registry and cache.
 */
public class TireScanner implements BluetoothAdapter.LeScanCallback {
    public static final String TAG = "TireScanner";
    /**
     * When true, createIntent appends a CSV row to log.csv for each Intent it builds.
     */
    public static boolean loggingEnabled = false;
    /**
     * Time in seconds of the latest advertisement; it serves as "now" for the hourly averaging and
     * the 5-second duplicate window.
     */
    public static Long scanTime = DeviceInfo.TimeUtils.currentTimeSeconds();
    /**
     * Last Intent per sensor, keyed by airpair concatenated with the sensor index or tireId
     * (airpair "A1" and sensor 2 give "A12"); resetSensors stores null values here, which
     * updateSensors and restoreIntent treat as absent.
     */
    private static HashMap<String, Intent> intents = new HashMap<String, Intent>();
    /**
     * Time of the last accepted reading per airpair+sensor key; it is written only when
     * isDuplicateReading accepts a reading.
     */
    private static HashMap<String, Long> lastReadTimes = new HashMap<String, Long>();
    /**
     * Hex payload of the last accepted reading per key, compared against new payloads to drop
     * repeats.
     */
    private static HashMap<String, String> lastPayloads = new HashMap<String, String>();
    /**
     * Zero-based tire position per MAC, filled by reloadSensors from tirePos minus one; a MAC
     * missing here makes isDuplicateReading reject the reading.
     */
    private static HashMap<String, Integer> positionByMac;
    /**
     * Airpair per MAC for active (status 1) sensors only; null until reloadSensors has run.
     */
    private static HashMap<String, String> airpairByMac;
    /**
     * Overwritten on each advertisement: 0 for marker readings, 1 for header-frame readings, 2 or
     * 4 for alerts, 3 for Intents rebuilt from storage.
     */
    private int category = 0; //general category
    private String macAddr; //mac address
    private String airpair; //airpair unique id
    private int sensor = 0; //sensor index
    /**
     * Holds the raw byte with the 50 offset still applied; code subtracts 50 wherever a real
     * temperature is needed.
     */
    private int temperature = 0; //temprature
    private int battery = 0; //battery level
    private int pressure = 0; //pressure
    private String hexData;
    /**
     * Left by hasFrameHeader at the index where the header matched, or at 6 when none did.
     */
    private int scanOffset = 0; //header offset
    private int error = 0; //error code
    private int rssi = 0; //signal strength
    /**
     * Each CSV file is reopened in append mode for every row written.
     */
    private File logFile = DeviceInfo.getExternalFile("log.csv");
    private File batteryLogFile = DeviceInfo.getExternalFile("battery.csv");
    private File pressureLogFile = DeviceInfo.getExternalFile("pressure.csv");

    public TireScanner() {
        reloadSensors();
    }

    private int getAverage(String airpair, int sensor) throws SQLException {
        return DataLog.getAvg(airpair, sensor);
    }

    /**
     * Removing the cached Intent stops updateSensors from copying its values into the record; a
     * null argument is ignored.
     */
    public static void forgetSensor(BikeSensor bikeSensor) {
        if (bikeSensor != null) {
            intents.remove(bikeSensor.airpair + bikeSensor.tireId);
        }
    }

    /**
     * Decodes one 4-byte frame. The high nibble of byte 0 is the error code, from 0 to 15. The
     * low nibble is the sensor index. Byte 1 is the temperature plus 50. Bytes 2-3 form a
     * big-endian 16-bit word: the top 6 bits are battery (0-63) and the low 10 bits are pressure
     * (0-1023). For example, 0x7C 0x05 gives r = 31749, so
     * battery = 31 and pressure = 5.
     */
    private void parseFrame(byte[] data) {
        // Masking with 0xff before shifting stops sign extension: byte 0xF3 is -13, and -13 >> 4
        // would give -1 instead of 15.
        error = (data[0] & 0xff) >> 4;
        sensor = data[0] & 0x0f;
        temperature = data[1] & 0xff;
        int r = (data[2] & 0xff) * 256 + (data[3] & 0xff);
        battery = r >> 10;
        pressure = (r & 0x03ff);
    }

    /**
     * try-with-resources closes the writer after each line, even when the write throws.
     */
    private void appendLog(String text) throws IOException {
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(text);
            buf.newLine();
            buf.flush();
        }
    }

    /**
     * Checks offsets 0 through 5 for the fixed four-byte sequence, so the record needs at least 9
     * bytes or the index check throws.
     */
    private boolean hasFrameHeader(byte[] data) {
        boolean header_found = false;
        for (scanOffset = 0; scanOffset <= 5; scanOffset++) {
            if (((data[scanOffset] & 0xff) == 0x4c) && ((data[scanOffset + 1] & 0xff) == 0x00) && ((data[scanOffset + 2] & 0xff) == 0x02) && ((data[scanOffset + 3] & 0xff) == 0x15)) {
                header_found = true;
                break;
            }
        }
        return header_found;
    }

    private void appendBatteryLog(String text) throws IOException {
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(batteryLogFile, true))) {
            buf.append(text);
            buf.newLine();
            buf.flush();
        }
    }

    /**
     * Returns the shared map itself, so callers' changes are seen by this class.
     */
    public static HashMap<String, Intent> getIntents() {
        return intents;
    }

    private void appendPressureLog(String text) throws IOException {
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(pressureLogFile, true))) {
            buf.append(text);
            buf.newLine();
            buf.flush();
        }
    }

    /**
     * Sends two Intents for one reading: sendIntent's version (skipped for categories 2 and 3) and
     * the createIntent version, which is also cached under airpair+sensor before it is sent.
     */
    private void broadcastSensor() {
        Logger2.info(TAG, airpair + sensor + "=>" + positionByMac.get(macAddr));

        Intent intent = createIntent(airpair, sensor, temperature, battery, pressure, rssi, macAddr, category, error);
        sendIntent(airpair, sensor, temperature, battery, pressure, rssi, macAddr, category, error);
        intents.put(airpair + sensor, intent);
        Application.sendIntent(intent);

        Logger2.info(TAG, "Sensor:" + sensor + "\nPosition:" + positionByMac.get(macAddr) + "\nTemperature:" + temperature + "\nBattery:" + battery + "\nError:" + error + "\nAirpair:" + airpair + "\nPressure:" + pressure + "\nCategory:" + category + "\nRssi:" + rssi);
    }

    /**
     * Builds a scan Intent whose temperature keeps the +50 offset. Battery is replaced by the
     * stored average when it falls below a threshold chosen from the averaged temperature: 28
     * below 10, 29 below 30, else 30. With an average of 25 the threshold is 29, so a raw 27
     * becomes the stored 2950/100 = 29. With no stored average, -1/100 gives 0 in integer
     * division.
     */
    public Intent createIntent(String airpair, int sensor, int temperature, int battery, int pressure, int rssi, String macAddr, int category, int error) {
        Intent intent = new Intent("com.norrarix.bike.scan");
        intent.putExtra("category", category);
        intent.putExtra("airpair", airpair);
        intent.putExtra("sensor", sensor);
        intent.putExtra("error", error);
        intent.putExtra("position", positionByMac.get(macAddr));
        intent.putExtra("temperature", temperature);
        int liveBatteryOffset = 0;
        // When no temperature average is stored yet, the current reading minus 50 decides the
        // threshold.
        int aboveTemp = (int) Application.getAppPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", temperature - 50);
        liveBatteryOffset = aboveTemp < 30 ? (aboveTemp < 10 ? 28 : 29) : 30;
        int avg_battery = Application.getAppPreferences().getInt(macAddr + "BATTERYAVERAGING", -1) / 100;
        int battery_percent = (battery < liveBatteryOffset) ? avg_battery : battery;
        intent.putExtra("battery", battery_percent);
        intent.putExtra("pressure", pressure);
        intent.putExtra("rssi", rssi);
        intent.putExtra("macAddr", macAddr);
        intent.putExtra("lastreadtime", lastReadTimes.get(airpair + sensor));
        if (loggingEnabled) {
            Logger2.info(TAG, DeviceInfo.TimeUtils.currentDateTimeString());
            try {
                // CSV columns: time, user email, airpair, category, sensor, position, stored
                // battery average (raw battery if none), pressure, temperature in degrees, rssi.
                appendLog(DeviceInfo.TimeUtils.currentDateTimeString() + "," + User.getCurrentUser().email + "," + airpair + "," + category + "," + sensor + "," + positionByMac.get(macAddr) + "," +
                        Application.getAppPreferences().getInt(macAddr + "BATTERYAVERAGING", battery) + "," + pressure + "," + (temperature - 50) + "," + rssi);
            } catch (Exception ex) {
                Logger2.writeExceptionLog(ex);
            }
        }
        return intent;
    }

    /**
     * Routes each advertisement either to the marker branch (frame at byte 17) or to the header
     * branch (alerts, or a frame at byte 25). An exception anywhere, such as a record too short
     * for the copy, is caught and logged, and nothing is sent.
     */
    public void handleAdvertisement(BluetoothDevice device, byte[] scanResult, int rssi) {
        macAddr = device.getAddress();

        hexData = BaseActivity.bytesToHex(scanResult);
        scanTime = DeviceInfo.TimeUtils.currentTimeSeconds();
        this.rssi = rssi;
        try {
            // Readings carrying this marker come from any device; an unregistered MAC yields a
            // null airpair and is dropped below.
            if (hexData.indexOf("FEEE") != -1) {
                category = 0; //Broadcast
                airpair = airpairByMac.get(macAddr);

                byte[] fl = new byte[4];
                System.arraycopy(scanResult, 17, fl, 0, 4);
                parseFrame(fl);
                // Pressure below 10 turns the reading into an alert (category 2) unless the
                // zero-pressure preference is off; category 2 also skips the averaging and the
                // sendIntent copy.
                if (pressure < 10) {
                    if (Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
                        category = 2;
                    }
                }

                // Short-circuit order matters: isDuplicateReading, which has side effects, runs
                // only once the airpair is known to be registered.
                if (!airpairByMac.containsValue(airpair) || isDuplicateReading()) {
                    Log.e(TAG, "Broadcast contanins? " + isDuplicateReading());
                    return;
                }

                Logger2.info(TAG, hexData);

            } else {
                // Without the header nothing is logged or sent.
                if (!hasFrameHeader(scanResult)) return;
                Logger2.info(TAG, hexData);
                // Each fixed payload is an alert with no reading: the first sends category 2 and
                // the second category 4, and only for registered MACs.
                boolean is_truck_alert = hexData.indexOf("001588011B0142CC9A1325009BED5621") != -1;
                boolean is_leakage_alert = hexData.indexOf("001588011B0142CC9A1325009BED5600") != -1;
                boolean is_my_alert = airpairByMac.containsKey(macAddr);
                if (is_truck_alert) {
                    if (!is_my_alert) return;
                    Intent intent = new Intent("com.norrarix.bike.scan");
                    intent.putExtra("category", 2);
                    intent.putExtra("airpair", airpairByMac.get(macAddr));
                    intent.putExtra("position", positionByMac.get(macAddr));
                    intent.putExtra("macAddr", macAddr);
                    Application.sendIntent(intent);
                    return;
                } else if (is_leakage_alert) {
                    // The second alert is also suppressed when the zero-pressure alert preference
                    // is off.
                    if (is_my_alert && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
                        Intent intent = new Intent("com.norrarix.bike.scan");
                        intent.putExtra("category", 4);
                        intent.putExtra("airpair", airpairByMac.get(macAddr));
                        intent.putExtra("position", positionByMac.get(macAddr));
                        intent.putExtra("macAddr", macAddr);
                        Application.sendIntent(intent);
                    }
                    return;
                }
                
                // Plain readings from unregistered MACs are ignored.
                if (!is_my_alert) return;
                
                category = 1;
                airpair = airpairByMac.get(macAddr);

                byte[] fl = new byte[4];
                System.arraycopy(scanResult, 25, fl, 0, 4);
                parseFrame(fl);
                // Low pressure here gives category 4, which, unlike 2, still updates the averages
                // and sends the sendIntent copy.
                if (pressure < 10) {
                    if (Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
                        category = 4;
                    }
                }

                // The averages in preferences are updated even when the reading is then rejected
                // as a duplicate.
                if (isDuplicateReading()) {
                    Log.e(TAG, "Has Broadcast isItMine? " + isDuplicateReading());
                    return;
                }
            }

            broadcastSensor();
        } catch (Exception ex) {
            Logger2.writeExceptionLog(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Zeroes the stored pressure and temperature for every sensor of the airpair. It stores null
     * Intents, so updateSensors skips them and restoreIntent rebuilds none while the temperature
     * is 0. Dropping the reference-pressure preferences makes the next reading restart that
     * average.
     */
    public void resetSensors(String airpair) {
        try {
            for (BikeSensor bikeSensor : BikeSensor.listBy(false, false, "airpair", airpair)) {
                bikeSensor.pressure = 0;
                bikeSensor.temprature = 0;
                bikeSensor.update();
                intents.put(bikeSensor.airpair + bikeSensor.tireId, null);
                Application.getAppPreferences().edit().remove(bikeSensor.macAddr + "REFERENCEPRESSURE").remove(bikeSensor.macAddr + "REFERENCEPRESSURELOGTIME").commit();
            }
        } catch (Exception ex) {
            Logger2.writeExceptionLog(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Copies the cached Intent values into each active sensor record of the user's bikes, then
     * saves it. Battery is stored times 100: in background the raw reading is used, otherwise the
     * stored average. It also overwrites the airpair field as it loops.
     */
    public void updateSensors(boolean background) {
        try {
            if (User.getCurrentUser() == null) return;
            for (Bike bike : Bike.listBy("email", User.getCurrentUser().email)) {
                airpair = bike.airpair;
                for (BikeSensor bikeSensor : BikeSensor.listBy(true, true, "airpair", airpair)) {
                    if (bikeSensor.status != 1) continue;

                    String intentName = airpair + bikeSensor.tireId;
                    if (intents != null && intents.get(intentName) != null) {
                        Intent intent = intents.get(intentName);
                        Long lastReadTime;
                        // An extra of -1 means missing, so the record keeps its previous value.
                        if ((lastReadTime = intent.getLongExtra("lastreadtime", -1)) != -1) {
                            bikeSensor.btrReadOn = lastReadTime;
                        }
                        Integer battery;
                        if ((battery = intent.getIntExtra("battery", -1)) != -1) {
                            bikeSensor.btrReadLevel = (background) ? battery * 100 : Application.getAppPreferences().getInt(bikeSensor.macAddr + "BATTERYAVERAGING", battery * 100);
                        }

                        Integer pressure;
                        if ((pressure = intent.getIntExtra("pressure", -1)) != -1) {
                            bikeSensor.pressure = pressure;
                        }
                        Integer temperature;
                        if ((temperature = intent.getIntExtra("temperature", -1)) != -1) {
                            // Removes the +50 offset, so a raw 70 is stored as 20.
                            bikeSensor.temprature = temperature - 50;
                        }
                        bikeSensor.updateAndNotify(!background);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.writeExceptionLog(ex);
            ex.printStackTrace();
        }
    }

    // Updates hourly battery/temperature and pressure averages; returns true when the reading is unknown or repeated
    protected boolean isDuplicateReading() throws SQLException {
        String bid = airpair + sensor;
        Long last_average_bt_time = Application.getAppPreferences().getLong(macAddr + "BATTERYAVERAGINGLOGTIME", -1);

        // Runs at most once per 3600 seconds per MAC, and never for categories 2 or 3.
        if ((last_average_bt_time == -1 || (scanTime - last_average_bt_time) >= 1 * 60 * 60) && category != 2 && category != 3) {
            int old_battery_average = Application.getAppPreferences().getInt(macAddr + "BATTERYAVERAGING", -1);

            float old_temperature_average = Application.getAppPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", -1);
            // Running average with weight 1/40: old 20 and reading 60 give (39*20 + 60)/40 = 21.5;
            // the first reading seeds it directly.
            float new_temperature_average = old_temperature_average == -1 ? (temperature - 50) : (39 * old_temperature_average + (temperature - 50)) / 40;
            if (old_battery_average == -1) {
                // With no stored average, the seed is the database average times 100, or 3000,
                // 3100 or 3200 by raw temperature when that is 0 or less.
                old_battery_average = getAverage(airpair, sensor) * 100;
                if (old_battery_average <= 0)
                    old_battery_average = temperature >= 80 ? 3200 : (temperature >= 60 ? 3100 : 3000);
                Application.getPreferencesEditor().putInt(macAddr + "BATTERYAVERAGING", old_battery_average).commit();
            }

            // Same 1/40 weight on the scaled battery: old 3000 and reading 32 give (117000 +
            // 3200)/40 = 3005.
            int new_battery_average = (int) Math.round((39 * old_battery_average + (battery * 100)) / 40.0);

            Application.getPreferencesEditor().putInt(macAddr + "BATTERYAVERAGING", new_battery_average).putLong(macAddr + "BATTERYAVERAGINGLOGTIME", scanTime).putFloat(macAddr + "TEMPERATUREAVERAGING", new_temperature_average).commit();
            try {
                appendBatteryLog(macAddr + "," + airpair + "," + positionByMac.get(macAddr) + "," + DeviceInfo.TimeUtils.formatDateTime(scanTime) + "," + (battery * 100) + "," + old_battery_average + "," + new_battery_average + "," + old_temperature_average + "," + (temperature - 50) + "," + new_temperature_average);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Long last_reference_pressure_time = Application.getAppPreferences().getLong(macAddr + "REFERENCEPRESSURELOGTIME", -1);

        if ((last_reference_pressure_time == -1 || (scanTime - last_reference_pressure_time) >= 1 * 60 * 60) && category != 2 && category != 3) {
            float callibration_pressure = Application.getAppPreferences().getFloat(macAddr + "REFERENCEPRESSURE", -1);
            // Tracks pressure divided by absolute temperature; pressure 250 at raw temperature 70
            // (20 degrees) gives 250/293.15, about 0.853.
            float new_callibration_pressure = callibration_pressure == -1 ? (pressure / ((temperature - 50) + 273.15f)) : (39 * callibration_pressure + (pressure / ((temperature - 50) + 273.15f))) / 40;
            Application.getPreferencesEditor().putFloat(macAddr + "REFERENCEPRESSURE", new_callibration_pressure).putLong(macAddr + "REFERENCEPRESSURELOGTIME", scanTime).commit();
            try {
                appendPressureLog(macAddr + "," + airpair + "," + positionByMac.get(macAddr) + "," + DeviceInfo.TimeUtils.formatDateTime(scanTime) + "," + callibration_pressure + "," + (pressure / ((temperature - 50) + 273.15)) + "," + new_callibration_pressure);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Rejects a reading when the MAC has no position, or when the payload matches the last
        // accepted one for this key within 5 seconds of that acceptance.
        if (!positionByMac.containsKey(macAddr) || (lastPayloads.containsKey(bid) && lastPayloads.get(bid).equals(hexData) && lastReadTimes.containsKey(bid) && scanTime < lastReadTimes.get(bid) + 5)) {
            return true;
        }
        lastPayloads.put(bid, hexData);
        lastReadTimes.put(bid, scanTime);
        return false;
    }

    /**
     * Rebuilds a cached Intent from a stored record as category 3 with error 6 and rssi 0, adding
     * 50 back to the temperature and dividing the battery by 100. It is skipped when the
     * temperature is 0, the stored battery is below 100, or an Intent is already cached.
     */
    public void restoreIntent(BikeSensor bikeSensor) {
        try {
            if (bikeSensor.temprature == 0 || bikeSensor.btrReadLevel < 100) return;
            if (intents.get(bikeSensor.airpair + bikeSensor.tireId) != null) return;
            lastReadTimes.put(bikeSensor.airpair + bikeSensor.tireId, bikeSensor.btrReadOn.longValue());
            Intent intent = createIntent(bikeSensor.airpair, bikeSensor.tireId, bikeSensor.temprature + 50, bikeSensor.btrReadLevel / 100, bikeSensor.pressure, 0, bikeSensor.macAddr, 3, 6);
            intents.put(bikeSensor.airpair + bikeSensor.tireId, intent);
        } catch (Exception ex) {
            Logger2.writeExceptionLog(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Builds a second Intent with the temperature in degrees and no category. It is skipped for
     * categories 2 and 3.
     */
    public void sendIntent(String airpair, int sensor, int temperature, int battery, int pressure, int rssi, String macAddr, int category, int error) {

        if (category == 2 || category == 3) {
            return;
        }
        Intent intent = new Intent("com.norrarix.bike.scan");
        intent.putExtra("airpair", airpair);
        intent.putExtra("position", positionByMac.get(macAddr));
        intent.putExtra("temperature", temperature - 50);
        intent.putExtra("macAddr", macAddr);
        int liveBatteryOffset = 0;
        int aboveTemp = (int) Application.getAppPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", temperature - 50);
        liveBatteryOffset = aboveTemp < 30 ? (aboveTemp < 10 ? 28 : 29) : 30;
        int avg_battery = Application.getAppPreferences().getInt(macAddr + "BATTERYAVERAGING", -1) / 100;

        // Puts the threshold-adjusted battery first so the analyzer can read it from the Intent;
        // its getBatteryPercent result then replaces this value.
        intent.putExtra("battery", (battery < liveBatteryOffset) ? avg_battery : battery);
        ScanDataAnalyzer sd = new ScanDataAnalyzer();
        sd.setIntent(intent);
        intent.putExtra("battery", sd.getBatteryPercent());
        intent.putExtra("pressure", pressure);
        intent.putExtra("lastreadtime", lastReadTimes.get(airpair + sensor));
        Application.sendIntent(intent);
    }

    /**
     * Also true when no user was signed in at the last reload.
     */
    public boolean hasNoSensors() {
        return airpairByMac.isEmpty();
    }

    /**
     * Replaces both maps before the user check, so with no user they end empty. Sensors whose
     * status is not 1 lose their cached Intent. Active ones are registered with tirePos minus one
     * (tirePos 1 becomes 0) and may get a restored Intent. The wear service is asked to reload
     * bikes afterwards.
     */
    public void reloadSensors() {
        try {
            airpairByMac = new HashMap<String, String>();
            positionByMac = new HashMap<String, Integer>();
            if(User.getCurrentUser()==null) return;
            for (Bike bike : Bike.listBy("email", User.getCurrentUser().email)) {
                String airpair = bike.airpair;
                Logger2.debug(TAG, ">>" + airpair);
                for (BikeSensor bikeSensor : BikeSensor.listBy(false, false, "airpair", airpair, "email", User.getCurrentUser().email)) {
                    Integer status = bikeSensor.status;
                    Integer tirePos = bikeSensor.tirePos;
                    Integer tireId = bikeSensor.tireId;
                     Logger2.info(TAG,bikeSensor.macAddr + "*>" + bikeSensor.status);

                    if (status != 1) {
                        intents.remove(bikeSensor.airpair + bikeSensor.tireId);
                        continue;
                    }
                    
                    airpairByMac.put(bikeSensor.macAddr, airpair);
                    positionByMac.put(bikeSensor.macAddr, tirePos - 1);
                    restoreIntent(bikeSensor);
                    Logger2.info(TAG, bikeSensor.macAddr + ">>" + tireId + ">>" + tirePos);
                }
            }
            if (WearService.getInstance() != null) {
                WearService.getInstance().loadBikes();
            }
        } catch (Exception ex) {
            Logger2.writeExceptionLog(ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        handleAdvertisement(device, scanRecord, rssi);
    }
}
