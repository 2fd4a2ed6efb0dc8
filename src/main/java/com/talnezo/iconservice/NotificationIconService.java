/*
 * Abstract bound service that an icon add-on extends. A host binds with an intent describing
 * itself, gets back the IIconsAddon binder, and drives the service by pushing options and asking
 * for icons or whole notification posts. onBind stores the host data, builds the content
 * PendingIntent on the shared notification and then calls onAddonStart. Option calls are routed to
 * the on*PreferenceChanged hooks: subclasses override them for their own keys, while the base
 * handles the charging and charged icon sets and hiding the content icon. getIcon handles the
 * special charging and charged states and sends everything else to the subclass's getIconResource.
 */
package com.talnezo.iconservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.talnezo.addon.AddonUtils;
import com.talnezo.addon.data.IAddonHost;
import com.talnezo.addon.data.IconItem;
import com.seldalor.addon.IIconsAddon;
import com.seldalor.addon.R;

import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class NotificationIconService extends NotificationBaseService {

    private static final String logTag = AddonUtils.getSimpleClassName(NotificationIconService.class);

    /**
     * Returned for the charged state when no charged icon set is selected.
     */
    public static final int defaultIconRes = R.drawable.battery_charged;

    /**
     * Holds the contentIntent set in onBind. postNotification fills a clone of it on N and later,
     * but writes into this object directly on earlier versions.
     */
    protected final Notification notification = new Notification();
    protected IconItem chargingIcon;
    protected IconItem chargedIcon;
    private IAddonHost hostInterface;
    private String itemId;
    protected int hiddenIconViewId;
    protected int visibleIconViewId;
    /**
     * Set when an animated icon set is chosen below Android M. The next updateNotification
     * consumes it by posting once with a static drawable before the real icon.
     */
    protected boolean needsIconRefresh;

    final IIconsAddon.Stub serviceBinder = new IIconsAddon.Stub() {

        @Override
        public int getApiVersion() {
            return 4;
        }

        @Override
        public int getStatusIcon(int level, int state, boolean preview) {
            return getIcon(level, state, preview);
        }

        @Override
        public void postNotification(int level, int state, int iconType, String ticker, String title, String text, long when, int flags, int ledArgb, int ledOnMs, int ledOffMs) {
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The clone inherits contentIntent, while the fields written below change only the
                // copy.
                notification = NotificationIconService.this.notification.clone();
            } else {
                notification = NotificationIconService.this.notification;
            }
            // iconType 1 to 3 select fixed drawables whatever the level; any other value uses the
            // level- and state-based icon.
            notification.icon = NotificationIconService.this.resolveIcon(level, state, iconType);
            notification.tickerText = ticker;
            notification.flags = flags;
            notification.when = when;
            notification.ledARGB = ledArgb;
            notification.ledOnMS = ledOnMs;
            notification.ledOffMS = ledOffMs;
            AddonUtils.setLatestEventInfo(notification, NotificationIconService.this, title, text, notification.contentIntent);
            // A hidden view id takes precedence. A visible id is applied once and then reset to 0,
            // so later posts leave the view alone.
            if (hiddenIconViewId > 0) {
                notification.contentView.setViewVisibility(hiddenIconViewId, View.GONE);
            } else if (visibleIconViewId > 0) {
                notification.contentView.setViewVisibility(visibleIconViewId, View.VISIBLE);
                visibleIconViewId = 0;
            }
            showNotification(notification);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void updateNotification(int level, int state, Notification notification) {
            // On M and later, the icon is recomputed and the content is rebuilt from the title and
            // text extras, keeping the existing contentIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notification.icon = getIcon(level, state, false);
                String title = notification.extras.getString(Notification.EXTRA_TITLE);
                String text = notification.extras.getString(Notification.EXTRA_TEXT);
                AddonUtils.setLatestEventInfo(notification, NotificationIconService.this, title, text, notification.contentIntent);
            } else {
                // Below M, after an animated icon was chosen, the notification is first posted
                // with the static charged drawable and then posted again with the real icon
                // further down. Clearing the flag limits this to once per change.
                if (needsIconRefresh) {
                    needsIconRefresh = false;
                    notification.icon = R.drawable.battery_charged;
                    showNotification(notification);
                }
                notification.icon = getIcon(level, state, false);
            }
            if (hiddenIconViewId > 0) {
                notification.contentView.setViewVisibility(hiddenIconViewId, View.GONE);
            } else if (visibleIconViewId > 0) {
                notification.contentView.setViewVisibility(visibleIconViewId, View.VISIBLE);
                visibleIconViewId = 0;
            }
            showNotification(notification);
        }

        @Override
        public void setIntOption(String key, int value) {
            onIntPreferenceChanged(key, value);
        }

        @Override
        public void setStringOption(String key, String value) {
            onStringPreferenceChanged(key, value);
        }

        @Override
        public void setBooleanOption(String key, boolean value) {
            onBooleanPreferenceChanged(key, value);
        }

        @Override
        public void removeNotification() {
            cancelNotification();
        }
    };

    /**
     * For example, iconType 2 returns smiley_sg for any level, while iconType 0 returns
     * getIcon(level, state, false).
     */
    private int resolveIcon(int level, int state, int iconType) {
        switch (iconType) {
            case 1:
                return R.drawable.smiley;

            case 2:
                return R.drawable.smiley_sg;

            case 3:
                return R.drawable.battery_charged;

            default:
                return getIcon(level, state, false);
        }
    }

    protected abstract int getIconResource(int level, int state);

    /**
     * Examples: state 3 with an animated charging icon and preview true falls through to
     * getIconResource; state 4 with no charged icon returns defaultIconRes; any other state goes
     * straight to getIconResource.
     */
    protected int getIcon(int level, int state, boolean preview) {
        switch (state) {
            case 3: // charging
                // falls through to default when no charging icon applies
                if ((chargingIcon != null) && (!preview || !chargingIcon.isAnimated())) {
                    return chargingIcon.getIcon();
                }

            default:
                return getIconResource(level, state);

            case 4: // fully charged
                if ((chargedIcon != null) && (!preview || !chargedIcon.isAnimated())) {
                    return chargedIcon.getIcon();
                }
                return defaultIconRes;
        }

    }

    protected void onAddonStart(Intent data, String itemId) {
    }

    public void onIntPreferenceChanged(String key, int value) {
    }

    public void onStringPreferenceChanged(String key, String value) {
        if ("charging_icon".equals(key)) {
            // An empty or unknown id leaves null, which makes getIcon fall back to its default for
            // that state.
            chargingIcon = loadIconSet(value, R.xml.charging_icons);

            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && chargingIcon != null && chargingIcon.isAnimated()) {
                needsIconRefresh = true;
            }

        } else if ("charged_icon".equals(key)) {
            chargedIcon = loadIconSet(value, R.xml.charged_icons);

            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && chargedIcon != null && chargedIcon.isAnimated()) {
                needsIconRefresh = true;
            }
        }
    }

    public void onBooleanPreferenceChanged(String key, boolean value) {
        if ("hide_notification_content_icon".equals(key)) {
            if (value) {
                visibleIconViewId = 0;
                // Only a returned id above 0 causes anything to be hidden, because both
                // notification paths check for a positive id.
                hiddenIconViewId = AddonUtils.findNotificationIconId(this);
            } else if (hiddenIconViewId > 0) {
                // Turning the option off moves the hidden id into visibleIconViewId, so the next
                // post shows the view again once. If nothing was hidden, nothing changes.
                visibleIconViewId = hiddenIconViewId;
                hiddenIconViewId = 0;
            }
        }
    }

    /**
     * Returns the first item in the XML resource whose id matches. It returns null for an empty
     * id, an empty list, no match, or an XML parse error, which is logged.
     */
    protected final IconItem loadIconSet(String iconSetId, int xmlResId) {
        if (AddonUtils.isNotEmpty(iconSetId)) {
            try {
                List<IconItem> icons = IconItem.loadIconItems(getResources(), xmlResId);
                if (AddonUtils.isNotEmpty(icons)) {
                    for (IconItem item : icons) {
                        if (iconSetId.equals(item.getId())) {
                            return item;
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                Log.w(logTag, e);
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(final Intent data) {
        final String senderPackage = data.getStringExtra("sender.package");
        String intentClass = data.getStringExtra("content.intent");
        // Requires the "sender.package" and "content.intent" extras; the result targets the host's
        // activity class inside the host's package.
        final Intent intent = new Intent().setClassName(senderPackage, intentClass);
        itemId = data.getStringExtra("addon.ItemId");
        hostInterface = (IAddonHost) data.getParcelableExtra("hostInterface");
        // Stored on the shared notification, so every later post opens the host's activity when
        // tapped.
        notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        onAddonStart(data, itemId);
        return serviceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only the host reference is dropped; itemId and the content intent remain until the next
        // bind replaces them.
        hostInterface = null;
        return super.onUnbind(intent);
    }
}
