/*
 * Plain holder of notification settings that can either seed a Notification.Builder or be copied
 * onto an existing Notification. Both paths fix the timestamp at 0, and neither reads the when or
 * iconType fields. applyTo leaves the title and text untouched.
 */
package com.talnezo.batterypro;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class NotificationTemplate {
    public int iconType;
    public int flags;
    public int visibility;
    public String contentTitle;
    public String contentText;
    public long when;
    public String tickerText;
    public int priority;
    public int ledColor;
    public int ledOnMs;
    public int ledOffMs;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Notification.Builder toBuilder(Context context) {
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(tickerText)
                .setWhen(0L)
                .setPriority(priority)
                .setVisibility(visibility)
                .setContentTitle(contentTitle)
                .setContentText(contentText);

        // Only the show-lights and auto-cancel bits of flags reach the builder; any other bits set
        // in flags are not applied here.
        if ((flags & Notification.FLAG_SHOW_LIGHTS) != 0) {
            builder.setLights(ledColor, ledOnMs, ledOffMs);
        }

        if ((flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            builder.setAutoCancel(true);
        }

        return builder;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyTo(Notification notification) {
        notification.tickerText = tickerText;
        notification.flags = flags;
        notification.when = 0L;
        notification.ledARGB = ledColor;
        notification.ledOnMS = ledOnMs;
        notification.ledOffMS = ledOffMs;
        // Writes each field only on API levels where it exists: priority from Jelly Bean and
        // visibility from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority = priority;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.visibility = visibility;
        }
    }
}
