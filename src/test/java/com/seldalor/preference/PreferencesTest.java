/*
 * Robolectric tests of two custom preferences, each built from an attribute set assembled in code.
 * SeekBarPreference must clamp its value into min..max and show that value through summaryFormat,
 * or show zeroSummary. TimePickerPreference's default value must parse either as a clock time or
 * as plain milliseconds.
 */
package com.seldalor.preference;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;

import com.talnezo.batterypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void seekBarClampsToItsRange() {
        // The range is 10..20. Before any setValue the summary already reads "10%", so a value
        // that was never set shows as the minimum.
        SeekBarPreference preference = new SeekBarPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.min, "10").addAttribute(R.attr.max, "20")
                .addAttribute(R.attr.summaryFormat, "%d%%").build());
        assertEquals("10%", preference.getSummary());
        preference.setValue(25);
        assertEquals("20%", preference.getSummary());
        preference.setValue(5);
        assertEquals("10%", preference.getSummary());
        preference.setValue(15);
        assertEquals("15%", preference.getSummary());
    }

    @Test
    public void seekBarShowsItsZeroSummary() {
        // No range or format is given, so the value that was never set shows the zeroSummary text.
        SeekBarPreference preference = new SeekBarPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.zeroSummary, "Off").build());
        assertEquals("Off", preference.getSummary());
    }

    /**
     * Reads android:defaultValue at index 0 of the styled attributes and returns what the
     * preference makes of it.
     */
    private Object defaultTime(String value) {
        TimePickerPreference preference = new TimePickerPreference(context, Robolectric.buildAttributeSet().build());
        TypedArray attributes = context.obtainStyledAttributes(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.defaultValue, value).build(), new int[] {android.R.attr.defaultValue});
        return preference.onGetDefaultValue(attributes, 0);
    }

    @Test
    public void timeDefaultIsClockTimeOrMilliseconds() {
        // "07:45" becomes 7*3600000 + 45*60000 = 27900000 ms and "1000" is taken as milliseconds;
        // a malformed time or a word gives -1.
        assertEquals(7 * 3600000 + 45 * 60000, defaultTime("07:45"));
        assertEquals(1000, defaultTime("1000"));
        assertEquals(-1, defaultTime("7:xx"));
        assertEquals(-1, defaultTime("soon"));
    }
}
