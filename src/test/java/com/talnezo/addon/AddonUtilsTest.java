/*
 * Robolectric tests of the add-on helpers and of the add-on XML parsers, run against the app's own
 * resources. They pin down the elapsed-time format, the fallback of integer parsing, and how the
 * built-in add-on list and an icon list are read from XML.
 */
package com.talnezo.addon;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.talnezo.addon.data.AddonData;
import com.talnezo.addon.data.AddonItem;
import com.talnezo.addon.data.IconItem;
import com.talnezo.batterypro.BuiltinIconsService;
import com.talnezo.batterypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddonUtilsTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void elapsedTimeInWholeMinutesWithDaysPastOneDay() {
        // Only whole minutes are shown, so 59999 ms, one short of a minute, reads as 0 min.
        assertEquals("0 h 0 min", AddonUtils.formatElapsedTime(res, 59999));
        assertEquals("1 h 1 min", AddonUtils.formatElapsedTime(res, 3660000));
        // 86399999 is one millisecond short of a day, so no day part appears yet.
        assertEquals("23 h 59 min", AddonUtils.formatElapsedTime(res, 86399999));
        // 90061000 = 86400000 + 3600000 + 60000 + 1000, giving one day, one hour and one minute;
        // the leftover second is dropped.
        assertEquals("1 d 1 h 1 min", AddonUtils.formatElapsedTime(res, 90061000));
    }

    @Test
    public void intParsingFallsBack() {
        assertEquals(-2, AddonUtils.parseIntOrDefault("-2", 0));
        assertEquals(7, AddonUtils.parseIntOrDefault("", 7));
        assertEquals(7, AddonUtils.parseIntOrDefault(null, 7));
        // 99999999999 is beyond int range, so the default 7 is returned rather than an overflowed
        // value.
        assertEquals(7, AddonUtils.parseIntOrDefault("99999999999", 7));
    }

    @Test
    public void builtinAddonDataParses() {
        // The service class name passed here is the one each parsed item must report back through
        // getServiceName().
        List<AddonItem> items = AddonData.loadFromContext(RuntimeEnvironment.getApplication(), R.xml.builtin_addon_data,
                BuiltinIconsService.class.getName()).getItems();
        // The items must come out in the same order as they appear in builtin_addon_data.
        assertEquals(4, items.size());
        String[] ids = {"roboto", "roboto-black", "arialxl-b", "arialxl-b-black"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], items.get(i).getId());
        }
        // The third item checks the fixed fields as well as free-form properties, which are read
        // back by name through getProperty.
        AddonItem item = items.get(2);
        assertEquals("Arial XL Bold Text", item.getLabel());
        assertEquals("standard", item.getOptionsActivity());
        assertEquals("com.talnezo.batterypro", item.getPackageName());
        assertEquals(BuiltinIconsService.class.getName(), item.getServiceName());
        assertEquals(R.drawable.arialxl_green_75, item.getIconId());
        assertEquals("use-color-level-options", item.getProperty("metadata"));
        assertEquals("res/xml/charged_icons.xml", item.getProperty("chargedIcons"));
    }

    @Test
    public void iconItemsParse() throws Exception {
        // charging_icons must parse to exactly two icons, and the first carries its id, label and
        // drawable.
        List<IconItem> icons = IconItem.loadIconItems(res, R.xml.charging_icons);
        assertEquals(2, icons.size());
        assertEquals("smiley", icons.get(0).getId());
        assertEquals("Smiley", icons.get(0).getLabel());
        assertEquals(R.drawable.smiley, icons.get(0).getIcon());
    }
}
