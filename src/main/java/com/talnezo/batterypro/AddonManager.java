/*
 * Process-wide singleton that tracks which icon add-on is selected, lists built-in and installed
 * add-on items, and opens an item's options screen. The selection is stored in default
 * SharedPreferences under "selectedIconsAddonId" as AddonId JSON. setCurrentAddon writes it, and a
 * registered listener re-parses it whenever that key changes, so the in-memory copy follows edits
 * made from anywhere. The built-in list is parsed once from an XML resource, and its first item
 * serves as the fallback when nothing is selected.
 */
package com.talnezo.batterypro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talnezo.addon.data.AddonData;
import com.talnezo.addon.data.AddonItem;
import com.talnezo.batterypro.ui.AddonOptionsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddonManager {

    private static final String logTag = AddonManager.class.getSimpleName();
    /**
     * volatile, so the double-checked lock in getInstance never hands out a reference before
     * construction has finished.
     */
    private static volatile AddonManager instance;
    private final Context appContext;
    private SharedPreferences prefs;
    private AddonId currentAddon;
    private List<AddonItem> addons;
    private AddonId defaultAddon;

    private AddonManager(Context context) {
        // Keeps the application context, because the singleton lives longer than any Activity
        // passed in.
        this.appContext = context.getApplicationContext();

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Instance field initializers run before the constructor body, so preferenceListener is
        // already set here even though it is declared further down.
        this.prefs.registerOnSharedPreferenceChangeListener(this.preferenceListener);
        // Null when nothing is stored or the stored JSON cannot be read.
        this.currentAddon = AddonId.fromJson(this.prefs.getString("selectedIconsAddonId", null));
    }

    private Intent intentFor(AddonItem addon) {
        String intentClass = addon.getOptionsActivity();
        // Returns null when the item names no options activity. The value "standard" opens the
        // app's own generic options screen; any other value is taken as an activity class name
        // inside the add-on's package.
        if (BatteryUtils.isNotEmpty(intentClass)) {
            if ("standard".equals(intentClass)) {
                return AddonOptionsActivity.createIntentFromInfo(this.appContext, addon);
            }
            return new Intent().setClassName(addon.getPackageName(), intentClass);
        }
        return null;
    }

    public static AddonManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AddonManager.class) {
                if (instance == null) {
                    instance = new AddonManager(context);
                }
            }
        }
        return instance;
    }

    public synchronized AddonId getCurrentAddon(boolean applyDefault) {
        // With applyDefault set, a missing selection falls back to the first built-in item, but
        // that fallback is not written to preferences.
        return (this.currentAddon == null && applyDefault) ? getDefaultAddon() : this.currentAddon;
    }

    public synchronized List<AddonItem> getBuiltinAddons() {
        if (this.addons == null) {
            // Parsed once; later calls return the same cached list object.
            this.addons = AddonData.loadFromContext(this.appContext, R.xml.builtin_addon_data, BuiltinIconsService.class.getName()).getItems();
        }
        return this.addons;
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            if ("selectedIconsAddonId".equals(key)) {
                // Also fires for the commit in setCurrentAddon, which replaces the field with an
                // equal id parsed back from JSON.
                currentAddon = AddonId.fromJson(prefs.getString("selectedIconsAddonId", null));
            }
        }
    };

    public void startAddonSettings(Context context, AddonItem addon) {
        Intent intent = this.intentFor(addon);
        context.startActivity(intent);
    }

    public synchronized void setCurrentAddon(AddonId currentAddon) {
        this.currentAddon = currentAddon;
        // currentAddon must not be null, since toJson is called on it. commit writes synchronously
        // before returning.
        this.prefs.edit().putString("selectedIconsAddonId", currentAddon.toJson()).commit();
    }

    public synchronized List<AddonItem> queryInstalledAddons() {
        PackageManager pm = this.appContext.getPackageManager();
        // A single service answering the add-on action may declare several items in its metadata;
        // all of them are flattened into one list.
        List<ResolveInfo> addons = pm.queryIntentServices(new Intent("com.example.batterypro.ADDON"), PackageManager.GET_META_DATA);
        if (addons == null || addons.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<AddonItem> items = new ArrayList<>();
            for (ResolveInfo addon : addons) {
                try {
                    for (AddonItem item : AddonData.loadFromService(addon.serviceInfo, pm).getItems()) {
                        items.add(item);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A service whose package lookup fails is logged and skipped, and items from
                    // the other services are still returned.
                    Log.w(logTag, e);
                }
            }
            return items;
        }
    }

    public void selectDefaultAddon() {
        setCurrentAddon(getDefaultAddon());
    }

    public synchronized AddonId getDefaultAddon() {
        if (defaultAddon == null) {
            // Requires at least one built-in item; get(0) throws on an empty list.
            defaultAddon = AddonId.fromInfo(getBuiltinAddons().get(0));
        }
        return defaultAddon;
    }

}
