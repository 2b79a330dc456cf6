// Stand-in for Google Play services (a host program, not served): messages to a node are kept
// by path for whoever reads them.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class MessageApi {
    public final List<String> sent = new ArrayList<>();

    public PendingResult<Status> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        sent.add(nodeId + path + " " + new String(data));
        return new PendingResult<>(Status.SUCCESS);
    }
}
