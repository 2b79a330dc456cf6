/*
 * Reads one value from a Wearable data item on a background thread and passes it to a
 * GetDataCallback. doInBackground builds a wear: URI from the path and waits up to 10 seconds for
 * matching items. It then reports the key's value from the first item, or null when nothing
 * matches, or the failure status. The callbacks run on the worker thread, so callers switch to the
 * UI thread before touching views.
 */
package com.norrarix.bike;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class GetData extends AsyncTask<String, Void, Void> {
    private GetDataCallback callback;
    private GoogleApiClient apiClient;

    public GetData(GetDataCallback callback, GoogleApiClient apiClient) {
        this.callback = callback;
        this.apiClient = apiClient;
    }

    @Override
    protected Void doInBackground(String... params) {
        // params[0] is the data item path, params[1] the key inside its data map
        if (params.length >= 2) {
            String path = params[0];
            String key = params[1];

            Uri uri = Uri.parse("wear:" + path);
            // await blocks the calling thread, which is why the lookup lives in doInBackground; a
            // call that doesn't complete in time comes back as an unsuccessful status and goes to
            // onFailed.
            DataItemBuffer dataItems = Wearable.DataApi.getDataItems(apiClient, uri).await(10, TimeUnit.SECONDS);
            if (dataItems.getStatus().isSuccess()) {
                if (dataItems.getCount() > 0) {
                    Object result =
                            DataMapItem.fromDataItem(dataItems.get(0))
                                    .getDataMap()
                                    .get(key);
                    callback.onSuccess(result);
                } else {
                    callback.onSuccess(null);
                }
            } else {
                callback.onFailed(dataItems.getStatus());
            }
            // The buffer is closed after the callback has returned, on both the success and the
            // failure path.
            dataItems.close();
            return null;
        } else {
            // With fewer than two arguments no query is made, and the callback gets a locally
            // built status with code 99.
            callback.onFailed(new com.google.android.gms.common.api.Status(99, "Insufficient parameter!"));
        }

        return null;
    }
}
