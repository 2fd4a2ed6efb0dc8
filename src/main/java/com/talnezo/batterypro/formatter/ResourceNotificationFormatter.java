package com.talnezo.batterypro.formatter;

import android.content.res.Resources;

import com.talnezo.batterypro.NotificationTemplate;
import com.talnezo.batterypro.R;

public class ResourceNotificationFormatter implements NotificationFormatter {

	private final Resources resources;

	public ResourceNotificationFormatter(Resources resources) {
		this.resources = resources;
	}

	@Override
	public void formatLowLevel(NotificationTemplate template,
			int notificationLevel, String batteryText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel) {
		// Values below 100 are shown in volts and others in millivolts. For example, 4 becomes "4
		// V" and 3850 becomes "3850 mV".
		final String voltageString = String.valueOf(batteryVoltage) +
				(batteryVoltage < 100 ? " V" : " mV");

		template.contentTitle = resources.getString(R.string.battery_level_is_low_t,
				notificationLevel, batteryText);
		if (t == null) {
			template.contentText = resources.getString(R.string.battery_level_notification_info_t,
					voltageString, batteryInfo);
		} else {
			template.contentText = resources.getString(R.string.battery_level_notification_info_ex_t,
					notificationLevel, t, chargeLevel, voltageString);
		}
	}

	@Override
	public void formatCharging(NotificationTemplate template,
			int notificationLevel, String nextLevelText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel) {
		final String voltageString = String.valueOf(batteryVoltage) +
				(batteryVoltage < 100 ? " V" : " mV");

		// The title mentions nextLevelText only when it is non-null.
		template.contentTitle = (nextLevelText != null? 
				resources.getString(R.string.battery_is_charging_t, notificationLevel, nextLevelText):
				resources.getString(R.string.battery_is_charging, notificationLevel));
		// With t null the text shows voltage and batteryInfo. Otherwise it shows the level, t,
		// chargeLevel and voltage.
		if (t == null) {
			template.contentText = resources.getString(R.string.battery_is_charging_notification_info_t,
					voltageString, batteryInfo);
		} else {
			template.contentText = resources.getString(R.string.battery_is_charging_notification_info_ex_t,
					notificationLevel, t, chargeLevel, voltageString);
		}
	}

	@Override
	public void formatOkay(NotificationTemplate template,
			int notificationLevel,
			String batteryText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel) {
		final String voltageString = String.valueOf(batteryVoltage) +
				(batteryVoltage < 100 ? " V" : " mV");

		template.contentTitle = resources.getString(R.string.battery_level_is_okay_t,
				notificationLevel, batteryText);
		if (t == null) {
			template.contentText = resources.getString(R.string.battery_level_notification_info_t,
					voltageString, batteryInfo);
		} else {
			template.contentText = resources.getString(R.string.battery_level_notification_info_ex_t,
					notificationLevel, t, chargeLevel, voltageString);
		}
	}

	@Override
	public void formatFull(NotificationTemplate template,
			int notificationLevel, String batteryText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel) {
		final String voltageString = String.valueOf(batteryVoltage) +
				(batteryVoltage < 100 ? " V" : " mV");

		template.contentTitle = resources.getString(R.string.battery_level_is_full_t,
				notificationLevel, batteryText);
		// Full uses its own string resources, unlike the low and okay states, which share the
		// notification info strings.
		if (t == null) {
			template.contentText = resources.getString(R.string.battery_level_is_full_notification_info_t,
					voltageString, batteryInfo);
		} else {
			template.contentText = resources.getString(R.string.battery_level_is_full_notification_info_ex_t,
					notificationLevel, t, chargeLevel, voltageString);
		}
	}

}
