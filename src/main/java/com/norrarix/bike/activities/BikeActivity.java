/*
 * Shows four sensor panels for one bike, picked by the airpair string in the launching intent. A
 * loading screen stays until the API client connects. onConnected then swaps in the bike layout
 * and resets every panel to the no-reading layout. It also subscribes to data changes, fetches all
 * four sensor items and starts the heartbeat. Sensor strings arrive both from the periodic GetData
 * poll and from onDataChanged, and both paths pass them to updateSensorView on the UI thread.
 * onPause detaches the listener, disconnects and cancels both repeating runnables.
 */
package com.norrarix.bike.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrarix.bike.GetData;
import com.norrarix.bike.GetDataCallback;
import com.norrarix.bike.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.Iterator;

public class BikeActivity extends WearableActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener {
    private static final String TAG = BikeActivity.class.getSimpleName();
    /**
     * Shared by the sensor poll and the heartbeat; multiplied by 1000 to get the millisecond delay
     * for postDelayed.
     */
    private static final int INTERVAL_HEARTBEAT = 5; // in second
    private LayoutInflater layoutInflater;
    private String airpair;
    private Handler handler;
    private Runnable getSensorsRunnable;
    private HeartbeatRunnable heartbeatRunnable;
    private GoogleApiClient apiClient;
    /**
     * One slot per sensor index 0 to 3, holding the panel currently on screen; the index parsed
     * from a sensor string selects the slot, so an index outside 0 to 3 throws.
     */
    private View[] sensorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        ((ImageView) findViewById(R.id.loading_image_view)).startAnimation(AnimationUtils.loadAnimation(this, R.anim.infinite_rotate));
        setAmbientEnabled();

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        handler = new Handler();
        heartbeatRunnable = new HeartbeatRunnable();
        layoutInflater = getLayoutInflater();
        // Re-posts itself after each fetch, so polling repeats every INTERVAL_HEARTBEAT seconds
        // until onPause removes it.
        getSensorsRunnable = new Runnable() {
            @Override
            public void run() {
                getSensors();

                handler.postDelayed(getSensorsRunnable, INTERVAL_HEARTBEAT * 1000);
            }
        };

        airpair = getIntent().getStringExtra("airpair");
        sensorView = new View[4];
    }

    @Override
    protected void onResume() {
        super.onResume();
        apiClient.connect();

        // The first poll is delayed because onConnected already fetches once; a poll that fires
        // before the client connects does nothing, since getSensors checks isConnected.
        handler.postDelayed(getSensorsRunnable, INTERVAL_HEARTBEAT * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is removed while the client is still connected, before disconnect.
        Wearable.DataApi.removeListener(apiClient, this);
        apiClient.disconnect();

        handler.removeCallbacks(getSensorsRunnable);
        handler.removeCallbacks(heartbeatRunnable);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.wtf("wear", "api client connected!");
        // Replacing the loading screen must come before updateSensorViewAllDefault, which looks up
        // the view_stub_N ids in this layout. Since onConnected runs again after every resume,
        // this also brings back fresh ViewStubs each time.
        setContentView(R.layout.activity_bike);

        updateSensorViewAllDefault();

        Wearable.DataApi.addListener(apiClient, this);
        getSensors();
        handler.post(heartbeatRunnable);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.wtf("wear", "onDataChanged");
        if (!dataEvents.getStatus().isSuccess()) {
            return;
        }

        for (Iterator<DataEvent> iterator = dataEvents.iterator(); iterator.hasNext(); ) {
            DataEvent event = iterator.next();

            // Matches with contains, so an item path such as /sensor/AB/2 counts for airpair AB.
            if (event.getDataItem().getUri().getPath().contains("/sensor/" + airpair)) {
                // Each sensor item stores its colon-separated string under the key /sensor, the
                // same key getSensors reads.
                final String sensor =
                        (String) DataMapItem.fromDataItem(event.getDataItem())
                                .getDataMap()
                                .get("/sensor");
                Log.d("wear", sensor);

                // The panel is replaced through runOnUiThread so the view change happens on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSensorView(sensor);
                    }
                });
            }
        }
    }

    /**
     * Starts one GetData task per sensor item path, /sensor/<airpair>/0 through /3, each reading
     * the key /sensor. A missing item yields null and leaves that panel as it is; failures are
     * only logged.
     */
    private void getSensors() {
        Log.wtf("wear", "get sensor list");
        if (apiClient.isConnected()) {
            for (int i = 0; i <= 3; i++) {
                // A final copy of the loop index is needed so the anonymous callback and the
                // execute argument can use it.
                final int index = i;
                new GetData(new GetDataCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (result != null) {
                            final String sensor = (String) result;
                            Log.d("wear", sensor);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateSensorView(sensor);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(Status status) {
                        Log.wtf("wear", "Error " + status.getStatusCode() + ": " + status.getStatusMessage());
                    }
                }, apiClient).execute("/sensor/" + airpair + "/" + index, "/sensor");
            }
        }
    }

    /**
     * Swaps a view for a newly inflated layout at the same position in its parent and keeps the
     * old id, so later lookups by that id still work. The new view gets LinearLayout params
     * filling its parent with weight 1, giving each panel an equal share of a LinearLayout parent.
     */
    private View inflateInto(View view, int resource) {
        int id = view.getId();
        ViewGroup parent = (ViewGroup) view.getParent();
        // Read before removeView, because removing the child would lose its position.
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        // The parent is passed only so its layout params are generated; attachToRoot is false
        // because the view is added explicitly at the saved index.
        View newView = layoutInflater.inflate(resource, parent, false);
        newView.setId(id);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        newView.setLayoutParams(params);
        parent.addView(newView, index);
        return newView;
    }

    /**
     * Chooses a panel layout from the sensor status and returns the new panel. While the
     * view_stub_<index> stub is still present, the stub is set to that layout and inflated in
     * place. An inflated stub leaves the hierarchy, so once no stub with that id remains the else
     * branch replaces sensorView[index] via inflateInto. That branch needs the slot to be filled
     * already, which updateSensorViewAllDefault does. Statuses 1 and 7 share the reading layout
     * and 0 and 3 the disabled one; other known codes have their own layouts, and anything else,
     * such as -1, gets no-reading.
     */
    private View initializeSensorView(int index, int status) {
        int id = getResources().getIdentifier("view_stub_" + index, "id", getPackageName());
        ViewStub viewStub = (ViewStub) findViewById(id);
        if (viewStub != null) {
            switch (status) {
                case 1:
                case 7:
                    viewStub.setLayoutResource(R.layout.fragment_sensor);
                    break;
                case 0:
                case 3:
                    viewStub.setLayoutResource(R.layout.fragment_sensor_disabled);
                    break;
                case 2:
                    viewStub.setLayoutResource(R.layout.fragment_sensor_not_exist);
                    break;
                case 4:
                    viewStub.setLayoutResource(R.layout.fragment_sensor_released);
                    break;
                case 5:
                    viewStub.setLayoutResource(R.layout.fragment_sensor_not_synced);
                    break;
                case 6:
                    viewStub.setLayoutResource(R.layout.fragment_sensor_not_rotated);
                    break;
                default:
                    viewStub.setLayoutResource(R.layout.fragment_sensor_no_reading);
                    break;
            }
            return viewStub.inflate();
        } else {
            switch (status) {
                case 1:
                case 7:
                    sensorView[index] = inflateInto(sensorView[index], R.layout.fragment_sensor);
                    break;
                case 0:
                case 3:
                    sensorView[index] = inflateInto(sensorView[index], R.layout.fragment_sensor_disabled);
                    break;
                case 2:
                    sensorView[index] = inflateInto(sensorView[index], R.layout.fragment_sensor_not_exist);
                    break;
                case 4:
                    sensorView[index] = inflateInto(sensorView[index], R.layout.fragment_sensor_released);
                    break;
                case 5:
                    sensorView[index] = inflateInto(sensorView[index], R.layout.fragment_sensor_not_synced);
                    break;
                case 6:
                    sensorView[index] = inflateInto(sensorView[index], R.layout.fragment_sensor_not_rotated);
                    break;
                default:
                    sensorView[index] = inflateInto(sensorView[index], R.layout.fragment_sensor_no_reading);
                    break;
            }
            return sensorView[index];
        }
    }

    /**
     * Example: "2:1:1000:32:21:3" gives index 2 and status 1, so the reading layout shows pressure
     * 32, temperature 21 and a battery icon named from 3. Statuses other than 1 or 7 only swap the
     * layout and need just the first three fields.
     */
    private void updateSensorView(String value) {
        // value format: index:status:timestamp:pressure:temperature:battery
        String[] sensor = value.split(":");
        int index = Integer.parseInt(sensor[0]);
        int status = Integer.parseInt(sensor[1]);
        long timestamp = Long.parseLong(sensor[2]);
        // A new panel is inflated on every update, so text colours set by an earlier update don't
        // carry over and each branch below sets them again.
        sensorView[index] = initializeSensorView(index, status);

        // The timestamp is in seconds and compared with currentTimeMillis / 1000. With a timestamp
        // of 1000 and a current time of 1100, the age is 100, which is over 90, so the gray branch
        // and the plain "_bar" battery icon are used.
        if (status == 1 || status == 7) {
            ((TextView) sensorView[index].findViewById(R.id.pressureTextView)).setText(sensor[3]);
            ((TextView) sensorView[index].findViewById(R.id.temperatureTextView)).setText(sensor[4]);
            // if the sensor value not updated for over 90 seconds, change the color on UI to gray
            if (System.currentTimeMillis() / 1000 - timestamp > 90) {
                ((TextView) sensorView[index].findViewById(R.id.pressureTextView)).setTextColor(Color.rgb(140, 140, 140));
                ((TextView) sensorView[index].findViewById(R.id.temperatureTextView)).setTextColor(Color.rgb(140, 140, 140));
                ((ImageView) sensorView[index].findViewById(R.id.batteryImageView)).setImageResource(getResources().getIdentifier("ic_battery_" + sensor[5] + "_bar", "mipmap", getPackageName()));
            } else {
                // Status 7 uses the same layout as 1 but draws a fresh pressure reading in red;
                // the battery icon name ends in "_bar_color" in this branch.
                if(status == 7) {
                    ((TextView) sensorView[index].findViewById(R.id.pressureTextView)).setTextColor(Color.parseColor("#ED1C24"));
                }
                else {
                    ((TextView) sensorView[index].findViewById(R.id.pressureTextView)).setTextColor(Color.WHITE);
                }
                  ((TextView) sensorView[index].findViewById(R.id.temperatureTextView)).setTextColor(Color.WHITE);
                ((ImageView) sensorView[index].findViewById(R.id.batteryImageView)).setImageResource(getResources().getIdentifier("ic_battery_" + sensor[5] + "_bar_color", "mipmap", getPackageName()));
            }
        }
    }

    /**
     * Status -1 matches no case, so all four panels start with the no-reading layout; this must
     * run after activity_bike is set so the stubs exist.
     */
    private void updateSensorViewAllDefault() {
        for (int i = 0; i < 4; i++) {
            sensorView[i] = initializeSensorView(i, -1);
        }
    }

    /**
     * Publishes /watchStatus with the current time in seconds and the status /bike/<airpair>. Only
     * the second putDataItem call has its result checked, and a failure is only logged.
     */
    private class HeartbeatRunnable implements Runnable {
        @Override
        public void run() {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/watchStatus");
            putDataMapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000);
            putDataMapRequest.getDataMap().putString("status", "/bike/" + airpair);
            Wearable.DataApi.putDataItem(apiClient, putDataMapRequest.asPutDataRequest());
            PendingResult<DataApi.DataItemResult> pendingResult =
                    Wearable.DataApi.putDataItem(apiClient, putDataMapRequest.asPutDataRequest());
            pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (!dataItemResult.getStatus().isSuccess()) {
                        Log.e(TAG, "Error sending heartbear.");
                    }
                }
            });

            // Reschedules itself; onPause removes it with removeCallbacks.
            handler.postDelayed(this, INTERVAL_HEARTBEAT * 1000);
        }
    }
}
