// Stand-in for Google Play services (a host program, not served): names an API a client adds.
package com.google.android.gms.common.api;

/**
 * Not generic here, unlike the real Api<O>.
 */
public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
