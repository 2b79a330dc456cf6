/*
 * Keeps the app's background work alive as a foreground service with an ongoing notification. The
 * notification's Disable action broadcasts "stopfobobikeservice", and stopReceiver then shuts
 * everything down and kills the process. A Runnable on a Handler acts as a watchdog every 5 s. It
 * checks the user and bikes, keeps BTScanner running and scanning, and restarts a scan that has
 * gone stale. It also starts AlarmMng and WearService, and starts or stops OverlayService by
 * preference. onStartCommand starts the same set of services.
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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.norrarix.bike.R;
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.ble.BikeScanner;
import com.norrarix.bike.ble.TireScanner;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;

import java.sql.SQLException;

public class FoboService extends Service {

	/**
	 * Set at the end of onCreate and cleared in onDestroy.
	 */
	public static FoboService instance;
	private NotificationManager notificationManager;
	private Notification.Builder notificationBuilder;
	private Handler handler;
	private Runnable periodicCheck;
	private BroadcastReceiver stopReceiver;

	public void startForegroundNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The builder and the channel must use the same id; creating a channel that already
			// exists does nothing, so this can run on every onCreate.
			notificationBuilder = new Notification.Builder(this, "com.norrarix.bike1");
			NotificationChannel notificationChannel = new NotificationChannel("com.norrarix.bike1", "FOBO Bike", NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
		} else
			notificationBuilder = new Notification.Builder(this);

		Intent notificationIntent = new Intent(this, Main.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing Main to the front instead of stacking a new
		// one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// This implicit action matches the filter stopReceiver is registered with in onCreate.
		Intent intentStop = new Intent("stopfobobikeservice");
		PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 0, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.addAction(R.mipmap.ic_notification_disable, "Disable", pendingIntentStop);
		notificationBuilder.setContentIntent(intent);
		notificationBuilder.setContentText("Running...").setContentTitle("Fobo Bike Service");
		notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_notification_icon);

		// Notification id 501 makes the service foreground while onCreate runs.
		startForeground(501, notificationBuilder.build());
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!DeviceInfo.ServiceUtils.isScreenActiveUnlocked() && Application.getAppContext() == null) {
			Application.setAppContext(this);
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		startForegroundNotification();

		// After stopping itself, it stops the sibling services only when the screen is not
		// active-unlocked or there is no user. It then removes the watchdog, unregisters itself,
		// cancels AlarmMng notifications and kills the process.
		stopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stopForeground(true);
				stopSelf();
				try {
					if (!DeviceInfo.ServiceUtils.isScreenActiveUnlocked() || User.getCurrentUser() == null) {
						DeviceInfo.ServiceUtils.stopServiceOf(AlarmMng.class);
						DeviceInfo.ServiceUtils.stopServiceOf(BTScanner.class);
						DeviceInfo.ServiceUtils.stopServiceOf(WearService.class);
						DeviceInfo.ServiceUtils.stopServiceOf(OverlayService.class);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (periodicCheck != null)
					handler.removeCallbacks(periodicCheck);
				unregisterReceiver(stopReceiver);
				AlarmMng.cancelNotifications();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};

		registerReceiver(stopReceiver, new IntentFilter("stopfobobikeservice"));

		// With no looper argument, this Handler uses the looper of the thread running onCreate, so
		// every check runs there.
		handler = new Handler();
		periodicCheck = new Runnable() {
			@Override
			public void run() {
				try {
					if (User.getCurrentUser() != null) {
						// With the screen not active-unlocked and no bikes stored for the user's
						// email, the service stops. The return skips the repost, which ends the
						// loop.
						if (!DeviceInfo.ServiceUtils.isScreenActiveUnlocked() && Bike.listBy("email", User.getCurrentUser().email).size() <= 0) {
							Log.e("Stop service", "Bike size 0");
							stopForeground(true);
							stopSelf();
							return;
						}

						// BTScanner starts asynchronously, so instance can still be null on this
						// pass; the next pass 5 s later picks it up.
						DeviceInfo.ServiceUtils.startServiceIfNeeded(BTScanner.class);

						if (BTScanner.instance != null) {
							if (!BTScanner.instance.isScanning())
								BTScanner.instance.initScanCallback();

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// 30 * 4 = 120 is compared with currentUnixTime. With now = 1000,
								// a time of 1121 triggers a restart and 1120 does not. stopScan
								// comes first because startScan refuses while scanning.
								if (BikeScanner.now + 30 * 4 < DeviceInfo.TimeUtils.currentUnixTime()) {
									Logger2.info("Scan", "2 minutes no data, restart scanning.");
									BTScanner.instance.stopScan();
									BTScanner.instance.initScanCallback();
								}
							} else {
								if (TireScanner.scanTime + 30 * 4 < DeviceInfo.TimeUtils.currentUnixTime()) {
									Logger2.info("Scan", "2 minutes no data, restart scanning.");
									BTScanner.instance.stopScan();
									BTScanner.instance.initScanCallback();
								}
							}
						}

						DeviceInfo.ServiceUtils.startServiceIfNeeded(AlarmMng.class);
						DeviceInfo.ServiceUtils.startServiceIfNeeded(WearService.class);

						// The preference is read on every pass, so toggling it takes effect within
						// about 5 s.
						if (Application.getDefaultPreferences().getBoolean("ISOVERLAYSERVICEENABLED", false))
							DeviceInfo.ServiceUtils.startServiceIfNeeded(OverlayService.class);
						else
							DeviceInfo.ServiceUtils.stopServiceOf(OverlayService.class);
					} else {
						Log.e("Stop service", "User Null");
						stopForeground(true);
						stopSelf();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger2.writeExceptionLog(e);
				}
				// Reposted even after an exception, so one failing pass does not end the loop.
				handler.postDelayed(periodicCheck, 5000);
			}
		};
		handler.post(periodicCheck);
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		// Removing the pending Runnable stops the watchdog from running against a destroyed
		// service.
		handler.removeCallbacks(periodicCheck);
		unregisterReceiver(stopReceiver);
		try {
			if (!DeviceInfo.ServiceUtils.isScreenActiveUnlocked() || User.getCurrentUser() == null) {
				DeviceInfo.ServiceUtils.stopServiceOf(AlarmMng.class);
				DeviceInfo.ServiceUtils.stopServiceOf(BTScanner.class);
				DeviceInfo.ServiceUtils.stopServiceOf(WearService.class);
				DeviceInfo.ServiceUtils.stopServiceOf(OverlayService.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!DeviceInfo.ServiceUtils.isScreenActiveUnlocked() && Application.getAppContext() == null) {
			Application.setAppContext(this);
		}
		DeviceInfo.ServiceUtils.startServiceIfNeeded(BTScanner.class);
		DeviceInfo.ServiceUtils.startServiceIfNeeded(AlarmMng.class);
		DeviceInfo.ServiceUtils.startServiceIfNeeded(WearService.class);
		if (Application.getDefaultPreferences().getBoolean("ISOVERLAYSERVICEENABLED", false))
			DeviceInfo.ServiceUtils.startServiceIfNeeded(OverlayService.class);
		else
			DeviceInfo.ServiceUtils.stopServiceOf(OverlayService.class);
		// The system recreates this service after killing it; the intent is not read here, so a
		// null one is harmless.
		return START_STICKY;
	}

}
