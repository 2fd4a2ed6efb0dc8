package com.talnezo.batterypro.formatter;

import com.talnezo.batterypro.NotificationTemplate;

/**
 * Fills a NotificationTemplate's title and text for each battery state. Implementations choose a
 * different content text when t is null than when it is non-null.
 */
public interface NotificationFormatter {

	void formatLowLevel(NotificationTemplate template,
			int notificationLevel, String batteryText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel);

	void formatCharging(NotificationTemplate template,
			int notificationLevel, String nextLevelText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel);

	void formatOkay(NotificationTemplate template,
			int notificationLevel, String batteryText, int batteryVoltage,
			String batteryInfo, String t, int chargeLevel);

	void formatFull(NotificationTemplate template, int notificationLevel,
			String batteryText, int batteryVoltage, String batteryInfo,
			String t, int chargeLevel);

	
}
