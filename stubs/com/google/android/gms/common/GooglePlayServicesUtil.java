// Stand-in for Google Play services (a host program, not served): the in-process stand-in is
// always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // A fixed result; the real check reports missing or outdated services.
        return ConnectionResult.SUCCESS;
    }
}
