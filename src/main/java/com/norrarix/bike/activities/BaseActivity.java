/*
 * A base Activity that, on each start, opens the database, checks location and storage
 * permissions, handles night-mode screen dimming from sunrise and sunset times, and checks for a
 * signed-in user. Static byte and version helpers sit alongside. The static current field and the
 * sync receiver are tied to onResume and onPause, and each of those pairs must stay matched. The
 * handler is created in onStart and cleared in onStop, so scheduled dimming callbacks run only
 * between those two calls. Sun times are computed from a single network location fix and saved to
 * preferences, so later starts on the same day can reuse them.
 */
package com.norrarix.bike.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.solar.calc.SunCalc;
import com.solar.calc.event.SunEvent;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.norrarix.bike.R;
import com.norrarix.bike.data.User;
import com.norrarix.bike.dialogs.MessageDialogs;
import com.norrarix.bike.internet.CloudSyncTask;
import com.norrarix.bike.services.FoboService;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BaseActivity extends Activity {
	/**
	 * Points at the resumed instance from onResume and is set back to null in onPause, so it is
	 * non-null only while a BaseActivity is resumed.
	 */
	public static BaseActivity current;
	/**
	 * Set by the first back press on Main or Login and cleared two seconds later; a second press
	 * inside that window sends the user to the home screen.
	 */
	private boolean exitPending = false;
	/**
	 * Loaded in onStart; Login returns before loading it, so it stays null there.
	 */
	protected User user;
	private LocationManager locationManager;
	/**
	 * Replaced with a new Handler on every onStart; every runnable posted by
	 * scheduleNightModeSwitch lives on it.
	 */
	private Handler handler;

	/**
	 * A relogin action opens the unauthorized dialog, whose button goes to Login; any other
	 * action, which with this filter can only be sync, runs CloudSyncTask. Exceptions are logged
	 * and not rethrown.
	 */
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("com.norrarix.bike.relogin")) {
					MessageDialogs.showMessage(R.string.title_unauth, R.string.msg_unAuth, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							redirectToLogin();
						}
					});
				} else {
					CloudSyncTask.run();
				}

			} catch (Exception e) {
				Logger2.writeExceptionLog(e);
				e.printStackTrace();
			}

		}
	};

	/**
	 * A new filter is built on each onResume registration and covers only the two actions the
	 * receiver handles.
	 */
	private IntentFilter createSyncFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norrarix.bike.sync");
		intentFilter.addAction("com.norrarix.bike.relogin");
		return intentFilter;

	}

	/**
	 * Writes two uppercase hex digits per byte, with negative bytes shown as their unsigned value;
	 * for example {0x0A, -1} gives "0AFF", and an empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte element : bytes) {
			result.append(String.format("%02X", element));
		}
		return result.toString();
	}

	/**
	 * Changes only this activity's window, so other activities keep their own brightness.
	 */
	public void setScreenDimmed(boolean isDimmed) {
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// No override hands brightness back to the system setting; 0.15 is a fixed dim level.
		layout.screenBrightness = isDimmed ? 0.15f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(layout);
	}

	// Dims the screen outside daylight and reschedules itself at sunrise, sunset or the next midnight
	private void scheduleNightModeSwitch(final Calendar startTime, final Calendar endTime) {
		// Worked example with sunrise 06:00 and sunset 20:00: at 04:00 the screen dims and this
		// runs again two hours later; at 12:00 it undims and runs again at 20:00; at 21:30 it dims
		// and waits 2.5 hours for midnight, where requestSunTimes fetches the next day's times
		// instead of reusing these.
		final Calendar now = new GregorianCalendar();
		if (now.before(startTime)) {
			setScreenDimmed(true);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleNightModeSwitch(startTime, endTime);
				}
			}, startTime.getTimeInMillis() - now.getTimeInMillis());
		} else if (now.before(startTime) || !now.before(endTime)) {
			setScreenDimmed(true);

			// Midnight is found by cloning now, adding one day and zeroing every time field below
			// the hour.
			Calendar endOfDayCal = (Calendar) now.clone();
			endOfDayCal.add(Calendar.DATE, 1);
			endOfDayCal.set(Calendar.HOUR_OF_DAY, 0);
			endOfDayCal.set(Calendar.MINUTE, 0);
			endOfDayCal.set(Calendar.SECOND, 0);
			endOfDayCal.set(Calendar.MILLISECOND, 0);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestSunTimes();
				}
			}, endOfDayCal.getTimeInMillis() - now.getTimeInMillis());

		} else {
			setScreenDimmed(false);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleNightModeSwitch(startTime, endTime);
				}
			}, endTime.getTimeInMillis() - now.getTimeInMillis());

		}
	}

	protected Activity getActivity() {
		return BaseActivity.this;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestSunTimes() {

		// Fetched lazily and kept for later calls.
		if (locationManager == null) {
			locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		}

		// Below Marshmallow the permission is granted at install time. Otherwise a denied
		// permission triggers request code 4 and nothing is scheduled; onRequestPermissionsResult
		// calls this method again once the permission is granted.
		if (isAtLeastMarshmallow() && ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(getActivity(),
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 4);
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				Toast.makeText(getActivity(), R.string.msg_permission_location_auto_night_mode_needed,
						Toast.LENGTH_LONG).show();
			}

		} else {
			// Asks for one network-provider fix; with a null looper the callback is delivered on
			// the calling thread's looper.
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					double longitude = location.getLongitude();
					double latitude = location.getLatitude();
					// If SunCalc returns no SUNRISE or SUNSET event, the matching value stays at
					// the current time.
					Calendar rise = new GregorianCalendar();
					Calendar set = new GregorianCalendar();
					Calendar date = new GregorianCalendar();
					// Truncated to local midnight so the events are computed for today.
					date.set(Calendar.HOUR_OF_DAY, 0);
					date.set(Calendar.MINUTE, 0);
					date.set(Calendar.SECOND, 0);
					date.set(Calendar.MILLISECOND, 0);

					for (SunEvent event : SunCalc.calculateEvents(date, latitude, longitude)) {
						Logger2.error("SunCalc", "Event : " + event.getType());
						Logger2.error("SunCalc", "    start at : " + event.getStart().getTime().toString() + " angle : "
								+ event.getStartAngle());
						Logger2.error("SunCalc", "    end at   : " + event.getEnd().getTime().toString() + " angle : "
								+ event.getEndAngle());
						Logger2.error("SunCalc", "===========================================");
						if (event.getType().equals(SunEvent.EventType.SUNRISE)) {
							// The event's end time is used, and it is saved so that onStart can
							// reuse it later the same day without another fix.
							rise = event.getEnd();
							Application.getPreferencesEditor().putLong("SUNRISETIME", rise.getTimeInMillis()).commit();
						} else if (event.getType().equals(SunEvent.EventType.SUNSET)) {
							set = event.getEnd();
							Application.getPreferencesEditor().putLong("SUNSETTIME", set.getTimeInMillis()).commit();
						}
					}
					scheduleNightModeSwitch(rise, set);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

			}, null);
		}
	}

	// Packs each value as a little-endian short into a 12-byte buffer
	public static byte[] toShortBytes(long[] data) {
		// The 12 bytes hold up to six values, and slots past data.length stay zero. Each value is
		// rounded, narrowed to its low 16 bits and written low byte first; for example 300
		// (0x012C) becomes 0x2C, 0x01 at offset i*2.
		byte[] ret = new byte[12];
		for (int i = 0; i < data.length; i++) {
			short r = Integer.valueOf(Math.round(data[i])).shortValue();
			byte[] y = reverseBytes(ByteBuffer.allocate(2).putShort(r).array());
			System.arraycopy(y, 0, ret, i * 2, 2);
		}

		return ret;
	}

	/**
	 * Reverses the array in place and returns that same array; for an odd length the middle byte
	 * stays where it is.
	 */
	public static byte[] reverseBytes(byte[] data) {
		for (int i = 0; i < data.length / 2; i++) {
			byte temp = data[i];
			data[i] = data[data.length - i - 1];
			data[data.length - i - 1] = temp;
		}
		return data;
	}

	/**
	 * Keeps only bytes above 32, so spaces, control bytes and bytes at 0x80 or above, which are
	 * negative in Java, are dropped; {'A', ' ', 'B'} gives "AB".
	 */
	public static String printableChars(byte[] data) {
		StringBuilder result = new StringBuilder(data.length);
		for (int i = 0; i < data.length; i++) {
			if (data[i] > 32) {
				result.append((char) data[i]);
			}
		}
		return result.toString();
	}

	public static boolean isAtLeastMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isAtLeastNougat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isAtLeastOreo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Either provider counts, and an exception from a provider query is treated as that provider
	 * being off.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ignored) {
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ignored) {
		}
		return gps_enabled || network_enabled;
	}

	/**
	 * Both Bluetooth Low Energy support and Bluetooth being switched on are required.
	 */
	protected boolean isAppReady() {
		return DeviceInfo.hasBleFeature() && DeviceInfo.isBluetoothEnabled();
	}

	/**
	 * finish() removes this screen, so Back from Login does not return to it.
	 */
	protected void redirectToLogin() {
		startActivity(new Intent(BaseActivity.this, Login.class));
		finish();
	}

	@Override
	public void onBackPressed() {
		// The double-press exit applies only to Main and Login; every other activity uses the
		// default Back behaviour.
		if (BaseActivity.this instanceof Main || BaseActivity.this instanceof Login) {
			// 2 times back pressed to exit
			if (exitPending) {
				// A home intent puts the task in the background without finishing this activity.
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				return;
			}
			exitPending = true;
			Toast.makeText(BaseActivity.this, getString(R.string.msg_backpress), Toast.LENGTH_SHORT).show();

			// The flag resets after 2000 ms, so the second press must come within two seconds.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					exitPending = false;
				}
			}, 2 * 1000);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		current = null;
		Log.e("Activity", "On Pause");

		// Unregistering here matches the registration in onResume, and one call without the other
		// would break the pairing.
		unregisterReceiver(syncReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 4, from requestSunTimes, is acted on here; codes 1 and 3 from onStart get no
		// follow-up.
		if (requestCode == 4 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			requestSunTimes();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		current = BaseActivity.this;
		Application.setAppContext(this);
		Log.e("ON Resume", "ON RESUME");

		// The service is started only when no instance exists; from Oreo on it must be started as
		// a foreground service.
		if (FoboService.instance == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this, FoboService.class));
			} else {
				startService(new Intent(this, FoboService.class));
			}
		}

		// On API 33 and up the receiver is registered as not exported, so only broadcasts from
		// within the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(syncReceiver, createSyncFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(syncReceiver, createSyncFilter());
		}
	}

	/**
	 * Compares the day of year and the year, so the same day in different years does not match.
	 */
	private boolean isSameDay(Calendar now, Calendar start) {
		return now.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR)
				&& now.get(Calendar.YEAR) == start.get(Calendar.YEAR);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, before any permission or user check.
		Application.setupDatabase();
		handler = new Handler();
		// Each of the three checks that follow either hands over to WarningActivity while a mySpin
		// connection is active, or asks the user directly when there is none.
		if (isAtLeastMarshmallow() && (!(BaseActivity.this instanceof Main) || !(BaseActivity.this instanceof Login))) {

			if (ContextCompat.checkSelfPermission(BaseActivity.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
				// Replaces this screen with WarningActivity, passing text under "mySpin", and ends
				// onStart early, which skips night mode and the user check; WarningActivity itself
				// is excluded so it does not reopen itself.
				if (MySpinServerSDK.sharedInstance().isConnected()
						&& !(BaseActivity.this instanceof WarningActivity)) {
					Intent intent = new Intent(BaseActivity.this, WarningActivity.class);
					Bundle bundle = new Bundle(1);
					bundle.putString("mySpin", getString(R.string.text_permission));
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					return;
				}
				if (!MySpinServerSDK.sharedInstance().isConnected()) {
					// Request code 1 is not handled in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(BaseActivity.this,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							1);
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
						Toast.makeText(BaseActivity.this, R.string.msg_permission_location_needed, Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			if (ContextCompat.checkSelfPermission(BaseActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				if (MySpinServerSDK.sharedInstance().isConnected()
						&& !(BaseActivity.this instanceof WarningActivity)) {
					Intent intent = new Intent(BaseActivity.this, WarningActivity.class);
					Bundle bundle = new Bundle(1);
					bundle.putString("mySpin", getString(R.string.text_permission));
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					return;
				}
				if (!MySpinServerSDK.sharedInstance().isConnected()) {
					// Request code 3 is likewise not followed up after the result.
					ActivityCompat.requestPermissions(BaseActivity.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							3);
					if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Toast.makeText(BaseActivity.this, R.string.msg_permission_write_external_storage_needed,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			if (!isLocationEnabled(BaseActivity.this)) {
				if (MySpinServerSDK.sharedInstance().isConnected()
						&& !(BaseActivity.this instanceof WarningActivity)) {
					Intent intent = new Intent(BaseActivity.this, WarningActivity.class);
					Bundle bundle = new Bundle(1);
					bundle.putString("mySpin", getString(R.string.text_permission));
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					return;
				}
				if (!MySpinServerSDK.sharedInstance().isConnected()) {
					Toast.makeText(BaseActivity.this, R.string.msg_turn_on_location, Toast.LENGTH_LONG).show();
					// These flags open location settings as a fresh task that clears the existing
					// one.
					Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(settingsIntent);
				}
			}

		}

		// The enable flag is read from the default preferences, while the sun times are read from
		// the app preferences that requestSunTimes writes to. A missing time reads as -1, which is
		// not today, so a new fix is requested.
		if (Application.getDefaultPreferences().getBoolean("ISAUTONIGHTMODEENABLED", false)) {
			long sunRise = Application.getAppPreferences().getLong("SUNRISETIME", -1);
			long sunSet = Application.getAppPreferences().getLong("SUNSETTIME", -1);

			Calendar now = new GregorianCalendar();
			Calendar startOfDayCal = new GregorianCalendar();
			startOfDayCal.setTimeInMillis(sunRise);

			Calendar endOfDayCal = new GregorianCalendar();
			endOfDayCal.setTimeInMillis(sunSet);

			// Only the stored sunrise date is checked; if it is today, both stored times are
			// reused without a location fix.
			if (isSameDay(now, startOfDayCal)) {
				scheduleNightModeSwitch(startOfDayCal, endOfDayCal);
			} else {
				if (!isLocationEnabled(BaseActivity.this)) {
					Toast.makeText(BaseActivity.this, R.string.msg_turn_on_location_auto_night_mode, Toast.LENGTH_LONG)
							.show();
					Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(settingsIntent);
				} else {
					requestSunTimes();
				}
			}
		} else {
			setScreenDimmed(false);
		}

		try {

			// An exact class match keeps Login from redirecting to itself; subclasses of Login
			// still run the user check.
			if (getClass() == Login.class) {
				return;
			}
			user = User.getCurrentUser();
			// WarningActivity may stay open without a user.
			if (user == null && !(BaseActivity.this instanceof WarningActivity)) {
				redirectToLogin();
			}
		} catch (SQLException e) {
			// On a database error the failure is only logged, and user keeps whatever value it had
			// before.
			Logger2.writeExceptionLog(e);
			e.printStackTrace();
		}

	}

	@Override
	public void onStop() {
		// Drops every pending night-mode callback; handler is created again in onStart.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}



}
