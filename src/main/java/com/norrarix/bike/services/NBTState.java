package com.norrarix.bike.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.norrarix.bike.R;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;

/**
 * Reacts to a Bluetooth adapter state passed in the start intent's extras. On or turning on starts
 * FoboService when a user exists; any other state stops it and posts a notification that opens the
 * system request to enable Bluetooth.
 */
public class NBTState extends Service {

	private NotificationManager notificationManager;

	// bt state handler.
	private void handleBluetoothState(Bundle extras) {
		// A missing EXTRA_STATE reads as 0, which matches neither state below, so the
		// stop-and-notify branch runs.
		int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
		if (state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_ON) {
			try {
				// During STATE_TURNING_ON the adapter may not report enabled yet, and then nothing
				// starts.
				if (DeviceInfo.isBluetoothEnabled() && User.getCurrentUser() != null) {
					DeviceInfo.ServiceUtils.startFoboService();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			DeviceInfo.ServiceUtils.stopFoboService();
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String title = Application.getStringRes(R.string.app_name);
			String message = Application.getStringRes(R.string.msg_disabledBle);
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.putExtras(extras);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder notificationBuilder = new Notification.Builder(this)
					.setContentTitle(title)
					.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(true)
					.setContentText(message)
					.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);
			notificationBuilder.setContentIntent(pendingIntent);
			// The id comes from the message's hash plus 130, so repeated off events with the same
			// text replace one notification instead of stacking.
			notificationManager.notify(message.hashCode() + 130, notificationBuilder.getNotification());
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// In the background with no app context, the database is set up here, before
		// handleBluetoothState looks up the current user.
		if (!DeviceInfo.ServiceUtils.isScreenActiveUnlocked() && Application.getAppContext() == null) {
			Application.setAppContext(this);
			Application.setupDatabase();
		}
		// A null intent or one without extras is ignored.
		if (intent != null && intent.getExtras() != null)
			handleBluetoothState(intent.getExtras());
		return super.onStartCommand(intent, flags, startId);
	}
}
