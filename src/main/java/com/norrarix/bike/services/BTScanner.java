/*
 * Runs Bluetooth LE scanning through one shared callback object and chooses the scanning API by
 * that callback's type. BikeScanner on API 21+ uses BluetoothLeScanner with per-address filters,
 * and anything else uses the legacy startLeScan. The static scanCallback and instance fields are
 * shared with the rest of the app: FoboService's watchdog drives initScanCallback and stopScan
 * through instance. The stateReceiver reacts to the app's "com.norrarix.bike.scan" broadcast by
 * stopping and handing off to a connect step, or by starting a fresh scan. Because startScan does
 * nothing while the scanning flag is set, a restart always needs stopScan first.
 */
package com.norrarix.bike.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.norrarix.bike.ble.TireScanner;
import com.norrarix.bike.ble.BikeScanner;
import com.norrarix.bike.ble.SensorScanner;
import com.norrarix.bike.ble.AirPairScanner;
import com.norrarix.bike.ble.SensorPairScanner;
import com.norrarix.bike.ble.SensorStartScanner;
import com.norrarix.bike.ble.AirPairStartScanner;
import com.norrarix.bike.receivers.DailyAlarmBroadcast;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BTScanner extends Service {

	public static final String TAG = BTScanner.class.getSimpleName();
	/**
	 * Bound clients get the running service object back through ScanBinder.getService and call its
	 * methods directly.
	 */
	private final IBinder binder = new ScanBinder();
	/**
	 * Set true only after a start call returns without throwing, and cleared by stopScan even if
	 * the stop call fails.
	 */
	private boolean scanning = false;
	/**
	 * Null on hardware without Bluetooth, and stopScan checks for that.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Static, so every path reads the same object. stopScan must pass the same callback that
	 * started the scan, and stateReceiver casts it to pick a connect call.
	 */
	public static BluetoothAdapter.LeScanCallback scanCallback;

	/**
	 * Set in onCreate and onStartCommand; FoboService reads it to reach the running scanner.
	 */
	public static BTScanner instance;
	private HandlerThread thread;

	/**
	 * State 0 stops the scan and then dispatches on the action extra. States 11, 7 and 12 request
	 * a new scan only when the current callback is a TireScanner or a BikeScanner.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "state" and "action" are extras of the app's own scan broadcast
			if (intent.hasExtra("state")) {
				try {
					// A missing extra yields -1, which matches no branch.
					int state = intent.getIntExtra("state", -1);
					if (state == 0) {
						// The scan is stopped first, so connectToDevice runs with no scan active;
						// an action value not listed below just leaves scanning stopped.
						stopScan();
						int action = intent.getIntExtra("action", -1);
						switch (action) {
							case 2:
							case 4:
							case 7:
								((SensorStartScanner) BTScanner.scanCallback).connectToDevice();
								break;
							case 3:
								((AirPairStartScanner) BTScanner.scanCallback).connectToDevice();
								break;
							case 5:
								((SensorPairScanner) BTScanner.scanCallback).connectToDevice();
								break;
							case 6:
								((AirPairScanner) BTScanner.scanCallback).connectToDevice();
								break;
							case 8:
								((SensorScanner) BTScanner.scanCallback).connectToDevice();
								break;
						}
					} else if (state == 11 || state == 7 || state == 12) {
						if (BTScanner.scanCallback instanceof TireScanner) {
							// This goes through startScan, so it has no effect if the scanning
							// flag is still true.
							initScanCallback();
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BTScanner.scanCallback instanceof BikeScanner) {
							initScanCallback();
						}
					}
				} catch (Exception e) {
					Logger2.writeExceptionLog(e);
					e.printStackTrace();
				}
			}
		}
	};

	private static IntentFilter createIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.norrarix.bike.scan");

		return intentFilter;
	}

	private void scheduleStoreSensorData() {
		Logger2.info(TAG, "StoreSensorDataSchedule");
		Intent intent = new Intent(this, DailyAlarmBroadcast.class);

		intent.setPackage(getPackageName());

		// With the same request code and explicit intent, each onCreate reschedules the same alarm
		// instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// The trigger is an absolute elapsed-realtime value: 15*60*1000 = 900,000 ms after boot.
		// It repeats inexactly every 43,200,000 ms (12 hours) and wakes the device.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 15 * 60 * 1000, 12 * 60 * 60 * 1000, pendingIntent);
	}

	/**
	 * Picks the stop API that matches how startScan started the scan, judged from the type of the
	 * stored callback.
	 */
	public void stopScan() {
		Logger2.info(TAG, "stopScanTimer");
		scanning = false;
		try {
			if (bluetoothAdapter != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback instanceof BikeScanner) {
					bluetoothAdapter.getBluetoothLeScanner().stopScan((BikeScanner) scanCallback);
				} else
					bluetoothAdapter.stopLeScan(scanCallback);
			}
		} catch (Exception e) {
			Logger2.writeExceptionLog(e);
		}
	}

	/**
	 * Does nothing unless BLE is present, Bluetooth is enabled and no scan is flagged. The
	 * callback is stored before the empty-list checks, so an early return still leaves it in
	 * scanCallback with scanning false.
	 */
	public void startScan(BluetoothAdapter.LeScanCallback scanCallback) {
		Logger2.info(TAG, "startScanTimer");
		Logger2.info(TAG, "hasLe " + DeviceInfo.hasBleFeature());
		Logger2.info(TAG, "isBluetoothEnabled " + DeviceInfo.isBluetoothEnabled());
		Logger2.info(TAG, "isScanning " + isScanning());

		try {
			if (DeviceInfo.hasBleFeature() && DeviceInfo.isBluetoothEnabled() && !isScanning()) {

				this.scanCallback = scanCallback;
				if (this.scanCallback instanceof TireScanner) {
					Logger2.error(TAG, "Is SensorDiscoveryScan");
					// An empty sensor list means no scan is started; the next initScanCallback
					// call tries again.
					if (((TireScanner) this.scanCallback).hasNoSensors()) {
						Logger2.error(TAG, "Is White List Empty");
						return;
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.scanCallback instanceof BikeScanner) {
					Logger2.error(TAG, "Is SensorDiscoveryScanNew");
					if (((BikeScanner) this.scanCallback).noSensors()) {
						Logger2.error(TAG, "Is White List Empty");
						return;
					}
				}

				// One ScanFilter is built per address from getAirpairs, so two addresses yield two
				// filters and only those devices are reported. The legacy path below scans with no
				// filter.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.scanCallback instanceof BikeScanner) {
					ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
					scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
					List<ScanFilter> scanFilters = new ArrayList<>();
					Iterator<String> macIterator = ((BikeScanner) this.scanCallback).getAirpairs().iterator();
					while (macIterator.hasNext()) {
						scanFilters.add(new ScanFilter.Builder().setDeviceAddress(macIterator.next()).build());
					}

					bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettingsBuilder.build(), (BikeScanner) this.scanCallback);
				}
				else
					bluetoothAdapter.startLeScan(this.scanCallback);

				scanning = true;
			}
		} catch (Exception e) {
			Logger2.writeExceptionLog(e);
			e.printStackTrace();
			// Any failure while starting stops the whole service.
			stopSelf();
		}
	}

	/**
	 * Forwards to whichever callback type is current; with no callback nothing happens.
	 */
	public void resetSensors(String airpair) {
		if (scanCallback instanceof TireScanner) {
			((TireScanner) scanCallback).resetSensors(airpair);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback instanceof BikeScanner) {
			((BikeScanner) scanCallback).resetSensor(airpair);
		}
	}

	/**
	 * Dispatches the same way; onDestroy and onTaskRemoved pass true.
	 */
	public void syncReadings(boolean background) {
		if (scanCallback instanceof TireScanner) {
			((TireScanner) scanCallback).updateSensors(background);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback instanceof BikeScanner) {
			((BikeScanner) scanCallback).syncReadings(background);
		}
	}

	/**
	 * Builds a new callback for the API level, but it replaces scanCallback only if startScan gets
	 * past its first gate.
	 */
	public void initScanCallback() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			startScan(new BikeScanner());
		else
			startScan(new TireScanner());
	}

	/**
	 * Only reloads the sensor list of the current callback; the scan itself is neither stopped nor
	 * started.
	 */
	public void restartScanning() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback instanceof BikeScanner) {
			((BikeScanner) scanCallback).loadSensors();
		} else if (scanCallback instanceof TireScanner) {
			((TireScanner) scanCallback).reloadSensors();
		}
	}

	/**
	 * Sends every non-null intent from the static map of the class matching the current callback,
	 * in HashMap iteration order.
	 */
	public void broadcastSensorData() {
		if (scanCallback instanceof TireScanner) {
			HashMap<String, Intent> intentHashMap = TireScanner.getIntents();
			for (String key : intentHashMap.keySet()) {
				if (intentHashMap.get(key) == null)
					continue;

				sendBroadcast(intentHashMap.get(key));
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanCallback instanceof BikeScanner) {
			HashMap<String, Intent> intentHashMap = BikeScanner.getPendingIntents();
			for (String key : intentHashMap.keySet()) {
				if (intentHashMap.get(key) == null)
					continue;

				sendBroadcast(intentHashMap.get(key));
			}
		}
	}

	/**
	 * Picks the map by API level alone, so it sends even when no callback has been created yet.
	 */
	public void broadcastPendingData() {
		HashMap<String, Intent> intentHashMap;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			intentHashMap = BikeScanner.getPendingIntents();
		else
			intentHashMap = TireScanner.getIntents();

		for (String key : intentHashMap.keySet()) {
			if (intentHashMap.get(key) == null)
				continue;

			sendBroadcast(intentHashMap.get(key));
		}
	}

	public boolean isScanning() {
		return scanning;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		thread = new HandlerThread("BTScan", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Registered before any scan can start, and unregistered in onDestroy.
		registerReceiver(stateReceiver, createIntentFilter());
		scheduleStoreSensorData();
	}

	@Override
	public void onDestroy() {
		Logger2.info(TAG, "onDestroy");
		// The scan is stopped before syncing, and syncReadings still reaches the callback held in
		// the static field.
		stopScan();
		unregisterReceiver(stateReceiver);
		syncReadings(true);
		thread.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		if (!DeviceInfo.ServiceUtils.isScreenActiveUnlocked() && Application.getAppContext() == null) {
			Application.setAppContext(this);
		}

		// Every start command tries to scan; if a scan is already flagged, this is a no-op.
		initScanCallback();

		// The system will not recreate this service after killing it; FoboService's watchdog
		// starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Logger2.info(TAG, "onTaskRemoved");
		syncReadings(true);
		stopScan();
	}

	public class ScanBinder extends Binder {
		public BTScanner getService() {
			return BTScanner.this;
		}
	}
}
