/*
 * Static helpers shared by the addon code. They read typed XML attributes whose value may be a
 * resource reference or literal text, read raw text and HTML resources, test for null or empty
 * values, format elapsed time and check an activity's permission. The notification helpers depend
 * on one reflected Notification method that is looked up once when the class loads.
 * setLatestEventInfo calls that method, and findNotificationIconId uses it to build a default
 * notification layout whose inflated views it then searches for an icon.
 */
package com.talnezo.addon;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seldalor.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class AddonUtils {
  /**
   * Set once by the static initializer below and left null when Notification declares no such
   * method; setLatestEventInfo checks it before every use.
   */
  private static volatile Method setLatestEventInfoMethod;

  static {
    try {
      // getDeclaredMethod finds only a method declared on Notification itself with exactly these
      // four parameter types.
      setLatestEventInfoMethod = Notification.class.getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds an empty notification, lets the reflected method fill its content view, inflates that
   * layout with no parent and returns whatever findImageViewId reports for it.
   */
  public static int findNotificationIconId(Context context) {
    int iconId;
    try
    {
      LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      Notification notification = new Notification();
      setLatestEventInfo(notification, context, "", "", null);
      iconId = findImageViewId((ViewGroup)layoutInflater.inflate(notification.contentView.getLayoutId(), null));
    }
    catch (RuntimeException e)
    {
      // -2 marks a notification layout that could not be inflated
      iconId = -2;
    }
    return iconId;
  }

  /**
   * Walks the children in order. A nested group met before any ImageView is searched first, and
   * its result is used only when it is positive; otherwise the scan moves on. The first ImageView
   * found directly in this group ends the scan with its id, whatever that id is, and -1 means
   * neither case occurred. Example: children [group holding an ImageView with id 5, ImageView with
   * id 9] give 5.
   */
  private static int findImageViewId(ViewGroup viewGroup)
  {
    int result = -1;
    for (int i = 0; i < viewGroup.getChildCount(); i++)
    {
      View child = viewGroup.getChildAt(i);
      if (child instanceof ImageView)
      {
        result = child.getId();
        break;
      }
      if (child instanceof ViewGroup)
      {
        int childId = findImageViewId((ViewGroup)child);
        // A non-positive subtree result, such as -1 for nothing found, is not taken, so later
        // siblings still get searched.
        if (childId > 0) {
          return childId;
        }
      }
    }

    return result;
  }

  /**
   * Only whole minutes count, so 59,999 ms gives 0 minutes. Example: 90,061,000 ms is 1,501
   * minutes, giving days 1, hours 61 / 60 = 1 and minutes 1, so the days format is chosen; below
   * one day only hours and minutes are passed.
   */
  public static String formatElapsedTime(Resources resources, long elapsedMillis)
  {
    int totalMinutes = (int)(elapsedMillis / 60000L);
    int days = totalMinutes / 1440;
    int hours = totalMinutes % 1440 / 60;
    int minutes = totalMinutes % 60;
    return days > 0 ? resources
        .getString(R.string.elapsed_days_format, Integer.valueOf(days), Integer.valueOf(hours), Integer.valueOf(minutes)) : resources
            .getString(R.string.elapsed_hours_format, Integer.valueOf(hours), Integer.valueOf(minutes));
  }

  /**
   * A resource reference such as a bool resource is used in place of the literal text; otherwise
   * only the text "true" in any letter case gives true, so a missing attribute or any other text
   * gives false.
   */
  public static boolean getBooleanAttribute(XmlResourceParser parser, String name, Resources resources)
  {
    boolean result;
    int resourceId = parser.getAttributeResourceValue(null, name, 0);
    if (resourceId != 0) {
      result = resources.getBoolean(resourceId);
    }
    else {
      result = "true".equalsIgnoreCase(parser.getAttributeValue(null, name));
    }
    return result;
  }

  public static String getSimpleClassName(Class<?> type) {
    return type.getSimpleName();
  }

  public static String getStringAttribute(XmlResourceParser parser, String name, Resources resources)
  {
    String result = null;
    int resourceId = parser.getAttributeResourceValue(null, name, 0);
    if (resourceId != 0)
    {
      result = resources.getString(resourceId);
    }
    else
    {
      String value = parser.getAttributeValue(null, name);
      if (!"@null".equals(value)) {
        result = value;
      }
    }
    return result;
  }

  /**
   * A resource reference resolves as an integer resource; otherwise the parser converts the
   * literal text, and defaultValue comes back when the attribute is absent.
   */
  public static int getIntAttribute(XmlResourceParser parser, String name, Resources resources, int defaultValue)
  {
    int result;
    int resourceId = parser.getAttributeResourceValue(null, name, 0);
    if (resourceId != 0) {
      result = resources.getInteger(resourceId);
    } else {
      result = parser.getAttributeIntValue(null, name, defaultValue);
    }
    return result;
  }

  public static boolean isActivityAccessible(Context context, Intent intent)
  {
    boolean result = false;
    try
    {
      // Only the intent's explicit component is looked up; the intent is not resolved against
      // other activities.
      ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_PERMISSIONS);
      if (activityInfo != null)
      {
        String permission = activityInfo.permission;
        // Accessible when the activity needs no permission or this process or its caller holds
        // it; an unknown component gives false.
        if ((permission == null) || (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED))
        {
          result = true;
        }
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      result = false;
    }
    return result;
  }

  /**
   * isNotEmpty and isNullOrEmpty are exact opposites for both strings and collections, with null
   * counting as empty.
   */
  public static boolean isNotEmpty(CharSequence value) {
    return (value != null) && (value.length() > 0);
  }

  public static boolean isNotEmpty(Collection<?> collection) {
    return (collection != null) && (collection.size() > 0);
  }

  public static boolean isNullOrEmpty(CharSequence value) {
    return (value == null) || (value.length() == 0);
  }

  public static boolean isNullOrEmpty(Collection<?> collection) {
    return (collection == null) || (collection.isEmpty());
  }

  public static int parseIntOrDefault(String value, int defaultValue)
  {
    // Null, empty or non-numeric text, and numbers outside int range, all return defaultValue
    // unchanged.
    if (isNotEmpty(value)) {
      try
      {
        // Example: "42" gives 42, while "4.2" makes parseInt throw and leaves the default.
        defaultValue = Integer.parseInt(value);
      }
      catch (NumberFormatException e) {}
    }

    return defaultValue;
  }

  /**
   * Reads the whole raw resource, decoding it as UTF-8 in chunks of up to 4096 chars. An
   * IOException while reading is rethrown unchecked, and the stream is closed afterwards with any
   * failure to close ignored.
   */
  public static String readRawResourceAsString(Resources resources, int resourceId)
  {
    InputStream open = resources.openRawResource(resourceId);
    try
    {
      InputStreamReader reader = new InputStreamReader(open, "UTF-8");
      StringBuilder builder = new StringBuilder();
      char[] buffer = new char[4096];
      for (int read = reader.read(buffer); -1 != read; read = reader.read(buffer)) {
        builder.append(buffer, 0, read);
      }
      return builder.toString();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      try
      {
        open.close();
      }
      catch (IOException e) {}
    }
  }

  /**
   * The full resource text is loaded first and then parsed as HTML into styled text.
   */
  public static CharSequence fromHtmlResource(Resources resources, int resourceId) {
    return Html.fromHtml(readRawResourceAsString(resources, resourceId));
  }

  /**
   * Invoked through reflection so this compiles even where the SDK does not declare the method;
   * where the platform lacks it the notification is left as is, and access and invocation
   * failures are only printed.
   */
  public static void setLatestEventInfo(Notification notification, Context context, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
    if (setLatestEventInfoMethod == null) {
      Log.e("Utils", "setLatestEventInfoMethod == null");
      return;
    }
    // The reflective call resets visibility and category, so they are restored afterwards
    int visibility = 0;
    String category = null;
    // The visibility and category fields exist only from API 21, so older platforms skip saving
    // and restoring them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      visibility = notification.visibility;
      category = notification.category;
    }
    try {
      setLatestEventInfoMethod.invoke(notification, context, contentTitle, contentText, contentIntent);
      // The finally block still runs after this return, so the saved values are restored after a
      // successful call as well as after a printed failure.
      return;
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        notification.visibility = visibility;
        notification.category = category;
      }
    }
  }
}
