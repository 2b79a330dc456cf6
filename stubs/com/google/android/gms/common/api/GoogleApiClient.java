// Stand-in for Google Play services (a host program, not served): a client of the in-process
// data layer. Each client is one node, so the phone's service and the watch's activities that
// run in one process see each other as the real ones do across devices.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static int nextNode = 1;

    private final List<ConnectionCallbacks> connectionCallbacks;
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

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks);
        }
    }

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
        this.nodeId = "node" + (nextNode++);
    }

    public String getNodeId() {
        return nodeId;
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
