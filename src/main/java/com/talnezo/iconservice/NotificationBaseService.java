/*
 * Base service that owns a single notification with id 1. Posts and cancels go through
 * NotificationHelper first and fall back to NotificationManager when the helper returns false.
 * onCreate and onDestroy report the service's running state to the helper.
 */
package com.talnezo.iconservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.seldalor.addon.NotificationHelper;

public abstract class NotificationBaseService extends Service {

    private static final String logTag = NotificationBaseService.class.getSimpleName();

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        Log.i(logTag, "onCreate");
        NotificationHelper.setRunning(this, true);
        // The fallback paths in cancelNotification and showNotification rely on this manager, so
        // they need onCreate to have run.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Cancels the notification before reporting not running, so a stopped service leaves
        // nothing posted.
        cancelNotification();
        NotificationHelper.setRunning(this, false);
    }

    public void cancelNotification() {
        if (!NotificationHelper.cancel(this, 1)) {
            notificationManager.cancel(1);
        }
    }

    public void showNotification(Notification notification) {
        if (!NotificationHelper.post(this, 1, notification)) {
            notificationManager.notify(1, notification);
        }
    }
}
