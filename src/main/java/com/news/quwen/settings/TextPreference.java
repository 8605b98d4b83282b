/*
 * A preference whose value is a persisted string and whose summary shows that value through
 * formatSummary, which subclasses override to change how it reads. updateValue writes the value,
 * updates dependents, refreshes the summary and notifies the view, in that order.
 */
package com.news.quwen.settings;

import androidx.annotation.Nullable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.util.StringUtils;

public class TextPreference extends Preference {
    public TextPreference(Context context) {
        super(context);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public String getDefaultText() {
        return getPersistedString(null);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a,
                       int index) {
        // The XML default is read as a string, which matches the String cast in onSetInitialValue.
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(@Nullable Object defaultValue) {
        // The persisted string wins over the default. Either way it goes through updateValue, so
        // the summary is set at startup and the value is persisted again.
        updateValue(getPersistedString((String) defaultValue));
    }

    public void setSummaryText(String content) {
        setSummary((CharSequence) formatSummary(content));
    }

    public String formatSummary(String value) {
        return StringUtils.orEmpty(value);
    }

    public void updateValue(String value) {
        // shouldDisableDependents is sampled before and after persistString so that
        // notifyDependencyChange runs only when the result changes. The summary is then refreshed
        // from the raw value.
        boolean wasBlocking = shouldDisableDependents();
        persistString(value);
        boolean doBlock = shouldDisableDependents();
        if (doBlock != wasBlocking) {
            notifyDependencyChange(doBlock);
        }

        setSummaryText(value);

        notifyChanged();
    }
}
