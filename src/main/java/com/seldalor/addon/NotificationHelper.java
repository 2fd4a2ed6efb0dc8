package com.seldalor.addon;

import android.app.Notification;
import android.app.Service;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Posts an add-on service's notification as the service's foreground notification while the
 * service is marked running. Callers fall back to NotificationManager when a call answers false.
 */
public class NotificationHelper {

    private static final Set<Service> runningServices = Collections.newSetFromMap(new WeakHashMap<Service, Boolean>());

    public static synchronized void setRunning(Service service, boolean running) {
        if (running) {
            runningServices.add(service);
        } else {
            runningServices.remove(service);
        }
    }

    public static synchronized boolean post(Service service, int id, Notification notification) {
        if (!runningServices.contains(service)) {
            return false;
        }
        service.startForeground(id, notification);
        return true;
    }

    public static synchronized boolean cancel(Service service, int id) {
        if (!runningServices.contains(service)) {
            return false;
        }
        service.stopForeground(true);
        return true;
    }
}
