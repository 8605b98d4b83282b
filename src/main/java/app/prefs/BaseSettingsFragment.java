/*
 * Base for settings screens built on PreferenceFragmentCompat: each subclass names its screen
 * through getTitle and can open another screen into the same container view.
 */
package app.prefs;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import androidx.preference.Preference;

import app.util.Logger;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {
    /**
     * View id whose content openFragment replaces; subclasses pass it in through the constructor.
     */
    public int containerId;

    public BaseSettingsFragment(int containerId) {
        this.containerId = containerId;
    }

    abstract public String getTitle();

    public void openFragment(BaseSettingsFragment fragment) {
        try {
            // Adding to the back stack lets Back return to this screen. Errors, such as a null
            // activity on a detached fragment, are logged and not thrown.
            getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack((String) null)
                .commit();
        } catch (Throwable t) {
            Logger.b(t);
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Preference> T findPreferenceFromRes(int id) {
        try {
            String key = requireContext().getString(id);
            // The cast is unchecked and erased, so a wrong T surfaces as a ClassCastException
            // where the caller uses the result. A bad resource id or any other error returns null.
            return (T) super.findPreference((CharSequence) key);
        } catch (Throwable t) {
            T p = null;
            return p;
        }
    }
}
