// Stand-in for Google Play services (a host program, not served): the data layer, kept in this
// process. An item is stored under its writer's node and path; every listener hears each change,
// and writing the same data again is no change. A listener belongs to its client until that
// client disconnects.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataApi {
    private final Map<String, DataItem> items = new LinkedHashMap<>();
    private final Map<DataListener, GoogleApiClient> listeners = Collections.synchronizedMap(new LinkedHashMap<>());

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    /**
     * Has no getDataItem() here; in Play services this result also gives the item that was stored.
     */
    public static class DataItemResult implements Result {
        @Override
        public Status getStatus() {
            return Status.SUCCESS;
        }
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority(client.getNodeId()).path(request.path).build();
        final DataItem item = new DataItem(uri, request.dataMap);
        synchronized (items) {
            DataItem previous = items.put(uri.toString(), item);
            if (previous != null && previous.dataMap.equals(item.dataMap)) {
                return new PendingResult<>(new DataItemResult());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : new ArrayList<>(listeners.keySet())) {
                    listener.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
                }
            }
        });
        return new PendingResult<>(new DataItemResult());
    }

    /**
     * A uri without a host matches the path on every node.
     */
    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
        List<DataItem> found = new ArrayList<>();
        synchronized (items) {
            for (DataItem item : items.values()) {
                if (item.getUri().getPath().equals(uri.getPath())
                        && (uri.getHost() == null || uri.getHost().equals(item.getUri().getHost()))) {
                    found.add(item);
                }
            }
        }
        return new PendingResult<>(new DataItemBuffer(found));
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.put(listener, client);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }

    void disconnected(GoogleApiClient client) {
        listeners.values().removeIf(client::equals);
    }

    void clear() {
        synchronized (items) {
            items.clear();
        }
        listeners.clear();
    }
}
