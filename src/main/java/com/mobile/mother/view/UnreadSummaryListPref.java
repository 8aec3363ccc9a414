/*
 * Keeps the summary of a list preference about auto clean-up of unread articles in step with its
 * chosen entry, both when the value is first loaded and after the dialog is confirmed.
 */
package com.mobile.mother.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class UnreadSummaryListPref extends ListPreference {
    private final String ADDITIONAL = "Auto clean up unread articles older than ";

    public UnreadSummaryListPref(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A cancelled dialog keeps the old summary.
        if(positiveResult) {
            if (getEntry().equals("Never")) {
                setSummary("Never clean up unread articles");
            } else {
                setSummary(ADDITIONAL + getEntry());
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        // "Never" maps to a fixed sentence, and any other entry yields ADDITIONAL followed by the
        // entry text, as in "Auto clean up unread articles older than <entry>".
        if(getEntry().equals("Never"))
            setSummary("Never clean up unread articles");
        else
            setSummary(ADDITIONAL + getEntry());
    }
}
