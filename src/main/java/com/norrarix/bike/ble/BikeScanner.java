/*
 * Receives BLE advertisements from both the legacy LeScanCallback and the newer ScanCallback,
 * keeps only packets from sensors registered to the current user's bikes, decodes a 4-byte reading
 * and broadcasts it as Intents. onScanData fills instance fields (MAC, airpair, category, decoded
 * values) that isDuplicate, sendReading and buildIntent then read, so parseFrame must run before
 * those calls. Static maps built by loadSensors map each sensor MAC to its airpair and zero-based
 * tire position. Other static maps, keyed by airpair plus sensor number, hold the last Intent,
 * payload and read time per sensor. Hourly smoothed battery, temperature and pressure values live
 * in app preferences keyed by MAC, and syncReadings later copies the cached Intents into
 * BikeSensor records.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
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
import com.norrarix.bike.utils.DeviceInfo.TimeUtils;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.ScanDataAnalyzer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BikeScanner extends ScanCallback implements BluetoothAdapter.LeScanCallback {

	/**
	 * Per-packet scratch state: onScanData overwrites these for each advertisement, so they
	 * describe only the packet being handled.
	 */
	private int category = CATEGORY_NORMAL;
	private int sensorPosition = 0;
	private int temperature = 0;
	private int battery = 0;
	private int pressure = 0;
	private int frameIndex = 0;
	private int errorCode = 0;
	private int rssi = 0;
	private String airpair;
	private String macAddr;
	private String hexPayload;

	/**
	 * CSV logs written by appendLog (only when debugLog is set), appendBatteryLog and
	 * appendPressureLog; each append opens the file in append mode and closes it again.
	 */
	private File logFile = DeviceInfo.getExternalFile("log.csv");
	private File batteryFile = DeviceInfo.getExternalFile("battery.csv");
	private File pressureFile = DeviceInfo.getExternalFile("pressure.csv");

	public static boolean debugLog = false;
	/**
	 * Maps a sensor MAC address to its bike's airpair; loadSensors rebuilds it, along with
	 * tirePositions, which maps a MAC to a zero-based tire position.
	 */
	private static HashMap<String, String> sensorAirpairs;
	private static HashMap<String, Integer> tirePositions;
	/**
	 * Last Intent per sensor, keyed by airpair plus sensor number, e.g. airpair "X" and tire 2
	 * give "X2"; resetSensor stores null instead of removing, and restoreSensor treats that the
	 * same as absent.
	 */
	private static HashMap<String, Intent> pendingIntents = new HashMap<String, Intent>();
	/**
	 * Keyed like pendingIntents; isDuplicate records, for each key, the time in seconds and the
	 * payload of the last accepted packet.
	 */
	private static HashMap<String, Long> lastReadTimes = new HashMap<String, Long>();
	private static HashMap<String, String> lastPayloads = new HashMap<String, String>();
	/**
	 * Shared timestamp in seconds, refreshed at the start of each onScanData and compared by
	 * isDuplicate for its hourly and 5-second windows.
	 */
	public static Long now = TimeUtils.currentTimeSeconds();
	public static final String logTag = "BikeScanner";

	/**
	 * Category codes sent in the "category" extra; broadcastReading skips 2 and 3 by their values.
	 */
	private static final int CATEGORY_NORMAL = 0;
	private static final int CATEGORY_LOWBATTERY = 1;
	private static final int CATEGORY_DEFLATING = 2;
	private static final int CATEGORY_INFLATING = 3;
	private static final int CATEGORY_ZEROPRESSURE = 4;

	/**
	 * Each new instance reloads the static sensor maps from the database, replacing the maps any
	 * earlier instance built.
	 */
	public BikeScanner() {
		super();
		loadSensors();
	}

	/**
	 * Seeds the battery average when preferences hold none; isDuplicate multiplies the result by
	 * 100 to match the stored scale.
	 */
	private int getAverage(String airpair, int tireId) throws SQLException {
		return DataLog.getAvg(airpair, tireId);
	}

	/**
	 * Drops the cached Intent, so syncReadings no longer copies readings into this sensor; a null
	 * sensor is ignored.
	 */
	public static void forgetSensor(BikeSensor sensor) {
		if (sensor != null)
			BikeScanner.pendingIntents.remove(sensor.airpair + sensor.tireId);
	}

	// Byte 0: error code (high nibble) and sensor position (low nibble); byte 1: temperature;
	// bytes 2-3: battery in the upper 6 bits, pressure in the lower 10 bits.
	private void parseFrame(byte[] frame) {
		errorCode = (frame[0] & 0xff) >> 4;
		sensorPosition = frame[0] & 0x0f;
		temperature = frame[1] & 0xff;
		// Example: bytes 23 5A 7C 12 give error 2, position 3 and temperature 90, and the 16-bit
		// word 0x7C12 = 31762, whose top 6 bits give battery 31 and low 10 bits give pressure 18.
		battery = ((((frame[2] & 0xff) * 256) + (frame[3] & 0xff)) >> 10);
		pressure = ((((frame[2] & 0xff) * 256) + (frame[3] & 0xff)) & 0x3ff);
	}

	private void appendLog(String text) throws IOException {
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
			buf.append(text);
			buf.newLine();
			buf.flush();
		}

	}

	// Looks for the iBeacon header (4C 00 02 15) within the first bytes of the record.
	private boolean containsBeaconHeader(byte[] data) {

		boolean found = false;
		// Reads up to data[8], so a shorter record throws and onScanData's catch logs it;
		// frameIndex is left at the match offset, or at 6 when nothing matched.
		for (frameIndex = 0; frameIndex <= 5; frameIndex++) {
			if ((data[frameIndex] & 0xff) == 0x4c && (data[frameIndex + 1] & 0xff) == 0x00 && (data[frameIndex + 2] & 0xff) == 0x02 && (data[frameIndex + 3] & 0xff) == 0x15) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void appendBatteryLog(String text) throws IOException {
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(batteryFile, true))) {
			buf.append(text);
			buf.newLine();
			buf.flush();
		}

	}

	private void appendPressureLog(String text) throws IOException {
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(pressureFile, true))) {
			buf.append(text);
			buf.newLine();
			buf.flush();
		}

	}

	public static HashMap<String, Intent> getPendingIntents() {
		return pendingIntents;
	}

	/**
	 * Sends two Intents: broadcastReading's, which carries a battery percent and is skipped for
	 * deflating or inflating categories, and buildIntent's, which is also cached in pendingIntents
	 * for syncReadings.
	 */
	private void sendReading() {

		Logger2.info(logTag, airpair + sensorPosition + "=>" + String.valueOf(tirePositions.get(macAddr)));
		Intent sensorBroadcast = buildIntent(airpair, sensorPosition, temperature, battery, pressure, rssi, macAddr, category, errorCode);
		broadcastReading(airpair, sensorPosition, temperature, battery, pressure, rssi, macAddr, category, errorCode);

		getPendingIntents().put(airpair + sensorPosition, sensorBroadcast);
		Application.sendIntent(sensorBroadcast);

		Logger2.info(logTag, "Sensor:" + sensorPosition + "\nPosition:" + String.valueOf(tirePositions.get(macAddr)) + "\nTemperature:" + temperature + "\nBattery:" + battery + "\nError:" + errorCode + "\nAirpair:" + airpair + "\nPressure:" + pressure + "\nCategory:" + category + "\nRssi:" + rssi);
	}

	/**
	 * Temperature stays raw (offset by 50) here, while "position" and "lastreadtime" come from the
	 * static maps, so they are null for an unknown MAC or key.
	 */
	public Intent buildIntent(String airpair, int sensorPosition, int temperature, int battery, int pressure, int rssi, String macAddr, int category, int errorCode) {
		Intent sensorBroadcast = new Intent("com.norrarix.bike.scan");
		sensorBroadcast.putExtra("category", category);
		sensorBroadcast.putExtra("airpair", airpair);
		sensorBroadcast.putExtra("sensor", sensorPosition);
		sensorBroadcast.putExtra("error", errorCode);
		sensorBroadcast.putExtra("position", tirePositions.get(macAddr));
		sensorBroadcast.putExtra("temperature", temperature);
		int avgTemperature = (int) (Application.getAppPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", temperature - 50));
		// The smoothed temperature sets a battery floor of 30 at 30 or more, 29 from 10 and 28
		// below that. A level under the floor is replaced by the stored average divided by 100,
		// e.g. average temperature 25 and battery 27 with a stored 2950 yield 29; with no stored
		// average, -1 / 100 gives 0.
		int batteryLevel = battery < (avgTemperature >= 30 ? 30 : avgTemperature >= 10 ? 29 : 28) ? (Application.getAppPreferences().getInt(macAddr + "BATTERYAVERAGING", -1) / 100) : battery;
		sensorBroadcast.putExtra("battery", batteryLevel);
		sensorBroadcast.putExtra("pressure", pressure);
		sensorBroadcast.putExtra("rssi", rssi);
		sensorBroadcast.putExtra("macAddr", macAddr);
		sensorBroadcast.putExtra("lastreadtime", lastReadTimes.get(airpair + sensorPosition));

		// Debug-only CSV row; a failed write, including one with no current user, is logged and
		// the Intent is still returned.
		if (debugLog) {
			Logger2.info(logTag, TimeUtils.currentDateTimeString());
			try {
				appendLog(TimeUtils.currentDateTimeString() + "," + User.getCurrentUser().email + "," + airpair + "," + category + "," + sensorPosition + "," + String.valueOf(tirePositions.get(macAddr)) + "," + Application.getAppPreferences().getInt(macAddr + "BATTERYAVERAGING", battery) + "," + pressure + "," + (temperature - 50) + "," + rssi);
			} catch (Exception ex) {
				Logger2.writeExceptionLog(ex);
			}
		}
		return sensorBroadcast;
	}

	/**
	 * Shared handler for both scan callbacks. Packets whose hex contains "FEEE" are read as normal
	 * readings at offset 17, records with the beacon header are read at offset 25, and all others
	 * are dropped. A packet reaches sendReading only after the known-sensor and duplicate checks,
	 * and any exception, such as a record too short for the copy, is logged and not thrown to the
	 * scanner.
	 */
	public void onScanData(BluetoothDevice device, byte[] data, int rssi) {

		macAddr = device.getAddress();
		hexPayload = BaseActivity.bytesToHex(data);
		// Set before isDuplicate runs, because its hourly and 5-second windows compare against
		// this value.
		now = TimeUtils.currentTimeSeconds();
		this.rssi = rssi;
		try {
			if (hexPayload.indexOf("FEEE") != -1) {
				category = CATEGORY_NORMAL;
				// Null for a MAC that loadSensors did not register.
				airpair = sensorAirpairs.get(macAddr);
				byte[] result = new byte[4];
				System.arraycopy(data, 17, result, 0, 4);
				parseFrame(result);
				// Pressure below 10 marks the reading as deflating when zero-pressure alerts are
				// on (default true); that category also keeps isDuplicate from updating the hourly
				// averages and makes broadcastReading skip its Intent.
				if (pressure < 10 && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
					category = CATEGORY_DEFLATING;
				}
				// Because of short-circuit evaluation, isDuplicate runs only for a known airpair;
				// it updates the averages and dedup maps as side effects, and it lets a packet
				// through when the payload is new or changed, or 5 seconds have passed.
				if (sensorAirpairs.containsValue(airpair) && (!isDuplicate())) {
					Logger2.info(logTag, hexPayload);
				} else {
					Log.e(logTag, "Broadcast contanins? " + sensorAirpairs.containsValue(airpair));
					return;
				}
			} else if (containsBeaconHeader(data)) {
				Logger2.info(logTag, hexPayload);
				boolean isAlert = hexPayload.indexOf("") != -1;
				boolean isAlertZeroPressure = hexPayload.indexOf("") != -1;
				// Paired here means loadSensors registered this MAC.
				boolean ispaired = sensorAirpairs.containsKey(macAddr);

				if (isAlert) {
					if (ispaired) {
						// Alert Intents carry only category, airpair, position and MAC, without
						// readings, and are not cached in pendingIntents.
						Intent sensorBroadcast = new Intent("com.norrarix.bike.scan");
						sensorBroadcast.putExtra("category", CATEGORY_DEFLATING);
						sensorBroadcast.putExtra("airpair", sensorAirpairs.get(macAddr));
						sensorBroadcast.putExtra("position", tirePositions.get(macAddr));
						sensorBroadcast.putExtra("macAddr", macAddr);
						Application.sendIntent(sensorBroadcast);
					}
					return;
				} else if (isAlertZeroPressure) {
					if (ispaired && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
						Intent sensorBroadcast = new Intent("com.norrarix.bike.scan");
						sensorBroadcast.putExtra("category", CATEGORY_ZEROPRESSURE);
						sensorBroadcast.putExtra("airpair", sensorAirpairs.get(macAddr));
						sensorBroadcast.putExtra("position", tirePositions.get(macAddr));
						sensorBroadcast.putExtra("macAddr", macAddr);
						Application.sendIntent(sensorBroadcast);
					}
					return;
				} else if (!ispaired) {
					return;
				}

				// Beacon readings start as low-battery and become zero-pressure below 10 when that
				// alert preference is on; the 4-byte frame sits at offset 25 here instead of 17.
				category = CATEGORY_LOWBATTERY;
				airpair = sensorAirpairs.get(macAddr);
				byte[] result = new byte[4];
				System.arraycopy(data, 25, result, 0, 4);
				parseFrame(result);
				if (pressure < 10 && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
					category = CATEGORY_ZEROPRESSURE;
				}
				if (isDuplicate()) {
					Log.e(logTag, "Has Broadcast isItMine? " + isDuplicate());
					return;
				}
			} else {
				return;
			}
			// Reached only from the two accepted branches, with every scratch field filled for
			// this packet.
			sendReading();

		} catch (Exception ex) {
			Logger2.writeExceptionLog(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Clears stored pressure and temperature for each sensor of the airpair, nulls its cached
	 * Intent and removes the reference pressure and its time. The next eligible reading then
	 * restarts the pressure average from that single value.
	 */
	public void resetSensor(String airpair) {
		try {
			for (BikeSensor sensor : BikeSensor.listBy(false, false, "airpair", airpair)) {
				sensor.pressure = 0;
				sensor.temprature = 0;
				sensor.update();
				getPendingIntents().put(sensor.airpair + sensor.tireId, null);
				Application.getAppPreferences().edit().remove(sensor.macAddr + "REFERENCEPRESSURE").remove(sensor.macAddr + "REFERENCEPRESSURELOGTIME").commit();
			}
		} catch (Exception ex) {
			Logger2.writeExceptionLog(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Copies cached readings into each active (status 1) sensor of the current user's bikes, using
	 * -1 defaults to detect absent extras. Battery is scaled by 100 to the stored form: in
	 * background the raw level is used, e.g. 29 becomes 2900; otherwise the smoothed preference
	 * value wins. Temperature is saved without its +50 offset. This also overwrites the shared
	 * airpair field.
	 */
	public void syncReadings(boolean background) {
		try {
			if (User.getCurrentUser() != null) {
				for (Bike bike : Bike.listBy("email", User.getCurrentUser().email)) {
					airpair = bike.airpair;
					List<BikeSensor> sensors = BikeSensor.listBy(true, true, "airpair", airpair);

					for (BikeSensor sensor : sensors) {
						if (sensor != null && sensor.status == 1) {
							String sensorKey = airpair + sensor.tireId;
							if (getPendingIntents() != null) {
								Intent sensorIntent = getPendingIntents().get(sensorKey);

								if (sensorIntent != null) {
									Long lastReadDate = sensorIntent.getLongExtra("lastreadtime", -1);
									if (lastReadDate != -1)
										sensor.btrReadOn = lastReadDate;
									Integer sensorLevelBatt = sensorIntent.getIntExtra("battery", -1);
									if (sensorLevelBatt != -1)
										sensor.btrReadLevel = background ? sensorLevelBatt * 100 : Application.getAppPreferences().getInt(sensor.macAddr + "BATTERYAVERAGING", sensorLevelBatt * 100);

									Integer sensorLevelPressure = sensorIntent.getIntExtra("pressure", -1);
									if (sensorLevelPressure != -1)
										sensor.pressure = sensorLevelPressure;

									Integer sensorLevelTemperature = sensorIntent.getIntExtra("temperature", -1);
									if (sensorLevelTemperature != -1)
										sensor.temprature = sensorLevelTemperature - 50;

									sensor.updateAndNotify(!background);
								}
							}
						}
					}
				}

			}
		} catch (Exception ex) {
			Logger2.writeExceptionLog(ex);
			ex.printStackTrace();
		}
	}

	// Updates the hourly battery, temperature and pressure averages and returns true when the
	// same payload was already seen for this sensor within the last 5 seconds.
	protected boolean isDuplicate() throws SQLException {
		boolean doAlert = true;
		String sensorKey = airpair + sensorPosition;
		long lastBatteryTime = Application.getAppPreferences().getLong(macAddr + "BATTERYAVERAGINGLOGTIME", -1);
		// Averages update at most once an hour per MAC, when no log time is stored or 3600 seconds
		// have passed; deflating and inflating readings never update them.
		boolean averageBattery = lastBatteryTime == -1 || now - lastBatteryTime >= 3600;

		if ((averageBattery && category != CATEGORY_DEFLATING && category != CATEGORY_INFLATING)) {
			int batteryAverage = Application.getAppPreferences().getInt(macAddr + "BATTERYAVERAGING", -1);
			float temperatureAverage = Application.getAppPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", -1);
			// Exponential average with weight 1/40 on the new reading, taken after removing the
			// +50 offset; e.g. stored 20 and raw temperature 90 give (20*39 + 40) / 40 = 20.5.
			float actualTemperatureAverage = temperatureAverage != -1 ? (temperatureAverage * 39 + (temperature - 50)) / 40 : temperature - 50;

			// With no stored battery average, seed it from DataLog times 100, or, when that is not
			// positive, from 3200, 3100 or 3000 for raw temperatures of at least 80, at least 60,
			// or below 60.
			if (batteryAverage == -1) {
				batteryAverage = 100 * getAverage(airpair, sensorPosition);
				if (batteryAverage <= 0) {
					batteryAverage = temperature >= 80 ? 3200 : (temperature >= 60 ? 3100 : 3000);
				}
				Application.getPreferencesEditor().putInt(macAddr + "BATTERYAVERAGING", batteryAverage).commit();
			}
			// Battery is kept times 100 for precision, e.g. stored 3000 and battery 28 give
			// round((117000 + 2800) / 40.0) = 2995.
			int newBatteryAverage = (int) Math.round((batteryAverage * 39 + battery * 100) / 40.0);
			Application.getPreferencesEditor().putInt(macAddr + "BATTERYAVERAGING", newBatteryAverage).putLong(macAddr + "BATTERYAVERAGINGLOGTIME", now).putFloat(macAddr + "TEMPERATUREAVERAGING", actualTemperatureAverage).commit();
			try {
				appendBatteryLog(macAddr + "," + airpair + "," + String.valueOf(tirePositions.get(macAddr)) + "," + TimeUtils.formatDateTime(now) + "," + (battery * 100) + "," + batteryAverage + "," + newBatteryAverage + "," + temperatureAverage + "," + (temperature - 50) + "," + actualTemperatureAverage);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		long lastPressureReference = Application.getAppPreferences().getLong(macAddr + "REFERENCEPRESSURELOGTIME", -1l);
		boolean averagePressureReference = lastPressureReference == -1 || now - lastPressureReference >= 3600;

		if (averagePressureReference && category != CATEGORY_DEFLATING && category != CATEGORY_INFLATING) {
			float lastPressureReferenceAverage = Application.getAppPreferences().getFloat(macAddr + "REFERENCEPRESSURE", -1);
			// Pressure divided by temperature in Kelvin (temperature minus 50 taken as Celsius),
			// averaged with weight 1/40; e.g. pressure 300 at raw 75 gives 300 / 298.15, about
			// 1.006, as the first value.
			float pressureReferenceAverage = lastPressureReferenceAverage != -1 ? (lastPressureReferenceAverage * 39 + pressure / (temperature - 50 + 273.15f)) / 40 : pressure / (temperature - 50 + 273.15f);

			Application.getPreferencesEditor().putFloat(macAddr + "REFERENCEPRESSURE", pressureReferenceAverage).putLong(macAddr + "REFERENCEPRESSURELOGTIME", now).commit();
			try {
				double currentPressureReference = pressure / (temperature - 50 + 273.15);
				appendPressureLog(macAddr + "," + airpair + "," + tirePositions.get(macAddr) + "," + TimeUtils.formatDateTime(now) + "," + lastPressureReferenceAverage + "," + currentPressureReference + "," + pressureReferenceAverage);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// For a registered MAC, the reading counts as new, and false is returned, unless the key
		// holds the same payload from less than 5 seconds ago. E.g. a payload stored at 97 is a
		// duplicate when it repeats at 100, but it is new at 102 and restarts the window. For an
		// unregistered MAC the result is always true.
		if (tirePositions.containsKey(macAddr)) {
			if (!lastPayloads.containsKey(sensorKey) || !(lastPayloads.get(sensorKey).equals(hexPayload) && lastReadTimes.containsKey(sensorKey) && now < (lastReadTimes.get(sensorKey) + 5))) {
				doAlert = false;
				lastPayloads.put(sensorKey, hexPayload);
				lastReadTimes.put(sensorKey, now);
			}
		}

		return doAlert;
	}

	/**
	 * Returns the keys of sensorAirpairs, which loadSensors fills with sensor MAC addresses, in a
	 * new list that callers may change.
	 */
	public List<String> getAirpairs() {
		List<String> airpairs = new ArrayList<String>();
		for (String airpair : sensorAirpairs.keySet())
			airpairs.add(airpair);

		return airpairs;
	}

	/**
	 * Rebuilds a cached Intent from a stored sensor only when the sensor has a temperature, a
	 * battery level of at least 100 and no cached Intent yet. lastReadTimes is seeded first, so
	 * the Intent carries the stored read time. Values go back to raw form, temperature +50 and
	 * level /100 (e.g. 2900 becomes 29), with rssi 0 and the inflating category.
	 */
	public void restoreSensor(BikeSensor sensor) {
		try {
			if (sensor.temprature != 0 && sensor.btrReadLevel >= 100) {
				if (pendingIntents.get(sensor.airpair + sensor.tireId) == null) {
					lastReadTimes.put(sensor.airpair + sensor.tireId, sensor.btrReadOn.longValue());
					Intent intent = buildIntent(sensor.airpair, sensor.tireId, sensor.temprature + 50, sensor.btrReadLevel / 100, sensor.pressure, 0, sensor.macAddr, CATEGORY_INFLATING, 6);
					pendingIntents.put(sensor.airpair + sensor.tireId, intent);
				}
			}
		} catch (Exception ex) {
			Logger2.writeExceptionLog(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Sends a lighter Intent with temperature already converted to degrees and no category;
	 * deflating (2) and inflating (3) readings are not sent. The battery floor matches
	 * buildIntent's, then ScanDataAnalyzer is given this Intent and its battery percent replaces
	 * the level.
	 */
	public void broadcastReading(String airpair, int sensorPosition, int temperature, int battery, int pressure, int rssi, String macAddr, int category, int errorCode) {
		if (category == 2 || category == 3)
			return;

		Intent sensorBroadcast = new Intent("com.norrarix.bike.scan");
		sensorBroadcast.putExtra("airpair", airpair);
		sensorBroadcast.putExtra("position", tirePositions.get(macAddr));
		sensorBroadcast.putExtra("temperature", temperature - 50);
		sensorBroadcast.putExtra("macAddr", macAddr);
		int avgTemperature = (int) (Application.getAppPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", temperature - 50));
		battery = battery < (avgTemperature >= 30 ? 30 : avgTemperature >= 10 ? 29 : 28) ? (Application.getAppPreferences().getInt(macAddr + "BATTERYAVERAGING", -1) / 100) : battery;
		sensorBroadcast.putExtra("battery", battery);
		ScanDataAnalyzer scAnalyzer = new ScanDataAnalyzer();
		scAnalyzer.setIntent(sensorBroadcast);
		sensorBroadcast.putExtra("battery", scAnalyzer.getBatteryPercent());
		sensorBroadcast.putExtra("pressure", pressure);
		sensorBroadcast.putExtra("lastreadtime", lastReadTimes.get(airpair + sensorPosition));

		Application.sendIntent(sensorBroadcast);
	}

	/**
	 * True when no registered sensor was loaded, which includes the case where there is no current
	 * user.
	 */
	public boolean noSensors() {
		return sensorAirpairs.isEmpty();
	}

	/**
	 * Resets both static maps before filling them, so a failure midway leaves only the sensors
	 * loaded so far. Sensors with status 1 are registered with a zero-based position (tirePos 1
	 * becomes 0) and get a cached Intent through restoreSensor; all others lose any cached Intent.
	 * The wear service, if running, then reloads its bikes.
	 */
	public void loadSensors() {
		try {
			sensorAirpairs = new HashMap<String, String>();
			tirePositions = new HashMap<String, Integer>();
			if (User.getCurrentUser() == null)
				return;

			for (Bike bike : Bike.listBy("email", User.getCurrentUser().email)) {

				String airpair = bike.airpair;
				Logger2.debug(logTag, ">>" + airpair);
				for (BikeSensor sensor : BikeSensor.listBy(false, false, "airpair", airpair, "email", User.getCurrentUser().email)) {
					Integer status = sensor.status;
					Integer tirePos = sensor.tirePos;
					Integer tireId = sensor.tireId;
					Logger2.info(logTag, sensor.macAddr + "*>" + sensor.status);
					if (status != 1) {
						BikeScanner.getPendingIntents().remove(sensor.airpair + sensor.tireId);
					} else {
						sensorAirpairs.put(sensor.macAddr, airpair);

						// Must come before restoreSensor, because its buildIntent reads the
						// position from this map.
						tirePositions.put(sensor.macAddr, tirePos - 1);
						restoreSensor(sensor);
						Logger2.info(logTag, sensor.macAddr + ">>" + tireId + ">>" + tirePos);
					}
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

	/**
	 * Legacy scan API; forwards to the shared handler.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] data) {

		onScanData(device, data, rssi);

	}

	/**
	 * Newer scan API; the raw advertisement bytes come from the scan record.
	 */
	@Override
	public void onScanResult(int callbackType, ScanResult result) {

		onScanData(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
		super.onScanResult(callbackType, result);
	}

}
