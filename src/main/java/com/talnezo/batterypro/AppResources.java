package com.talnezo.batterypro;

/**
 * Attribute sets that the custom preferences pass to obtainStyledAttributes. Each array must stay
 * in ascending id order, which is the declaration order in res/values/attrs.xml, and the
 * preferences read its entries by index.
 */
public class AppResources {

    public static class Styleable {
        /** min, max, value format, dialog message */
        public static final int[] SeekBarPreference = {R.attr.min, R.attr.max, R.attr.valueFormat, R.attr.dialogMessage};
        /** summary format, summary of zero or of no value */
        public static final int[] SummaryFormat = {R.attr.summaryFormat, R.attr.zeroSummary};
    }
}
