// Stand-in for Google Play services (a host program, not served): the wearable APIs of the
// in-process data layer, and the clients connected to it.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    static final List<GoogleApiClient> clients = new CopyOnWriteArrayList<>();

    public static void connected(GoogleApiClient client) {
        clients.add(client);
    }

    public static void disconnected(GoogleApiClient client) {
        clients.remove(client);
    }
}
