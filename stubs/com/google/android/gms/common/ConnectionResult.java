// Stand-in for Google Play services (a host program, not served): the connection result type.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Never set here, so it is always SUCCESS; the real one carries the failure code.
     */
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
