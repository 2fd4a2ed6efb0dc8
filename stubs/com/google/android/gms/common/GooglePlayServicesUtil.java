// Stand-in for Google Play services' availability check (sign-in is not rebuilt here).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** 0 means the services are there, so the +1 row is shown. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
