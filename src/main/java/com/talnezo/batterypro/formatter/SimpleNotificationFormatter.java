package com.talnezo.batterypro.formatter;

import android.content.res.Resources;

import com.talnezo.batterypro.NotificationTemplate;
import com.talnezo.batterypro.R;

/**
 * Compact formatter that never uses batteryText or batteryVoltage.
 */
public class SimpleNotificationFormatter implements NotificationFormatter {
	private final Resources resources;

	public SimpleNotificationFormatter(Resources resources) {
		this.resources = resources;
	}

	@Override
	public void formatLowLevel(NotificationTemplate template, int notificationLevel, String batteryText,
			int batteryVoltage, String batteryInfo, String t, int chargeLevel) {
		template.contentTitle = resources.getString(R.string.battery_level_is_low, notificationLevel);
		if (t == null) {
			// The low state repeats notificationLevel in its text, while charging and okay show
			// batteryInfo instead.
			template.contentText = resources.getString(R.string.battery_is_low_notification_info, notificationLevel);
		} else {
			template.contentText = resources.getString(R.string.battery_level_notification_info_ex, notificationLevel, t, chargeLevel);
		}
	}
	
	@Override
	public void formatCharging(NotificationTemplate template, int notificationLevel, String nextLevelText,
			int batteryVoltage, String batteryInfo, String t, int chargeLevel) {
		template.contentTitle = (nextLevelText != null ? 
				resources.getString(R.string.battery_is_charging_t, notificationLevel, nextLevelText) :
				resources.getString(R.string.battery_is_charging, notificationLevel));
		if (t == null) {
			template.contentText = resources.getString(R.string.battery_is_charging_notification_info, batteryInfo);
		} else {
			template.contentText = resources.getString(R.string.battery_is_charging_notification_info_ex, notificationLevel, t, chargeLevel);
		}
	}

	@Override
	public void formatOkay(NotificationTemplate template, int notificationLevel, String batteryText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel) {
		template.contentTitle = resources.getString(R.string.battery_level_is_okay, notificationLevel);
		if (t == null) {
			template.contentText = resources.getString(R.string.battery_is_ok_notification_info, batteryInfo);
		} else {
			template.contentText = resources.getString(R.string.battery_level_notification_info_ex, notificationLevel, t, chargeLevel);
		}
	}

	@Override
	public void formatFull(NotificationTemplate template, int notificationLevel, String batteryText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel) {
		template.contentTitle = resources.getString(R.string.battery_level_is_full, notificationLevel);
		if (t == null) {
			// The full state, like the low state, shows the level rather than batteryInfo when t
			// is null.
			template.contentText = resources.getString(R.string.battery_level_is_full_notification_info, notificationLevel);
		} else {
			template.contentText = resources.getString(R.string.battery_level_is_full_notification_info_ex, notificationLevel, t, chargeLevel);
		}
	}
}
