/*
 * Adapts an AddonItem descriptor to the AddonInfo view used by add-on lists. The id is derived
 * once at construction, while the title and the options activity are read from the descriptor on
 * each call. The icon is loaded lazily from the add-on package's own resources and kept after the
 * first successful load. The built-in flag is the only mutable state.
 */
package com.talnezo.batterypro.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talnezo.addon.data.AddonItem;
import com.talnezo.batterypro.AddonId;
import com.talnezo.batterypro.BatteryUtils;

/**
 * An add-on described by an AddonItem. Only the built-in flag can change, and everything else
 * comes from the descriptor.
 */
public class PackageAddonInfo implements AddonInfo {
    private static final String TAG = PackageAddonInfo.class.getSimpleName();

    private boolean builtin;
    /**
     * Set only after a successful load, so a zero icon id or a missing package is retried on every
     * call.
     */
    private transient Drawable cachedIcon;

    private final AddonItem descriptor;
    private final AddonId addon;

    public PackageAddonInfo(AddonItem descriptor) {
        this.descriptor = descriptor;
        addon = AddonId.fromInfo(descriptor);
    }

    @Override
    public Drawable loadIcon(Context context) {
        Drawable icon;
        if (cachedIcon != null) {
            icon = cachedIcon;
        } else {
            final int iconId = descriptor.getIconId();
            if (iconId != 0) {
                try {
                    // The icon id belongs to the add-on's package, so its resources are read
                    // through a context created for that package rather than this one.
                    Context resContext = context.createPackageContext(descriptor.getPackageName(), 0);
                    icon = resContext.getResources().getDrawable(iconId);
                    cachedIcon = icon;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, e);
                    icon = null;
                }
            } else {
                icon = null;
            }
        }
        return icon;
    }

    @Override
    public AddonId getAddon() {
        return addon;
    }

    /**
     * Returns this instance so the flag can be set in the same expression as construction.
     */
    public PackageAddonInfo setBuiltin(boolean builtin) {
        this.builtin = builtin;
        return this;
    }

    @Override
    public String getTitle() {
        return descriptor.getLabel();
    }

    @Override
    public boolean isAvailable() {
        // An add-on counts as available only when its descriptor names a non-empty options
        // activity.
        return BatteryUtils.isNotEmpty(descriptor.getOptionsActivity());
    }

    @Override
    public boolean isBuiltin() {
        return builtin;
    }

    public AddonItem getDescriptor() {
        return descriptor;
    }
}
