/*
 * Robolectric tests of AddonsActivity, the list of icon sets. Rows come from the built-in sets and
 * from addons that answer an enumerate broadcast, and they are grouped under section headers. A
 * tap on a row, on its active button or on the context menu item makes that set current, and the
 * tests read this back through AddonManager.getCurrentAddon(true). Other tests follow the settings
 * button to AddonOptionsActivity and the get-more-icons button to the market or to an error
 * dialog. Each test starts from AndroidHost.newDevice() and calls open() only after its own setup,
 * so the activity sees that setup when it is created.
 */
package com.talnezo.batterypro.ui;

import static com.talnezo.batterypro.AndroidHost.icon;
import static com.talnezo.batterypro.AndroidHost.sendBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnezo.batterypro.AddonManager;
import com.talnezo.batterypro.AndroidHost;
import com.talnezo.batterypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddonsActivityTest {

    private AddonsActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        AndroidHost.newDevice();
    }

    private void open() {
        activity = Robolectric.buildActivity(AddonsActivity.class).setup().get();
        list = activity.getListView();
    }

    private String currentItem() {
        return AddonManager.getInstance(activity).getCurrentAddon(true).getAddonId();
    }

    /**
     * Only works for a row that starts a section: that row comes back as a ViewGroup whose first
     * child is the header, and the header's text is read from android.R.id.title.
     */
    private static String header(View row) {
        return ((TextView) ((ViewGroup) row).getChildAt(0).findViewById(android.R.id.title)).getText().toString();
    }

    @Test
    public void listsBuiltinSetsUnderTheirHeaderAndATapMakesOneCurrent() {
        // The notifier must be running with a 75% discharging reading before the tap, so that
        // making a set current redraws the status icon checked below.
        AndroidHost.startNotifier();
        sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        open();
        // Four built-in sets fall in one section, so only position 0 carries the "Built-in"
        // header, while position 1 is a plain row.
        assertEquals(4, list.getCount());
        assertEquals("Built-in", header(list.getAdapter().getView(0, null, list)));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Roboto Black", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals("roboto", currentItem());

        shadowOf(list).performItemClick(2);
        // idle() runs the queued work so that the notifier has redrawn before icon() is read; the
        // icon name combines the set, the colour and the level, here green at 75.
        AndroidHost.idle();
        assertEquals("arialxl-b", currentItem());
        assertEquals("arialxl_green_75", icon());

        // The row's active button also makes its set current, without a click on the row itself.
        list.getAdapter().getView(3, null, list).findViewById(R.id.active).performClick();
        assertEquals("arialxl-b-black", currentItem());

        // Menu item id 1 acts on the row given by the menu info; the anonymous RoboMenuItem
        // supplies position 1, which a long press would normally provide, so the set at position 1
        // becomes current.
        final AdapterView.AdapterContextMenuInfo row1 = new AdapterView.AdapterContextMenuInfo(second, 1, 0);
        activity.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row1;
            }
        });
        assertEquals("roboto-black", currentItem());
    }

    @Test
    public void addonsAnsweringTheBroadcastAreListedUnderDownloaded() {
        // This receiver acts as an installed addon: it answers the enumerate action under the
        // addon permission by putting a list of entries in the result extras under
        // "icons-addon.list".
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<String> list = new ArrayList<String>();
                // The text after the slash, "neon", is what getAddonId returns once this row is
                // chosen.
                list.add("1\ncom.example.icons\ncom.example.icons.IconService/neon\n0\nNeon Text\nBright icons\n0\nhttp://icons.example/options");
                Bundle extras = new Bundle();
                extras.putStringArrayList("icons-addon.list", list);
                setResultExtras(extras);
            }
        }, new IntentFilter("com.example.battery.action.ENUMERATE_ADDONS"), "com.sample.battery.permission.ADDON", null);
        open();
        // The broadcast answer arrives later, so idle() must run before the list can hold the
        // fifth row at position 4, which starts the "Downloaded" section.
        AndroidHost.idle();
        assertEquals(5, list.getCount());
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("Downloaded", header(row));
        assertEquals("Neon", ((TextView) row.findViewById(R.id.title)).getText().toString());
        shadowOf(list).performItemClick(4);
        assertEquals("neon", currentItem());
    }

    @Test
    public void settingsButtonOfTheCurrentSetOpensItsOptions() {
        open();
        list.getAdapter().getView(0, null, list).findViewById(R.id.settingsButton).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddonOptionsActivity.class.getName(), options.getComponent().getClassName());
        // The options intent carries the set's "properties" bundle, which for this set points at
        // its charging icons XML.
        assertEquals("res/xml/charging_icons.xml", options.getBundleExtra("properties").getString("chargingIcons"));
    }

    @Test
    public void getMoreIconsShowsAnErrorWithoutAStoreAndOkCloses() {
        open();
        activity.findViewById(R.id.get_more_icons).performClick();
        // Robolectric accepts any started intent by default, so the first click records a market
        // search intent.
        assertEquals("market://search?q=bnbt-icons-addon%20ExampleDev", shadowOf(activity).getNextStartedActivity().getData().toString());
        // With checkActivities(true), an intent that nothing resolves throws
        // ActivityNotFoundException, so the second click takes the error path and shows the
        // market_required dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.get_more_icons).performClick();
        assertEquals(activity.getString(R.string.market_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dialog's OK button finishes the whole activity, not only the dialog.
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
