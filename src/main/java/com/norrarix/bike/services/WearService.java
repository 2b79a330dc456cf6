/*
 * Relays tire sensor readings from the phone to connected watches through the Wearable Data and
 * Message APIs. onCreate connects the GoogleApiClient, and onConnected reads every watch's
 * /watchStatus item; if any is fresh it loads the user's bikes and sensors, pushes each sensor and
 * a bike summary list, then listens for data changes and scan broadcasts. Watch status changes
 * flow through onDataChanged into processWatchStatuses, which either resends the list or records
 * which airpair a watch follows. ScanReceiver then forwards live readings only for followed
 * airpairs. The service stops itself when no watch is active or the client connection fails.
 */
package com.norrarix.bike.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norrarix.bike.R;
import com.norrarix.bike.ble.BikeScanner;
import com.norrarix.bike.ble.TireScanner;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.ConversionFormulas;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.ScanDataAnalyzer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataApi.DataItemResult;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WearService extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {
	private static final String TAG = "WearService";

	private GoogleApiClient googleApiClient;

	/**
	 * Both maps are keyed by airpair and hold DeviceInfo.TimeUtils.currentUnixTime() values;
	 * ScanReceiver compares them to decide when to send a riding notice.
	 */
	private HashMap<String, Long> lastSyncTime, lastRideTime;
	/**
	 * These three maps and activeWatches are keyed by the watch node id, taken from the host part
	 * of its /watchStatus data item URI; removeWatch clears a node from all four together.
	 */
	private HashMap<String, Long> watchTimestamps;
	private HashMap<String, String> watchStatuses;
	private HashMap<String, String> watchPaths;
	private List<String> activeWatches;
	private List<Bike> bikes;
	private HashMap<String, List<BikeSensor>> sensorsByAirpair;
	/**
	 * Written by sendBikeList from the last analysed scan intent and added by formatPressure only
	 * when referencePressure is not -1, so its value depends on which bike was summarised last.
	 */
	private float altitudeOffset = 0;
	/**
	 * Set from preferences in sendSensor just before formatPressure runs, so each sensor's own
	 * reference pressure decides whether altitudeOffset is applied.
	 */
	float referencePressure;
	private ScanReceiver receiver;

	/**
	 * Assigned in onCreate and never cleared, so getInstance returns null only before the first
	 * creation.
	 */
	private static WearService instance;
	public static WearService getInstance() { return instance; }

	private class ScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			long timestamp = DeviceInfo.TimeUtils.currentUnixTime();
			String airpair = intent.getStringExtra("airpair");

			boolean alertRideEvent = false;
			if (watchPaths.containsValue(airpair)) {
				int pos = intent.getIntExtra("position", -1);
				if (pos < 0)
					return;

				if (sensorsByAirpair == null)
					return;

				BikeSensor sensor = null;
				for (BikeSensor s : sensorsByAirpair.get(airpair)) {
					if (s.tirePos == pos) {
						sensor = s;
						break;
					}
				}
				
				if (sensor == null) return;

				ScanDataAnalyzer analyzer = new ScanDataAnalyzer();

				analyzer.setIntent(intent);
				// A ride alert needs an enabled sensor (status not 0) plus a level 1, overheat or
				// category 2 condition; sendSensor turns it into status 7 when the sensor status
				// is 1.
				alertRideEvent = sensor.status != 0
						&& (analyzer.isLevel1() || analyzer.isOverheated()
								|| analyzer.isCategory2());

				// Tell the watch the bike is riding when it has not synced for a while
				if ((lastRideTime.get(airpair)==null || lastSyncTime.get(airpair) == null
						|| ((timestamp - lastSyncTime.get(airpair)) > (15 * 60)))) {

					// A missing "category" extra defaults to 3, so only intents that carry a
					// category other than 3 trigger the riding notice.
					if (intent.getIntExtra("category", 3)!= 3) {
						for (Bike bike : bikes) {
							if (bike.airpair.equals(airpair)) notifyRiding(airpair, bike.name);
						}
					}
				}

				// Updated on every handled scan, so the notice repeats only after a gap of more
				// than 900 time units (15 * 60) between scans for that airpair.
				lastSyncTime.put(airpair, timestamp);

				if (intent.getIntExtra("pressure", -1) != -1)
					sensor.pressure = intent.getIntExtra("pressure", -1);
				// Readings of 10 or less are forced to 0, the same floor formatPressure applies.
				if (sensor.pressure <= 10)
					sensor.pressure = 0;
				if (intent.getIntExtra("temperature", -1) != -1)
					sensor.temprature = intent.getIntExtra("temperature", -1) - 50;
				if (intent.getLongExtra("lastreadtime", -1) != -1)
					sensor.btrReadOn = intent.getLongExtra("lastreadtime", -1);
				if (intent.getIntExtra("battery", -1) != -1)
					sensor.btrReadLevel = intent.getIntExtra("battery", -1);

				sendSensor(sensor, alertRideEvent);
			}
		}
	}

	/**
	 * Returns "--" for negative input. Values of 10 or less give "0" and values are capped at 599
	 * before conversion. Unit 0 prints the integer, unit 2 rounds to the nearest 0.2 and caps at
	 * 87, other units print two decimals.
	 */
	private String formatPressure(float value) {
		if (value >= 0) {
			if (referencePressure != -1) {
				value += altitudeOffset;
			}

			if (value <= 10) {
				return "0";
			}

			if ((int) value >= 599) {
				value = 599.0f;
			}

			int unit = Application.getAppPreferences().getInt("pressureUnit", 0);
			if (unit == 0)
				return String.valueOf((int) value);
			else if (unit == 2) {
				float f = DeviceInfo.TimeUtils.evaluateToFloat(ConversionFormulas.unitIdentityFormulas[unit], value);
				// Math.round(f * 5) / 5 rounds to a step of 0.2: f = 32.27 gives 161.35, rounds to
				// 161, and 161 / 5 = 32.2.
				float v = (float) Math.round(f * 5) / 5;
				if (v > 87)
					v = 87;
				return String.format("%.1f", v);
			} else {
				float rv = DeviceInfo.TimeUtils.evaluateToFloat(ConversionFormulas.unitIdentityFormulas[unit], value);
				return String.format("%.2f", rv);
			}
		} else
			return "--";
	}

	private String formatTemperature(float value) {
		int selectedPos = Application.getAppPreferences().getInt("tempUnit", 0);
		// The same tempUnit index chooses both the formula and the unit suffix from
		// R.array.tempUnit, so the two arrays must stay in the same order.
		return DeviceInfo.TimeUtils.evaluateToLong(ConversionFormulas.temperatureFormulas[selectedPos], value + 50)
				+ getResources().getStringArray(R.array.tempUnit)[Application
						.getAppPreferences().getInt("tempUnit", 0)];
	}

	/**
	 * A "/bikeList" status resends the summary list; a status containing "/bike/" records the
	 * followed airpair, which ScanReceiver checks before forwarding readings.
	 */
	private void processWatchStatuses() {
		for (String node : activeWatches) {
			String status = watchStatuses.get(node);
			if (status.equals("/bikeList")) {
				sendBikeList();
			} else if (status.contains("/bike/")) {
				// substring(6) drops the six-character "/bike/" prefix, so "/bike/AB12" stores
				// "AB12" for that node.
				String airpair = status.substring(6);
				watchPaths.put(node, airpair);
			}
		}
	}

	/**
	 * Builds one "airpair:name:status" entry per bike: 2 if any matching scan intent shows an
	 * alert, 0 if none timed out, otherwise 1.
	 */
	private void sendBikeList() {
		ArrayList<String> bikeList = new ArrayList<String>();
		for (Bike b : bikes) {
			String airpair = b.airpair;
			int status = 1;
			boolean alert = false;
			boolean timeout = false;

			// find sensors in current airpair
			ScanDataAnalyzer analyzer = new ScanDataAnalyzer();
			// Android Lollipop and later read intents from BikeScanner, older versions from
			// TireScanner; keys containing the airpair belong to that bike.
			for (String key : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? BikeScanner
					.getPendingIntents().keySet() : TireScanner.getIntents().keySet()) {
				if (key.indexOf(airpair) >= 0) {
					Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? BikeScanner
							.getPendingIntents().get(key) : TireScanner
							.getIntents().get(key);
					if (intent == null) continue;
					try {
						BikeSensor s = BikeSensor.getOneBy("macAddr", intent.getStringExtra("macAddr"));
						// Sensors not found or whose status is not 1 are skipped; on SQLException
						// the check is skipped and the intent is still analysed.
						if (s == null || s.status != 1) {
							continue;
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
						
					analyzer.setIntent(intent);
					altitudeOffset = Application.getAppPreferences().getBoolean("GAUGEPRESSURE", false) ? analyzer
							.calculateAltitudeOffset(Application.getAppPreferences()
									.getInt("ALTITUDE", 0))
							: 0;

					long timestamp = DeviceInfo.TimeUtils.currentTimeSeconds();
					// An intent whose last read is more than 90 seconds old marks the bike as
					// timed out, which gives status 1 unless an alert is also found.
					if ((intent.getLongExtra("lastreadtime", 0) + 90) < timestamp) {
						timeout = true;
					}

					if (analyzer.isOverheated() || analyzer.isLevel3()
							|| analyzer.isLevel2() || analyzer.isLevel1()
							|| analyzer.isLowBattery() || analyzer.isCategory2()) {
						alert = true;
						// The first alert ends the scan for this bike, since status 2 outranks
						// timeout.
						break;
					}
				}
			}
			if (alert) status = 2;
			else if (!timeout) status = 0;

			bikeList.add(b.airpair + ":" + b.name + ":" + status);
		}

		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/bikeList");
		putDataMapReq.getDataMap().putStringArrayList("/bikeList", bikeList);
		PendingResult<DataItemResult> pendingResult = Wearable.DataApi
				.putDataItem(googleApiClient, putDataMapReq.asPutDataRequest());

		pendingResult.setResultCallback(new ResultCallback<DataItemResult>() {
			@Override
			public void onResult(DataItemResult result) {
				if (!result.getStatus().isSuccess()) {
					Logger2.error(TAG, "Error sending bike list.");
				}
			}
		});

	}

	private void removeWatch(String searchKey) {
		watchTimestamps.remove(searchKey);
		watchStatuses.remove(searchKey);
		watchPaths.remove(searchKey);
		activeWatches.remove(searchKey);
	}

	/**
	 * Maps the analyser's battery percent to 1 to 4 bars: below 50 gives 1, 50 to 74 gives 2, 75
	 * to 99 gives 3, and 100 or more, or a null sensor, keeps 4.
	 */
	public int computeBatteryLevel(BikeSensor sensor) {
		int percent = 4;
		if (sensor == null) {
			percent = 4;
		} else {
			int batteryReading = sensor.btrReadLevel;

			// Readings above 100 are divided by 100 in place on the sensor, so 3000 becomes 30
			// before the percent lookup.
			if (batteryReading > 100)
				sensor.btrReadLevel = sensor.btrReadLevel / 100;

			int batteryLevelPercent = ScanDataAnalyzer.getBatteryLevelPercent(
					sensor.btrReadLevel, sensor.macAddr);
			if (batteryLevelPercent < 100) {
				if (batteryLevelPercent >= 75) {
					percent = 3;
				} else if (batteryLevelPercent >= 50) {
					percent = 2;
				} else {
					percent = 1;
				}
			}
		}
		return percent;
	}

	/**
	 * Does nothing while the client is disconnected; otherwise records the ride time and sends
	 * "airpair:name" on /isRiding to every connected node.
	 */
	public void notifyRiding(final String airpair, final String bikeName) {
		if (googleApiClient.isConnected()) {
			Logger2.wtf("wear", "driving " + bikeName);
			lastRideTime.put(airpair, DeviceInfo.TimeUtils.currentUnixTime());
			PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi
					.getConnectedNodes(googleApiClient);

			nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

						@Override
						public void onResult(NodeApi.GetConnectedNodesResult result) {
							if (result.getStatus().isSuccess()) {
								for (Node node : result.getNodes()) {
									Wearable.MessageApi.sendMessage(
											googleApiClient, node.getId(),
											"/isRiding",
											(airpair + ":"
													+ bikeName).getBytes());

								}
							} else {
								Log.wtf("wear",
										"Error "
												+ result.getStatus()
														.getStatusCode()
												+ ": "
												+ result.getStatus()
														.getStatusMessage());
							}
						}
					});

		}
	}

	/**
	 * With no current user the service stops. Otherwise it rebuilds sensorsByAirpair from storage
	 * and sends each sensor with ride false, then the bike list.
	 */
	public void loadBikes() {
		Logger2.info(TAG, "loadBikes");
		try {
			// LoadBikes
			if (User.getCurrentUser() != null) {
				bikes = Bike.listBy("email", User.getCurrentUser().email);
			} else {
				stopSelf();
				return;
			}

			sensorsByAirpair = new HashMap<String, List<BikeSensor>>();

			for (Bike bike : bikes) {
				List<BikeSensor> sensors = BikeSensor.listBy("airpair",
						bike.airpair);
				sensorsByAirpair.put(bike.airpair, sensors);

				for (final BikeSensor sensor : sensors) {
					// Each stored position is lowered by one here, and sendSensor and ScanReceiver
					// use the shifted value.
					sensor.tirePos = sensor.tirePos - 1;
					sendSensor(sensor, false);
				}
			}

			BTScanner.instance.broadcastSensorData();
			sendBikeList();

		} catch (Exception e) {
			e.printStackTrace();
			Logger2.writeExceptionLog(e);
		}
	}

	/**
	 * Writes the data item "/sensor/<airpair>/<pos>" whose string is
	 * "pos:status:lastRead:pressure:temperature:batteryBars", for example "0:1:<time>:32:25°:3".
	 */
	private void sendSensor(final BikeSensor sensor, boolean ride) {
		int pos = sensor.tirePos;

		PutDataMapRequest putDataMapReq = PutDataMapRequest
				.create("/sensor/" + sensor.airpair + "/" + pos);
		String data = "";
		int sensorStatus = sensor.status;
		if (ride && sensor.status == 1)
			sensorStatus = 7;
		referencePressure = Application.getAppPreferences().getFloat(sensor.macAddr + "REFERENCEPRESSURE", -1.0f);
		data = (sensor.tirePos + ":" + sensorStatus + ":" + sensor.btrReadOn
				+ ":" + formatPressure(sensor.pressure) + ":"
				+ formatTemperature(sensor.temprature) + ":" + computeBatteryLevel(sensor));

		putDataMapReq.getDataMap().putString("/sensor", data);
		PendingResult<DataItemResult> pendingResult = Wearable.DataApi
				.putDataItem(googleApiClient, putDataMapReq.asPutDataRequest());

		pendingResult.setResultCallback(new ResultCallback<DataItemResult>() {
			@Override
			public void onResult(DataItemResult result) {
				if (!result.getStatus().isSuccess()) {
					Logger2.error(TAG, "Error sending bike sensor "
							+ sensor.tirePos + ".");
				}
			}
		});

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so clients can only start this service and cannot bind to it.
		return null;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Get watch status
		Uri uri = Uri.parse("wear:" + "/watchStatus");
		Wearable.DataApi.getDataItems(googleApiClient, uri).setResultCallback(
				new ResultCallback<DataItemBuffer>() {
					@Override
					public void onResult(final DataItemBuffer dataItems) {

						if (dataItems.getStatus().isSuccess()) {
							for (Iterator<DataItem> i = dataItems.iterator(); i
									.hasNext();) {
								DataItem item = i.next();
								String nodePath = item.getUri().getHost();

								DataMapItem dataMapItem = DataMapItem
										.fromDataItem(item);
								Long nodeTimestamp = dataMapItem.getDataMap()
										.getLong("timestamp", 0);

								// Only process watches that synced recently
								if ((DeviceInfo.TimeUtils.currentUnixTime() - nodeTimestamp) <= 10) {
									watchTimestamps.put(nodePath, nodeTimestamp);
									watchStatuses.put(nodePath, dataMapItem
											.getDataMap().getString("status"));
									if (!activeWatches.contains(nodePath))
										activeWatches.add(nodePath);
								} else {
									removeWatch(nodePath);
								}
							}

							if (activeWatches.size() > 0) {
								// Activate watch
								loadBikes();
								processWatchStatuses();
							} else {
								Logger2.error(TAG, "No active watch.");
								stopSelf();
							}
						} else {
							Logger2.error(TAG, "Get watch status failed. "
									+ dataItems.getStatus().getStatusMessage());
							stopSelf();
						}
						// The buffer is closed on success and failure paths alike, after every
						// item has been read.
						dataItems.close();
					}
				});

		// The listener and receiver are registered right away, without waiting for the status
		// query; ScanReceiver ignores scans until watchPaths holds a followed airpair.
		Wearable.DataApi.addListener(googleApiClient, this);
		registerReceiver(receiver, new IntentFilter("com.norrarix.bike.scan"));
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Logger2.error(TAG,
				"Google api client connection failed. " + result.getErrorCode());
		stopSelf();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		Logger2.error(TAG, "Google api client connection suspended.");
		stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Wearable.API)
				.build();
		googleApiClient.connect();
		lastSyncTime = new HashMap<String, Long>();
		lastRideTime = new HashMap<String, Long>();
		watchTimestamps = new HashMap<String, Long>();
		watchStatuses = new HashMap<String, String>();
		watchPaths = new HashMap<String, String>();
		activeWatches = new ArrayList<String>();

		receiver = new ScanReceiver();
		instance = this;
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		if (dataEvents.getStatus().isSuccess()) {
			for (DataEvent event : dataEvents) {
				String uri = event.getDataItem().getUri().getPath();

				// Only process dataItems from /watchStatus
				if (uri.equals("/watchStatus")) {
					DataMapItem dataMapItem = DataMapItem.fromDataItem(event
							.getDataItem());
					String nodePath = dataMapItem.getUri().getHost();
					long nodeTimestamp = dataMapItem.getDataMap().getLong(
							"timestamp", 0);
					String nodeStatus = dataMapItem.getDataMap().getString(
							"status");

					// Only process watches that synced recently
					if ((DeviceInfo.TimeUtils.currentUnixTime() - nodeTimestamp) <= 10) {
						watchTimestamps.put(nodePath, nodeTimestamp);
						watchStatuses.put(nodePath, nodeStatus);
						if (!activeWatches.contains(nodePath))
							activeWatches.add(nodePath);
					} else {
						removeWatch(nodePath);
					}
				}
			}

			if (activeWatches.size() > 0) {
				// Process Watch Statuses
				processWatchStatuses();
			} else {
				Logger2.error(TAG, "No active watch.");
				stopSelf();
			}
		} else {
			Logger2.error(TAG, "Error receiving data in onDataChanged.");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is ignored.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Logger2.info(TAG, "onDestroy");
		googleApiClient.disconnect();

		// The receiver is only registered in onConnected, and unregisterReceiver throws when it
		// was never registered, so the exception is swallowed.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}
}
