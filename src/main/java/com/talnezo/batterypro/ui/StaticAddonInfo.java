package com.talnezo.batterypro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.talnezo.batterypro.AddonId;

/**
 * A fixed add-on entry. It has no icon, is always reported available and never built in. Title,
 * description and url are set only at construction.
 */
public class StaticAddonInfo implements AddonInfo {
    private final AddonId addon;
    public final String title;
    public final String description;
    public final String url;

    public StaticAddonInfo(AddonId addon, String title, String description, String url) {
        this.addon = addon;
        this.title = title;
        this.description = description;
        this.url = url;
    }

    @Override
    public Drawable loadIcon(Context context) {
        return null;
    }

    @Override
    public AddonId getAddon() {
        return addon;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isBuiltin() {
        return false;
    }
    
    public String getUrl() {
    	return url;
    }
}
