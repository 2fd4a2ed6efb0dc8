package com.talnezo.batterypro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * Android's part, played under Robolectric: delivers the battery broadcast, runs the services the
 * app starts and hands a bound service its binder. main() launches the app at DashboardActivity
 * with a battery state from the command line (key=value: level, scale, status, plugged,
 * temperature, voltage, health) and prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    /** The device's clock at 2026-12-16 12:00 UTC; Robolectric's starts near 1970. */
    public static final long DEVICE_TIME = 1797422400000L;

    /** A device as each test finds it: its clock at DEVICE_TIME and the app's process fresh. */
    public static void newDevice() {
        SystemClock.setCurrentTimeMillis(DEVICE_TIME);
        newProcess();
    }

    /**
     * Android starts each test's app in a fresh process: the app's static state starts empty. The
     * first test in the sandbox has nothing to clear.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(AddonManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BatteryNotifierService.class, "instance", null);
        ReflectionHelpers.setStaticField(BatteryNotifierService.class, "alertPlayer", null);
        ReflectionHelpers.setStaticField(NotificationUtils.class, "versionChecked", false);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The sticky ACTION_BATTERY_CHANGED that the system sends. */
    public static void sendBattery(int level, int status, int plugged) {
        sendBattery(level, 100, status, plugged, 250, 4000, BatteryManager.BATTERY_HEALTH_GOOD);
    }

    public static void sendBattery(int level, int scale, int status, int plugged, int temperature, int voltage, int health) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_HEALTH, health);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the notifier start the app asked for, as Android would: creates the service, lists it
     * as running and hands the icon add-on it binds its binder.
     */
    public static ServiceController<BatteryNotifierService> runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !BatteryNotifierService.class.getName().equals(start.getComponent().getClassName()));
        if (start == null) {
            throw new AssertionError("no notifier start requested");
        }
        registerIconAddon();
        ServiceController<BatteryNotifierService> controller = Robolectric.buildService(BatteryNotifierService.class, start);
        controller.create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return controller;
    }

    /** Starts the notifier the way the app does and runs it. */
    public static BatteryNotifierService startNotifier() {
        BatteryNotifierService.start(RuntimeEnvironment.getApplication());
        return runStartedService().get();
    }

    /**
     * A bind of the built-in icon add-on gets the add-on's own binder, as Android does for a
     * service in this process: the service is created with the app's latest bind intent.
     */
    public static void registerIconAddon() {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName addon = new ComponentName(app, BuiltinIconsService.class);
        IBinder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                Intent bind = null;
                for (Intent intent : shadowOf(app).getAllStartedServices()) {
                    if (addon.equals(intent.getComponent())) {
                        bind = intent;
                    }
                }
                return Robolectric.buildService(BuiltinIconsService.class, bind).create().get().onBind(bind).queryLocalInterface(descriptor);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(addon), addon, binder);
    }

    public static Notification postedNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /** What the posted notification shows. */
    public static String title() {
        return postedNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    public static String text() {
        return postedNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    public static String icon() {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(postedNotification().getSmallIcon().getResId());
    }

    @Test
    public void run() {
        newDevice();
        sendCommandLineBattery();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        runStartedService();
        // The system's next battery broadcast refreshes the dashboard now that the notifier runs.
        sendCommandLineBattery();

        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== Dashboard ==");
        System.out.println(((TextView) dialog.findViewById(R.id.dashboard_text)).getText());
        Notification notification = postedNotification();
        System.out.println("== Notification 1 ==");
        if (notification == null) {
            System.out.println("(none)");
        } else {
            System.out.println("title: " + title());
            System.out.println("text:  " + text());
            System.out.println("icon:  " + icon());
        }
    }

    /** The battery state from the command line; main() hands it on as system properties. */
    private static void sendCommandLineBattery() {
        sendBattery(value("level", 75), value("scale", 100), value("status", BatteryManager.BATTERY_STATUS_DISCHARGING),
                value("plugged", 0), value("temperature", 250), value("voltage", 4000), value("health", BatteryManager.BATTERY_HEALTH_GOOD));
    }

    private static int value(String key, int defaultValue) {
        return Integer.getInteger("battery." + key, defaultValue);
    }

    public static void main(String[] args) {
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            System.setProperty("battery." + pair[0], pair[1]);
        }
        Result result = new JUnitCore().run(AndroidHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
