/*
 * Shows the top-level settings screen from R.xml.settings_top and attaches click handlers to its
 * action entries. Most cleanup entries open a WarningDialog and run their WebHelper action only
 * when the confirm listener fires. The reset entry clears the default SharedPreferences and then
 * rebuilds the screen through reloadSettings. The rebuild inflates new Preference objects, so the
 * handlers must be attached again. The static showConfirm and reloadSettings forward to private
 * instance methods that the anonymous listeners reach through the fragment passed in.
 */
package app.prefs;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.history.HistoryDatabase;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.WarningDialog;
import app.util.Logger;
import app.util.WebHelper;

import com.news.quwen.R;

public class SettingsFragment extends BaseSettingsFragment {

    /**
     * Android recreates fragments through a public no-argument constructor; this one defaults the
     * container to R.id.settings_container.
     */
    public SettingsFragment() {
        this(R.id.settings_container);
    }

    public SettingsFragment(int containerId) {
        super(containerId);
    }

    @Override
    public String getTitle() {
        return requireContext().getString(R.string.settings);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is passed on so that, when given, a nested screen of the XML is shown as the
        // root.
        setPreferencesFromResource(R.xml.settings_top, rootKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // PreferenceFragmentCompat calls onCreatePreferences inside super.onCreate, so the
        // preferences exist only after that call, and findPreference would return null before it.
        super.onCreate(savedInstanceState);
        // Click actions are attached only after super.onCreate has returned.
        setupClickActions();
    }

    /**
     * Each lookup result is dereferenced directly, so every key used here must exist in the
     * current screen, or a NullPointerException is thrown.
     */
    private void setupClickActions() {
        (findPreference((CharSequence)getString(R.string.pk_clean_history)))
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Logger.a("clean history");
                    // Runs straight from the click with no confirmation dialog, unlike the entries
                    // below.
                    HistoryDatabase.getInstance().clearHistories();
                    return true;
                }
            });

        (findPreference((CharSequence)getString(R.string.pk_reset_settings)))
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The reset runs only inside onConfirm. Returning true from onPreferenceClick
                    // marks the click as handled.
                    showConfirm(SettingsFragment.this, SettingsFragment.this.getString(R.string.warning_reset_settings), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("reset all settings!!");
                            // Clears every key in the default store that AppSettings reads, so its
                            // getters fall back to their literal defaults. commit finishes before
                            // reloadSettings rebuilds the screen, so the new widgets read the
                            // cleared store.
                            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            editor.clear();
                            editor.commit();
                            reloadSettings(SettingsFragment.this);
                            return true;
                        }
                    });
                    return true;
                }
            });

        (findPreferenceFromRes(R.string.pk_clean_cache))
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.getString(R.string.warning_clean_cache), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("clean cache!");
                            WebHelper.clearWebCache(getContext());
                            return true;
                        }
                    });
                    return true;
                }
            });

        (findPreferenceFromRes(R.string.pk_clean_cookies))
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.getString(R.string.warning_clean_cookie), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("clean cookies!");
                            WebHelper.clearCookies(getContext());
                            return true;
                        }
                    });
                    return true;
                }
            });

        (findPreferenceFromRes(R.string.pk_clean_history))
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.getString(R.string.warning_clean_history), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("clean history!");
                            WebHelper.clearWebFormData(getContext());
                            return true;
                        }
                    });
                    return true;
                }
            });

        (findPreferenceFromRes(R.string.pk_clean_webstorage))
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.getString(R.string.warning_clean_web_storage), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("clean web storage!");
                            WebHelper.clearWebStorage();
                            return true;
                        }
                    });
                    return true;
                }
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadSettings() {

        // Setting the screen to null first drops the old hierarchy. Otherwise
        // addPreferencesFromResource would merge the XML into the existing screen and duplicate
        // every entry.
        this.setPreferenceScreen((PreferenceScreen) null);
        this.addPreferencesFromResource(R.xml.settings_top);
        // The new Preference objects carry no listeners, so the click actions are attached again.
        setupClickActions();
    }

    public static void reloadSettings(SettingsFragment settings) {
        settings.loadSettings();
    }

    public static void showConfirm(SettingsFragment settings, String msg, CustomDialog.OnConfirmListener listener) {
        settings.showConfirmDialog(msg, listener);
    }

    private void showConfirmDialog(String msg, CustomDialog.OnConfirmListener listener) {
        // A new dialog is built for each click, so each one carries only the listener passed for
        // that click.
        WarningDialog dlg = new WarningDialog(getContext());
        dlg.setMessage(msg);
        dlg.setConfirmListener(listener);
        dlg.show();
    }
}
