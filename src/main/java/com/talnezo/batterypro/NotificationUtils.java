/*
 * Reads notification settings from SharedPreferences and turns them into values for raising a
 * battery alert. These are a sound mode code, a sound URI, whether to vibrate and with which
 * pattern, quiet-hours status and whether any alert is enabled. The sound and vibration settings
 * are strings holding 0 to 4, and modes 3 and 4 depend on the AudioManager's current ringer mode.
 * It also records the highest version code seen under "version_stamp", at most once per process
 * through a static flag.
 */
package com.talnezo.batterypro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.TimeZone;

public class NotificationUtils {
	private final static long[] shortPattern = new long[] { 0, 100 };
	private final static long[] normalPattern = new long[] { 0, 50, 200, 100 };
	private final static long[] longPattern = new long[] { 0, 50, 200, 100, 50, 200, 100, 50, 200, 300 };
	private final static long[] extraLongPattern = new long[] { 0, 800, 200, 800, 200, 800 };

	/**
	 * Maps the stored setting to 2, 1 or 0. Setting 0 gives 2, 1 gives 1 and 2 gives 0. Setting 3
	 * gives 1 only in normal ringer mode, and 4 gives 1 only in silent ringer mode. A missing key
	 * reads as "0" and so gives 2, and unparseable or unknown values also fall through to 2.
	 */
	public static int getSoundMode(String key, SharedPreferences prefs, final AudioManager audioManager) {
		try {
			final int vibrateModeValue = Integer.parseInt(prefs.getString(key, "0"));
			switch (vibrateModeValue) {
			case 0:
				return 2;
			case 1:
				return 1;
			case 2:
				return 0;
			case 3:
				return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL? 1: 0;
			case 4:
				return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT? 1: 0;
			default:
				break;
			}
		} catch (Exception e) {
			Log.w(NotificationUtils.class.getSimpleName(), "", e);
		}
		return 2;
	}

	/**
	 * An absent key yields the system default notification sound, and a stored empty string yields
	 * Uri.EMPTY. Any other value is parsed as a URI.
	 */
	public static Uri getNotificationSound(String key, SharedPreferences prefs) {
		String defaultBatteryNotificationSound = prefs.getString(key, null);
		if (defaultBatteryNotificationSound != null) {
			if (defaultBatteryNotificationSound.length() > 0) {
				return Uri.parse(defaultBatteryNotificationSound);
			} else {
				return Uri.EMPTY;
			}
		} else {
			return Settings.System.DEFAULT_NOTIFICATION_URI;
		}
	}

	@Deprecated
	public static String getFontName(final String key) {
		if (key.equals("0")) {
			return "roboto";
		} else if (key.equals("1")) {
			return "roboto-black";
		} else if (key.equals("2")) {
			return "arialxl-b";
		} else if (key.equals("3")) {
			return "arialxl-b-black";
		}
		return null;
	}

	/**
	 * Looks up this app's own package info and hands it to storeVersionStamp; a lookup failure is
	 * only logged.
	 */
	public static void updateVersionStamp(Context context, SharedPreferences prefs) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			storeVersionStamp(packageInfo, prefs);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(NotificationUtils.class.getSimpleName(), "", e);
		}
	}

	/**
	 * Set by the first storeVersionStamp call, so later calls in the same process skip the
	 * preference read entirely.
	 */
	private static boolean versionChecked = false;

	/**
	 * Store versionCode on perm
	 */
	public static void storeVersionStamp(PackageInfo packageInfo, SharedPreferences prefs) {
		if (!versionChecked) {
			SharedPreferences.Editor editor = null;

			// The stamp only moves upward: a version code equal to or below the stored one leaves
			// it unchanged. A failed commit is logged, but the check is still marked done.
			final int storedVersionStamp = prefs.getInt("version_stamp", 0);
			if (packageInfo.versionCode > storedVersionStamp) {
				editor = prefs.edit();
				if (!editor.putInt("version_stamp", packageInfo.versionCode).commit()) {
					Log.w(NotificationUtils.class.getSimpleName(), "Maybe version stamp was NOT stored succesfully");
				}
			}
			versionChecked = true;
		}
	}

	/**
	 * quiet_hours_start and quiet_hours_end are compared against milliseconds since local
	 * midnight. Equal values, including both missing, mean there are no quiet hours.
	 */
	public static boolean isInQuietHours(final SharedPreferences prefs) {
		final boolean quietHoursEnabled = prefs.getBoolean("quiet_hours_enabled", false);

		boolean inQuietHours = false;

		if (quietHoursEnabled) {
			final int quietHoursStart = prefs.getInt("quiet_hours_start", 0);
			final int quietHoursEnd = prefs.getInt("quiet_hours_end", 0);

			if (quietHoursStart != quietHoursEnd) {
				final long now = System.currentTimeMillis();
				long offset = TimeZone.getDefault().getOffset(now);

				// Adding the zone offset at this instant before taking the remainder of 86400000
				// ms gives the local time of day, so 23:00 local becomes 82800000.
				final int timeOfDayAdjusted = (int) ((now + offset) % 86400000L);

				// For a 22:00 to 07:00 window, start is 79200000 and end is 25200000. The wrap
				// branch then counts 23:00 (82800000) and 06:00 (21600000) as quiet.
				if (quietHoursEnd > quietHoursStart) {
					if (timeOfDayAdjusted >= quietHoursStart && timeOfDayAdjusted < quietHoursEnd) {
						inQuietHours = true;
					}
				} else {
					// quiet period wraps around midnight
					if (timeOfDayAdjusted >= quietHoursStart || timeOfDayAdjusted < quietHoursEnd) {
						inQuietHours = true;
					}
				}
			}
		}
		return inQuietHours;
	}

	/**
	 * Returns false when the given notification type is switched off, which it is not by default;
	 * otherwise it returns whatever isInQuietHours gives.
	 */
	public static boolean shouldNotifyNow(final SharedPreferences prefs, String notificationTypePreferenceKey) {
		final boolean showNotification = prefs.getBoolean(notificationTypePreferenceKey, true);
		if (!showNotification)
			return false;

		return isInQuietHours(prefs);
	}

	public static boolean isAlertEnabled(String soundModeKey,
			String vibroModeKey, String ringtoneKey,
			SharedPreferences prefs) {
		boolean alertEnabled = false;
		// An alert can play when the vibration mode is not "never". Otherwise it can when the
		// sound mode is not "never" and the ringtone is unset or not silent.
		if (!neverMode.equals(prefs.getString(vibroModeKey, null))) {
			alertEnabled = true;
		} else if (!neverMode.equals(prefs.getString(soundModeKey, null))) {
			String ringtone = prefs.getString(ringtoneKey, null);
			if (ringtone == null || ringtone.length() > 0) {
				alertEnabled = true;
			}
		}
		return alertEnabled;
	}

	/**
	 * The stored value of the sound and vibration modes' "never" entry.
	 */
	private final static String neverMode = "2";

	@Deprecated
	public static AddonId parseAddon(String addonString) {
		String pkgName = null, clsName = null, featureName = null;
		try {
			// With a limit of 3, "pkg/Cls" gives no feature, "pkg/Cls/" gives an empty feature
			// turned into null, and "pkg/Cls/a/b" gives feature "a/b". A string with no slash
			// fails at parts[1] and returns null.
			String[] parts = addonString.split("/", 3);
			pkgName = parts[0];
			clsName = parts[1];
			if (parts.length == 3)
				featureName = parts[2];
			if ("".equals(featureName)) {
				featureName = null;
			}
			return AddonId.create(pkgName, clsName, featureName);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Uses the same 0..4 setting as getSoundMode. Unparseable or unknown values mean no
	 * vibration.
	 */
	public static boolean shouldVibrate(String key, SharedPreferences prefs, final AudioManager audioManager) {
		try {
			final int vibrateModeValue = Integer.parseInt(prefs.getString(key, "0"));
			switch (vibrateModeValue) {
			case 0:
				// do not check whether it is quiet hours or not
				return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION);
			case 1:
				return true;
			case 2:
				return false;
			case 3:
				return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
			case 4:
				// Mode 4 vibrates in vibrate and silent ringer modes but not in normal mode.
				final int ringerMode = audioManager.getRingerMode();
				switch (ringerMode) {
				case AudioManager.RINGER_MODE_VIBRATE:
				case AudioManager.RINGER_MODE_SILENT:
					return true;
				default:
					return false;
				}
			default:
				break;
			}
		} catch (Exception e) {
			Log.w(NotificationUtils.class.getSimpleName(), "", e);
		}
		return false;
	}

	/**
	 * Returns the shared static arrays themselves, so a caller that writes into one changes it for
	 * every later call. Unknown names give the normal pattern.
	 */
	public static long[] getVibratePattern(String key, SharedPreferences prefs) {
		String patternName = prefs.getString(key, "normal");
		if ("normal".equals(patternName))
			return normalPattern;
		if ("short".equals(patternName))
			return shortPattern;
		if ("long".equals(patternName))
			return longPattern;
		if ("extra-long".equals(patternName))
			return extraLongPattern;
		return normalPattern;
	}
}
