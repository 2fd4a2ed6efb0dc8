/*
 * Handles alert alarms. While the notifier service is running in the low or charged state, it
 * replays the matching sound alert unless the mute check says otherwise. In every other case it
 * cancels the alarm that delivered this intent.
 */
package com.talnezo.batterypro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmReceiver extends BroadcastReceiver {

    private AlarmManager alarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        BatteryNotifierService notifierService = BatteryNotifierService.getInstance();

        if (notifierService != null) {

            switch (notifierService.getState()) {
                case BatteryNotifierService.STATE_LOW:
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The alert plays only when shouldNotifyNow returns false for the low-charge
                    // mute key.
                    if (!NotificationUtils.shouldNotifyNow(prefs, "mute_low_charge_alerts")) {
                        BatteryNotifierService.playLowBatteryAlert(prefs, context);
                    }
                    // Returns without cancelling, so the alarm stays scheduled while the battery
                    // remains low.
                    return;

                case BatteryNotifierService.STATE_CHARGED:
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    if (!NotificationUtils.shouldNotifyNow(prefs, "mute_full_charge_alerts")) {
                        BatteryNotifierService.playFullChargeAlert(prefs, context);
                    }
                    return;
            }

        }

        // Reached when the service is not running or is in any state other than low or charged.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        // Builds a PendingIntent that matches the delivered intent, so cancel removes the alarm
        // that fired.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.cancel(pendingIntent);
    }
}
