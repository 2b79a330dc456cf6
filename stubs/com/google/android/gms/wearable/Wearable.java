// Stand-in for Google Play services (a host program, not served): the wearable APIs of the
// in-process data layer, and the clients connected to it. The data layer lasts as long as the
// application that holds it: a new one starts empty.
package com.google.android.gms.wearable;

import android.content.Context;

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
    private static Context application;

    public static synchronized void connected(GoogleApiClient client) {
        if (client.getContext() != application) {
            application = client.getContext();
            clients.clear();
            DataApi.clear();
        }
        clients.add(client);
    }

    public static void disconnected(GoogleApiClient client) {
        clients.remove(client);
        DataApi.disconnected(client);
    }
}
