/*
 * Shows the user's bikes as a grid on a connected MySpin head unit. It returns to Main when the
 * connection drops, either through the connection listener or the check in onResume. The grid is
 * rebuilt in onStart and on every reload broadcast. Focus events from the head unit's controller
 * go to WindowHelper, and a back-key release closes the screen. onResume registers the connection
 * listener, focus listener and reload receiver, and onPause removes all three.
 */
package com.norrarix.bike.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;
import com.norrarix.bike.R;
import com.norrarix.bike.WindowHelper;
import com.norrarix.bike.adapters.BikeAdapter2;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Logger2;

import java.sql.SQLException;

public class MainMySpin extends BaseActivity implements MySpinServerSDK.ConnectionStateListener,
		MySpinFocusControlListener {
	public static final String TAG = "MainMySpin";

	private BikeAdapter2 adapter;
	private GridView gridView;

	/**
	 * Last tapped grid position; it is restored as the selection 150 ms after each resume so focus
	 * returns to the same bike.
	 */
	private int selectedPosition = 0;

	/**
	 * Converts density-independent pixels using the current display metrics and truncates; for
	 * example, 150 dp at density 2.0 gives 300 px.
	 */
	public static int dpToPx(float dp, Context context) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
		return (int) px;
	}

	private void loadBikes() throws SQLException {
		this.adapter = new BikeAdapter2(this, R.layout.griditem_unit,
				Bike.listBy("email", user.email), true);
		this.gridView.setAdapter(adapter);
        // change layout params on the fly
        ViewGroup.LayoutParams params = this.gridView.getLayoutParams();
        // A single bike gets a one-column grid 150 dp wide. Zero or several bikes use a full-width
        // two-column grid.
        if (this.adapter.getCount() == 1) {
            params.width = MainMySpin.dpToPx(150, this);
            this.gridView.setLayoutParams(params);
            this.gridView.setNumColumns(1);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.gridView.setLayoutParams(params);
            this.gridView.setNumColumns(2);
        }
	}

	private IntentFilter createReloadFilter() {
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction("com.norrarix.bike.reload");
		return theFilter;
	}

	@Override
	public void onBackPressed() {
		// While connected, the back key does nothing; normal back navigation only runs after
		// disconnect.
		if (MySpinServerSDK.sharedInstance().isConnected()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onConnectionStateChanged(boolean isConnected) {
		Log.e("ConnectionChanged", String.valueOf(isConnected));
		// Only the disconnect case acts: it reopens Main and finishes this screen.
		if (!isConnected) {
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Application.getAppVersion() != null) {
			Intent i = new Intent(getActivity(), SensorsActivity.class);
			i.putExtra("airpair", Application.getAppVersion());
			startActivity(i);
		}

		setContentView(R.layout.activity_bikelist_myspin);

		gridView = (GridView) findViewById(R.id.bikeListGridView);
		TextView emptyText = (TextView) findViewById(R.id.empty_list_view);

		try {
			String text;
			// With no current user, or a user who accepted the terms, the grid shows the
			// empty-list text. A user who has not accepted sees the license text instead.
			if (User.getCurrentUser() == null
					|| Application
							.getAppPreferences()
							.getBoolean(
									User.getCurrentUser().email
											+ "TCAGREEMENT",
									false)) {
				text = getString(R.string.text_myspin_empty);
			} else {
				text = getString(R.string.text_myspin_license);
			}
			emptyText.setText(text);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The grid shows this text automatically whenever the adapter has no items.
		gridView.setEmptyView(emptyText);
	}

	@Override
	public void onFocusControlEvent(MySpinFocusControlEvent mySpinFocusEvent) {
		// Only the back-key release finishes the screen. Every other event, including the back key
		// going down, goes to WindowHelper.
		if (mySpinFocusEvent.getAction() == KeyEvent.ACTION_UP
				&& mySpinFocusEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			WindowHelper.handleFocusEvent(mySpinFocusEvent,
					getWindow());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the receiver and both SDK listeners that onResume registered.
		unregisterReceiver(reloadReceiver);
		MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(
				this);
		MySpinServerSDK.sharedInstance().removeFocusControlListener();
	}

	@Override
	public void onResume() {

		super.onResume();

        MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
		MySpinServerSDK.sharedInstance().setFocusControlListener(this);

		Handler h = new Handler();
		// Window preparation and the selection restore run 150 ms after resume.
		h.postDelayed(new Runnable() {
			public void run() {

                WindowHelper.prepareWindow(getWindow());
                gridView.setSelection(selectedPosition);
			}
		}, 150);

		// If the session ended while the screen was away, Main is reopened. The receiver is still
		// registered below so the following onPause can unregister it.
		if (!MySpinServerSDK.sharedInstance().isConnected()) {
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
			finish();
		}
		registerReceiver(reloadReceiver, createReloadFilter());
	}

	@Override
	public void onStart() {
		super.onStart();
		MySpinServerSDK.sharedInstance().registerApplication(this.getApplication());
		 
		// Bikes load only when the base activity has a user. The click listener is set on every
		// start and records the position before opening SensorsActivity.
		if (this.user != null) {
			try {
				this.loadBikes();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				selectedPosition = position;

				Intent i = new Intent(getActivity(), SensorsActivity.class);
				BikeAdapter2.ViewHolder viewHolder = (BikeAdapter2.ViewHolder) view
						.getTag();
				i.putExtra("airpair", viewHolder.airPair);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Rebuilds the grid on the UI thread for each reload broadcast; unlike Main, there is no
	 * spinner to stop.
	 */
	private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				MainMySpin.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("MySpin Share", "Informed!");
						try {
							loadBikes();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception ex) {
				Logger2.writeExceptionLog(ex);
				ex.printStackTrace();
			}
		}
	};
}
