// Stand-in for Google Play services (a host program, not served): a client of the in-process
// data layer. Each device is one node: the watch's activities (WearableActivity) are the watch,
// every other client the phone, so the phone's service and the watch's activities that run in
// one process see each other as the real ones do across devices.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.activity.WearableActivity;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Context context;
    private final String nodeId;
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final Context context;
        private final boolean watch;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
            this.watch = context instanceof WearableActivity;
        }

        /**
         * The API is ignored; the real builder records it.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped, so a failed connection is never reported; the real builder
         * registers it.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks, context, watch ? "watch" : "phone");
        }
    }

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks, Context context, String nodeId) {
        this.connectionCallbacks = connectionCallbacks;
        this.context = context;
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** The application whose process holds the data layer. */
    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        com.google.android.gms.wearable.Wearable.connected(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        com.google.android.gms.wearable.Wearable.disconnected(this);
    }

    public boolean isConnected() {
        return connected;
    }
}
