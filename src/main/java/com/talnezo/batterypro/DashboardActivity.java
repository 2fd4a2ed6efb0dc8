/*
 * Entry screen that shows the dashboard dialog. On create it updates the version stamp and
 * re-enables the boot receiver when start-at-boot is on. On every resume it stops any playing
 * alert, starts the notifier service with force set, and shows dialog 1. The dialog's updates are
 * paused and resumed together with the activity.
 */
package com.talnezo.batterypro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class DashboardActivity extends Activity {

    private com.talnezo.batterypro.ui.DashboardDialog dialog;
    private SharedPreferences prefs;

    public static Intent createIntent(Context context) {
        return new Intent(context, DashboardActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getBaseContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationUtils.updateVersionStamp(context, prefs);

        if (prefs.getBoolean("start_at_boot", true)) {
            BootCompletedReceiver.setBootReceiverEnabled(true, context);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Called by showDialog only the first time for this id; later showDialog(1) calls reuse
        // the stored dialog.
        dialog = new com.talnezo.batterypro.ui.DashboardDialog(this);
        return dialog;
    }

    @Override
    protected void onPause() {
        // dialog is first assigned during onResume through showDialog, and onPause only follows a
        // resume, so the field is set by now.
        dialog.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BatteryNotifierService.stopAlert();
        BatteryNotifierService.startIfEnabled(this, true);
        // Must run before dialog.resume(), because on the first resume this call is what creates
        // the dialog.
        showDialog(1);
        dialog.resume();
    }
}
