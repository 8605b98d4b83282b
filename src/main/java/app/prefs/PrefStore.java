/*
 * Wraps one named SharedPreferences file, opened with the stored mode on every access, with typed
 * getters, setters and a timestamp interval check. A write either commits at once or, between
 * startEdit and commitEdit, is staged in one shared editor that commitEdit writes in a single
 * step. All access synchronizes on the instance, so the editor field cannot change while a put is
 * using it. Getters read the stored file, so values put during an open edit stay invisible to them
 * until commitEdit.
 */
package app.prefs;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.Logger;
import app.util.StringUtils;

public class PrefStore {
    public int mode;
    public Context context;
    public String prefName;
    /**
     * Non-null only between startEdit and commitEdit. While it is set, the put methods stage
     * changes on it instead of committing.
     */
    public SharedPreferences.Editor editor;

    public PrefStore(@NonNull Context context, @NonNull String prefName, int mode) {
        this.context = context;
        this.prefName = prefName;
        this.mode = mode;
    }

    public static SharedPreferences getDefault(Context context) {
        return context.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue on any Throwable, including the ClassCastException thrown when the key
     * holds another type; nothing is logged.
     */
    public int getInt(String key, final int defValue) {
        try {
            synchronized (this) {
                SharedPreferences pf = openPrefs();
                return pf.getInt(key, defValue);
            }
        } catch (Throwable i) {
            return defValue;
        }
    }

    public long getLong2(String key, final long defValue) {
        try {
            synchronized (this) {
                SharedPreferences pf = openPrefs();
                return pf.getLong(key, defValue);
            }
        } catch (Throwable i) {
            return defValue;
        }
    }

    public String getString5(String key, final String defValue) {
        try {
            synchronized (this) {
                SharedPreferences pf = openPrefs();
                return pf.getString(key, defValue);
            }
        } catch (Throwable i) {
            return defValue;
        }
    }

    /**
     * A second call keeps the first editor, so staged changes are not lost. Calls are not counted,
     * so the first commitEdit ends the batch.
     */
    public void startEdit() {
        synchronized (this) {
            if (editor == null) {
                SharedPreferences pf = openPrefs();
                editor = pf.edit();
            }
        }
    }

    public void markNow(String key) {
        putTimeFromNow(key, 0);
    }

    public void commitEdit() {
        synchronized (this) {
            // The field is cleared before the commit, so puts made after this call go straight to
            // disk. If no edit was started, nothing happens.
            SharedPreferences.Editor e = editor;
            editor = null;
            if (e != null) {
                e.commit();
            }
        }
    }

    public void putInt(String key, int value) {
        try {
            synchronized (this) {
                // Example: after startEdit, putInt("a", 1) and putInt("b", 2) stay staged, and
                // getInt("a", 0) still returns the old value until commitEdit writes both.
                if (editor != null) {
                    editor.putInt(key, value);
                } else {
                    SharedPreferences pf = openPrefs();
                    // This local editor shadows the field; it is committed at once and never
                    // stored.
                    SharedPreferences.Editor editor = pf.edit();
                    editor.putInt(key, value).commit();
                }
            }
        } catch (Throwable t) {
            Logger.b(t);
        }
    }

    public void putString2(String key, String value) {
        try {
            synchronized (this) {
                if (editor != null) {
                    editor.putString(key, value);
                } else {
                    SharedPreferences pf = openPrefs();
                    SharedPreferences.Editor editor = pf.edit();
                    editor.putString(key, value).commit();
                }
            }
        } catch (Throwable t) {
            Logger.b(t);
        }
    }

    // True when no time is stored under the key or the interval after it has passed.
    public boolean isIntervalElapsed(String key, long interval) {
        // The time comes from getLong2, which returns 0 on failure, so a read error also reports
        // true. Example: a stored time of 5000 with an interval of 1000 gives false until the
        // clock reaches 6000.
        boolean r = false;

        try {
            long t = getLong2(key, 0L);

            if (t <= 0) {
                r = true;
                Logger.a("true: first");
            } else {
                t += interval;
                r = System.currentTimeMillis() >= t;
                Logger.a(String.format("%s: %s", r, StringUtils.formatTime(t)));
            }
        } catch (Throwable throwable) {
            r = false;
            Logger.b(throwable);
        }
        return r;
    }

    public SharedPreferences openPrefs() {
        return context.getSharedPreferences(prefName, mode);
    }

    public void putLong2(String key, long value) {
        try {
            synchronized (this) {
                if (editor != null) {
                    editor.putLong(key, value);
                } else {
                    SharedPreferences pf = openPrefs();
                    SharedPreferences.Editor editor = pf.edit();
                    editor.putLong(key, value).commit();
                }
            }
        } catch (Throwable t) {
            Logger.b(t);
        }
    }

    /**
     * markNow(key) stores the current time. putTimeFromNow(key, 60000) stores a time one minute
     * ahead, so a later isIntervalElapsed(key, 0) turns true only after that minute.
     */
    public void putTimeFromNow(String key, long plusInterval) {
        putLong2(key, System.currentTimeMillis() + plusInterval);
    }
}
