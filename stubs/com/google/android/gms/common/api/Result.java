// Stand-in for Google Play services (a host program, not served): a call's result.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
