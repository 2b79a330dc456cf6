/*
 * Shows the tire sensors of the bike whose airpair arrives in the launching intent. onStart
 * rebuilds one text row per labelled tire position from the stored sensors. While the screen is
 * resumed, a receiver for the scan broadcast rewrites the matching row with live values. Both
 * paths go through showReading, which converts pressure and temperature to the units chosen in the
 * preferences.
 */
package com.norrarix.bike.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrarix.bike.R;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.ConversionFormulas;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.ScanDataAnalyzer;

/**
 * One bike's tire positions, each with its sensor's status and last pressure, temperature and
 * battery in the chosen units, updated from the scan broadcasts for this bike.
 */
public class SensorsActivity extends BaseActivity {
	public static final String TAG = "SensorsActivity";

	private String airpair;
	private String[] labels;
	/**
	 * Holds one row per tire position, 0 to 3. A null entry means the position has no label or no
	 * sensor, and scan results for it are dropped.
	 */
	private final TextView[] rows = new TextView[4];

	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast is ignored unless it names this bike, carries a position from 0 to 3
			// that has a row, and includes a pressure.
			int position = intent.getIntExtra("position", -1);
			if (!airpair.equals(intent.getStringExtra("airpair")) || position < 0 || position > 3
					|| rows[position] == null || !intent.hasExtra("pressure")) {
				return;
			}
			ScanDataAnalyzer analyzer = new ScanDataAnalyzer();
			analyzer.setIntent(intent);
			// A live reading always shows the second status text. A missing temperature defaults
			// to 50, which with the +50 offset means zero.
			showReading(position, getResources().getStringArray(R.array.sensorStatus)[1],
					intent.getIntExtra("pressure", 0), intent.getIntExtra("temperature", 50),
					analyzer.getBatteryPercent());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensors);
		Application.setAppContext(this);
		airpair = getIntent().getStringExtra("airpair");
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			Bike bike = Bike.getOneBy(false, true, "airpair", airpair, "email", user.email);
			((TextView) findViewById(R.id.bike_name)).setText(bike.name);
			getActionBar().setTitle(bike.name);
			labels = Application.getStringArray("tirePosLabel" + bike.type);
			LinearLayout list = (LinearLayout) findViewById(R.id.sensorList);
			// Keeps the first child and drops the rows of any earlier start, so returning to the
			// screen does not list them twice.
			list.removeViews(1, list.getChildCount() - 1);
			String[] statuses = getResources().getStringArray(R.array.sensorStatus);
			for (BikeSensor sensor : BikeSensor.listBy(false, true, "airpair", airpair, "email", user.email)) {
				// tirePos counts from 1 and the arrays from 0, so tirePos 1 uses labels[0] and
				// rows[0].
				int position = sensor.tirePos - 1;
				// An empty label marks a position this bike type does not have, and its sensor
				// gets no row.
				if (labels[position].isEmpty()) {
					continue;
				}
				rows[position] = new TextView(this);
				rows[position].setPadding(0, 24, 0, 24);
				list.addView(rows[position]);
				// Stored temperatures lack the offset that the broadcast carries, so 50 is added
				// to show both the same way.
				showReading(position, statuses[sensor.status], sensor.pressure, sensor.temprature + 50,
						ScanDataAnalyzer.getBatteryLevelPercent(sensor.btrReadLevel, sensor.macAddr));
			}
		} catch (Exception e) {
			Logger2.writeExceptionLog(e);
		}
	}

	/**
	 * temperature carries the sensors' +50 offset, as the scan broadcast does.
	 */
	private void showReading(int position, String status, int pressure, int temperature, int battery) {
		int pressureUnit = Application.getAppPreferences().getInt("pressureUnit", 0);
		int tempUnit = Application.getAppPreferences().getInt("tempUnit", 0);
		// Pressures of 10 or less show as "0". Unit 0 shows the stored integer as is, so 230 stays
		// "230". Other units evaluate that unit's formula on the value and show two decimals.
		String shownPressure = pressure <= 10 ? "0" : pressureUnit == 0 ? String.valueOf(pressure) : String.format("%.2f",
				DeviceInfo.TimeUtils.evaluateToFloat(ConversionFormulas.unitIdentityFormulas[pressureUnit], pressure));
		// The unit preference indexes both the formula arrays and the unit-name arrays, so their
		// orders must match.
		rows[position].setText(labels[position] + ": " + status + "\n"
				+ shownPressure + " " + getResources().getStringArray(R.array.pressureUnit)[pressureUnit] + "   "
				+ DeviceInfo.TimeUtils.evaluateToLong(ConversionFormulas.temperatureFormulas[tempUnit], temperature)
				+ getResources().getStringArray(R.array.tempUnit)[tempUnit] + "   " + battery + "%");
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(scanReceiver, new IntentFilter("com.norrarix.bike.scan"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so scan broadcasts only reach the screen while
		// it is resumed.
		unregisterReceiver(scanReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_sensors, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Edit opens BikeSettings and share opens ShareList, both with this bike's airpair; any
		// other item goes to the base class.
		Class<?> screen = item.getItemId() == R.id.sensors_edit ? BikeSettings.class
				: item.getItemId() == R.id.sensors_share ? ShareList.class : null;
		if (screen == null) {
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(this, screen).putExtra("airpair", airpair));
		return true;
	}
}
