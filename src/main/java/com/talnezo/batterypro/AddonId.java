/*
 * Identifies one add-on item by three strings: package name, service class name and item id. It
 * can be built from an AddonItem, a JSON string or a Parcel, and turned back into JSON, a Parcel
 * or an explicit service Intent. AddonManager keeps the selected add-on in preferences in the JSON
 * form. equals and hashCode cover all three fields, so two ids read from different sources compare
 * equal when their strings match.
 */
package com.talnezo.batterypro;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.talnezo.addon.data.AddonItem;

import org.json.JSONException;
import org.json.JSONObject;

public class AddonId implements Parcelable {

    private static final String logTag = AddonId.class.getSimpleName();
    private final String packageName;
    private final String addonId;
    private final String serviceName;

    public static final Parcelable.Creator<AddonId> CREATOR = new Parcelable.Creator<AddonId>() {
        @Override
        public AddonId createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public AddonId[] newArray(int size) {
            return createArray(size);
        }

        public AddonId fromParcel(Parcel source) {
            return new AddonId(source);
        }

        public AddonId[] createArray(int size) {
            return new AddonId[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes (package, service, id); changing one order
     * without the other silently swaps fields. Unlike create, this path performs no null checks.
     */
    public AddonId(Parcel source) {
        packageName = source.readString();
        serviceName = source.readString();
        addonId = source.readString();
    }

    /**
     * Called only from create, so every id built from strings has passed its null checks.
     */
    private AddonId(String packageName, String serviceName, String addonId) {
        this.packageName = packageName;
        this.serviceName = serviceName;
        this.addonId = addonId;
    }

    public static AddonId fromInfo(AddonItem info) {
        return create(info.getPackageName(), info.getServiceName(), info.getId());
    }

    /**
     * Returns null for null input and for text that fails to parse or lacks any of the keys
     * "package", "service" or "id". The JSONException is logged, not thrown, so callers must
     * handle a null result.
     */
    public static AddonId fromJson(String json) {
        AddonId addonId = null;
        if (json != null) {
            try {
                JSONObject jObject = new JSONObject(json);
                addonId = create(jObject.getString("package"), jObject.getString("service"), jObject.getString("id"));
            } catch (JSONException e) {
                Log.w(logTag, e);
            }
        }
        return addonId;
    }

    /**
     * The checks run in order, so when several arguments are null the exception names the first
     * one, e.g. packageName when package and service are both null.
     */
    public static AddonId create(String packageName, String serviceName, String addonId) {
        if (packageName == null) {
            throw new IllegalArgumentException("packageName == null");
        } else if (serviceName == null) {
            throw new IllegalArgumentException("serviceName == null");
        } else if (addonId == null) {
            throw new IllegalArgumentException("addonId == null");
        }
        return new AddonId(packageName, serviceName, addonId);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getAddonId() {
        return addonId;
    }

    /**
     * Uses the same keys fromJson reads, so for an id with all fields set, fromJson(toJson())
     * rebuilds an equal id. Any JSONException is rethrown unchecked.
     */
    public String toJson() {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("package", packageName);
            jObject.put("service", serviceName);
            jObject.put("id", addonId);
            return jObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(serviceName);
        dest.writeString(addonId);
    }

    public Intent toIntent() {
        // The item id travels as the "addon.ItemId" extra, which NotificationIconService.onBind
        // reads back and hands to onAddonStart.
        return new Intent().setClassName(getPackageName(), getServiceName()).putExtra("addon.ItemId", getAddonId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain AddonId.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AddonId other = (AddonId) o;
        if (addonId == null) {
            if (other.addonId != null) {
                return false;
            }
        } else if (!addonId.equals(other.addonId)) {
            return false;
        }
        if (packageName == null) {
            if (other.packageName != null) {
                return false;
            }
        } else if (!packageName.equals(other.packageName)) {
            return false;
        }
        if (serviceName == null) {
            if (other.serviceName != null) {
                return false;
            }
        } else if (!serviceName.equals(other.serviceName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Computes ((h(id) + 31) * 31 + h(package)) * 31 + h(service), with a null field counted
        // as 0 to match equals. For example, three fields hashing to 0 give (31 * 31) * 31 =
        // 29791. Overflow simply wraps.
        return ((((((addonId == null ? 0 : addonId.hashCode()) + 31) * 31) + (packageName == null ? 0 : packageName.hashCode())) * 31) + (serviceName == null ? 0 : serviceName.hashCode()));
    }

    @Override
    public String toString() {
        return "AddonId[package=" + packageName + ",addonId=" + addonId + ",serviceName=" + serviceName + "]";
    }
}
