/*
 * End-to-end Robolectric tests of BatteryNotifierService's alerts. Each test starts on a fresh
 * device, sets preferences, starts the notifier through AndroidHost and feeds it battery
 * broadcasts. It then checks the service's state, the vibration played, the posted notification
 * and the repeat alarm. Because alerted() clears the vibrator's record, each assertion sees only
 * the alerts since the previous check.
 */
package com.talnezo.batterypro;

import static com.talnezo.batterypro.AndroidHost.postedNotification;
import static com.talnezo.batterypro.AndroidHost.prefs;
import static com.talnezo.batterypro.AndroidHost.sendBattery;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    /**
     * Short names for the BatteryManager status and plug values given to sendBattery; a plugged
     * value of 0 means running on battery.
     */
    static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    static final int FULL = BatteryManager.BATTERY_STATUS_FULL;
    static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    static final int USB = BatteryManager.BATTERY_PLUGGED_USB;

    @Before
    public void setUp() {
        // Resets the clock to DEVICE_TIME and clears the app's static state, so no test sees the
        // notifier instance or player left by an earlier test.
        AndroidHost.newDevice();
        // vibrate always, no sound: the vibrator shows each alert played
        prefs().edit().putString("vibro_mode", "1").putString("sound_mode", "2")
                .putString("full_charge_vibro_mode", "1").putString("full_charge_sound_mode", "2")
                .putString("on_connected_vibro_mode", "1").putString("on_connected_sound_mode", "2")
                .putString("on_disconnected_vibro_mode", "1").putString("on_disconnected_sound_mode", "2").commit();
    }

    static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** True when an alert vibrated since the last call. */
    static boolean alerted() {
        boolean vibrated = vibrator().isVibrating();
        // The reset is static and clears the recorded vibration, so the next call reports only
        // alerts played after this one.
        ShadowVibrator.reset();
        return vibrated;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void lowBatteryAlertsWithTickerLightAndRepeatAlarm() {
        prefs().edit().putBoolean("flashlight_low_battery", true).putString("low_charge_vibro_pattern", "long").commit();
        BatteryNotifierService service = AndroidHost.startNotifier();
        // The first reading at 50 sets a normal baseline, so later readings are judged as
        // transitions from it.
        sendBattery(50, DISCHARGING, 0);
        assertFalse(alerted());
        // With the default threshold 15 counts as low, while 16 later counts as normal again.
        sendBattery(15, DISCHARGING, 0);

        assertEquals(BatteryNotifierService.STATE_LOW, service.getState());
        // The vibration pattern the "long" low-charge setting must produce, starting with a zero
        // delay.
        assertArrayEquals(new long[] {0, 50, 200, 100, 50, 200, 100, 50, 200, 300}, vibrator().getPattern());
        assertTrue(alerted());
        Notification notification = postedNotification();
        assertEquals("Battery level is low", notification.tickerText.toString());
        // Opaque red, because flashlight_low_battery was switched on above.
        assertEquals(0xFFFF0000, notification.ledARGB);
        // The low alert schedules a repeating alarm with the 600000 ms (ten-minute) repeat
        // interval.
        assertEquals(600000, alarms().peekNextScheduledAlarm().getIntervalMs());

        // the repeat alarm replays the alert while the battery stays low
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        AndroidHost.idle();
        assertTrue(alerted());

        // Rising one point above the threshold returns the state to NORMAL and cancels the repeat
        // alarm.
        sendBattery(16, DISCHARGING, 0);
        assertEquals(BatteryNotifierService.STATE_NORMAL, service.getState());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void lowThresholdBoundaryAndZeroDisablesIt() {
        // The threshold is inclusive: 21 stays NORMAL and 20 becomes LOW.
        prefs().edit().putInt("low_battery_level", 20).commit();
        BatteryNotifierService service = AndroidHost.startNotifier();
        sendBattery(21, DISCHARGING, 0);
        assertEquals(BatteryNotifierService.STATE_NORMAL, service.getState());
        sendBattery(20, DISCHARGING, 0);
        assertEquals(BatteryNotifierService.STATE_LOW, service.getState());
        // Changing the preference re-evaluates the state at once without a new broadcast, and a
        // threshold of 0 keeps even 1% NORMAL.
        prefs().edit().putInt("low_battery_level", 0).commit();
        assertEquals(BatteryNotifierService.STATE_NORMAL, service.getState());
        sendBattery(1, DISCHARGING, 0);
        assertEquals(BatteryNotifierService.STATE_NORMAL, service.getState());
    }

    @Test
    public void lowAlertIsSuppressedWithinRepeatInterval() {
        // Plugging in and unplugging re-enters LOW. The second entry comes under 600000 ms after
        // the last alert and stays silent; once the clock has moved on by exactly the interval,
        // the next entry alerts again.
        prefs().edit().putString("alert_interval", "600000").commit();
        AndroidHost.startNotifier();
        sendBattery(50, DISCHARGING, 0);
        sendBattery(10, DISCHARGING, 0);
        assertTrue(alerted());
        sendBattery(10, CHARGING, AC);
        sendBattery(10, DISCHARGING, 0);
        assertFalse("re-entering LOW within the interval", alerted());
        sendBattery(10, CHARGING, AC);
        SystemClock.setCurrentTimeMillis(AndroidHost.DEVICE_TIME + 600000);
        sendBattery(10, DISCHARGING, 0);
        assertTrue("re-entering LOW after the interval", alerted());
    }

    @Test
    public void lowAlertWaitsWhileMuted() {
        // With alerts muted for an hour, the low alert is withheld and an alarm is scheduled
        // exactly at the end of the mute.
        long mutedUntil = System.currentTimeMillis() + 3600000;
        prefs().edit().putLong("muted_until_time", mutedUntil).commit();
        AndroidHost.startNotifier();
        sendBattery(50, DISCHARGING, 0);
        sendBattery(10, DISCHARGING, 0);
        assertFalse("muted", alerted());
        assertEquals(mutedUntil, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void quietHoursSilenceAlerts() {
        // 00:00:00.001 to 00:00 wraps past midnight and covers the whole day but its first ms
        prefs().edit().putBoolean("quiet_hours_enabled", true).putInt("quiet_hours_start", 1).putInt("quiet_hours_end", 0).commit();
        AndroidHost.startNotifier();
        sendBattery(50, DISCHARGING, 0);
        sendBattery(10, DISCHARGING, 0);
        assertFalse(alerted());
    }

    @Test
    public void quietHoursLetAlertsThroughWhenTheirMuteIsOff() {
        // Same all-day quiet hours as above, but turning off mute_low_charge_alerts lets the low
        // alert through anyway.
        prefs().edit().putBoolean("quiet_hours_enabled", true).putInt("quiet_hours_start", 1).putInt("quiet_hours_end", 0)
                .putBoolean("mute_low_charge_alerts", false).commit();
        AndroidHost.startNotifier();
        sendBattery(50, DISCHARGING, 0);
        sendBattery(10, DISCHARGING, 0);
        assertTrue(alerted());
    }

    @Test
    public void soundModeStartsTheAlertSound() {
        // Sound mode 1 creates the static alertPlayer only when an alert actually fires, not on a
        // normal reading.
        prefs().edit().putString("sound_mode", "1").commit();
        AndroidHost.startNotifier();
        sendBattery(50, DISCHARGING, 0);
        assertNull(BatteryNotifierService.alertPlayer);
        sendBattery(10, DISCHARGING, 0);
        assertNotNull(BatteryNotifierService.alertPlayer);
    }

    @Test
    public void fullChargeAlertsWithGreenLightAndRepeatAlarm() {
        // The full-charge repeat interval comes from its own preference, here 300000 ms.
        prefs().edit().putBoolean("flashlight_full_battery", true).putString("full_charge_alert_interval", "300000").commit();
        BatteryNotifierService service = AndroidHost.startNotifier();
        sendBattery(90, CHARGING, AC);
        assertFalse(alerted());
        // Status FULL while on AC moves the state to CHARGED, which posts the charged notification
        // and alerts.
        sendBattery(100, FULL, AC);

        assertEquals(BatteryNotifierService.STATE_CHARGED, service.getState());
        assertTrue(alerted());
        Notification notification = postedNotification();
        assertEquals("Battery is charged", notification.tickerText.toString());
        assertEquals(0xFF00FF00, notification.ledARGB);
        // Besides the green colour, the notification must carry FLAG_SHOW_LIGHTS for the light to
        // show.
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(300000, alarms().peekNextScheduledAlarm().getIntervalMs());
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        AndroidHost.idle();
        assertTrue(alerted());
    }

    @Test
    public void fullStatusNeedsACharger() {
        BatteryNotifierService service = AndroidHost.startNotifier();
        // Status FULL with nothing plugged in stays NORMAL and plays no alert.
        sendBattery(100, FULL, 0);
        assertEquals(BatteryNotifierService.STATE_NORMAL, service.getState());
        assertFalse(alerted());
    }

    @Test
    public void fullChargeOverUsbIsSilentWhenAsked() {
        // Over USB the state still becomes CHARGED, but this preference suppresses the alert.
        prefs().edit().putBoolean("dont_notify_full_charge_if_usb", true).commit();
        BatteryNotifierService service = AndroidHost.startNotifier();
        sendBattery(90, CHARGING, USB);
        sendBattery(100, FULL, USB);
        assertEquals(BatteryNotifierService.STATE_CHARGED, service.getState());
        assertFalse(alerted());
    }

    @Test
    public void customFullChargePercentWorksBothWays() {
        // With a custom full percent of 80, a level of 79 is CHARGING and 80 counts as CHARGED
        // (inclusive). Falling back to 79 returns the state to CHARGING.
        prefs().edit().putBoolean("use_custom_full_charge_percent", true).putInt("custom_full_charge_percent", 80).commit();
        BatteryNotifierService service = AndroidHost.startNotifier();
        sendBattery(79, CHARGING, AC);
        assertEquals(BatteryNotifierService.STATE_CHARGING, service.getState());
        sendBattery(80, CHARGING, AC);
        assertEquals(BatteryNotifierService.STATE_CHARGED, service.getState());
        assertTrue(alerted());
        sendBattery(79, CHARGING, AC);
        assertEquals(BatteryNotifierService.STATE_CHARGING, service.getState());
        // turning the custom percent off while charged above it
        sendBattery(85, CHARGING, AC);
        prefs().edit().putBoolean("use_custom_full_charge_percent", false).commit();
        // Once the custom percent is off, 85% with status CHARGING is not full, so the state
        // returns to CHARGING at once.
        assertEquals(BatteryNotifierService.STATE_CHARGING, service.getState());
    }

    @Test
    public void chargerConnectionAlertsHonourTheirUsbExceptions() {
        // Going from plugged 0 to a charger alerts, and so does going back to 0. With the USB
        // exceptions on, connecting USB and unplugging it again are both silent.
        prefs().edit().putBoolean("notify_when_connected", true).putBoolean("notify_when_disconnected", true).commit();
        AndroidHost.startNotifier();
        sendBattery(50, DISCHARGING, 0);
        sendBattery(50, CHARGING, AC);
        assertTrue("connected", alerted());
        sendBattery(50, DISCHARGING, 0);
        assertTrue("disconnected", alerted());

        prefs().edit().putBoolean("dont_notify_when_connected_if_usb", true).putBoolean("dont_notify_when_disconnected_if_usb", true).commit();
        sendBattery(50, CHARGING, USB);
        assertFalse("connected over USB", alerted());
        sendBattery(50, DISCHARGING, 0);
        assertFalse("disconnected from USB", alerted());
    }

    @Test
    public void repeatAlarmCancelsItselfWhenTheNotifierIsGone() {
        AndroidHost.startNotifier();
        sendBattery(50, DISCHARGING, 0);
        sendBattery(10, DISCHARGING, 0);
        // The alarm is kept so it can be fired after the process is replaced.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertTrue(alerted());
        // the app's process is gone; Android keeps the alarm and fires it in a new one
        AndroidHost.newProcess();
        alarms().fireAlarm(alarm);
        AndroidHost.idle();
        // In a new process with no notifier instance, the fired alarm plays nothing and cancels
        // itself, so no alarm stays scheduled.
        assertFalse(alerted());
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
