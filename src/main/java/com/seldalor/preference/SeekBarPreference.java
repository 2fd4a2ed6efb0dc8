/*
 * Dialog preference that picks an integer between a min and a max read from styled attributes,
 * using a SeekBar whose progress is offset by min. setValue clamps the value and mirrors it into
 * the summary, and also into the bar and value label once a dialog view exists. The constructor
 * runs setValue with min so a summary shows from the start. Only a positive dialog close takes the
 * bar's position, and only if the change listener accepts it; that is the only place the value is
 * persisted.
 */
package com.seldalor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnezo.batterypro.AppResources;
import com.talnezo.batterypro.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
    {
    private final int min;
    private final int max;
    private final String dialogMessage;
    private final String summaryFormat;
    private final String zeroSummary;
    private final String valueFormat;

    /**
     * -1 marks no value yet, so the constructor's setValue(min) passes the change check unless min
     * is itself -1.
     */
    private int value = -1;
    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs)
        {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
        }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        setPersistent(true);
        TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.Styleable.SeekBarPreference);
        TypedArray formatAttrs = context.obtainStyledAttributes(attrs, AppResources.Styleable.SummaryFormat);
        // As read here, the SeekBarPreference attributes hold min at 0, max at 1, value format at
        // 2 and dialog message at 3; SummaryFormat holds the summary format at 0 and the zero text
        // at 1.
        valueFormat = attributes.getString(2);
        summaryFormat = formatAttrs.getString(0);
        String zeroSummaryText = formatAttrs.getString(1);
        // With no zero text set, a value of 0 shows the literal 0 instead of going through the
        // summary format.
        zeroSummary = (zeroSummaryText != null) ? zeroSummaryText : "0";

        min = attributes.getInt(0, 0);
        // Missing attributes give a 0 to 100 range.
        max = attributes.getInt(1, 100);
        dialogMessage = attributes.getString(3);
        attributes.recycle();
        formatAttrs.recycle();
        setValue(min);
        }

    private void updateSummary(int value)
        {
        String summary = null;
        // Zero gets its own text; otherwise the format receives the int, for example "%d%%" with
        // 40 gives "40%".
        if (value == 0)
            summary = zeroSummary;
        else
            summary = (summaryFormat != null) ? String.format(summaryFormat, value) : String.valueOf(value);
        setSummary(summary);
        }

    private void updateValueText(int value)
        {
        String text = (valueFormat != null) ? String.format(valueFormat, value) : String.valueOf(value);
        // valueText is null until onCreateDialogView runs, so callers must wait for the dialog
        // view.
        valueText.setText(text);
        }

    public void setValue(int value)
        {
        // Clamping example: with min 10 and max 50, 60 becomes 50 and 5 becomes 10.
        if (value < min)
            value = min;
        else if (value > max)
            value = max;
        // Equal values skip all UI work; setValue never writes to storage.
        if (this.value != value)
            {
            this.value = value;
            // Bar progress runs from 0 to max - min, so value 25 with min 10 sits at progress 15.
            if (seekBar != null)
                seekBar.setProgress(value - min);
            if (valueText != null)
                {
                updateValueText(value);
                }
            updateSummary(value);
            }
        }

    @Override
    protected View onCreateDialogView()
        {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the seekBar and valueText fields captured below are replaced
        // each time the dialog view is built.
        View view = inflater.inflate(R.layout.seek_bar_preference, null);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        valueText = (TextView) view.findViewById(R.id.seekbar_value_text);
        this.seekBar = seekBar;
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        TextView messageText = (TextView) view.findViewById(R.id.dialog_message);
        if (dialogMessage != null)
            messageText.setText(dialogMessage);
        else
            messageText.setVisibility(View.GONE);
        updateValueText(value);
        seekBar.setOnSeekBarChangeListener(this);
        return view;
        }

    @Override
    protected void onDialogClosed(boolean positiveResult)
        {
        if (positiveResult)
            {
            // Read from the bar because dragging only updates the label; progress 15 with min 10
            // gives 25.
            int newValue = seekBar.getProgress() + min;
            // A listener returning false discards the choice and leaves the value, storage and
            // summary unchanged.
            if (callChangeListener(newValue))
                {
                // Assigned directly instead of through setValue, because the bar already shows
                // this position and the summary is refreshed below.
                value = newValue;
                if (isPersistent())
                    persistInt(newValue);
                updateSummary(newValue);
                notifyChanged();
                }
            }
        }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index)
        {
        // An XML default is read as an int, falling back to 0; setValue later clamps it into
        // range.
        return attributes.getInt(index, 0);
        }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        // Only the label follows the drag; the value itself changes on a positive close.
        updateValueText(min + progress);
        }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
        {
        int valueToSet = min;
        if (restoreValue)
            {
            // Falls back to min when nothing has been stored.
            valueToSet = getPersistedInt(min);
            }
        else if (defaultValue != null)
            {
            // The default is applied but not written to storage, so nothing is persisted until the
            // user confirms a value.
            valueToSet = (Integer) defaultValue;
            }
        setValue(valueToSet);
        }

    public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

    public void onStopTrackingTouch(SeekBar seekBar)
        {

        }
    }
