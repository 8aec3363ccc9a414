/*
 * A list preference whose summary describes auto clean-up of read articles; the summary is
 * refreshed when the stored value is first loaded and whenever the dialog is confirmed.
 */
package com.mobile.mother.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ReadSummaryListPref extends ListPreference {
    private final String ADDITIONAL = "Auto clean up read articles older than ";

    public ReadSummaryListPref(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Cancelling leaves the previous summary in place.
        if(positiveResult) {
            // Only the exact entry text "Never" gets its own sentence; any other entry is appended
            // to ADDITIONAL, giving "Auto clean up read articles older than <entry>".
            if(getEntry().equals("Never"))
                setSummary("Never clean up read articles");
            else
                setSummary(ADDITIONAL + getEntry());
        }

    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        if(getEntry().equals("Never"))
            setSummary("Never clean up read articles");
        else
            setSummary(ADDITIONAL + getEntry());
    }
}
