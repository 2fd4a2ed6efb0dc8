/*
 * Dialog preference for a time of day, kept as milliseconds since midnight in an int and edited
 * through a TimePicker built fresh each time the dialog opens. setTime splits a time into hour and
 * minute fields that seed the picker. A positive close converts the picker back into milliseconds,
 * checks the change listener, persists the result and updates the summary. The summary is the time
 * formatted in UTC, optionally wrapped by a format string, or the default text when no time is
 * set.
 */
package com.seldalor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.talnezo.batterypro.AppResources;

/**
 * A preference that lets the user select a time of day using a
 * {@link TimePicker}.
 */
public class TimePickerPreference extends DialogPreference
    {
    private final String defaultSummary;
    private final String summaryFormat;

    private TimePicker picker;
    /**
     * -1 means unset; onCreateDialogView then leaves the picker at its own starting time.
     */
    private int hour = -1;
    private int minute = -1;

    public TimePickerPreference(Context context, AttributeSet attrs)
        {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
        }

    public TimePickerPreference(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);

        setPersistent(true);

        // Index 0 is the format that wraps the time and index 1 the text shown when no time is
        // set.
        TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.Styleable.SummaryFormat);
        summaryFormat = attributes.getString(0);
        defaultSummary = attributes.getString(1);
        setSummary(defaultSummary);
        }

    private void updateSummary(int time)
        {
        if (time >= 0)
            {
            // FORMAT_UTC treats the count as a UTC instant, so 34200000 prints as 9:30 whatever
            // the device time zone; NO_NOON and NO_MIDNIGHT print those times as clock digits.
            String summary = DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_UTC);
            if (summaryFormat != null)
                summary = String.format(summaryFormat, summary);
            setSummary(summary);
            }
        else
            setSummary(defaultSummary);
        }

    // Time is stored as milliseconds since midnight
    public void setTime(int time)
        {
        // Example: 34200000 gives hour 34200000 / 3600000 = 9 and minute 1800000 / 60000 = 30.
        // Zero or negative sets 0:00, but the summary still gets the raw time, so -1 shows the
        // default text.
        if (time > 0)
            {
            hour = time / 3600000;
            minute = (time % 3600000) / 60000;
            }
        else
            {
            hour = 0;
            minute = 0;
            }
        if (picker != null)
            {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
            }
        updateSummary(time);
        }

    @Override
    protected View onCreateDialogView()
        {
        Context context = getContext();
        // The hour and minute fields, not an old picker, carry the selection from one opening to
        // the next.
        picker = new TimePicker(context);
        // Follows the device's 12 or 24 hour setting.
        picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
        if (hour >= 0)
            picker.setCurrentHour(hour);
        if (minute >= 0)
            picker.setCurrentMinute(minute);

        return picker;
        }

    @Override
    protected void onDialogClosed(boolean positiveResult)
        {
        if (positiveResult)
            {
            TimePicker picker = this.picker;
            // clearFocus makes the picker commit any value still being typed before it is read.
            picker.clearFocus();
            hour = picker.getCurrentHour();
            minute = picker.getCurrentMinute();

            // The fields keep the picked time even if the listener rejects it, so reopening the
            // dialog starts from that pick.
            int newTime = hour * 3600000 + minute * 60000;
            if (callChangeListener(newTime))
                {
                if (isPersistent())
                    persistInt(newTime);
                updateSummary(newTime);
                notifyChanged();
                }
            }
        }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index)
        {
        String defaultTime = attributes.getString(index);
        if (defaultTime != null)
            {
            // Accepts either "HH:mm" or a plain number of milliseconds
            String[] pieces = defaultTime.split(":");
            try
                {
                // Example: "07:45" gives 7 * 3600000 + 45 * 60000 = 27900000; text of any other
                // shape is parsed as a plain millisecond number.
                return (pieces.length == 2) ? Integer.parseInt(pieces[0]) * 3600000 + Integer.parseInt(pieces[1]) * 60000 : Integer.valueOf(defaultTime);
                }
            catch (RuntimeException nfe)
                {
                // Unparseable text becomes -1, which setTime shows as the default summary.
                return Integer.valueOf(-1);
                }
            }
        // With no default attribute, onSetInitialValue receives null and sets nothing.
        return null;
        }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
        {
        if (restoreValue)
            {
            // -1 when nothing is stored, which leaves the default summary.
            int time = getPersistedInt(-1);
            setTime(time);
            
            }
        else if (defaultValue != null)
            {
            int time = (Integer) defaultValue;
            setTime(time);
            // Unlike a restore, the default is written to storage at once.
            persistInt(time);
            }
        }
    }
