// Stand-in for Google Play services' +1 client (sign-in is not rebuilt here): it keeps the
// callbacks registered with it and never connects.
package com.google.android.gms.plus.internal;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.List;

public class PlusClientImpl {
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

    public PlusClientImpl(Context context, String packageName, String clientPackageName, String accountName,
              ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener,
              String[] requiredFeatures, String[] visibleActivities, String[] scopes) {
        registerConnectionCallbacks(connectionCallbacks);
        registerConnectionFailedListener(connectionFailedListener);
    }

    /** There is no sign-in service here, so the client stays disconnected. */
    public void connect() {
    }

    public void disconnect() {
    }

    /**
     * This stub always returns false, whereas the Play services client reports true after a
     * successful connect.
     */
    public boolean isConnected() {
        return false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return connectionCallbacks.contains(callbacks);
    }

    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return failedListeners.contains(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    /** Never answered while disconnected. */
    public void loadImage(PlusClient.OnImageLoadedListener listener, Uri uri, int size) {
    }

    /** Never answered while disconnected. */
    public void searchPeople(PlusClient.OnPeopleLoadedListener listener, String query) {
    }
}
