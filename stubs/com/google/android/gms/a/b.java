// Stand-in for Google Play services' client interface (sign-in is not rebuilt here): only the
// callback interfaces that PlusOnePreference implements.
package com.google.android.gms.a;

import android.os.Bundle;

public interface b {

    /** Connection callbacks. */
    interface a_2 {
        /** Connected. */
        void a(Bundle connectionHint);

        /** Disconnected. */
        void a();
    }

    /** Connection failure callback. */
    interface b_2 {
        void a(com.google.android.gms.a.a_2 result);
    }
}
