/*
 * A dialog that shows the battery percentage and, while BatteryNotifierService runs, its state and
 * how long charging or discharging has lasted. The owning activity must pair resume() with
 * pause(): resume() registers a receiver for ACTION_BATTERY_CHANGED, and each broadcast it
 * receives posts update() to the handler. update() builds the whole text from the broadcast level
 * and the service's static instance on every call. The settings button opens SettingsActivity, and
 * cancelling the dialog finishes the activity.
 */
package com.talnezo.batterypro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.talnezo.batterypro.BatteryNotifierService;
import com.talnezo.batterypro.BatteryUtils;
import com.talnezo.batterypro.R;

/**
 * The app's main screen: battery level, the notifier's state and how long the battery has been
 * charging or discharging. Its button opens the settings; closing it finishes the activity.
 */
public class DashboardDialog extends Dialog {

    private final Activity activity;
    private final TextView text;
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the dialog, and update() runs on that thread.
     */
    private final Handler handler = new Handler();

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The level is converted to a whole percentage, with integer division truncating:
            // level 150 on scale 200 gives 75. A missing level counts as 0 and a missing scale as
            // 100.
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Posted, so that it runs after the notifier has handled the same broadcast.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    update(level);
                }
            });
        }
    };

    public DashboardDialog(final Activity activity) {
        super(activity);
        this.activity = activity;
        setTitle(R.string.app_name);
        setContentView(R.layout.dashboard);
        text = (TextView) findViewById(R.id.dashboard_text);
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
    }

    /**
     * The first line always shows the level. With the notifier running, a state line follows, then
     * one elapsed-time line chosen by which start time is positive, with charging checked first.
     * Otherwise only the stopped line is added.
     */
    private void update(int level) {
        final Resources res = activity.getResources();
        StringBuilder builder = new StringBuilder(res.getString(R.string.dashboard_level, level));
        if (BatteryNotifierService.isRunning()) {
            BatteryNotifierService service = BatteryNotifierService.getInstance();
            // getState() is used as an index into the dashboard_states array, so every state value
            // must have an entry there.
            builder.append('\n').append(res.getString(R.string.dashboard_state, res.getStringArray(R.array.dashboard_states)[service.getState()]));
            long now = System.currentTimeMillis();
            if (service.getChargingStartTime() > 0) {
                // The elapsed time is passed in milliseconds: a charge that started 3660000 ms ago
                // is formatted as one hour and one minute.
                builder.append('\n').append(res.getString(R.string.dashboard_charging, BatteryUtils.formatElapsedTime(res, now - service.getChargingStartTime())));
            } else if (service.getDischargeStartTime() > 0) {
                builder.append('\n').append(res.getString(R.string.dashboard_discharging, BatteryUtils.formatElapsedTime(res, now - service.getDischargeStartTime())));
            }
        } else {
            builder.append('\n').append(res.getString(R.string.dashboard_stopped));
        }
        text.setText(builder);
    }

    /** Follows the battery while the activity is in front. */
    public void resume() {
        activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Must follow a matching resume(), because unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    public void pause() {
        activity.unregisterReceiver(batteryReceiver);
    }
}
