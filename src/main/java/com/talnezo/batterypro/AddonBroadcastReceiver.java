/*
 * Listens for the add-on-installed broadcast and asks BatteryNotifierService to start if enabled,
 * passing along the intent's force flag.
 */
package com.talnezo.batterypro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AddonBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.example.batterypro.action.ADDON_INSTALLED".equals(action)) {
            // An absent extra reads as false.
            boolean force = intent.getBooleanExtra("force.start.service", false);
            BatteryNotifierService.startIfEnabled(context, force);
        }
    }
}
