package app.prefs;

import a.b.i0;
import a.w.k;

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

/**
 * Top-level settings screen built from R.xml.settings_top.
 */
public class SettingsFragment extends BaseSettingsFragment {

    public SettingsFragment(int containerId) {
        super(containerId);
    }

    @Override
    public String getTitle() {
        return B().getString(R.string.settings);
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        a(R.xml.settings_top, rootKey);
    }

    @Override
    public void c(@i0 Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Click actions are attached only after super.c has returned.
        setupClickActions();
    }

    /**
     * Each destructive action only opens a confirmation dialog. The work runs in onConfirm, so
     * nothing is cleared unless the user confirms.
     */
    private void setupClickActions() {
        (a((CharSequence)a(R.string.pk_clean_history)))
            .a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    Logger.a("clean history");
                    HistoryDatabase.getInstance().clearHistories();
                    return true;
                }
            });

        (a((CharSequence)a(R.string.pk_reset_settings)))
            .a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.a(R.string.warning_reset_settings), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("reset all settings!!");
                            // Clears every key in that preferences file in a single commit. The
                            // screen is then rebuilt so it shows what the cleared file now yields.
                            final SharedPreferences.Editor editor = k.b(m()).edit();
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
            .a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.a(R.string.warning_clean_cache), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("clean cache!");
                            WebHelper.a(m());
                            return true;
                        }
                    });
                    return true;
                }
            });

        (findPreferenceFromRes(R.string.pk_clean_cookies))
            .a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.a(R.string.warning_clean_cookie), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("clean cookies!");
                            WebHelper.b(m());
                            return true;
                        }
                    });
                    return true;
                }
            });

        (findPreferenceFromRes(R.string.pk_clean_history))
            .a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.a(R.string.warning_clean_history), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("clean history!");
                            WebHelper.c(m());
                            return true;
                        }
                    });
                    return true;
                }
            });

        (findPreferenceFromRes(R.string.pk_clean_webstorage))
            .a(new Preference.d_2() {
                @Override
                public boolean a(Preference preference) {
                    showConfirm(SettingsFragment.this, SettingsFragment.this.a(R.string.warning_clean_web_storage), new CustomDialog.OnConfirmListener() {
                        @Override
                        public boolean onConfirm(CustomDialog dialog) {
                            Logger.a("clean web storage!");
                            WebHelper.a();
                            return true;
                        }
                    });
                    return true;
                }
            });
    }

    @Override
    public void i0() {
        super.i0();
    }

    /**
     * Click actions are attached again after R.xml.settings_top is loaded a second time. The reset
     * action depends on this, since it calls here from its own listener.
     */
    private void loadSettings() {

        this.c((PreferenceScreen) null);
        this.e(R.xml.settings_top);
        setupClickActions();
    }

    public static void reloadSettings(SettingsFragment settings) {
        settings.loadSettings();
    }

    /**
     * Static entry point for the anonymous listeners. It forwards to the fragment passed in.
     */
    public static void showConfirm(SettingsFragment settings, String msg, CustomDialog.OnConfirmListener listener) {
        settings.showConfirmDialog(msg, listener);
    }

    /**
     * A new dialog is built on every call.
     */
    private void showConfirmDialog(String msg, CustomDialog.OnConfirmListener listener) {
        WarningDialog dlg = new WarningDialog(m());
        dlg.a(msg);
        dlg.setConfirmListener(listener);
        dlg.show();
    }
}
