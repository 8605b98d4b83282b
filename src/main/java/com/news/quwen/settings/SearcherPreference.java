/*
 * Shows the searcher choices in an options dialog when the preference is clicked and stores the
 * confirmed choice's id as the preference's string value. onPreferenceClick builds the name list
 * from SearcherManager and marks the current entry. On confirm, applySelection maps the chosen
 * position back to a searcher id and calls updateValue only when it differs from the id in
 * AppSettings. formatSummary turns the stored id back into a searcher name for the summary line.
 */
package com.news.quwen.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.OptionsDialog;
import app.net.suggest.Searcher;
import app.net.suggest.SearcherManager;
import app.prefs.AppSettings;
import app.ui.dialog.CustomDialog;
import app.util.Logger;

import java.util.List;

public class SearcherPreference extends TextPreference implements Preference.OnPreferenceClickListener {
    public SearcherPreference(Context context) {
        super(context);
        initListener();
    }

    public SearcherPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public SearcherPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListener();
    }

    public SearcherPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initListener();
    }

    private void initListener() {
        setOnPreferenceClickListener(this);
    }

    private void resetState() {

    }

    /**
     * which is a position in the list the dialog was built from, not a searcher id. For example,
     * with searchers whose indexes are 3, 5 and 7, which = 2 yields id 7; if the stored id is 5,
     * updateValue("7") persists it and refreshes the summary. An empty list or an out-of-range
     * position is logged and ignored.
     */
    private void applySelection(int which, List<Searcher> searchers) {
        try {
            if (null == searchers || searchers.isEmpty()) {
                Logger.error("bad searchers");
                return;
            }
            if (which < 0 || which >= searchers.size()) {
                Logger.error(String.format("bad index: %s/%s", which, searchers.size()));
                return;
            }
            int newSearcherId = searchers.get(which).getIndex();
            int currentSearcherId = AppSettings.getInstance().getSearcherId();
            Logger.info(String.format("selected id: %s/%s",
                    newSearcherId, currentSearcherId));
            if (newSearcherId != currentSearcherId) {
                Logger.info("new id: " + newSearcherId);
                updateValue(newSearcherId + "");
            }
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            final List<Searcher> searchers = SearcherManager.getInstance().getOtherSearchers();
            if (null == searchers || searchers.isEmpty()) {
                Logger.error("no searchers");
                // Returns true even when no dialog is shown, so the click counts as handled.
                return true;
            }
            // Stays -1 when no searcher in the list has the current index.
            int selectedIndex = -1;
            String[] names = new String[searchers.size()];
            int myIndex = SearcherManager.getInstance().getSearcherIndex();
            for (int i = 0; i < names.length; i++) {
                Searcher searcher = searchers.get(i);
                names[i] = searcher.getName();
                if (myIndex == searcher.getIndex()) {
                    selectedIndex = i;
                }
            }
            Context context = getContext();
            OptionsDialog dialog = new OptionsDialog(context);
            dialog.setOptions(names, selectedIndex);
            dialog.setClickListener(new OptionsDialog.OnOptionClickListener() {
                @Override
                public void onOptionClick(OptionsDialog dialog, int which) {
                    if (which == 0) {
                        resetState();
                    }
                }
            });
            dialog.setConfirmListener(new CustomDialog.OnConfirmListener() {
                @Override
                public boolean onConfirm(CustomDialog dialog) {
                    // The searchers list is captured from this click, so the position read from
                    // the dialog indexes the same list whose names were shown.
                    applySelection(((OptionsDialog) dialog).getSelectedIndex(), searchers);
                    return true;
                }
            });
            dialog.show();
        } catch (Throwable tr) {
            Logger.error(tr);
        }
        return true;
    }

    @Override
    public String formatSummary(String value) {
        // A null value gives an empty summary. A value that is not a number ends in the catch and
        // shows ERROR, and a number with no known name is shown after "bad id:".
        if (null == value)
            return "";
        try {
            int searcherId = Integer.parseInt(value);
            String searcherName = SearcherManager.getInstance().getSearcherName(searcherId);
            if (null == searcherName)
                return "bad id: " + searcherId;
            else
                return searcherName;
        } catch (Throwable tr) {
            return "ERROR";
        }
    }
}
