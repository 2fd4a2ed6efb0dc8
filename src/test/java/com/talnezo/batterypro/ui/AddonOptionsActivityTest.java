/*
 * Robolectric tests that open AddonOptionsActivity for an icon set and check which preferences it
 * shows. One test starts from the first built-in addon's info through createIntentFromInfo and
 * expects enabled colour levels, charging and charged icon-look lists, and no show-charge toggles.
 * The other builds the intent from a bare AddonId with null metadata and expects disabled levels
 * and no icon-look lists. Each test starts from AndroidHost.newDevice().
 */
package com.talnezo.batterypro.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.ListPreference;

import com.talnezo.batterypro.AddonId;
import com.talnezo.batterypro.AddonManager;
import com.talnezo.batterypro.AndroidHost;
import com.talnezo.batterypro.BuiltinIconsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddonOptionsActivityTest {

    @Before
    public void setUp() {
        AndroidHost.newDevice();
    }

    @Test
    public void builtinSetOffersColourLevelsAndIconLooks() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, so the preference screen
        // exists before findPreference is called.
        AddonOptionsActivity activity = Robolectric.buildActivity(AddonOptionsActivity.class,
                AddonOptionsActivity.createIntentFromInfo(app, AddonManager.getInstance(app).getBuiltinAddons().get(0))).setup().get();
        assertTrue(activity.findPreference("red_icon_level").isEnabled());
        assertEquals("30%", activity.findPreference("orange_icon_level").getSummary());
        assertNull(activity.findPreference("show_charge_icon"));
        assertNull(activity.findPreference("show_smiley_charged_icon"));
        assertArrayEquals(new CharSequence[] {"Default", "Smiley", "Battery"}, ((ListPreference) activity.findPreference("charging_icon_look")).getEntries());
        ListPreference charged = (ListPreference) activity.findPreference("charged_icon_look");
        assertArrayEquals(new CharSequence[] {"Battery", "Smiley"}, charged.getEntries());
        // Setting the value and then reading the summary shows that the summary follows the chosen
        // entry: the value "smiley" gives the entry "Smiley" from the list above.
        charged.setValue("smiley");
        assertEquals("Smiley", charged.getSummary());
    }

    @Test
    public void setWithoutMetadataKeepsOnlyDisabledLevels() {
        // The id names the "roboto" set of the built-in icons service, and null is passed as
        // metadata, so the activity has only this id to build its screen from.
        AddonId addon = AddonId.create("com.talnezo.batterypro", BuiltinIconsService.class.getName(), "roboto");
        AddonOptionsActivity activity = Robolectric.buildActivity(AddonOptionsActivity.class,
                AddonOptionsActivity.createIntent(RuntimeEnvironment.getApplication(), addon, null)).setup().get();
        assertFalse(activity.findPreference("blue_icon_level").isEnabled());
        assertNull(activity.findPreference("show_charge_icon"));
        assertNull(activity.findPreference("charged_icon_look"));
        assertNull(activity.findPreference("charging_icon_look"));
    }
}
