/*
 * Shows the signed-in user's bikes as a list on the phone. It hands off to MainMySpin whenever a
 * MySpin head unit is connected, both at creation and shortly after each resume. onResume and
 * onPause are paired: resume registers the MySpin connection listener, the reload broadcast
 * receiver and a repeating 3-second adapter redraw, and pause removes all three. Bike rows come
 * from Bike.listBy on the user's email, and each "com.norrarix.bike.reload" broadcast rebuilds the
 * adapter and stops the swipe-refresh spinner. Deleting a bike runs through the context menu, a
 * confirmation dialog and removeBike, which clears the cropped image and the stored record before
 * reloading.
 */
package com.norrarix.bike.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.norrarix.bike.R;
import com.norrarix.bike.adapters.BikeAdapter2;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.User;
import com.norrarix.bike.dialogs.BrandChooserDialog;
import com.norrarix.bike.dialogs.ConfirmDialogs;
import com.norrarix.bike.dialogs.MessageDialogs;
import com.norrarix.bike.internet.CloudSyncTask;
import com.norrarix.bike.internet.ProfileUpdateTask;
import com.norrarix.bike.services.BTScanner;
import com.norrarix.bike.services.OverlayService;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.CroppedImage;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class Main extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, MySpinServerSDK.ConnectionStateListener {
	public static final String TAG = "Main";

	/**
	 * Kept from onCreateOptionsMenu so connection changes can hide or show the add and settings
	 * items later; it is null until the menu is first built, which onConnectionStateChanged checks
	 * before use.
	 */
	private Menu optionsMenu;
	private BikeAdapter2 adapter;
	private ListView bikeList;
	private TextView emptyView;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Last state reported by the MySpin listener; onCreateOptionsMenu reads it so a menu built
	 * after a connection still hides the same items.
	 */
	private boolean connected = false;

	/**
	 * Walks every running service that ActivityManager reports (Integer.MAX_VALUE means no cap)
	 * and matches on the fully qualified class name; returns false when none matches.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void showBrandChooser() {
		new BrandChooserDialog().show(getFragmentManager(), "brandChooser");
	}

	/**
	 * Returns true only when no sensor paired under this airpair is busy, so an empty list yields
	 * true. Any exception during the lookup or scan yields false, so a failed read counts as not
	 * idle and blocks release.
	 */
	private boolean isSensorIdle(String airpair) {
		try {
			List<BikeSensor> sensors = BikeSensor.listBy("airpair", airpair);
			for (BikeSensor sensor : sensors) {
				// a sensor in status 1 or 5, or in status 0 with a battery reading, is still in use
				if (sensor.status == 1
						|| sensor.status == 5
						|| (sensor.status == 0 && sensor.btrReadOn != 0)) {
					return false;
				}
			}
		} catch (Exception e) {
			Logger2.writeExceptionLog(e);
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the list on every reload broadcast; the work is posted to the UI thread because it
	 * replaces the adapter and changes views.
	 */
	private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Main.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("Share", "Informed!");
						try {
							loadBikes();
						} catch (SQLException e) {
							e.printStackTrace();
						}

						Logger2.info(TAG, "" + refreshLayout.isRefreshing());
						// The spinner is only showing after a pull-to-refresh started in
						// onRefresh, so this ends that refresh cycle.
						if (Main.this.refreshLayout.isRefreshing()) {
							Logger2.info(TAG, "" + refreshLayout.isRefreshing());
							Main.this.refreshLayout.setRefreshing(false);
						}

					}
				});
			} catch (Exception ex) {
				Logger2.writeExceptionLog(ex);
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Builds a new adapter on each call instead of updating the old one, so the list always
	 * mirrors the stored bikes for the user's email; the last argument is false here and true in
	 * the MainMySpin grid. Needs user from the base activity and bikeList from onCreate.
	 */
	private void loadBikes() throws SQLException {
		adapter = new BikeAdapter2(this, R.layout.listitem_unit,
				Bike.listBy("email", user.email), false);
		bikeList.setAdapter(adapter);
		updateEmptyView();
	}

	/**
	 * Exactly one of the empty-state text and the list is visible at a time; INVISIBLE keeps the
	 * hidden view's layout space.
	 */
	private void updateEmptyView() {
		if (adapter.isEmpty()) {
			this.emptyView.setVisibility(View.VISIBLE);
			bikeList.setVisibility(View.INVISIBLE);
		} else {
			this.emptyView.setVisibility(View.INVISIBLE);
			bikeList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Matches only the app's own reload action, the same one MainMySpin and ShareList listen for.
	 */
	private IntentFilter createReloadFilter() {
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction("com.norrarix.bike.reload");
		return theFilter;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh starts a cloud sync; the spinner stays on until a reload broadcast
		// arrives and reloadReceiver turns it off.
		CloudSyncTask.run();
	}

	/**
	 * Main-thread handler shared by the redraw loop and the delayed connection and permission
	 * check in onResume; onPause removes only refreshRunnable from it.
	 */
	private Handler handler = new Handler();
	/**
	 * Redraws the rows every 3 seconds by re-posting itself after each run. The first post happens
	 * in onResume and onPause removes it. An exception is logged and ends the loop, because the
	 * re-post is then skipped.
	 */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				adapter.notifyDataSetChanged();
				handler.postDelayed(this, 3000);
			} catch (Exception ex) {
				Logger2.writeExceptionLog(ex);
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Resolves the bike from the long-pressed row and notifies a running overlay service first. It
	 * then deletes the cropped image and the stored bike keyed by the current user's email and
	 * airpair, and reloads the list. Any failure after the overlay notice is logged and skips the
	 * remaining steps.
	 */
	public void removeBike(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		String airpair = ((Bike) bikeList.getItemAtPosition(info.position)).airpair;
		// OverlayService.instance is only touched when the service is listed as running.
		if (isServiceRunning(OverlayService.class)) {
			OverlayService.instance.onBikeRemoved(airpair);
		}
		try {
			releaseBike(airpair);
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("email", User.getCurrentUser().email);
			hashMap.put("airpair", airpair);
			Bike.deleteByHashMap(hashMap, true, true);

			loadBikes();
		} catch (Exception ex) {
			Logger2.writeExceptionLog(ex);
			ex.printStackTrace();
		}
	}

	public void releaseBike(String airpairId) throws InterruptedException {
		// Deletes the cropped image file stored for this airpair, built with the application
		// context rather than the activity.
		CroppedImage croppedImage = new CroppedImage(
				super.getApplicationContext(), airpairId);
		croppedImage.removeCroppedFile();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// request code of the Bluetooth enable request
		if (requestCode == 10) {
			if (resultCode == RESULT_OK) {
				showBrandChooser();
			} else {
				Toast.makeText(this.getActivity(), R.string.msg_disabledBle,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * While connected, the add and settings items are hidden and the screen is held in landscape;
	 * on disconnect both items are shown again and the system chooses the orientation.
	 */
	@Override
	public void onConnectionStateChanged(boolean connected) {
		this.connected = connected;

		if (this.connected) {

			if (optionsMenu != null) {
				optionsMenu.findItem(R.id.main_addCar).setVisible(false);
				optionsMenu.findItem(R.id.main_gSetting).setVisible(false);
			}

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else {

			if (optionsMenu != null) {
				optionsMenu.findItem(R.id.main_addCar).setVisible(true);
				optionsMenu.findItem(R.id.main_gSetting).setVisible(true);
			}

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.deleteSharedIncar) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			// All three values come from the same row, read through getItemAtPosition at the
			// context-menu position.
			int ownership = ((Bike) bikeList.getItemAtPosition(info.position)).ownership;
			String airpair = ((Bike) bikeList.getItemAtPosition(info.position)).airpair;
			String bikeName = ((Bike) bikeList.getItemAtPosition(info.position)).name;

			// An owned bike (ownership 1) whose sensors are still busy is refused with a warning.
			// Any other bike goes straight to the confirmation dialog.
			if (ownership == 1 && !isSensorIdle(airpair)) {
				MessageDialogs.showMessage(R.string.title_warning,
						R.string.msg_release);
				return false;
			} else {
				// The bike name fills the placeholder in the warning text.
				String msg = String.format(getString(R.string.msg_release_warning), bikeName);

				ConfirmDialogs.showConfirm(getString(R.string.title_warning),
						msg, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Deletion only happens if the user confirms.
								removeBike(item);
							}
						}, null);
			}
		}
		// Reached for every item, including the delete path, so the superclass result is returned
		// once the dialog is shown.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With a MySpin session already live, MainMySpin is started in a fresh task (CLEAR_TASK
		// with NEW_TASK) and this method returns before any layout is inflated.
		if (MySpinServerSDK.sharedInstance().isConnected()) {
			Intent intent = new Intent(this, MainMySpin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.activity_bikelist);
		MySpinServerSDK.sharedInstance().registerApplication(this.getApplication());

		Application.setAppContext(this);
		getActionBar().setTitle(R.string.title_homeView);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(this);

		bikeList = (ListView) findViewById(R.id.unitList);
		registerForContextMenu(bikeList);
		bikeList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is allowed only at the very top: first row visible and its top
				// edge not scrolled above the list. An empty list counts as top through the 0
				// fallback, so refresh stays enabled.
				int topRowVerticalPosition = (bikeList == null || bikeList
						.getChildCount() == 0) ? 0 : bikeList.getChildAt(0)
						.getTop();
				refreshLayout.setEnabled(firstVisibleItem == 0
						&& topRowVerticalPosition >= 0);
			}
		});
		bikeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The airpair is read from the row view's ViewHolder tag, not from the adapter
				// item.
				Intent i = new Intent(getActivity(), SensorsActivity.class);
				BikeAdapter2.ViewHolder viewHolder = (BikeAdapter2.ViewHolder) view
						.getTag();
				i.putExtra("airpair", viewHolder.airPair);
				startActivity(i);
			}
		});
		bikeList.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returns false after opening the menu, so the long click is not consumed.
				openContextMenu(v);
				return false;
			}
		});

		this.emptyView = (TextView) findViewById(R.id.noItem);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String bikeName = ((Bike) bikeList.getItemAtPosition(info.position)).name;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cntx_sharedincar, menu);

		MenuItem menuItem = menu.findItem(R.id.deleteSharedIncar);
		// The menu title is the format string with the long-pressed bike's name filled in.
		menuItem.setTitle(String.format(
				getString(R.string.title_deleteSharedIncar), bikeName));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is stored first. Add is hidden without BLE hardware, and both add and settings
		// are hidden if a connection was already reported.
		optionsMenu = menu;

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.option_main, menu);
		if (!DeviceInfo.hasBleFeature()) {
			menu.findItem(R.id.main_addCar).setVisible(false);
		}

		if (this.connected) {
			menu.findItem(R.id.main_addCar).setVisible(false);
			menu.findItem(R.id.main_gSetting).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.main_addCar: {
	
				// With Bluetooth off, the system is asked to enable it using request code 10, and
				// onActivityResult opens the brand chooser on success. Otherwise the chooser opens
				// directly.
				if (!DeviceInfo.isBluetoothEnabled()) {
					Intent intentBtEnabled = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intentBtEnabled, 10);
				} else {
					showBrandChooser();
				}
	
				return true;
			}
	
			case R.id.main_gSetting: {
				startActivity(new Intent(this, GSettings.class));
				return true;
			}
	
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Undoes everything onResume registered; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, so these two methods
		// must stay paired.
		super.onPause();
		MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
		unregisterReceiver(reloadReceiver);

		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregistration in onPause.
		MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);

		// Runs 100 ms after resume. A live MySpin connection switches to MainMySpin; otherwise
		// location and storage permissions, then the system location setting, are checked.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (MySpinServerSDK.sharedInstance().isConnected()) {
					Intent intent = new Intent(Main.this, MainMySpin.class);
					startActivity(intent);
					finish();
				} else {
					// Checks for the needed permissions
					if (ContextCompat.checkSelfPermission(Main.this,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
						// Ask for permission once, explain to the user if he
						// rejects it
						ActivityCompat.requestPermissions(getActivity(),
								new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
								1);
						// The request is sent either way; the toast is only added when the system
						// says a rationale should be shown.
						if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
							Toast.makeText(getActivity(),
									R.string.msg_permission_location_needed,
									Toast.LENGTH_LONG).show();
						}
					}

					if (ContextCompat.checkSelfPermission(Main.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
						// Ask for permission once, explain to the user if he
						// rejects it
						ActivityCompat.requestPermissions(Main.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								3);
						if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							Toast.makeText(Main.this,
									R.string.msg_permission_write_external_storage_needed,
									Toast.LENGTH_LONG).show();
						}
					}

					// When isLocationEnabled reports location off, the location settings screen
					// opens in a new task after the toast.
					if (!isLocationEnabled(Main.this)) {
						Toast.makeText(Main.this,
								R.string.msg_turn_on_location,
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}

			}
		}, 100);

		// Registered before the terms check, so onPause can still unregister it when the activity
		// finishes to show TC.
		registerReceiver(reloadReceiver, createReloadFilter());
		try {
			// The agreement flag is stored per user under the email followed by TCAGREEMENT. A
			// missing flag counts as not agreed, which opens TC and closes this screen.
			boolean isTCAgreed = Application.getAppPreferences().getBoolean(
					this.user.email + "TCAGREEMENT", false);
			if (!isTCAgreed) {
				startActivity(new Intent(this, TC.class));
				finish();
			} else {

				// BTScanner starts only when isAppReady is true. Otherwise the Bluetooth message
				// is shown, but the profile update, redraw loop and list load still run.
				if (!this.isAppReady()) {
					Toast.makeText(this.getActivity(),
							R.string.msg_disabledBle, Toast.LENGTH_LONG).show();
				} else {
					DeviceInfo.ServiceUtils
							.startServiceOf(BTScanner.class);
				}

				ProfileUpdateTask.update();

				handler.postDelayed(refreshRunnable, 3000);

				loadBikes();
			}
		} catch (Exception ex) {
			// Any failure here, such as a null user or a database error in loadBikes, is logged
			// and sends the user to login.
			Logger2.writeExceptionLog(ex);
			ex.printStackTrace();
			this.redirectToLogin();
		}
	}
}
