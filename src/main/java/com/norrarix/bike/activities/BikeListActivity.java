/*
 * Lists the bikes found in the /bikeList data item and opens BikeActivity for the one tapped. Once
 * the API client connects, it subscribes to data changes, reads /bikeList and starts a heartbeat
 * that publishes /watchStatus with status /bikeList every five seconds. Each successful read
 * parses the entries into three parallel lists. Then, on the UI thread, it swaps in a new
 * WearableListView bound to them. A later change to /bikeList repeats the read, and onPause
 * detaches the listener, disconnects and stops the heartbeat.
 */
package com.norrarix.bike.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.animation.AnimationUtils;

import com.norrarix.bike.BikeAdapter;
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
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Iterator;

public class BikeListActivity extends WearableActivity implements
        DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "BikeListActivity";
    private static final int INTERVAL_HEARTBEAT = 5; // in second
    /**
     * Parallel lists indexed by list position; the adapter receives these same objects, and every
     * read clears and refills them.
     */
    private ArrayList<String> bikeAirpair;
    private ArrayList<String> bikeName;
    private ArrayList<Integer> bikeStatus;
    private WearableListView bikeListView;
    private GoogleApiClient apiClient;
    private Handler handler;
    private HeartbeatRunnable heartbeatRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        bikeAirpair = new ArrayList<>();
        bikeName = new ArrayList<>();
        bikeStatus = new ArrayList<>();

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        handler = new Handler();
        heartbeatRunnable = new HeartbeatRunnable();
        findViewById(R.id.loading_image_view).startAnimation(AnimationUtils.loadAnimation(this, R.anim.infinite_rotate));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All loading starts from onConnected, so the loading screen stays until the client
        // connects.
        apiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wearable.DataApi.removeListener(apiClient, this);
        apiClient.disconnect();

        handler.removeCallbacks(heartbeatRunnable);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.wtf("wear", "api client connected!");

        Wearable.DataApi.addListener(apiClient, this);
        getBikeList();
        // Removing any pending heartbeat first means a repeated onConnected still leaves only one
        // heartbeat chain posted.
        handler.removeCallbacks(heartbeatRunnable);
        handler.post(heartbeatRunnable);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "Google api client connection suspended.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Google api client connection failed. " + connectionResult.getErrorCode());
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.wtf("wear", "onDataChanged");
        for (Iterator<DataEvent> iterator = dataEvents.iterator(); iterator.hasNext(); ) {
            DataEvent event = iterator.next();

            // Only TYPE_CHANGED events on exactly /bikeList trigger a reload.
            if (event.getType() == DataEvent.TYPE_CHANGED &&
                    event.getDataItem().getUri().getPath().equals("/bikeList")) {
                Log.wtf("wear", "bike list changed.");
                getBikeList();
            }
        }
        // The event buffer is closed once every event has been checked.
        dataEvents.close();
    }

    private void getBikeList() {
        Log.wtf("wear", "get bike list");
        if (apiClient.isConnected()) {
            Log.wtf("wear", "api client is connected");
            // Reads the /bikeList key of the /bikeList item; a null result, meaning no such item,
            // leaves the screen unchanged.
            new GetData(new GetDataCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (result != null) {
                        // each entry is "airpair:name:status"
                        ArrayList<String> list = (ArrayList<String>) result;
                        bikeAirpair.clear();
                        bikeName.clear();
                        bikeStatus.clear();
                        for (String incar : list) {
                            Log.wtf("wear", "Incar - " + incar);
                            // Example: "AB:My:Bike:1" gives airpair "AB", name "My:Bike"
                            // (everything between the first and the last colon) and status 1.
                            String[] incarData = incar.split(":");
                            bikeAirpair.add(incarData[0]);
                            bikeName.add(incar.substring(incarData[0].length() + 1, incar.lastIndexOf(':')));
                            bikeStatus.add(Integer.parseInt(incar.substring(incar.lastIndexOf(':') + 1)));
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getBikeListDone();
                            }
                        });
                    }
                }

                @Override
                public void onFailed(Status status) {
                    Log.wtf("wear", "Error " + status.getStatusCode() + ": " + status.getStatusMessage());
                }
            }, apiClient).execute("/bikeList", "/bikeList");
        }
    }

    private void getBikeListDone() {
        // Each completed read rebuilds the layout and sets a new adapter rather than updating the
        // current one.
        setContentView(R.layout.activity_bike_list);

        bikeListView = (WearableListView) findViewById(R.id.incar_list);
        bikeListView.setAdapter(new BikeAdapter(BikeListActivity.this, bikeAirpair, bikeName, bikeStatus));
        bikeListView.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                Intent loadingIntent = new Intent(BikeListActivity.this, BikeActivity.class);
                // The tag is the airpair string set in BikeAdapter.onBindViewHolder; BikeActivity
                // reads it back from the "airpair" extra.
                loadingIntent.putExtra("airpair", (String) viewHolder.itemView.getTag());
                startActivity(loadingIntent);
            }

            @Override
            public void onTopEmptyRegionClick() {

            }
        });
    }

    /**
     * Same heartbeat as in BikeActivity, but the published status is /bikeList; only the second
     * put's result is checked.
     */
    private class HeartbeatRunnable implements Runnable {
        @Override
        public void run() {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/watchStatus");
            putDataMapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000);
            putDataMapRequest.getDataMap().putString("status", "/bikeList");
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

            // Reschedules itself every INTERVAL_HEARTBEAT seconds until onPause removes it.
            handler.postDelayed(this, INTERVAL_HEARTBEAT * 1000);
        }
    }
}
