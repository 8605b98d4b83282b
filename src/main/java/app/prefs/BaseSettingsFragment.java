package app.prefs;

import a.b.i0;
import a.w.h;

import androidx.preference.Preference;

import app.util.Logger;

public abstract class BaseSettingsFragment extends h {
    public int containerId;

    public BaseSettingsFragment(int containerId) {
        this.containerId = containerId;
    }

    abstract public String getTitle();

    /**
     * Any failure here is logged and swallowed.
     */
    public void openFragment(BaseSettingsFragment fragment) {
        try {
            f().i()
                .a()
                .b(containerId, fragment)
                .a((String) null)
                .g();
        } catch (Throwable t) {
            Logger.b(t);
        }
    }

    /**
     * Returns null when resolving the key or the lookup throws. The cast is unchecked, so a
     * preference of a type other than T fails at the caller, not inside this catch.
     */
    @SuppressWarnings("unchecked")
    @i0
    public <T extends Preference> T findPreferenceFromRes(int id) {
        try {
            String key = B().getString(id);
            return (T) super.a((CharSequence) key);
        } catch (Throwable t) {
            T p = null;
            return p;
        }
    }
}
