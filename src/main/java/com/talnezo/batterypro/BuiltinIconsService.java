/*
 * Icon add-on hosted by the app itself. It picks a battery frame from BatteryImages colour tables
 * by comparing the level with three thresholds that arrive as int options. Which set of frames is
 * used depends on the item id received at bind time.
 */
package com.talnezo.batterypro;

import android.content.Intent;

import com.talnezo.iconservice.NotificationIconService;

public class BuiltinIconsService extends NotificationIconService {

    public static final String addonClassName = BuiltinIconsService.class.getName();

    private int redIconLevel;
    private int orangeIconLevel;
    private int blueIconLevel;
    private int iconSetIndex;

    @Override
    public int getIconResource(int level, int state) {
        // Thresholds are tested in the order red, orange, blue, so they must rise in that order.
        // For example, red 15, orange 30 and blue 50 map level 20 to orange and level 60 to green.
        // All start at 0, so before any options arrive only level 0 is red.
        if (level <= redIconLevel) {
            return BatteryImages.redFrames[iconSetIndex][level];
        } else if (level <= orangeIconLevel) {
            return BatteryImages.orangeFrames[iconSetIndex][level];
        } else if (level <= blueIconLevel) {
            return BatteryImages.blueFrames[iconSetIndex][level];
        } else {
            return BatteryImages.greenFrames[iconSetIndex][level];
        }
    }

    @Override
    protected void onAddonStart(Intent data, String itemId) {
        // Chooses the row of every frame table that getIconResource indexes.
        this.iconSetIndex = BatteryImages.getFontIndex(itemId, 0);
    }

    @Override
    public void onIntPreferenceChanged(String key, int value) {
        // Calls the base hook first, then records only the three threshold keys.
        super.onIntPreferenceChanged(key, value);
        if ("red_icon_level".equals(key)) {
            redIconLevel = value;
        } else if ("orange_icon_level".equals(key)) {
            orangeIconLevel = value;
        } else if ("blue_icon_level".equals(key)) {
            blueIconLevel = value;
        }
    }
}
