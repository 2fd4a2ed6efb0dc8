/*
 * Shows a Google+ +1 button as a preference row when Google Play services report success, and an
 * empty layout otherwise. Each constructor chooses the layout. onBindView then finds the button in
 * the bound view and ties it to a lazily built PlusClient and to the URL from setUrl. Owners drive
 * the client with connect and disconnect, and may call initialize after binding to attach a click
 * listener. The connection callbacks do nothing.
 */
package com.seldalor.preference;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.talnezo.batterypro.R;

public class PlusOnePreference extends Preference implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
    {
    /**
     * Built on first use by getClient and reused by connect, disconnect and both button
     * initializations, so they all share one client.
     */
    private PlusClient client;
    private String url;
    /**
     * Null until onBindView finds the button, and still null when the empty layout is bound.
     */
    private PlusOneButton plusOneButton;

    private void chooseLayout(Context context)
        {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // 0 is ConnectionResult.SUCCESS; any other status, such as services missing or out of
            // date, falls back to the empty layout.
            if (status == 0)
                {
                setLayoutResource(R.layout.plus_one_preference);
                }
            else
                {
                setLayoutResource(R.layout.empty_preference);
                }
            }
        else
            {
            setLayoutResource(R.layout.empty_preference);
            }
        }

    private PlusClient getClient()
        {
        // The builder registers this preference as both the connection and the failure listener,
        // and clearScopes leaves no scopes requested.
        if (client == null)
            {
            // Initializes the PlusClient object.
            client = new PlusClient.Builder(getContext(), /* Context */
                    this, /* ConnectionCallbacks */
                    this). /* OnConnectionFailedListener */
                    clearScopes().
                    build();
            }
        return client;
        }

    public PlusOnePreference(Context context)
        {
        super(context);
        chooseLayout(context);
        }

    public PlusOnePreference(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        chooseLayout(context);
        }

    public PlusOnePreference(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        chooseLayout(context);
        }

    @Override
    public void onConnectionFailed(ConnectionResult result)
        {
        }

    public void setUrl(String url)
        {
        // Read only when the button is initialized, so set it before the view is bound or call
        // initialize again afterwards.
        this.url = url;
        }

    public boolean initialize(PlusOneButton.OnPlusOneClickListener onPlusOneClickListener)
        {
        // Returns false when no view has been bound yet or the bound layout has no button, telling
        // the caller the listener was not attached.
        if (plusOneButton == null)
            return false;
        plusOneButton.initialize(getClient(), url, onPlusOneClickListener);
        return true;
        }

    public void connect()
        {
        // Below FROYO the layout is always the empty one, so the client is neither connected nor
        // disconnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            getClient().connect();
        }

    public void disconnect()
        {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            getClient().disconnect();
        }

    @Override
    protected void onBindView(View view)
        {
        super.onBindView(view);

        // Re-read on every bind so the field points at the button of the latest bound view; with
        // the empty layout this is null.
        plusOneButton = (PlusOneButton) view.findViewById(R.id.plusOneButton);
        if (plusOneButton != null)
            {
            // Initialized with no click listener; initialize can supply one later.
            plusOneButton.initialize(getClient(), url, null);
            }
        }

    @Override
    public void onConnected(Bundle connectionHint)
        {
        }

    @Override
    public void onDisconnected()
        {
        }
    }
