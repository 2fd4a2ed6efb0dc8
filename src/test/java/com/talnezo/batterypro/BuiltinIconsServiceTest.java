/*
 * Exercises the built-in icon add-on through its binder interface, the way a client app sees it.
 * setUp binds the service with an add-on id intent plus sender and content extras. It wraps the
 * returned binder as IIconsAddon and sets the three colour thresholds, so each test starts from
 * red at 15, orange at 30 and blue at 60. The icon helper turns the returned drawable id back into
 * its resource entry name, so assertions compare readable names. The notification test destroys
 * the service partway through and checks that posting still works afterwards.
 */
package com.talnezo.batterypro;

import static com.talnezo.batterypro.AndroidHost.postedNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;

import com.seldalor.addon.IIconsAddon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BuiltinIconsServiceTest {

    /**
     * Kept so tests can inspect the service's shadow for its foreground state and can destroy the
     * service.
     */
    private ServiceController<BuiltinIconsService> controller;
    private IIconsAddon addon;

    @Before
    public void setUp() throws RemoteException {
        AndroidHost.newDevice();
        // The item part of the id, "arialxl-b-black", is what makes the level icons below come out
        // as the b_arialxl_* set; the "content.intent" extra carries an activity class name, not
        // an Intent.
        Intent bind = AddonId.create("com.talnezo.batterypro", BuiltinIconsService.class.getName(), "arialxl-b-black").toIntent()
                .putExtra("sender.package", "com.talnezo.batterypro").putExtra("content.intent", DashboardActivity.class.getName());
        controller = Robolectric.buildService(BuiltinIconsService.class, bind).create();
        // onBind is called directly instead of through bindService, so the add-on runs in-process
        // and is reached through its stub.
        addon = IIconsAddon.Stub.asInterface(controller.get().onBind(bind));
        // The thresholds are inclusive upper bounds: with 15/30/60, level 15 is red, 16 orange, 31
        // blue and 61 green, as the first test checks.
        addon.setIntOption("red_icon_level", 15);
        addon.setIntOption("orange_icon_level", 30);
        addon.setIntOption("blue_icon_level", 60);
    }

    private static String name(int resId) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId);
    }

    /**
     * Every call here passes false as the last getStatusIcon argument.
     */
    private String icon(int level, int state) throws RemoteException {
        return name(addon.getStatusIcon(level, state, false));
    }

    @Test
    public void levelIconFollowsTheColourThresholds() throws RemoteException {
        // The add-on reports API version 4, the same number NotifierSettingsTest expects from the
        // host side.
        assertEquals(4, addon.getApiVersion());
        assertEquals("b_arialxl_red_15", icon(15, 1));
        assertEquals("b_arialxl_orange_16", icon(16, 1));
        // Level 30 with state 2 still gives the orange level icon, so state 2 does not change the
        // choice at this level.
        assertEquals("b_arialxl_orange_30", icon(30, 2));
        assertEquals("b_arialxl_blue_31", icon(31, 1));
        assertEquals("b_arialxl_green_61", icon(61, 1));
        assertEquals("b_arialxl_green_100", icon(100, 1));
    }

    @Test
    public void everyLevelIconResolvesToADrawable() {
        // Walks every frame id of the four colour tables; getDrawable throws for an id with no
        // resource, so the test fails on the first dangling id.
        for (int[][] colour : new int[][][] {BatteryImages.redFrames, BatteryImages.orangeFrames, BatteryImages.blueFrames, BatteryImages.greenFrames}) {
            for (int[] frames : colour) {
                for (int frame : frames) {
                    assertNotNull(RuntimeEnvironment.getApplication().getResources().getDrawable(frame));
                }
            }
        }
    }

    @Test
    public void chargingAndChargedIconsFollowTheirLook() throws RemoteException {
        // With no look options set, charging shows the plain level icon (50 is in the blue band)
        // while charged uses the battery_charged drawable.
        assertEquals("b_arialxl_blue_50", icon(50, BatteryNotifierService.STATE_CHARGING));
        assertEquals("battery_charged", icon(100, BatteryNotifierService.STATE_CHARGED));
        addon.setStringOption("charging_icon", "smiley");
        addon.setStringOption("charged_icon", "smiley");
        assertEquals("smiley", icon(50, BatteryNotifierService.STATE_CHARGING));
        // The same look value "smiley" maps to different drawables per state: smiley while
        // charging, smiley_sg once charged.
        assertEquals("smiley_sg", icon(100, BatteryNotifierService.STATE_CHARGED));
        // "default" puts charging back on the plain level icon.
        addon.setStringOption("charging_icon", "default");
        assertEquals("b_arialxl_blue_50", icon(50, BatteryNotifierService.STATE_CHARGING));
    }

    @Test
    public void postsAndRemovesNotificationOneAsItsForegroundNotification() throws RemoteException {
        // The third argument is 1 here and 0 in the later call; this post shows the smiley icon,
        // the later one the orange level icon.
        addon.postNotification(20, 1, 1, "ticker", "title", "text", 0, 0, 0, 0, 0);
        Notification notification = postedNotification();
        assertEquals("smiley", name(notification.icon));
        // The posted notification must be the very object handed to the foreground call.
        assertEquals(notification, shadowOf(controller.get()).getLastForegroundNotification());
        addon.removeNotification();
        assertNull(postedNotification());
        // Removing the notification also takes the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // once destroyed, the service is no foreground service: NotificationManager posts instead
        controller.destroy();
        addon.postNotification(20, 1, 0, "ticker", "title", "text", 0, 0, 0, 0, 0);
        // Level 20 falls in the orange band (16 to 30) set up in setUp.
        assertEquals("b_arialxl_orange_20", name(postedNotification().icon));
        assertEquals(0, postedNotification().flags & Notification.FLAG_FOREGROUND_SERVICE);
        addon.removeNotification();
        assertNull(postedNotification());
    }

    @Test
    public void hideContentIconHidesTheNotificationsIconView() throws RemoteException {
        addon.setBooleanOption("hide_notification_content_icon", true);
        addon.postNotification(80, 1, 0, "ticker", "title", "text", 0, 0, 0, 0, 0);
        // Applying the RemoteViews into a throwaway parent gives a real view tree in which the
        // icon view can be looked up.
        View content = postedNotification().contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        int iconId = com.talnezo.addon.AddonUtils.findNotificationIconId(RuntimeEnvironment.getApplication());
        // Checking the id first makes the test fail plainly here rather than with a null view when
        // findViewById finds nothing.
        assertTrue(iconId > 0);
        assertEquals(View.GONE, content.findViewById(iconId).getVisibility());
    }
}
