// Stand-in for Google Play services' +1 client (sign-in is not rebuilt here): it keeps the
// callbacks registered with it and never connects.
package com.google.android.gms.b;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.a.b;

import java.util.ArrayList;
import java.util.List;

public class ac {
    private final List<b.a_2> connectionCallbacks = new ArrayList<b.a_2>();
    private final List<b.b_2> failedListeners = new ArrayList<b.b_2>();

    public ac(Context context, String packageName, String clientPackageName, String accountName,
              b.a_2 connectionCallbacks, b.b_2 connectionFailedListener, String[] requiredFeatures,
              String[] visibleActivities, String[] scopes) {
        a(connectionCallbacks);
        a(connectionFailedListener);
    }

    /** Connect: there is no sign-in service here, so the client stays disconnected. */
    public void c() {
    }

    /** Disconnect. */
    public void e() {
    }

    /** Is connected. */
    public boolean d() {
        return false;
    }

    public void a(b.a_2 callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void a(b.b_2 listener) {
        failedListeners.add(listener);
    }

    public boolean b(b.a_2 callbacks) {
        return connectionCallbacks.contains(callbacks);
    }

    public boolean b(b.b_2 listener) {
        return failedListeners.contains(listener);
    }

    public void c(b.a_2 callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public void c(b.b_2 listener) {
        failedListeners.remove(listener);
    }

    /** Image load: never answered while disconnected. */
    public void a(com.google.android.gms.plus.b.b_2 listener, Uri uri, int size) {
    }

    /** People search: never answered while disconnected. */
    public void a(com.google.android.gms.plus.b.c listener, String query) {
    }
}
