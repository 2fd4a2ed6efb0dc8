/*
 * Keeps a status-bar battery notification in step with ACTION_BATTERY_CHANGED broadcasts and plays
 * low, full, connect and disconnect alerts. BatteryLevelReceiver turns each broadcast into a
 * percentage, health text and one of four states. setState then decides whether the notification
 * is shown or hidden, which sounds play and which repeating alarm runs. updateNotification fills
 * the shared NotificationTemplate through the chosen formatter and hands it to a bound icon addon.
 * updateSettings loads every preference once from onCreate and then re-applies single keys through
 * the change listener. A Handler redraws elapsed-time text every minute while the screen is on,
 * and addons read and write preferences through the binder.
 */
package com.talnezo.batterypro;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talnezo.addon.AddonUtils;
import com.talnezo.addon.data.IAddonHost;
import com.talnezo.iconservice.NotificationBaseService;
import com.talnezo.batterypro.formatter.NotificationFormatter;
import com.talnezo.batterypro.formatter.ResourceNotificationFormatter;
import com.talnezo.batterypro.formatter.SimpleNotificationFormatter;
import com.seldalor.addon.IIconsAddon;

import java.io.File;
import java.lang.reflect.Method;

public class BatteryNotifierService extends NotificationBaseService
                         implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Used as the log tag and also as the thread name given to the AsyncPlayer when it is first
   * created.
   */
  static final String TAG = BatteryNotifierService.class.getSimpleName();
  /**
   * Compared against each running service's class name in isServiceRunning.
   */
  static final String serviceClassName = BatteryNotifierService.class.getName();
  /**
   * Static so the static playAlert and stopAlert can share one player with the instance method
   * cancelAlarm. It is created lazily the first time a sound actually plays.
   */
  static AsyncPlayer alertPlayer;
  /**
   * Looked up by reflection once per class load. It stays null when the lookup throws, and
   * onCreate then keeps screenOn at its initial true.
   */
  protected static Method isScreenOnMethod;
  static {
    try {
      isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");
    } catch (Exception e) {
      isScreenOnMethod = null;
    }
  }

  /* Battery states */
  static final int STATE_NORMAL = 1;
  /**
   * State 0 is never assigned by name and means no state yet. setState treats a move away from 0
   * as the first transition, not a real change.
   */
  static final int STATE_LOW = 2;
  static final int STATE_CHARGING = 3;
  static final int STATE_CHARGED = 4;

  /**
   * Set near the end of onCreate and cleared first in onDestroy. It is volatile so isRunning and
   * getInstance called from other threads see the latest value.
   */
  private static volatile BatteryNotifierService instance;

  /**
   * Current battery state (normal, low, charging or charged)
   */
  int state;
  /**
   * Current battery charge level
   */
  int batteryLevel;
  /**
   * Last known charger plug type
   */
  int plugType;
  /**
   * Level which is considered to be low
   */
  int lowLevelThreshold;
  /**
   * Repeat interval of the low charge alert in milliseconds
   */
  long lowAlertInterval;
  /**
   * Repeat interval of the full charge alert in milliseconds. A value of zero or less makes
   * scheduleAlarm schedule nothing, while setState then falls back to ten minutes for its
   * suppression window.
   */
  long fullAlertInterval;
  /**
   * Time when last alert was played
   */
  long lastLowAlertTime;
  /**
   * Time when the last full charge alert was played. Compared with fullAlertInterval so that
   * re-entering the charged state soon after an alert stays silent.
   */
  long lastFullAlertTime;
  /**
   * Time till when mute is enabled
   */
  long mutedUntil;
  /**
   * Flag if screen receivers are registered already
   */
  boolean receiversRegistered;
  /**
   * Put icon on status bar even if battery is in normal state
   */
  boolean alwaysShowNotification;
  /**
   * Show smiley charging icon
   */
  boolean showChargeIcon;
  /**
   * Show special icon if battery is fully charged
   */
  boolean showSmileyCharged;
  /**
   * Flag if notification shown
   */
  boolean notificationShown;
  /**
   * Notification needs a refresh once the screen turns on
   */
  boolean pendingRefresh;
  /**
   * Show battery temperature in the notification
   */
  boolean showTemperature;
  /**
   * Displays temperature in Fahrenheit if true; Celsius otherwise.
   */
  boolean useFahrenheit;
  /**
   * A value of 0 disables the custom full level. Otherwise any charging broadcast at or above this
   * percent is treated as STATE_CHARGED. updateSettings sets it only while the full notification
   * or the full LED is enabled together with the custom percent option.
   */
  int fullChargePercent;
  /**
   * Blink notification LED if battery is low
   */
  boolean flashlightLowBattery;
  /**
   * Light notification LED if battery is fully charged
   */
  boolean flashlightFullBattery;

  /**
   * Indicates that alert sound should repeat in loop.
   */
  boolean loopLowBattery;
  /**
   * Refreshed by updateSettings, which also stops a playing full charge sound. playAlert itself
   * reads the loop preference key directly.
   */
  boolean loopFullBattery;

  /* runtime notification parameters */
  /**
   * Notification contents
   */
  final NotificationTemplate notificationData = new NotificationTemplate();

  /**
   * Last battery voltage
   */
  int voltage;

  /**
   * Text of current battery health; texts are indexed by the health value
   */
  String healthText;
  /**
   * Loaded from resources in onCreate. onReceive maps any health value past the end of this array
   * to index 0.
   */
  String[] healthStrings;
  /**
   * Cached text of battery temperature
   */
  String temperatureText;

  /**
   * Battery percentage level on charging start
   */
  int chargingStartLevel;
  /**
   * Time when charging was started
   */
  long chargingStartTime;
  /**
   * Battery percentage level on discharge start
   */
  int dischargeStartLevel;
  /**
   * Time when battery discharge was started
   */
  long dischargeStartTime;

  /**
   * charge_counter system file read instead of the level extra.
   * null means charge_counter file was not found or not used.
   */
  File chargeCounterFile;

  /**
   * Screen is turned on or off
   */
  boolean screenOn;

  /**
   * Renders text in notification area depending on user preferences
   */
  NotificationFormatter renderer;
  /**
   * Receiver for battery level changes plus charger connection events
   */
  final BatteryLevelReceiver batteryReceiver = new BatteryLevelReceiver();
  /**
   * Receives every battery broadcast and compares it with the last values it saw. It returns early
   * when nothing relevant changed, and otherwise updates the level, health, the charge and
   * discharge timers and the state. It then redraws, either through setState or directly.
   */
  private final class BatteryLevelReceiver extends BroadcastReceiver {

    /**
     * Last level, status and temperature seen. lastStatus is also read by updateSettings and
     * updateNotification to know whether the battery reports charging or full.
     */
    int lastLevel;
    int lastStatus;
    int lastTemperature;

    /**
     * Passed to BatteryUtils.readChargeCounter on every broadcast, so one array is reused across
     * reads.
     */
    final byte[] levelBuffer = new byte[16];

    /**
     * Called in onCreate before the receiver is registered. Status and level 0 make the first
     * broadcast count as a change. The MIN_VALUE temperature counts as changed too. Because
     * lastStatus is still 0, the first charging broadcast does not start the charging timer.
     */
    public void reset() {
      lastStatus = 0;
      lastLevel = 0;
      lastTemperature = Integer.MIN_VALUE;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void onReceive(Context context, Intent intent) {
      // Missing extras read as 0. For the status this is the same value the reset lastStatus
      // holds.
      final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
      int level;

      // The charge counter value is used only when it is positive. A read of 0 or less falls back
      // to the level extra of the intent.
      if (chargeCounterFile != null) {
        level = BatteryUtils.readChargeCounter(chargeCounterFile, levelBuffer);
        if (level <= 0) {
          level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
      } else {
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      }

      final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
      final int temperature =  intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
      final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

      // Not final, because the charging branch forces it true when the custom full percent is
      // crossed in either direction.
      boolean changedStatus = status != lastStatus;
      final boolean changedLevel = level != lastLevel;
      final boolean changedPlug = plugged != plugType;
      final boolean changedTemperature = temperature != lastTemperature;
      // Compared with the outer service field, not with a receiver field, because the service
      // keeps the last voltage for the formatter.
      final boolean changedVoltage = voltage != BatteryNotifierService.this.voltage;

      // Clearing the cached text makes updateNotification reformat it from lastTemperature on the
      // next redraw.
      if (changedTemperature) {
        lastTemperature = temperature;
        temperatureText = null;
      }

      if (changedVoltage) {
        BatteryNotifierService.this.voltage = voltage;
      }

      // A broadcast where only temperature or voltage moved redraws only when temperature is shown
      // in a visible notification. With the screen off the redraw waits in pendingRefresh, which
      // screenOnReceiver picks up.
      if (!changedLevel && !changedStatus && !changedPlug) {
        if ((changedTemperature || changedVoltage) && showTemperature && notificationShown) {
          if (screenOn) {
            updateNotification();
          } else {
            pendingRefresh = true;
          }
        }

        return;
      }

      // Stored before the branches below, so every later return path has already recorded the new
      // level.
      lastLevel = level;

      // Keeps the last non-zero plug type. After unplugging, plugType still names the charger just
      // removed, and the disconnect alert in setState checks it for USB.
      if (plugged != 0) {
        plugType = plugged;
      }

      if (changedLevel) {
        // The level is scaled to a percent with integer division. For example, level 45 with scale
        // 50 gives 90, and level 33 with scale 70 gives 47. A charge counter reading can exceed
        // the scale, such as 150 of 100, and is then clamped to 100.
        batteryLevel = (level * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        if (batteryLevel > 100) {
          batteryLevel = 100;
        }
      }

      if (changedStatus) {
        // Health is re-read only when the status changed, so healthText can lag a health change
        // that arrives with the same status.
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        if (health >= healthStrings.length) {
          health = 0;
        }

        healthText = healthStrings[health];
      }

      // lastStatus is stored before setState here, so updateNotification already sees FULL and
      // picks the charged icon. A full battery that is unplugged counts as NORMAL, and a plugged
      // one as CHARGED.
      if (status == BatteryManager.BATTERY_STATUS_FULL) {
        lastStatus = status;
        if (changedStatus || changedPlug) {
          setState(plugged == 0 ? STATE_NORMAL : STATE_CHARGED, false);
          scheduleRefresh();
        } else if (notificationShown) {
          /* Update level on the notification */
          updateNotification();
        }
        return;
      }

      // In this branch lastStatus is updated only after setState. A STATE_CHARGED reached through
      // the custom percent is therefore drawn while lastStatus is not FULL, which gives iconType
      // 0.
      if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
        /* Custom full charge level counts as charged */
        int newState = STATE_CHARGING;
        // With fullChargePercent 80, a level of 82 while CHARGING forces the move to CHARGED. A
        // later drop to 79 while CHARGED forces changedStatus with newState still CHARGING, which
        // moves back.
        final int fullPercent = fullChargePercent;
        if (fullPercent > 0) {
          if (batteryLevel >= fullPercent) {
            if (state != STATE_CHARGED) {
              changedStatus = true;
              newState = STATE_CHARGED;
            }
          } else if (state == STATE_CHARGED) {
            changedStatus = true;
          }
        }

        if (changedStatus) {
          // Starting or resuming a charge ends any discharge timer.
          dischargeStartTime = 0;
          dischargeStartLevel = 0;

          // The timer starts only once per charge, never on the first broadcast after reset, and
          // never when coming back from CHARGED. Dropping below a custom full level therefore
          // keeps the earlier start time.
          if (chargingStartTime == 0 && lastStatus > 0 && state != STATE_CHARGED) {
            chargingStartTime = System.currentTimeMillis();
            chargingStartLevel = batteryLevel;
          }

          setState(newState, false);
          scheduleRefresh();
        } else if (notificationShown) {
          updateNotification();
        }
        lastStatus = status;
        return;
      }

      // Reached for any status that is neither FULL nor CHARGING, such as discharging, not
      // charging or unknown.
      boolean shouldScheduleRefresh = false;

      if (changedStatus) {
        // Leaving CHARGING or CHARGED clears the charging timer and starts a discharge timer
        // unless one already runs. A later level change then shows how long the battery has been
        // draining.
        switch (state) {
          case STATE_CHARGED:
          case STATE_CHARGING:
            chargingStartTime = 0;
            chargingStartLevel = 0;

            if (dischargeStartTime == 0) {
              dischargeStartTime = System.currentTimeMillis();
              dischargeStartLevel = batteryLevel;
            }

            shouldScheduleRefresh = true;
            break;
        }
      }

      // setState redraws only when the state actually changes. A level change inside the same
      // state is redrawn here instead.
      if (changedLevel) {
        final int oldState = state;
        updateState();
        if (notificationShown && oldState == state) {
          updateNotification();
        }
      } else {
        // With an unchanged level, updateState still runs so that a status change, such as
        // unplugging, moves the state to LOW or NORMAL.
        updateState();
      }

      if (shouldScheduleRefresh) {
        scheduleRefresh();
      }

      lastStatus = status;
    }
  }

  /**
   * Lets addons read and write this app's default preferences. Each write commits at once. Because
   * the service listens on the same preferences, a write reaches updateSettings like a change made
   * in the settings screen.
   */
  private final class BinderService extends IAddonHost.Stub {

    @Override
    public int getVersion() {
      // The same number that bindIconAddon sends to addons in the api.version extra.
      return 4;
    }

    @Override
    public void clearProperty(final String key) {
      prefs.edit().remove(key).commit();
    }

    @Override
    public void setIntProperty(final String key, final int value) {
      prefs.edit().putInt(key, value).commit();
    }

    @Override
    public void setStringProperty(final String key, final String value) {
      prefs.edit().putString(key, value).commit();
    }

    @Override
    public void setBooleanProperty(final String key, final boolean value) {
      prefs.edit().putBoolean(key, value).commit();
    }

    @Override
    public int getIntProperty(final String key, final int defaultValue) {
      return prefs.getInt(key, defaultValue);
    }

    @Override
    public String getStringProperty(final String key, final String defaultValue) {
      return prefs.getString(key, defaultValue);
    }

    @Override
    public boolean getBooleanProperty(final String key, final boolean defaultValue) {
      return prefs.getBoolean(key, defaultValue);
    }
  }

  /**
   * Returned from onBind to every client that binds to the service.
   */
  private final IAddonHost.Stub binder = new BinderService();

  /* External services */
  private AddonManager iconManager;

  /**
   * Interface for provider to draw icons and display them on the top
   */
  IIconsAddon iconService;

  /**
   * Interface for provider to draw icons and display them on the top
   */
  IIconsAddon legacyIconService;

  /**
   * Package context of the bound addon, created in onServiceConnected. It is used when the
   * Notification objects for version 4 addons are built.
   */
  Context iconContext;

  /**
   * Result of getApiVersion on the bound addon, or 0 when that call throws. showNotification picks
   * its path from this value.
   */
  int iconServiceVersion;

  /**
   * Posts the notification through the icon service.
   * @param template Notification data to show
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void showNotification(NotificationTemplate template) {
    // Set even when no addon is bound, so redraw callers that check notificationShown keep working
    // until an addon connects.
    notificationShown = true;
    if (iconService != null) {
      try {
        // Icon services below version 4, including one whose getApiVersion failed, get only raw
        // fields. Version 4 and up get a full Notification, filled by fields before Android N and
        // built by Notification.Builder from N on.
        if (iconServiceVersion < 4) {
          NotificationTemplate n = notificationData;
          iconService.postNotification(
            batteryLevel,
            state,
            n.iconType,
            n.tickerText,
            n.contentTitle,
            n.contentText,
            0,
            n.flags,
            n.ledColor,
            n.ledOnMs,
            n.ledOffMs
          );
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
          // The status icon is fetched with true as the last argument on this path and false on
          // the Builder path below.
          Notification n = new Notification();
          notificationData.applyTo(n);
          n.icon = iconService.getStatusIcon(
              batteryLevel,
              state,
              true);
          AddonUtils.setLatestEventInfo(n, iconContext, template.contentTitle, template.contentText, contentIntent);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            n.category = Notification.CATEGORY_STATUS;
            n.visibility = notificationData.visibility;
          }
          iconService.updateNotification(batteryLevel, state, n);
        } else {
          Notification n = notificationData.toBuilder(iconContext)
            .setSmallIcon(iconService.getStatusIcon(batteryLevel, state, false))
                            .setContentIntent(contentIntent)
            .setCategory(Notification.CATEGORY_STATUS)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .build();
          iconService.updateNotification(batteryLevel, state, n);
        }
      } catch (android.os.RemoteException ex) {
        Log.e(TAG, "showNotification", ex);
      }
    }
  }

  /**
   * Clears the flag before calling the addon, so minute refreshes and redraw checks stop even if
   * removeNotification fails.
   */
  private void hideNotification() {
    notificationShown = false;
    if (iconService != null) {
      try {
        iconService.removeNotification();
      } catch (android.os.RemoteException ex) {
        Log.e(TAG, "hideNotification", ex);
      }
    }
  }

  /**
   * Re-runs setState with force only while still in the given state. This makes scheduleAlarm use
   * a new alert interval right away.
   */
  void refreshNotification(final int matchingState) {
    if (state == matchingState) {
      /* Received new alarm request and still need to blink */
      setState(state, true);
    }
  }

  AlarmManager alarmManager;
  /**
   * Alarm event to notify user of low battery or full battery levels
   */
  PendingIntent alarmIntent;
  /**
   * Click event for notification bar icon
   */
  PendingIntent contentIntent;
  /**
   * Schedules the repeating alert alarm for the given state.
   * @param alertType Alert level: <code>STATE_LOW</code> or <code>STATE_CHARGED</code>
   * @param cancelPlayerIfNotRunning If set to <code>true</code> the playing sound is stopped when no alarm is scheduled
   */
  synchronized void scheduleAlarm(final int alertType,
                     boolean cancelPlayerIfNotRunning) {
    // Any alarm already scheduled is cancelled first, so at most one alert alarm exists. An alert
    // type other than LOW or CHARGED only clears the bookkeeping.
    final long repeatInterval;
  
    if (alarmType > 0) {
      alarmManager.cancel(alarmIntent);
    }

    switch (alertType) {
    case STATE_LOW:
      repeatInterval = lowAlertInterval;
      break;
    case STATE_CHARGED:
      repeatInterval = fullAlertInterval;
      break;
    default:
      this.alarmType = 0;
      this.alarmIntent = null;
      return;
    }
    // The first alarm fires one interval from now, or at mutedUntil if that is later. For example,
    // with an interval of 600000 and a mute ending 30 minutes from now, the first alarm fires in
    // 30 minutes and then repeats about every 10.
    if (repeatInterval > 0) {
      final Context context = getBaseContext();
      final Intent intent = new Intent(context, AlarmReceiver.class);
      // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for AlarmReceiver with a fresh one.
      alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      alarmType = alertType;

      long when = System.currentTimeMillis() + repeatInterval;
      if (mutedUntil > 0){
        when = Math.max(when, mutedUntil);
      }

      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, when, repeatInterval, alarmIntent);
    } else {
      // An interval of zero or less leaves no alarm. The cancel flag then also stops a sound that
      // is still playing, such as a looping one.
      this.alarmType = 0;
      this.alarmIntent = null;

      if (cancelPlayerIfNotRunning) {
        if (alertPlayer != null) {
          alertPlayer.stop();
        }
      }
    }
  }

  /**
   * Type of scheduled alarm, 0 means no one
   */
  int alarmType;
  /**
   * Periodically refreshes elapsed time shown in the notification
   */
  final Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      // Stops rescheduling itself once the notification is hidden or both timers are 0. While a
      // timer runs, it redraws and reposts itself every 60 seconds.
      if (!notificationShown) {
        return;
      }

      if (chargingStartTime > 0 || dischargeStartTime > 0) {
        updateNotification();
        handler.postDelayed(refreshRunnable, 60000);
      }
    }
  };

  /**
   * Created when the service object is constructed, so the refresh runnable runs on the service's
   * main looper.
   */
  final Handler handler = new Handler();

  final ServiceConnection iconServiceConnection = new ServiceConnection() {
    // If the current service is the legacy one, its notification is removed before the new binder
    // replaces it. A failing getApiVersion leaves version 0, which selects the raw-field path in
    // showNotification. A missing addon package becomes a RuntimeException.
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      Log.v(TAG, "onServiceConnected " + name);
      if (iconService != null && iconService == getLegacyIconService(false)){
        try {
          iconService.removeNotification();
        } catch (android.os.RemoteException ex) {
          Log.e(TAG, "", ex);
        }
      }
      try {
        iconContext = createPackageContext(name.getPackageName(), 0);
        iconService = IIconsAddon.Stub.asInterface(service);
        iconServiceVersion = iconService.getApiVersion();
      } catch (android.os.RemoteException ex) {
        Log.w(TAG, ex);
        iconServiceVersion = 0;
      } catch (PackageManager.NameNotFoundException ex) {
        throw new RuntimeException(ex);
      }
      // Passing true redraws the notification with the new addon once the options have been sent.
      pushIconOptions(iconService, true);
    }
    @Override public void onServiceDisconnected(ComponentName name) {
      Log.v(TAG, "onServiceDisconnected" + name);
      // Calling bindIconAddon with null only unbinds and drops the addon. Nothing is rebound here.
      bindIconAddon(null);
    }
  };

  /**
   * Copies the icon-related preferences into the addon. Resource defaults fill missing levels, and
   * the two icon looks are sent as null when never set. A failing call is logged and the redraw
   * below still happens.
   */
  void pushIconOptions(IIconsAddon iconService, boolean updateIcon) {
    Resources res = getResources();

    int redIconLevel = prefs.getInt("red_icon_level", res.getInteger(R.integer.default_red_level));
    int orangeIconLevel = prefs.getInt("orange_icon_level", res.getInteger(R.integer.default_orange_level));
    int blueIconLevel = prefs.getInt("blue_icon_level", res.getInteger(R.integer.default_blue_level));
    boolean hideContentIcon = prefs.getBoolean("hide_notification_content_icon", res.getBoolean(R.bool.default_hide_notification_content_icon));
    String chargingIcon = prefs.getString("charging_icon_look", null);
    String chargedIcon = prefs.getString("charged_icon_look", null);

    try {
      iconService.setIntOption("red_icon_level", redIconLevel);
      iconService.setIntOption("orange_icon_level", orangeIconLevel);
      iconService.setIntOption("blue_icon_level", blueIconLevel);
      iconService.setBooleanOption("hide_notification_content_icon", hideContentIcon);
      iconService.setStringOption("charged_icon", chargedIcon);
      iconService.setStringOption("charging_icon", chargingIcon);
    } catch (android.os.RemoteException ex){
      Log.e(TAG, "Can't pass options into icon service", ex);
    }

    if (updateIcon && notificationShown) {
      updateNotification();
    }
  }

  /**
   * Interacts with user configuration changes
   */
  SharedPreferences prefs;

  /**
   * With a running timer the elapsed text is stale, so it redraws and restarts the minute refresh.
   * Otherwise it redraws only when a temperature or voltage change was deferred while the screen
   * was off.
   */
  final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent screenOnIntent) {
      screenOn = true;
      if (notificationShown){
        if (chargingStartTime > 0 || dischargeStartTime > 0) {
          updateNotification();
          scheduleRefresh();
        } else if (pendingRefresh) {
          updateNotification();
        }
      }
    }
  };

  /**
   * The minute refresh is stopped while the screen is off. Battery broadcasts in that time only
   * set pendingRefresh.
   */
  final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent screenOffIntent) {
      screenOn = false;
      handler.removeCallbacks(refreshRunnable);
    }
  };

  /**
   * The parameter hides the field of the same name. receiversRegistered prevents registering twice
   * or unregistering receivers that are not registered, which Android rejects with an
   * IllegalArgumentException.
   */
  void registerScreenReceivers(boolean notificationShown) {
    if (notificationShown) {
      if (!receiversRegistered) {
        receiversRegistered = true;
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
      }
    } else if (receiversRegistered) {
      unregisterReceiver(screenOnReceiver);
      unregisterReceiver(screenOffReceiver);
      receiversRegistered = false;
    }
  }

  @Override public IBinder onBind(Intent intent){
    return binder;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void onCreate() {
    // The steps run in order. updateSettings runs before the battery receiver is registered, so
    // the renderer, thresholds and flags exist before the first broadcast draws. Registering for
    // the sticky ACTION_BATTERY_CHANGED delivers the current battery state soon after.
    super.onCreate();

    Log.i(TAG, "onCreate");

    final Context context = getBaseContext();

    alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    healthStrings = context.getResources().getStringArray(R.array.healthArray);

    prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // Assumed on until the reflective isScreenOn call, if one is available, reports otherwise.
    screenOn = true;
    contentIntent = PendingIntent.getActivity(this, 0, DashboardActivity.createIntent(this), 0);

    updateSettings(prefs, null);
    iconManager = AddonManager.getInstance(this);
    loadIconAddon();
    boolean bindSuccess = bindIconAddon(iconManager.getCurrentAddon(true));

    batteryReceiver.reset();
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    registerReceiver(batteryReceiver, ifilter);

    instance = this;
    prefs.registerOnSharedPreferenceChangeListener(this);

    if (isScreenOnMethod != null) {
      try {
        final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        this.screenOn = ((Boolean)isScreenOnMethod.invoke(powerManager)).booleanValue();
      } catch (Exception e) {}
    }

    registerScreenReceivers(true);

    // A failed bind leaves the notification without an addon, so the manager is told to select its
    // default addon.
    if (!bindSuccess) {
      Log.w(TAG, "Battery Notifier icon reset to default");
      iconManager.selectDefaultAddon();
    }
  }

  @Override
  public void onDestroy() {
    // The notification is hidden before unbinding, because hiding needs the bound addon. The
    // timers are zeroed at the end, so a later onCreate starts without stale elapsed times.
    Log.i(TAG, "onDestroy");

    instance = null;

    hideNotification();

    try {
      if (iconService != null){
        unbindService(iconServiceConnection);
        iconService = null;
      }
    } catch (RuntimeException ex) {
      Log.e(TAG, "", ex);
    }

    handler.removeCallbacks(refreshRunnable);

    unregisterReceiver(batteryReceiver);

    prefs.unregisterOnSharedPreferenceChangeListener(this);
    registerScreenReceivers(false);
    
    cancelAlarm();
    chargingStartTime = 0;
    dischargeStartTime = 0;
    chargingStartLevel = 0;
    dischargeStartLevel = 0;
  }

  /**
   * Migrates legacy icon addon preferences to the addon manager
   */
  private void loadIconAddon(){
    // Moves the two old icon preferences into the addon manager. An old font id maps to an addon
    // in this package, and a stored intent string is parsed into an addon id. Both keys are
    // removed only after a successful migration, so an unparsable intent string is kept and
    // retried on each create.
    final String intentString = prefs.getString("icons_addon_service_intent", null);
    if (intentString == null){
      final String oldIconsFontId = prefs.getString("status_icon_font", null);
      if (oldIconsFontId != null) {
        final String itemId = NotificationUtils.getFontName(oldIconsFontId);
        final AddonId addonId = AddonId.create("com.talnezo.batterypro", BuiltinIconsService.addonClassName, itemId);
        iconManager.setCurrentAddon(addonId);
        prefs.edit()
          .remove("icons_addon_service_intent")
          .remove("status_icon_font")
          .commit();
      }

      return;
    }

    final AddonId addonId = NotificationUtils.parseAddon(intentString);
    if (addonId != null) {
      iconManager.setCurrentAddon(addonId);
      prefs.edit()
        .remove("icons_addon_service_intent")
        .remove("status_icon_font")
        .commit();
    }
  }

  /**
   * Always unbinds the current addon first, removing its notification. A null id stops there and
   * returns false. Otherwise it returns the bindService result, and the extras tell the addon the
   * API version, this package and the activity to open.
   */
  boolean bindIconAddon(final AddonId addonId) {
    if (iconService != null){
      try {
        iconService.removeNotification();
      } catch (android.os.RemoteException ex) {
        Log.w(TAG, "", ex);
      }
      unbindService(iconServiceConnection);

      iconService = null;
    }

    /* Only unbind when no addon is given */
    if (addonId == null) {
      return false;
    }

    Intent intent = addonId.toIntent();
    intent.putExtra("api.version", 4);
    intent.putExtra("sender.package", getPackageName());
    intent.putExtra("content.intent", DashboardActivity.class.getName());
    intent.putExtra("addon.ItemId", addonId.getAddonId());

    return bindService(intent, iconServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Deprecated
  public IIconsAddon getLegacyIconService(final boolean create) {
    if (legacyIconService == null && create) {
    }

    return legacyIconService;
  }

  /**
   * A threshold of 0 disables the low state. For example, with a threshold of 15, a level of 15
   * gives LOW and a level of 16 gives NORMAL.
   */
  void updateState(){
    if (batteryLevel <= lowLevelThreshold && lowLevelThreshold != 0){
      setState(STATE_LOW, false);
    } else {
      setState(STATE_NORMAL, false);
    }
  }

  /**
   * Playback type key from user preferences
   */
  static final String SOUND_MODE = "sound_mode";
  /**
   * Vibration mode key from user preferences
   */
  static final String VIBRO_MODE = "vibro_mode";

  /**
   * Play sound using user alert settings
   */
  public static void playAlert(String soundModeKey, String vibroModeKey, String vibratePatternKey, String ringtoneKey, String loopKey, SharedPreferences prefs, Context context){
    // Vibration plays the pattern once, since -1 means no repeat. The sound mode is compared with
    // the AudioManager vibrate-setting constants. ON plays on the alarm stream, any other value
    // except OFF plays on the notification stream, and Uri.EMPTY from getNotificationSound means
    // no sound.
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    if (NotificationUtils.shouldVibrate(vibroModeKey, prefs, audioManager)) {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      long[] pattern = NotificationUtils.getVibratePattern(vibratePatternKey, prefs);
      vibrator.vibrate(pattern, -1);
    }

    final int audioMode = NotificationUtils.getSoundMode(soundModeKey, prefs, audioManager);
    if (audioMode != AudioManager.VIBRATE_SETTING_OFF) {
      Uri uri = NotificationUtils.getNotificationSound(ringtoneKey, prefs);

      if (uri != Uri.EMPTY) {
        if (alertPlayer == null) {
          alertPlayer = new AsyncPlayer(TAG);
        }

        final int streamType = (audioMode == AudioManager.VIBRATE_SETTING_ON ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);
        final boolean shouldEnableLoop;
        // A null loop key means the sound never loops.
        if (loopKey != null) {
          shouldEnableLoop = prefs.getBoolean(loopKey, false);
        } else {
          shouldEnableLoop = false;
        }
        alertPlayer.play(context, uri, shouldEnableLoop, streamType);
      }
    }
  }

  /**
   * Low and full alerts pass a loop key. The connect and disconnect alerts pass null and never
   * loop.
   */
  public static void playLowBatteryAlert(SharedPreferences prefs, Context context){
    playAlert("sound_mode", "vibro_mode", "low_charge_vibro_pattern", "alert_ringtone", "loop_low_battery", prefs, context);
  }

  public static void playConnectedAlert(SharedPreferences prefs, Context context){
    playAlert("on_connected_sound_mode", "on_connected_vibro_mode", "on_connected_vibro_pattern", "on_connected_ringtone", null, prefs, context);
  }

  public static void playDisconnectedAlert(SharedPreferences prefs, Context context){
    playAlert("on_disconnected_sound_mode", "on_disconnected_vibro_mode", "on_disconnected_vibro_pattern", "on_disconnected_ringtone", null, prefs, context);
  }

  public static void playFullChargeAlert(SharedPreferences prefs, Context context){
    playAlert("full_charge_sound_mode", "full_charge_vibro_mode", "full_charge_vibro_pattern", "full_charge_ringtone", "loop_full_battery", prefs, context);
  }

  /**
   * The state is re-evaluated only once a level is known and while not charging. Charging states
   * are left for the receiver to decide.
   */
  void setLowBatteryLevel(int newLevel){
    if (lowLevelThreshold != newLevel){
      this.lowLevelThreshold = newLevel;
      if (batteryLevel > 0 && state != STATE_CHARGING && state != STATE_CHARGED){
        updateState();
      }
    }
  }

  /**
   * Applies a state and all its side effects: the notification, the alerts and the alarm.
   * forceUpdate re-runs the same state, which settings changes and refreshNotification use to
   * re-apply alarms and flags.
   */
  void setState(int state, boolean forceUpdate){
    final boolean changedState = this.state != state;
    if (!changedState && !forceUpdate){
      return;
    }

    final int oldState = this.state;
    boolean stateChanged = false;

    NotificationTemplate n = notificationData;

    if (changedState) {
      // A move away from state 0 is the first state after start and leaves stateChanged false.
      // This keeps connect and disconnect alerts from playing when the service starts.
      if (this.state != 0){
        stateChanged = true;
      }
      this.state = state;

      n.when = System.currentTimeMillis();

      // Any real change cancels the old alert alarm and stops a playing sound before the new state
      // sets up its own.
      cancelAlarm();
    }

    // The flags are reset on every call. The CHARGED case may make the notification clearable, and
    // updateNotification ORs in FLAG_SHOW_LIGHTS, so neither must carry over.
    n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;

    switch (state){
      case STATE_NORMAL:
        if (alwaysShowNotification){
          n.tickerText = null;
          updateNotification();
        } else {
          hideNotification();
        }
        break;

      // The ticker, redraw and sound happen only on entering LOW. Without an interval the
      // suppression window is 10 minutes. For example, with a 5 minute interval and an alert at
      // time T, re-entering LOW at T plus 2 minutes logs a suppression. The sound plays when
      // NotificationUtils.shouldNotifyNow returns false for the mute key.
      case STATE_LOW:
        if (changedState) {
          n.tickerText = getString(R.string.low_battery_level_ticker);
          updateNotification();

          long alertInterval = 1000 * 60 * 10; // 10 minutes by default;
          if (lowAlertInterval > 0){
            alertInterval = lowAlertInterval;
          }

          final long currentTime = System.currentTimeMillis();
          if (currentTime >= mutedUntil) {
            if (currentTime < lastLowAlertTime + alertInterval) {
              Log.d(TAG, "Low charge alert was suppressed: silentInterval=" + lowAlertInterval);
            } else {
              if (!NotificationUtils.shouldNotifyNow(prefs, "mute_low_charge_alerts")) {
                lastLowAlertTime = currentTime;
                playLowBatteryAlert(prefs, this);
              }
            }
          }
        }
        // The repeating alarm is scheduled on every call, forced ones included, whenever the low
        // alert has sound or vibration enabled.
        if (NotificationUtils.isAlertEnabled(SOUND_MODE, VIBRO_MODE, "alert_ringtone", prefs)) {
          scheduleAlarm(STATE_LOW, false);
        }

        break;

      // Charging never keeps an alert alarm. The connect alert needs a real change from an earlier
      // state and the preference on. A USB plug can be excluded by its own setting.
      case STATE_CHARGING:
        if (alwaysShowNotification) {
          n.tickerText = null;
          updateNotification();
        } else {
          hideNotification();
        }

        if (alarmType > 0) {
          cancelAlarm();
        }

        if (changedState && stateChanged && prefs.getBoolean("notify_when_connected", false)) {
          final boolean playAlert;
          if (plugType != BatteryManager.BATTERY_PLUGGED_USB) {
            playAlert = true;
          } else {
            playAlert = !prefs.getBoolean("dont_notify_when_connected_if_usb", getResources().getBoolean(R.bool.default_dont_notify_when_connected_if_usb));
          }

          if (playAlert) {
            if (!NotificationUtils.shouldNotifyNow(prefs, "mute_charger_connection_alerts")){
              playConnectedAlert(prefs, this);
            }
          }
        }

        break;

      // The full notification shows when either the full notification or always-show is enabled.
      // It is redrawn on entry or when not visible. Without always-show it becomes clearable and
      // cancels itself on tap.
      case STATE_CHARGED:
        final boolean notifyFull = prefs.getBoolean("notify_full_battery", getResources().getBoolean(R.bool.default_notify_full_battery));
        if (notifyFull || alwaysShowNotification) {
          if (changedState || !notificationShown) {
            n.tickerText = getString(R.string.full_battery_level_ticker);

            if (!alwaysShowNotification) {
              n.flags &= ~Notification.FLAG_NO_CLEAR;
              n.flags |= Notification.FLAG_AUTO_CANCEL;
            }
            updateNotification();
          }
        } else {
          hideNotification();
        }

        // The sound and alarm for a full charge can be suppressed on USB, even while the
        // notification itself is shown.
        boolean showFullMessage = notifyFull;
        if (showFullMessage && plugType == BatteryManager.BATTERY_PLUGGED_USB && prefs.getBoolean("dont_notify_full_charge_if_usb", getResources().getBoolean(R.bool.default_dont_notify_full_charge_if_usb))){
          showFullMessage = false;
        }

        if (showFullMessage) {
          final long currentTime = System.currentTimeMillis();
          if (changedState && currentTime >= mutedUntil) {
            long alertInterval = 1000 * 60 * 10; // 10 minutes by default;
            if (fullAlertInterval > 0){
              alertInterval = fullAlertInterval;
            }

            if (currentTime < lastFullAlertTime + alertInterval) {
              Log.d(TAG, "Full charge alert was suppressed: silentInterval=" + fullAlertInterval);
            } else {
              if (!NotificationUtils.shouldNotifyNow(prefs, "mute_full_charge_alerts")) {
                lastFullAlertTime = currentTime;
                playFullChargeAlert(prefs, this);
              }
            }
          }
          if (NotificationUtils.isAlertEnabled("full_charge_sound_mode", "full_charge_vibro_mode", "full_charge_ringtone", prefs)) {
            scheduleAlarm(STATE_CHARGED, false);
          }
        }

        // A charged alarm from an earlier call is cancelled once full alerts no longer apply, for
        // example after switching to USB.
        if (!showFullMessage && alarmType == STATE_CHARGED) {
          cancelAlarm();
        }

        break;

      default:
        break;
    }

    // A disconnect alert needs a real move from CHARGING or CHARGED to LOW or NORMAL. plugType
    // still holds the charger that was removed, so the USB exclusion works after unplugging.
    if (changedState && stateChanged && (state == STATE_LOW || state == STATE_NORMAL) && (oldState == STATE_CHARGING || oldState == STATE_CHARGED) && prefs.getBoolean("notify_when_disconnected", false)){
      final boolean playAlert;
      if (plugType != BatteryManager.BATTERY_PLUGGED_USB){
        playAlert = true;
      } else {
        playAlert = !prefs.getBoolean("dont_notify_when_disconnected_if_usb", getResources().getBoolean(R.bool.default_dont_notify_when_disconnected_if_usb));
      }
      if (playAlert) {
        if (!NotificationUtils.shouldNotifyNow(prefs, "mute_charger_connection_alerts")){
          playDisconnectedAlert(prefs, this);
        }
      }
    }

  }

  void scheduleRefresh(){
    // Removing any pending runnable first keeps at most one minute refresh queued. A new one is
    // posted only with the screen on, the notification visible and a timer running.
    handler.removeCallbacks(refreshRunnable);

    if (this.screenOn && notificationShown && (dischargeStartTime > 0 || chargingStartTime > 0)) {
      handler.postDelayed(refreshRunnable, 60000);
    }
  }

  /**
   * Stops the alert player even when no alarm was scheduled, so every state change silences a
   * playing sound.
   */
  synchronized void cancelAlarm(){
    if (alarmType > 0){
      alarmManager.cancel(alarmIntent);
      alarmType = 0;
      alarmIntent = null;
    }
    if (alertPlayer != null) {
      alertPlayer.stop();
    }
  }

  /**
   * Reflect changes in preferences.
   * @param prefs  to get changed values
   * @param key    preference value that has been changed
   */
  void updateSettings(SharedPreferences prefs, String key){
    // A null key loads every setting, as onCreate does. The first four branches form an else-if
    // chain, so those keys skip all the per-key checks in the final block.
    Log.v(TAG, "Updating values from settings... key=" + key);
    if (SOUND_MODE.equals(key) || VIBRO_MODE.equals(key)) {
      // A change of low sound or vibration mode stops the current sound. It then schedules the
      // alarm if none runs and the alert is still enabled, or cancels it otherwise.
      if (state == STATE_LOW) {
        stopAlert();
        if (NotificationUtils.isAlertEnabled(SOUND_MODE, VIBRO_MODE, "alert_ringtone", prefs)) {
          if (alarmType == 0) {
            scheduleAlarm(STATE_LOW, false);
          }
        } else {
          cancelAlarm();
        }
      }
    } else if ("full_charge_sound_mode".equals(key) || "full_charge_vibro_mode".equals(key)) {
      if (state == STATE_CHARGED) {
        stopAlert();
        setState(STATE_CHARGED, true);
      }
    } else if ("dont_notify_full_charge_if_usb".equals(key)) {
      if (state == STATE_CHARGED && plugType == BatteryManager.BATTERY_PLUGGED_USB) {
        setState(STATE_CHARGED, true);
      }
    } else if ("selectedIconsAddonId".equals(key)) {
      // The ticker is cleared so the new addon's first notification shows no old ticker. Then the
      // newly selected addon is bound.
      notificationData.tickerText = null;
      bindIconAddon(iconManager.getCurrentAddon(true));
    } else {
      final Resources res = getResources();

      if (key == null || "notify_full_battery".equals(key) || "flashlight_full_battery".equals(key) || "use_custom_full_charge_percent".equals(key) || "custom_full_charge_percent".equals(key)){
        final boolean isFullNotificationEnabled = prefs.getBoolean("notify_full_battery", res.getBoolean(R.bool.default_notify_full_battery));
        final boolean isFlashlightFullBatteryEnabled = prefs.getBoolean("flashlight_full_battery", res.getBoolean(R.bool.default_flashlight_full_battery));
        this.flashlightFullBattery = isFlashlightFullBatteryEnabled;

        // The custom full percent only applies while a full notification or the full LED is
        // enabled. In every other case it is 0, which disables it.
        if ((isFullNotificationEnabled || isFlashlightFullBatteryEnabled) && prefs.getBoolean("use_custom_full_charge_percent", false)) {
          fullChargePercent = prefs.getInt("custom_full_charge_percent", res.getInteger(R.integer.default_custom_full_charge_percent));
        } else {
          fullChargePercent = 0;
        }

        // On a single-key change the state is re-evaluated against the last status. While
        // charging, a level at or above the percent gives CHARGED, and a level below it while
        // CHARGED moves back to CHARGING. Any other CHARGED state is only refreshed.
        if (key != null) {
          if (this.batteryReceiver.lastStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            if (fullChargePercent > 0 && this.batteryLevel >= fullChargePercent) {
              setState(STATE_CHARGED, true);
            } else if (state == STATE_CHARGED){
              setState(STATE_CHARGING, true);
            }
          } else if (state == STATE_CHARGED){
              setState(STATE_CHARGED, true);
          }
        }
      }

      if (key == null || "always_show_notification".equals(key)) {
        // Only before Jelly Bean does the preference decide this. There, a change re-applies the
        // state so the notification is shown or hidden, and restarts the minute refresh.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          alwaysShowNotification = prefs.getBoolean("always_show_notification", res.getBoolean(R.bool.default_always_show_notification));
          if (key != null) {
            setState(state, true);

            scheduleRefresh();
          }
        } else {
          /* Notification is always shown on Jelly Bean and later */
          alwaysShowNotification = true;
        }
      }

      if (key == null || "show_charge_icon".equals(key)) {
        showChargeIcon = prefs.getBoolean("show_charge_icon", res.getBoolean(R.bool.default_show_smiley_charging_icon));
        if (key != null && notificationShown && state == STATE_CHARGING) {
          updateNotification();
        }
      }

      if (key == null || "show_smiley_charged_icon".equals(key)) {
        this.showSmileyCharged = prefs.getBoolean("show_smiley_charged_icon", false);
        if (key != null && notificationShown && state == STATE_CHARGED){
          updateNotification();
        }
      }

      // Any change to icon colours or looks is pushed to the bound addon and then redrawn. With a
      // null key the options are only pushed, without a redraw.
      if (key == null ||
          "red_icon_level".equals(key) ||
          "orange_icon_level".equals(key) ||
          "blue_icon_level".equals(key) ||
          "hide_notification_content_icon".equals(key) ||
          "charging_icon_look".equals(key) ||
          "charged_icon_look".equals(key)) {

        if (this.iconService != null) {
          pushIconOptions(this.iconService, false);
        }

        if (key != null && notificationShown) {
          updateNotification();
        }
      }

      if (key == null || "low_battery_level".equals(key)) {
        final int lowLevel = prefs.getInt("low_battery_level", res.getInteger(R.integer.default_low_level));
        setLowBatteryLevel(lowLevel);
      }

      if (key == null || "flashlight_low_battery".equals(key)){
        flashlightLowBattery = prefs.getBoolean("flashlight_low_battery", res.getBoolean(R.bool.default_flashlight_low_battery));
      }

      // The playing low sound is stopped so a new loop setting takes effect with the next alert.
      if (key == null || "loop_low_battery".equals(key)) {
        if (state == STATE_LOW) {
          stopAlert();
        }
        this.loopLowBattery = prefs.getBoolean("loop_low_battery", false);
      }

      if (key == null || "loop_full_battery".equals(key)) {
        if (state == STATE_CHARGED) {
          stopAlert();
        }
        this.loopFullBattery = prefs.getBoolean("loop_full_battery", false);
      }

      if (key == null || "alert_interval".equals(key)){
        try {
          String intervalText = prefs.getString("alert_interval", null);
          if (intervalText == null){
            intervalText = res.getString(R.string.default_alert_interval);
          }
          // The interval is stored as text and parsed here. Text that does not parse is logged and
          // leaves the previous interval. refreshNotification then reschedules the alarm if the
          // battery is low.
          this.lowAlertInterval = Integer.parseInt(intervalText);
          refreshNotification(STATE_LOW);
        } catch (NumberFormatException ex){
          Log.w(TAG, "Illegal low charge alert interval", ex);
        }
      }

      if (key == null || "full_charge_alert_interval".equals(key)){
        try {
          String intervalText = prefs.getString("full_charge_alert_interval", null);
          if (intervalText == null){
            intervalText = res.getString(R.string.default_full_charge_alert_interval);
          }
          // Same parsing as the low interval. refreshNotification reschedules the alarm only while
          // in STATE_CHARGED.
          this.fullAlertInterval = Integer.parseInt(intervalText);
          refreshNotification(STATE_CHARGED);
        } catch (NumberFormatException ex){
          Log.w(TAG, "Illegal full charge alert interval", ex);
        }
      }

      if (key == null || "muted_until_time".equals(key)) {
        // A running alarm is rescheduled so its first trigger honours the new mute end. Passing
        // true also stops the sound when the interval leaves no alarm.
        this.mutedUntil = prefs.getLong("muted_until_time", 0);
        if (alarmType > 0) {
          scheduleAlarm(alarmType, true);
        }
      }

      if (key == null || "show_temperature".equals(key) || "use_fahrenheit".equals(key)) {
        this.showTemperature = prefs.getBoolean("show_temperature", res.getBoolean(R.bool.default_show_temperature));
        this.useFahrenheit = prefs.getBoolean("use_fahrenheit", false);
        // Clearing the cached text makes the next redraw format it in the newly chosen unit.
        // Reading the temperature while hidden then yields null.
        this.temperatureText = null;

        // Picks the formatter by whether temperature is shown. On a null key this always runs, so
        // the renderer exists before updateNotification needs it.
        this.renderer = this.showTemperature
          ? new ResourceNotificationFormatter(res)
          : new SimpleNotificationFormatter(res);

        if (key != null && notificationShown) {
          updateNotification();
        }
      }

      if (key == null || "use_charge_counter_file".equals(key)){
        final boolean useChargeCounterFile;
        useChargeCounterFile = prefs.getBoolean("use_charge_counter_file", res.getBoolean(R.bool.default_use_charge_counter_file));
        if (useChargeCounterFile) {
          // The charge counter file is looked up again on each change of this setting. It stays
          // null when none is found, and onReceive then uses the level extra.
          chargeCounterFile = BatteryUtils.findChargeCounterFile();
        } else {
          chargeCounterFile = null;
        }
      }

      if (key == null || "notification_priority".equals(key)) {
        // A missing or unparsable priority becomes 0. The notification is hidden and posted again,
        // so the new priority is applied instead of an in-place update.
        notificationData.priority = BatteryUtils.parseIntOrDefault(prefs.getString("notification_priority", null), 0);
        if (key != null && notificationShown) {
          hideNotification();
          updateNotification();
        }
      }

      if (key == null || "show_notification_on_lockscreen".equals(key)) {
        // Chooses public or secret visibility for the lock screen, with public as the default. The
        // notification is reposted the same way as for priority.
        notificationData.visibility = prefs.getBoolean("show_notification_on_lockscreen", true) ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET;
        if (key != null && notificationShown) {
          hideNotification();
          updateNotification();
        }
      }
    }
  }

  /**
   * Stop any playing alarm
   */
  public static void stopAlert(){
    if (alertPlayer != null){
      alertPlayer.stop();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    updateSettings(prefs, key);
  }

  /**
   * Reflects only this process's live instance. isServiceRunning instead asks the ActivityManager.
   */
  public static boolean isRunning(){
    return instance != null;
  }

  public static BatteryNotifierService getInstance(){
    return instance;
  }

  /**
   * Starts the service if it is enabled and not running yet
   */
  public static void startIfEnabled(Context context, boolean showToast){
    // The service_started preference defaults to true, so the service starts until stop stores
    // false. The toast shows only when a start actually happened.
    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("service_started", true) && !isServiceRunning(context)) {
      start(context);
      if (showToast) {
        Toast.makeText(context, R.string.service_started, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Checks the running services of the system for this service
   */
  public static boolean isServiceRunning(Context context){
    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Scans all running services and matches the full class name of this service.
    for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
      if (info.service.getClassName().equals(serviceClassName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the started flag so later startIfEnabled calls start the service again.
   */
  public static void start(Context context){
    context.startService(new Intent(context, BatteryNotifierService.class));
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("service_started", true).commit();
  }

  /**
   * Stores false so startIfEnabled does nothing until start is called again.
   */
  public static void stop(Context context){
    context.stopService(new Intent(context, BatteryNotifierService.class));
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("service_started", false).commit();
  }

  void updateNotification(){
    // Any redraw handles a deferred temperature or voltage change, so the flag is cleared first.
    pendingRefresh = false;

    final Resources res = getResources();

    final NotificationTemplate n = notificationData;
    // The temperature extra is in tenths of a degree Celsius. Its text is formatted once and
    // cached until onReceive or a settings change clears it. For example, 315 gives 31.5 Celsius,
    // or 32 + 315 × 0.18 = 88.7 Fahrenheit.
    final String temperatureText = this.temperatureText != null || !showTemperature
      ? this.temperatureText
      : (this.temperatureText =
              useFahrenheit
                ? res.getString(R.string.formatFahrenheit, 32 + (batteryReceiver.lastTemperature * 0.18))
                : res.getString(R.string.formatCelsius, batteryReceiver.lastTemperature / 10D));

    switch (state) {
      case STATE_NORMAL:
        n.iconType = 0;

        final String dischargeTimeText;
        if (dischargeStartTime > 0){
          dischargeTimeText = BatteryUtils.formatElapsedTime(res, System.currentTimeMillis() - dischargeStartTime);
        } else {
          dischargeTimeText = null;
        }

        this.renderer.formatOkay(n, batteryLevel, temperatureText, voltage, healthText, dischargeTimeText, dischargeStartLevel);
        break;

      case STATE_CHARGED:
        /* Charged icons only while the battery reports full status */
        if (batteryReceiver.lastStatus == BatteryManager.BATTERY_STATUS_FULL) {
          // The charged icon types are used only while the battery reports FULL. A custom-percent
          // charge keeps iconType 0.
          n.iconType = showSmileyCharged ? 2 : 3;
        } else {
          n.iconType = 0;
        }

        // The green LED uses on 1 and off 0 here. Its FLAG_SHOW_LIGHTS is added on top of the
        // flags setState reset, and a disabled LED only zeroes the colour.
        if (flashlightFullBattery){
          n.ledColor = Color.GREEN;
          n.ledOnMs = 1;
          n.ledOffMs = 0;
          n.flags |= Notification.FLAG_SHOW_LIGHTS;
        } else {
          n.ledColor = 0;
        }

        final String chargingTimeText2;
        if (chargingStartTime > 0) {
          chargingTimeText2 = BatteryUtils.formatElapsedTime(res, System.currentTimeMillis() - chargingStartTime);
        } else {
          chargingTimeText2 = null;
        }

        this.renderer.formatFull(n, batteryLevel, temperatureText, voltage, healthText, chargingTimeText2, chargingStartLevel);

        break;

      // The charging icon type depends on showChargeIcon. The elapsed text appears only once a
      // charging start time was recorded.
      case STATE_CHARGING:
        n.iconType = showChargeIcon ? 1 : 0;

        final String chargingTimeText;
        if (chargingStartTime > 0){
          chargingTimeText = BatteryUtils.formatElapsedTime(res, System.currentTimeMillis() - chargingStartTime);
        } else {
          chargingTimeText = null;
        }

        this.renderer.formatCharging(n, batteryLevel, temperatureText, voltage, healthText, chargingTimeText, chargingStartLevel);

        break;

      // Low state shows the discharge time and start level like NORMAL, and may add a blinking red
      // LED.
      case STATE_LOW:
        n.iconType = 0;

        final String lowTimeText;
        if (dischargeStartTime > 0){
          lowTimeText = BatteryUtils.formatElapsedTime(res, System.currentTimeMillis() - dischargeStartTime);
        } else {
          lowTimeText = null;
        }

        this.renderer.formatLowLevel(n, batteryLevel, temperatureText, voltage, healthText, lowTimeText, dischargeStartLevel);

        if (flashlightLowBattery){
          n.ledColor = Color.RED;
          n.ledOnMs = 200; // LED on for 200ms
          n.ledOffMs = 15000; // LED off for 15s
          n.flags |= Notification.FLAG_SHOW_LIGHTS;
        } else {
          n.ledColor = 0;
        }

        break;
    }

    // Posts through the addon using the path chosen by its API version.
    showNotification(n);
  }

  /**
   * Returns 0 when no charge is being timed, for example after unplugging or when the service
   * started while already charging.
   */
  public long getChargingStartTime(){
    return chargingStartTime;
  }

  /**
   * Returns 0 when no discharge is being timed, for example while charging.
   */
  public long getDischargeStartTime(){
    return dischargeStartTime;
  }

  public int getState(){
    return state;
  }

}
