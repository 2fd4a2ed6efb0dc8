package com.talnezo.batterypro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.talnezo.batterypro.AddonId;

/**
 * Common view of an add-on entry in a list, giving its icon, id, title, availability and whether
 * it is built in.
 */
public interface AddonInfo {
    public Drawable loadIcon(Context context);
    public AddonId getAddon();
    public String getTitle();
    public boolean isAvailable();
    public boolean isBuiltin();
}
