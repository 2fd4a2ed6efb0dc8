/*
 * Tests the static helpers of NotificationUtils directly against the shared preferences and the
 * Robolectric AudioManager. It covers sound and vibration settings under each ringer mode,
 * vibration patterns and sound URIs by name, quiet hours, and whether a repeat alert can play. It
 * also covers parsing of legacy add-on strings and the version stamp. The helpers take a
 * preference key plus the SharedPreferences, so small wrappers write one value and pass the same
 * key back. setUp switches the default time zone to UTC and tearDown restores the saved zone,
 * because quiet hours are judged against the wall clock.
 */
package com.talnezo.batterypro;

import static com.talnezo.batterypro.AndroidHost.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    /**
     * One hour in milliseconds; the quiet-hours start and end are stored as milliseconds since
     * midnight, so 11 * HOUR means 11:00.
     */
    private static final int HOUR = 3600000;
    /**
     * Captured when the test instance is created so tearDown can restore whatever zone the run
     * had.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private AudioManager audio;

    @Before
    public void setUp() {
        AndroidHost.newDevice();
        // the device clock shows 12:00 in UTC
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Uses commit so the value is stored before the helper under test reads it.
     */
    private static SharedPreferences with(String key, String value) {
        prefs().edit().putString(key, value).commit();
        return prefs();
    }

    private int soundMode(String value) {
        return NotificationUtils.getSoundMode("sound_mode", with("sound_mode", value), audio);
    }

    private boolean vibrates(String value) {
        return NotificationUtils.shouldVibrate("vibro_mode", with("vibro_mode", value), audio);
    }

    @Test
    public void soundModeMapsToVibrateSettings() {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Under a normal ringer, "1" and "3" give ON, "2" and "4" give OFF, and "0" or any unknown
        // value such as "7" or "loud" falls back to ONLY_SILENT.
        assertEquals(AudioManager.VIBRATE_SETTING_ONLY_SILENT, soundMode("0"));
        assertEquals(AudioManager.VIBRATE_SETTING_ON, soundMode("1"));
        assertEquals(AudioManager.VIBRATE_SETTING_OFF, soundMode("2"));
        assertEquals(AudioManager.VIBRATE_SETTING_ON, soundMode("3"));
        assertEquals(AudioManager.VIBRATE_SETTING_OFF, soundMode("4"));
        assertEquals(AudioManager.VIBRATE_SETTING_ONLY_SILENT, soundMode("7"));
        assertEquals(AudioManager.VIBRATE_SETTING_ONLY_SILENT, soundMode("loud"));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent, "3" and "4" swap: "3" becomes OFF and "4" becomes ON.
        assertEquals(AudioManager.VIBRATE_SETTING_OFF, soundMode("3"));
        assertEquals(AudioManager.VIBRATE_SETTING_ON, soundMode("4"));
    }

    @Test
    public void vibrationModeFollowsTheRinger() {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Normal ringer: "1" and "3" vibrate, while "2", "4" and unknown values do not; in vibrate
        // or silent ringer mode "4" vibrates and "3" does not.
        assertTrue(vibrates("1"));
        assertFalse(vibrates("2"));
        assertTrue(vibrates("3"));
        assertFalse(vibrates("4"));
        assertFalse(vibrates("often"));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(vibrates("3"));
        assertTrue(vibrates("4"));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(vibrates("4"));
    }

    @Test
    public void patternsAndSoundsByName() {
        // Patterns follow the Android vibrate format of an initial delay, then alternating on and
        // off times in milliseconds; an unknown name such as "odd" gets {0, 50, 200, 100}.
        assertArrayEquals(new long[] {0, 100}, NotificationUtils.getVibratePattern("p", with("p", "short")));
        assertArrayEquals(new long[] {0, 800, 200, 800, 200, 800}, NotificationUtils.getVibratePattern("p", with("p", "extra-long")));
        assertArrayEquals(new long[] {0, 50, 200, 100}, NotificationUtils.getVibratePattern("p", with("p", "odd")));
        // An unset key falls back to the system default sound; an empty string gives the very
        // Uri.EMPTY instance; any other value is parsed as a URI.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, NotificationUtils.getNotificationSound("unset", prefs()));
        assertSame(Uri.EMPTY, NotificationUtils.getNotificationSound("s", with("s", "")));
        assertEquals(Uri.parse("content://media/7"), NotificationUtils.getNotificationSound("s", with("s", "content://media/7")));
    }

    private static boolean quiet(int start, int end) {
        prefs().edit().putBoolean("quiet_hours_enabled", true).putInt("quiet_hours_start", start).putInt("quiet_hours_end", end).commit();
        return NotificationUtils.isInQuietHours(prefs());
    }

    @Test
    public void quietHoursIncludingTheWrapPastMidnight() {
        // At 12:00 UTC the start is inclusive (12–13 matches) and the end exclusive (10–12 does
        // not). A start after the end wraps past midnight, so 22–13 covers noon and 22–07 does
        // not, while equal start and end is an empty window.
        assertTrue(quiet(11 * HOUR, 13 * HOUR));
        assertTrue(quiet(12 * HOUR, 13 * HOUR));
        assertFalse(quiet(10 * HOUR, 12 * HOUR));
        assertTrue(quiet(22 * HOUR, 13 * HOUR));
        assertFalse(quiet(22 * HOUR, 7 * HOUR));
        assertFalse("equal start and end", quiet(0, 0));
        // Turning the enabled flag off overrides any window.
        prefs().edit().putBoolean("quiet_hours_enabled", false).commit();
        assertFalse(NotificationUtils.isInQuietHours(prefs()));

        quiet(11 * HOUR, 13 * HOUR);
        // Inside quiet hours the result follows the named preference: with it unset
        // shouldNotifyNow returns true, with it set to false it returns false.
        assertTrue("muted in quiet hours", NotificationUtils.shouldNotifyNow(prefs(), "mute_low_charge_alerts"));
        prefs().edit().putBoolean("mute_low_charge_alerts", false).commit();
        assertFalse(NotificationUtils.shouldNotifyNow(prefs(), "mute_low_charge_alerts"));
    }

    @Test
    public void repeatAlarmIsNeededWhileAnAlertCanPlay() {
        // With default preferences an alert can play, and setting vibration to "2" alone does not
        // change that.
        assertTrue(NotificationUtils.isAlertEnabled("sound_mode", "vibro_mode", "alert_ringtone", prefs()));
        prefs().edit().putString("vibro_mode", "2").commit();
        assertTrue(NotificationUtils.isAlertEnabled("sound_mode", "vibro_mode", "alert_ringtone", prefs()));
        prefs().edit().putString("alert_ringtone", "").commit();
        // An empty ringtone makes the result false here even though no sound mode is set.
        assertFalse("silent ringtone", NotificationUtils.isAlertEnabled("sound_mode", "vibro_mode", "alert_ringtone", prefs()));
        prefs().edit().putString("alert_ringtone", "content://media/7").putString("sound_mode", "2").commit();
        // Sound mode "2" together with vibration "2" also gives false, even with a real ringtone.
        assertFalse("neither sound nor vibration", NotificationUtils.isAlertEnabled("sound_mode", "vibro_mode", "alert_ringtone", prefs()));
    }

    @Test
    public void legacyAddonStringParses() {
        // The string is split at the first two slashes only, so the item keeps any further
        // slashes; an empty or missing item, too few parts, or null gives null.
        assertEquals(AddonId.create("pkg", "cls", "item"), NotificationUtils.parseAddon("pkg/cls/item"));
        assertEquals(AddonId.create("pkg", "cls", "a/b"), NotificationUtils.parseAddon("pkg/cls/a/b"));
        assertNull(NotificationUtils.parseAddon("pkg/cls/"));
        assertNull(NotificationUtils.parseAddon("pkg/cls"));
        assertNull(NotificationUtils.parseAddon("pkg"));
        assertNull(NotificationUtils.parseAddon(null));
    }

    @Test
    public void versionStampOnlyMovesUp() {
        prefs().edit().putInt("version_stamp", 5).commit();
        PackageInfo info = new PackageInfo();
        info.versionCode = 3;
        // The stored 5 is kept because the package's versionCode 3 is lower.
        NotificationUtils.storeVersionStamp(info, prefs());
        assertEquals(5, prefs().getInt("version_stamp", 0));
    }
}
