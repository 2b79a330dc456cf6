/*
 * Connects a GoogleApiClient with the location API. Once connected, it requests fused location
 * updates delivered as broadcasts to LUBroadcast through a PendingIntent. On destroy, it removes
 * those updates with an equal PendingIntent and disconnects.
 */
package com.norrarix.bike.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.norrarix.bike.receivers.LUBroadcast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationWatch extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	protected static final String TAG = LocationWatch.class.getSimpleName();
	private GoogleApiClient apiClient;
	private HandlerThread thread;

	/**
	 * A freshly built intent with the same component, package and request code 2 equals the one
	 * used to register, which lets onDestroy remove the request.
	 */
	private PendingIntent createLocationIntent() {

		Intent intent = new Intent(this, LUBroadcast.class);
		intent.setPackage(getPackageName());

		return PendingIntent.getBroadcast(this, 2, intent, 0);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onConnected(Bundle arg0) {

		LocationRequest locationRequest = new LocationRequest();
		// Asks for updates about every 60,000 ms, only after at least 500 m of movement, at
		// balanced power.
		locationRequest.setInterval(60 * 1000).setSmallestDisplacement(500f).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, createLocationIntent());
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onCreate() {

		thread = new HandlerThread("LocationAware", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		apiClient.connect();
	}

	@Override
	public void onDestroy()
	{
		// Updates exist only if onConnected ran, so removal is skipped when not connected.
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, createLocationIntent());
			apiClient.disconnect();
		}
		thread.quit();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
}
