/*
 * Starts the battery notifier service when this receiver's broadcast arrives, unless the
 * "start_at_boot" preference (default true) is off. A static helper switches the receiver
 * component itself on or off in the package manager.
 */
package com.talnezo.batterypro;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("start_at_boot", true)) {
            BatteryNotifierService.start(context);
        }
    }

    public static void setBootReceiverEnabled(boolean enabled, Context context) {
        // Enabling uses COMPONENT_ENABLED_STATE_DEFAULT, which returns the component to whatever
        // the manifest declares rather than forcing it on.
        int enabledFlag = enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName receiver = new ComponentName(context, BootCompletedReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP stops the package manager from terminating the running app when the
        // setting changes.
        pm.setComponentEnabledSetting(receiver, enabledFlag, PackageManager.DONT_KILL_APP);
    }
}
