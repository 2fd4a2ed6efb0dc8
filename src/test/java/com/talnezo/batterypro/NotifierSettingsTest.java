/*
 * Starts the notifier, feeds a battery broadcast and checks how settings reach the posted
 * notification. Settings come through the IAddonHost binder the service returns from onBind, and
 * through legacy preference keys that are rewritten into a selected add-on id at start. A charge
 * counter file can also replace the broadcast level. The binder test routes every call through a
 * separate Binder, so calls travel as parcels through transact as they would from another process.
 * The file test swaps the first entry of the static path array and restores it in finally, since
 * that array is shared across the whole test process.
 */
package com.talnezo.batterypro;

import static com.talnezo.batterypro.AndroidHost.prefs;
import static com.talnezo.batterypro.AndroidHost.sendBattery;
import static com.talnezo.batterypro.AndroidHost.icon;
import static com.talnezo.batterypro.AndroidHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.talnezo.addon.data.IAddonHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** The settings that the notifier reads at its start: add-on API, legacy migration, charge counter. */
@RunWith(RobolectricTestRunner.class)
public class NotifierSettingsTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        AndroidHost.newDevice();
    }

    /** An add-on in another process reaches the host through a binder proxy. */
    private static IAddonHost remoteHost(final IBinder host) {
        // The wrapper holds no local interface, so asInterface returns a proxy rather than the
        // service's stub, and every call marshals its arguments through Parcels.
        return IAddonHost.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return host.transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void addonHostReadsWritesAndClearsSettingsOfTheRunningNotifier() throws RemoteException, PackageManager.NameNotFoundException {
        BatteryNotifierService service = AndroidHost.startNotifier();
        sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        IAddonHost host = remoteHost(service.onBind(null));
        // The service must be exported so add-ons in other apps can bind to it.
        assertTrue(service.getPackageManager().getServiceInfo(new ComponentName(service, BatteryNotifierService.class), 0).exported);

        assertEquals(4, host.getVersion());
        // A property set through the host takes effect on the posted title at once, without
        // another battery broadcast.
        host.setBooleanProperty("show_temperature", true);
        assertEquals("Battery level: 75% (25.0 °C)", title());
        assertTrue(host.getBooleanProperty("show_temperature", false));
        assertFalse(host.getBooleanProperty("use_fahrenheit", false));

        host.setIntProperty("red_icon_level", 40);
        assertEquals(40, host.getIntProperty("red_icon_level", 0));
        host.setStringProperty("notification_priority", "2");
        assertEquals("2", host.getStringProperty("notification_priority", null));
        // For an unset key the caller's default comes back.
        assertEquals("none", host.getStringProperty("charging_icon_look", "none"));
        // clearProperty removes the key from the shared preferences entirely.
        host.clearProperty("notification_priority");
        assertNull(prefs().getString("notification_priority", null));
    }

    @Test
    public void legacyIconFontBecomesTheSelectedAddon() {
        // Legacy font "2" becomes the built-in add-on with item "arialxl-b", giving
        // arialxl_green_75 at level 75, and the old key is removed.
        prefs().edit().putString("status_icon_font", "2").commit();
        AndroidHost.startNotifier();
        sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("arialxl_green_75", icon());
        assertEquals(AddonId.create("com.talnezo.batterypro", BuiltinIconsService.class.getName(), "arialxl-b"),
                AddonId.fromJson(prefs().getString("selectedIconsAddonId", null)));
        assertFalse(prefs().contains("status_icon_font"));
    }

    @Test
    public void legacyAddonIntentBecomesTheSelectedAddon() {
        // The legacy value has the package/class/item form that parseAddon splits; item
        // "roboto-black" gives the b_robo icons.
        prefs().edit().putString("icons_addon_service_intent", "com.talnezo.batterypro/" + BuiltinIconsService.class.getName() + "/roboto-black").commit();
        AndroidHost.startNotifier();
        sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("b_robo_green_75", icon());
        assertFalse(prefs().contains("icons_addon_service_intent"));
    }

    @Test
    public void levelIsReadFromTheChargeCounterFileWhenAsked() throws Exception {
        File counter = folder.newFile("charge_counter");
        FileWriter writer = new FileWriter(counter);
        // The file holds level 64, which replaces the broadcast's 75 while the preference is on;
        // turning it off brings back the broadcast level on the next broadcast.
        writer.write("64\n");
        writer.close();
        String kernelPath = BatteryUtils.chargeCounterPaths[0];
        // the device's kernel file
        BatteryUtils.chargeCounterPaths[0] = counter.getPath();
        try {
            prefs().edit().putBoolean("use_charge_counter_file", true).commit();
            AndroidHost.startNotifier();
            sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
            assertEquals("Battery level: 64%", title());
            prefs().edit().putBoolean("use_charge_counter_file", false).commit();
            sendBattery(74, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
            assertEquals("Battery level: 74%", title());
        } finally {
            BatteryUtils.chargeCounterPaths[0] = kernelPath;
        }
    }
}
