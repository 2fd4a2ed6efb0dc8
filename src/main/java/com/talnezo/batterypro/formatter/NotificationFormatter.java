package com.talnezo.batterypro.formatter;

import com.talnezo.batterypro.NotificationTemplate;

/**
 * Fills a NotificationTemplate's title and text for each battery state. Implementations choose a
 * different content text when elapsedTimeText is null than when it is non-null.
 */
public interface NotificationFormatter {

	void formatLowLevel(NotificationTemplate template,
			int notificationLevel, String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel);

	void formatCharging(NotificationTemplate template,
			int notificationLevel, String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel);

	void formatOkay(NotificationTemplate template,
			int notificationLevel, String temperatureText, int batteryVoltage,
			String healthText, String elapsedTimeText, int startLevel);

	void formatFull(NotificationTemplate template, int notificationLevel,
			String temperatureText, int batteryVoltage, String healthText,
			String elapsedTimeText, int startLevel);

	
}
