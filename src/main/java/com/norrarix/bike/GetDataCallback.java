/*
 * Receives the outcome of a GetData lookup, called on that task's background thread.
 */
package com.norrarix.bike;

import com.google.android.gms.common.api.Status;

public interface GetDataCallback {
    public void onSuccess(Object result);
    public void onFailed(Status status);
}
