// Stand-in for Google Play services' ConnectionResult (the Play services SDK cannot be had here):
// the availability codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
