package com.seldalor.addon;

import android.app.Notification;

/**
 * Binder interface of an icon add-on: the notifier service (host) draws its status icon and
 * posts its notification through it.
 */
interface IIconsAddon {
    int getApiVersion();
    int getStatusIcon(int level, int state, boolean preview);
    void postNotification(int level, int state, int iconType, String ticker, String title, String text, long when, int flags, int ledArgb, int ledOnMs, int ledOffMs);
    void updateNotification(int level, int state, in Notification notification);
    void removeNotification();
    void setIntOption(String key, int value);
    void setStringOption(String key, String value);
    void setBooleanOption(String key, boolean value);
}
