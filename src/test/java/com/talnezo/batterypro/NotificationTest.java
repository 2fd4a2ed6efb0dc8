/*
 * Checks the notification that the notifier service posts through the built-in icon add-on. For
 * given battery broadcasts it checks the title, text and icon, then how preference changes
 * reformat them. It also checks how the elapsed-time line follows main-looper time and screen
 * on/off broadcasts, and that stopping the service removes the notification. Each test starts the
 * notifier with AndroidHost, feeds battery intents and reads the posted notification back through
 * AndroidHost helpers.
 */
package com.talnezo.batterypro;

import static com.talnezo.batterypro.AndroidHost.icon;
import static com.talnezo.batterypro.AndroidHost.postedNotification;
import static com.talnezo.batterypro.AndroidHost.prefs;
import static com.talnezo.batterypro.AndroidHost.sendBattery;
import static com.talnezo.batterypro.AndroidHost.text;
import static com.talnezo.batterypro.AndroidHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Before
    public void setUp() {
        AndroidHost.newDevice();
    }

    @Test
    public void postsLevelNotificationThroughBuiltinIconAddon() {
        AndroidHost.startNotifier();
        sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Battery level: 75%", title());
        assertEquals("Battery health: good", text());
        // Without any icon setting the robo level icons are used.
        assertEquals("robo_green_75", icon());
        // posted by the add-on as its foreground notification
        assertTrue((postedNotification().flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);

        // A new level updates the same posted notification.
        sendBattery(74, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Battery level: 74%", title());
    }

    @Test
    public void temperatureSettingSwitchesToResourceFormatter() {
        // Written before the notifier starts, so the first notification already carries the
        // temperature and voltage.
        prefs().edit().putBoolean("show_temperature", true).commit();
        AndroidHost.startNotifier();
        sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Battery level: 75% (25.0 °C)", title());
        assertEquals("Voltage 4000 mV, health: good", text());

        // A preference change after start reformats the title without a new battery broadcast;
        // 25.0 °C becomes 77.0 °F (25 × 9/5 + 32).
        prefs().edit().putBoolean("use_fahrenheit", true).commit();
        assertEquals("Battery level: 75% (77.0 °F)", title());

        prefs().edit().putBoolean("show_temperature", false).commit();
        assertEquals("Battery level: 75%", title());
    }

    @Test
    public void elapsedTimeIsRefreshedEachMinuteWhileTheScreenIsOn() {
        AndroidHost.startNotifier();
        sendBattery(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // The discharging-then-charging pair starts the charge timer at 40%, so the text begins at
        // 0 h 0 min.
        sendBattery(40, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("Charging for 0 h 0 min from 40%", text());

        // Idling 61 minutes of main-looper time lets the per-minute refresh run, giving 1 h 1 min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("Charging for 1 h 1 min from 40%", text());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // With the screen off the refresh stops, so after 10 more minutes the text still reads 1 h
        // 1 min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("Charging for 1 h 1 min from 40%", text());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AndroidHost.idle();
        // Screen on refreshes at once and catches up to the full 71 minutes, shown as 1 h 11 min.
        assertEquals("Charging for 1 h 11 min from 40%", text());

        // unplugging ends the charge timer and starts the discharge timer
        sendBattery(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("Discharging for 0 h 2 min from 40%", text());
    }

    @Test
    public void stoppingTheNotifierRemovesTheNotification() {
        BatteryNotifierService service = AndroidHost.startNotifier();
        sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // onDestroy is called directly; idling lets queued main-thread work finish before the
        // checks.
        service.onDestroy();
        AndroidHost.idle();
        assertNull(postedNotification());
        assertFalse(BatteryNotifierService.isRunning());
    }
}
