/*
 * Builds notification titles and texts from string resources for the low, charging, okay and full
 * battery states, writing straight into the template's contentTitle and contentText. Each method
 * turns the voltage into a string with a unit suffix, then picks a title resource, and only
 * charging has a variant without temperature. When elapsedTimeText is null it picks a short text
 * with voltage and health, and otherwise a longer one with level, elapsed time, start level and
 * voltage. Low and okay share their text resources, while full has its own.
 */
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
			int notificationLevel, String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel) {
		// Values under 100 are labelled volts and larger ones millivolts, so 4 gives "4 V" and
		// 4150 gives "4150 mV".
		final String voltageString = String.valueOf(batteryVoltage) +
				(batteryVoltage < 100 ? " V" : " mV");

		template.contentTitle = resources.getString(R.string.battery_level_is_low_t,
				notificationLevel, temperatureText);
		if (elapsedTimeText == null) {
			template.contentText = resources.getString(R.string.battery_level_notification_info_t,
					voltageString, healthText);
		} else {
			// The argument order (level, elapsed time, start level, voltage) must match the
			// placeholders of the extended resource; the other three methods use the same order.
			template.contentText = resources.getString(R.string.battery_level_notification_info_ex_t,
					notificationLevel, elapsedTimeText, startLevel, voltageString);
		}
	}

	@Override
	public void formatCharging(NotificationTemplate template,
			int notificationLevel, String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel) {
		final String voltageString = String.valueOf(batteryVoltage) +
				(batteryVoltage < 100 ? " V" : " mV");

		// The title mentions temperatureText only when it is non-null.
		template.contentTitle = (temperatureText != null? 
				resources.getString(R.string.battery_is_charging_t, notificationLevel, temperatureText):
				resources.getString(R.string.battery_is_charging, notificationLevel));
		// With elapsedTimeText null the text shows voltage and healthText. Otherwise it shows the
		// level, elapsedTimeText, startLevel and voltage.
		if (elapsedTimeText == null) {
			template.contentText = resources.getString(R.string.battery_is_charging_notification_info_t,
					voltageString, healthText);
		} else {
			template.contentText = resources.getString(R.string.battery_is_charging_notification_info_ex_t,
					notificationLevel, elapsedTimeText, startLevel, voltageString);
		}
	}

	@Override
	public void formatOkay(NotificationTemplate template,
			int notificationLevel,
			String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel) {
		final String voltageString = String.valueOf(batteryVoltage) +
				(batteryVoltage < 100 ? " V" : " mV");

		// Same text resources as formatLowLevel; only the title resource differs.
		template.contentTitle = resources.getString(R.string.battery_level_is_okay_t,
				notificationLevel, temperatureText);
		if (elapsedTimeText == null) {
			template.contentText = resources.getString(R.string.battery_level_notification_info_t,
					voltageString, healthText);
		} else {
			template.contentText = resources.getString(R.string.battery_level_notification_info_ex_t,
					notificationLevel, elapsedTimeText, startLevel, voltageString);
		}
	}

	@Override
	public void formatFull(NotificationTemplate template,
			int notificationLevel, String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel) {
		final String voltageString = String.valueOf(batteryVoltage) +
				(batteryVoltage < 100 ? " V" : " mV");

		// Full uses its own title and both of its own text resources, unlike low and okay.
		template.contentTitle = resources.getString(R.string.battery_level_is_full_t,
				notificationLevel, temperatureText);
		if (elapsedTimeText == null) {
			template.contentText = resources.getString(R.string.battery_level_is_full_notification_info_t,
					voltageString, healthText);
		} else {
			template.contentText = resources.getString(R.string.battery_level_is_full_notification_info_ex_t,
					notificationLevel, elapsedTimeText, startLevel, voltageString);
		}
	}

}
