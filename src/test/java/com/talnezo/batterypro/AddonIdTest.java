/*
 * Tests for AddonId, the value naming an add-on by package, service class and item id. They check
 * round trips through JSON and through a Parcel, that every part is required, and the Intent that
 * targets the add-on's service.
 */
package com.talnezo.batterypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddonIdTest {

    private final AddonId id = AddonId.create("com.example.icons", "com.example.icons.IconService", "neon");

    @Test
    public void jsonRoundTripAndBadJson() {
        assertEquals(id, AddonId.fromJson(id.toJson()));
        assertNull(AddonId.fromJson(null));
        // JSON lacking an item id yields null rather than a partial id, just as null input and
        // text that is not JSON do.
        assertNull(AddonId.fromJson("{\"package\":\"p\",\"service\":\"s\"}"));
        assertNull(AddonId.fromJson("not json"));
    }

    @Test
    public void parcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        id.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or createFromParcel would start
        // reading after the written data.
        parcel.setDataPosition(0);
        AddonId copy = AddonId.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(id, copy);
        assertEquals("com.example.icons.IconService", copy.getServiceName());
    }

    @Test
    public void everyPartIsRequired() {
        // Each row leaves out exactly one part, and create() must reject each one with
        // IllegalArgumentException.
        String[][] missing = {{null, "s", "i"}, {"p", null, "i"}, {"p", "s", null}};
        for (String[] parts : missing) {
            try {
                AddonId.create(parts[0], parts[1], parts[2]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void intentNamesTheServiceAndItem() {
        Intent intent = id.toIntent();
        // The component is the add-on's package and service class, and the item id travels as the
        // "addon.ItemId" extra.
        assertEquals("com.example.icons/com.example.icons.IconService", intent.getComponent().flattenToString());
        assertEquals("neon", intent.getStringExtra("addon.ItemId"));
    }
}
