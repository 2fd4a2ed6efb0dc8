/*
 * Sends boot and add-on-installed broadcasts and checks whether each one starts the notifier
 * service, depending on the "start_at_boot" and "service_started" preferences. The broadcast
 * helper idles the main looper so the receiver runs, then returns the next started-service intent,
 * or null when none was started.
 */
package com.talnezo.batterypro;

import static com.talnezo.batterypro.AndroidHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Before
    public void setUp() {
        AndroidHost.newDevice();
    }

    private static Intent broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        AndroidHost.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void bootStartsTheNotifierUnlessTurnedOff() {
        // With default preferences boot starts the notifier; start_at_boot false stops that.
        assertEquals(BatteryNotifierService.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
        prefs().edit().putBoolean("start_at_boot", false).commit();
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void installedAddonStartsTheNotifierUnlessStopped() {
        // The action is matched as a plain string, and only a stored service_started of false
        // keeps this broadcast from starting the notifier.
        String installed = "com.example.batterypro.action.ADDON_INSTALLED";
        assertEquals(BatteryNotifierService.class.getName(), broadcast(installed).getComponent().getClassName());
        prefs().edit().putBoolean("service_started", false).commit();
        assertNull(broadcast(installed));
    }
}
