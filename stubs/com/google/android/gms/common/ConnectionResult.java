// Stand-in for Google Play services' connection result (sign-in is not rebuilt here).
package com.google.android.gms.common;

public class ConnectionResult {
}
