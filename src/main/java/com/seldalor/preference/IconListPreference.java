/*
 * Turns a list of IconItem options into the label and id arrays that a ListPreference shows and
 * stores. It keeps the summary set to the label of the option whose id matches the stored value.
 * The summary is refreshed only by setOptions and setValue, and a setValue before setOptions
 * leaves it empty because no option can match yet.
 */
package com.seldalor.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.talnezo.addon.AddonUtils;
import com.talnezo.addon.data.IconItem;

import java.util.ArrayList;
import java.util.List;

public class IconListPreference extends ListPreference
    {
    /**
     * Kept so updateSummary can map the stored id back to its label.
     */
    private List<IconItem> options;

    public IconListPreference(Context context)
        {
        super(context);
        }

    public IconListPreference(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        }

    public void setOptions(List<IconItem> options)
        {
        this.options = options;
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
        // Labels and ids are added in the same order, so index i of the entries pairs with index i
        // of the entry values; a null list throws here.
        for (IconItem item : options)
            {
            entries.add(item.getLabel());
            entryValues.add(item.getId());
            }
        // toArray with a zero-length array returns a new String array of the right size, so one
        // shared empty constant serves every call.
        setEntries(entries.toArray(EMPTY_STRINGS));// from ListPreference
        setEntryValues(entryValues.toArray(EMPTY_STRINGS));

        // Refreshed here because the value may have been set before any options existed to match
        // it.
        updateSummary();
        }

    @Override
    protected void onDialogClosed(boolean positiveResult)
        {
        super.onDialogClosed(positiveResult);
        }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue)
        {
        super.onSetInitialValue(restore, defaultValue);
        }

    @Override
    public void setValue(String value)
        {
        super.setValue(value);
        updateSummary();
        }

    // Shows the label of the option matching the current value, or nothing
    private void updateSummary()
        {
        // Cleared first so an empty value, or one with no matching id, shows no summary instead of
        // a stale label.
        setSummary(null);
        String value = getValue();
        if (!AddonUtils.isNullOrEmpty(value) && !AddonUtils.isNullOrEmpty(options))
            {
            for (IconItem item : options)
                {
                // If two options share an id, the first one's label is shown.
                if (value.equals(item.getId()))
                    {
                    setSummary(item.getLabel());
                    break;
                    }
                }
            }
        }

    private static final String[] EMPTY_STRINGS = new String[0];
    }
