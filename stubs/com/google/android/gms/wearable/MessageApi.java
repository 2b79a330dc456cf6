// Stand-in for Google Play services (a host program, not served): a message to a node is sent
// and answered as delivered; no receiver of the app's messages runs on this host.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    /**
     * Returns a bare Status; Play services returns a SendMessageResult.
     */
    public PendingResult<Status> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        return new PendingResult<>(Status.SUCCESS);
    }
}
