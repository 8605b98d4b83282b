/*
 * Wraps the app's default SharedPreferences as a lazily created singleton with typed read and
 * write helpers keyed by string resource ids. Each named getter or setter passes one resource id
 * to readString, readInt or readBoolean, or to the matching write helper. getKey turns that id
 * into the stored key text through the application context. Ints travel as decimal strings through
 * the string helpers. Every helper catches any Throwable and logs it, and reads fall back to the
 * caller's default, so no failure reaches callers.
 */
package app.prefs;

import androidx.preference.PreferenceManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.util.Logger;
import app.util.TextUtil;

import com.news.quwen.MainApplication;
import com.news.quwen.R;

public class AppSettings {
    /**
     * Guards the null check and creation in getInstance, so two threads calling at once get the
     * same object.
     */
    public static final Object LOCK = new Object();

    public static AppSettings instance;

    public static AppSettings getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AppSettings();
            }

            return instance;
        }
    }

    /**
     * Applies the default values declared in R.xml.settings_top to the default preferences. With
     * readAgain true this runs on every construction, but keys that already hold a value keep it.
     * The constructor is public, so building an object directly skips the shared instance and only
     * repeats this step.
     */
    public AppSettings() {
        PreferenceManager.setDefaultValues(MainApplication.getInstance(), R.xml.settings_top, true);
    }

    public Context getContext() {
        return MainApplication.getInstance();
    }

    /**
     * Looks the preferences up on every call instead of caching them. This is the store
     * PreferenceManager uses, so the settings screen and these helpers read the same values.
     */
    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
    }

    /**
     * Resolves an id such as R.string.pk_cookies_on to its key text. An unknown id throws, and
     * each caller's catch turns that into the default or a skipped write.
     */
    private String getKey(int keyId) {
        return getContext().getString(keyId);
    }

    /**
     * Ints are stored as decimal strings, matching writeInt, so "42" reads back as 42. A value
     * that fails TextUtil.isNotEmpty returns defVal without parsing. A value that does not parse is logged
     * and also returns defVal.
     */
    public int readInt(int keyId, int defVal) {
        try {
            String val = readString(keyId, null);
            if (!TextUtil.isNotEmpty(val)) {
                return defVal;
            }

            return Integer.parseInt(val);
        } catch (Throwable t) {
            Logger.b(t);
            return defVal;
        }
    }

    /**
     * Returns defVal when the key is absent. A stored value that is not a String makes getString
     * throw ClassCastException, and the catch returns defVal as well.
     */
    public String readString(int keyId, String defVal) {
        try {
            SharedPreferences pref = getPrefs();
            return pref.getString(getKey(keyId), defVal);
        } catch (Throwable t) {
            Logger.b(t);
            return defVal;
        }
    }

    /**
     * A key holding a non-boolean, such as text written by writeString, makes getBoolean throw
     * ClassCastException, so defVal is returned.
     */
    public boolean readBoolean(int keyId, boolean defVal) {
        try {
            SharedPreferences pref = getPrefs();
            return pref.getBoolean(getKey(keyId), defVal);
        } catch (Throwable t) {
            Logger.b(t);
            return defVal;
        }
    }

    /**
     * Stores 42 as "42" through writeString, so the value must be read back with readInt, not
     * SharedPreferences.getInt.
     */
    @SuppressLint("ApplySharedPref")
    public void writeInt(int keyId, int val) {
        writeString(keyId, "" + val);
    }

    /**
     * commit blocks the calling thread until the write finishes. Its boolean result is not
     * checked, so only a thrown Throwable gets logged.
     */
    @SuppressLint("ApplySharedPref")
    public void writeString(int keyId, String val) {
        try {
            SharedPreferences pref = getPrefs();
            pref.edit().putString(getKey(keyId), "" + val).commit();
        } catch (Throwable t) {
            Logger.b(t);
        }
    }

    @SuppressLint("ApplySharedPref")
    public void writeBoolean(int keyId, boolean val) {
        try {
            SharedPreferences pref = getPrefs();
            pref.edit().putBoolean(getKey(keyId), val).commit();
        } catch (Throwable t) {
            Logger.b(t);
        }
    }

    public String getAdblockHostsLocation() {
        return readString(R.string.pk_adblock_hosts_location, null);
    }

    public String getSearcherCustom() {
        return readString(R.string.pk_searcher_custom, null);
    }

    public String getSuggesterCustom() {
        return readString(R.string.pk_suggester_custom, null);
    }

    /**
     * The literal defaults in these getters apply only when the key is missing from the store or
     * the read fails.
     */
    public int getSearcherId() {
        return readInt(R.string.pk_searcher_id, 1);
    }

    public int getSuggesterId() {
        return readInt(R.string.pk_suggester_id, 0);
    }

    public boolean isExitConfirm() {
        return readBoolean(R.string.pk_exit_confirm, false);
    }

    public boolean isBlockImg() {
        return readBoolean(R.string.pk_block_img, false);
    }

    public boolean isStartWithLastTabs() {
        return readBoolean(R.string.pk_start_with_last_tabs, true);
    }

    public boolean isSavePasswordsOn() {
        return readBoolean(R.string.pk_save_passwords_on, true);
    }

    public boolean isCleanCacheOnExit() {
        return readBoolean(R.string.pk_clean_cache_on_exit, false);
    }

    public boolean isCleanCookiesOnExit() {
        return readBoolean(R.string.pk_clean_cookies_on_exit, false);
    }

    public boolean isCleanHistoryOnExit() {
        return readBoolean(R.string.pk_clean_history_on_exit, false);
    }

    public boolean isCleanWebstorageOnExit() {
        return readBoolean(R.string.pk_clean_webstorage_on_exit, false);
    }

    public boolean isCookiesOn() {
        return readBoolean(R.string.pk_cookies_on, true);
    }

    public boolean isAdblockOn() {
        return readBoolean(R.string.pk_adblock_on, true);
    }

    /**
     * Setters write the same keys the getters read, so setSearcherId(3) makes getSearcherId return
     * 3.
     */
    public void setSearcherId(int id) {
        writeInt(R.string.pk_searcher_id, id);
    }

    public void setSuggesterId(int id) {
        writeInt(R.string.pk_suggester_id, id);
    }

    public void setSearcherCustom(String str) {
        writeString(R.string.pk_searcher_custom, str);
    }

    public void setSuggesterCustom(String str) {
        writeString(R.string.pk_suggester_custom, str);
    }

    public void setAdblockHostsLocation(String str) {
        writeString(R.string.pk_adblock_hosts_location, str);
    }

    public void setAdblockOn(boolean on) {
        writeBoolean(R.string.pk_adblock_on, on);
    }

    public void setExitConfirm(boolean on) {
        writeBoolean(R.string.pk_exit_confirm, on);
    }

    public void setBlockImg(boolean on) {
        writeBoolean(R.string.pk_block_img, on);
    }

    public void setSavePasswordsOn(boolean on) {
        writeBoolean(R.string.pk_save_passwords_on, on);
    }

    public void setCleanCacheOnExit(boolean on) {
        writeBoolean(R.string.pk_clean_cache_on_exit, on);
    }

    public void setCleanCookiesOnExit(boolean on) {
        writeBoolean(R.string.pk_clean_cookies_on_exit, on);
    }

    public void setCleanHistoryOnExit(boolean on) {
        writeBoolean(R.string.pk_clean_history_on_exit, on);
    }

    public void setCleanWebstorageOnExit(boolean on) {
        writeBoolean(R.string.pk_clean_webstorage_on_exit, on);
    }

    public void setCookiesOn(boolean on) {
        writeBoolean(R.string.pk_cookies_on, on);
    }
}
