/*
 * Drives the dashboard activity, shown as a dialog, with fake battery broadcasts and checks its
 * text, its startup side effects and its settings button. Battery state is pushed with sendBattery
 * before and after the activity opens. The text is read back from the latest dialog each time, so
 * the assertions show it updating live. Whether the notifier runs depends on the "service_started"
 * preference and on AndroidHost running the started service.
 */
package com.talnezo.batterypro;

import static com.talnezo.batterypro.AndroidHost.prefs;
import static com.talnezo.batterypro.AndroidHost.sendBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.widget.TextView;

import com.talnezo.batterypro.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Before
    public void setUp() {
        AndroidHost.newDevice();
    }

    /**
     * Reads from the most recent dialog, so it sees the dashboard that is currently showing.
     */
    private static String dashboardText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dashboard_text)).getText().toString();
    }

    @Test
    public void opensDashboardWithRunningNotifierAndItsButtonOpensSettings() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName bootReceiver = new ComponentName(RuntimeEnvironment.getApplication(), BootCompletedReceiver.class);
        // The boot receiver is disabled first so the test can see that opening the dashboard
        // resets it to its default state.
        pm.setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        sendBattery(42, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);

        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // Opening the activity also writes the version stamp, which is 1 on this device.
        assertEquals(1, prefs().getInt("version_stamp", 0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(bootReceiver));
        // The started service has not run yet, so the text reports it stopped; runStartedService
        // below brings it up.
        assertEquals("Battery level: 42%\nThe notifier service is stopped.", dashboardText());

        AndroidHost.runStartedService();
        sendBattery(41, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // Once the notifier runs, the second line shows the state instead of the stopped message,
        // and level 15 reads as low.
        assertEquals("Battery level: 41%\nState: normal", dashboardText());
        sendBattery(15, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Battery level: 15%\nState: low", dashboardText());

        ShadowDialog.getLatestDialog().findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Cancelling the dialog finishes the activity once pending main-thread work is idled.
        ShadowDialog.getLatestDialog().cancel();
        AndroidHost.idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void stoppedNotifierStaysStopped() {
        // With service_started false, opening the dashboard must not start the notifier, and the
        // stopped message stays.
        prefs().edit().putBoolean("service_started", false).commit();
        sendBattery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("Battery level: 80%\nThe notifier service is stopped.", dashboardText());
    }

    @Test
    public void showsHowLongTheBatteryIsCharging() {
        AndroidHost.startNotifier();
        sendBattery(30, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // The discharging broadcast before this one gives a change into charging, which starts the
        // charge timer at level 30.
        sendBattery(30, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // 65 minutes of clock time appear as "1 h 5 min" once the next broadcast refreshes the
        // text.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(65));
        sendBattery(35, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("Battery level: 35%\nState: charging\nCharging for 1 h 5 min", dashboardText());
    }
}
