/*
 * Fills the template's title and text with shorter string resources that carry the level, health,
 * elapsed time and start level but never the voltage. Each method picks one title and then, by
 * whether elapsedTimeText is null, either a short text or an extended one with level, elapsed time
 * and start level. The charging title is the one place where temperatureText can appear. Low and
 * okay share the extended resource battery_level_notification_info_ex, while charging and full
 * each use their own.
 */
package com.talnezo.batterypro.formatter;

import android.content.res.Resources;

import com.talnezo.batterypro.NotificationTemplate;
import com.talnezo.batterypro.R;

/**
 * Compact formatter that never uses temperatureText or batteryVoltage.
 */
public class SimpleNotificationFormatter implements NotificationFormatter {
	private final Resources resources;

	public SimpleNotificationFormatter(Resources resources) {
		this.resources = resources;
	}

	@Override
	public void formatLowLevel(NotificationTemplate template, int notificationLevel, String temperatureText,
			int batteryVoltage, String healthText, String elapsedTimeText, int startLevel) {
		template.contentTitle = resources.getString(R.string.battery_level_is_low, notificationLevel);
		if (elapsedTimeText == null) {
			// The low state repeats notificationLevel in its text, while charging and okay show
			// healthText instead.
			template.contentText = resources.getString(R.string.battery_is_low_notification_info, notificationLevel);
		} else {
			template.contentText = resources.getString(R.string.battery_level_notification_info_ex, notificationLevel, elapsedTimeText, startLevel);
		}
	}
	
	@Override
	public void formatCharging(NotificationTemplate template, int notificationLevel, String temperatureText,
			int batteryVoltage, String healthText, String elapsedTimeText, int startLevel) {
		// Only this title switches on temperatureText: a non-null value selects the resource that
		// shows it, and null selects one that shows only the level.
		template.contentTitle = (temperatureText != null ? 
				resources.getString(R.string.battery_is_charging_t, notificationLevel, temperatureText) :
				resources.getString(R.string.battery_is_charging, notificationLevel));
		if (elapsedTimeText == null) {
			// Here healthText is the only argument.
			template.contentText = resources.getString(R.string.battery_is_charging_notification_info, healthText);
		} else {
			template.contentText = resources.getString(R.string.battery_is_charging_notification_info_ex, notificationLevel, elapsedTimeText, startLevel);
		}
	}

	@Override
	public void formatOkay(NotificationTemplate template, int notificationLevel, String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel) {
		template.contentTitle = resources.getString(R.string.battery_level_is_okay, notificationLevel);
		if (elapsedTimeText == null) {
			template.contentText = resources.getString(R.string.battery_is_ok_notification_info, healthText);
		} else {
			// Shares the extended resource with formatLowLevel, so both give the same text for the
			// same level, elapsed time and start level.
			template.contentText = resources.getString(R.string.battery_level_notification_info_ex, notificationLevel, elapsedTimeText, startLevel);
		}
	}

	@Override
	public void formatFull(NotificationTemplate template, int notificationLevel, String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel) {
		template.contentTitle = resources.getString(R.string.battery_level_is_full, notificationLevel);
		if (elapsedTimeText == null) {
			// The full state, like the low state, shows the level rather than healthText when
			// elapsedTimeText is null.
			template.contentText = resources.getString(R.string.battery_level_is_full_notification_info, notificationLevel);
		} else {
			// Same argument order as the other extended texts: level, elapsed time, start level.
			template.contentText = resources.getString(R.string.battery_level_is_full_notification_info_ex, notificationLevel, elapsedTimeText, startLevel);
		}
	}
}
