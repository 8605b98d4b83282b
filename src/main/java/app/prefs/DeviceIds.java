/*
 * Keeps device identifiers and timestamps in the private "global" preferences file. A null context
 * falls back to the application context. Every read and write takes the shared LOCK and catches
 * any Throwable; it logs the error, and reads return the default. getOrCreateUid does its read and
 * its write under one hold of LOCK, so concurrent first calls store a single generated id.
 * checkInterval compares a time saved with putLong3 against the current clock.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;
import app.util.TextUtil;

import java.util.UUID;

public class DeviceIds {
    public static final Object LOCK = new Object();
    public static final String KEY_IMEI = "imei";
    public static final String KEY_OAID = "oaid";
    public static final String KEY_UID = "uid";

    public static String getImei(Context context) {
        return getString6(context, KEY_IMEI, null);
    }

    public static void setImei(Context context, String imei) {
        putString3(context, KEY_IMEI, imei);
    }

    // True when no time is stored under the key or the interval after it has passed.
    public static boolean checkInterval(Context context, String key, long interval) {
        String tag = String.format("[%s]", key);
        boolean r = false;

        try {
            long t = getLong3(context, key, 0L);

            // A stored value of 0 or less counts as never recorded. getLong3 already turns read
            // errors into 0, so a failed read also yields true. The outer catch, which yields
            // false, only handles errors thrown after that read.
            if (t <= 0) {
                r = true;
                Logger.a(tag + "true.first");
            } else {
                // Example: a stored 1000 and an interval of 500 give a threshold of 1500. The
                // result is false at time 1499 and true from 1500 on.
                t += interval;
                r = System.currentTimeMillis() >= t;
                if (r) {
                    Logger.a("true. next: " + StringUtils.formatTime(t));
                } else {
                    Logger.a("false.too close: " + StringUtils.formatTime(t));
                }
            }
        } catch (Throwable t) {
            r = false;
            Logger.a(t, tag + "error: " + t);
        }

        return r;
    }

    public static long getLong3(Context context, String key, long defValue) {
        long l = 0;

        try {
            synchronized (LOCK) {
                SharedPreferences pf = getPrefs(context);
                l = pf.getLong(key, defValue);
            }
        } catch (Throwable t) {
            l = defValue;
            Logger.b(t);
        }

        return l;
    }

    public static String getOaid(Context context) {
        return getString6(context, KEY_OAID, null);
    }

    public static void setOaid(Context context, String oaid) {
        putString3(context, KEY_OAID, oaid);
    }

    public static void putString3(Context context, String key, String value) {
        try {
            synchronized (LOCK) {
                SharedPreferences pf = getPrefs(context);
                SharedPreferences.Editor editor = pf.edit();
                // commit writes synchronously while LOCK is held, so other callers of this class
                // wait for the disk write.
                editor.putString(key, value).commit();
            }
        } catch (Throwable t) {
            Logger.b(t);
        }
    }

    public static String getOrCreateUid(Context context) {
        try {
            // Java monitors are reentrant, so the nested getString6 and putString3 calls can take
            // LOCK again while it is held here.
            synchronized (LOCK) {
                String uid = getString6(context, KEY_UID, null);
                if (!TextUtil.isNotEmpty(uid)) {
                    // randomUUID().toString() gives 36 characters including four hyphens;
                    // stripping them leaves 32 hex digits.
                    uid = UUID.randomUUID().toString().replace("-", "");
                    putString3(context, KEY_UID, uid);
                }

                return uid;
            }
        } catch (Throwable t) {
            Logger.b(t);
            // Returns null when the read, the generation or the write throws.
            return null;
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        if (context == null) {
            context = AppUtils.getAppContext();
        }

        // MODE_PRIVATE limits the file to this app. The file named "global" is separate from the
        // default preferences that AppSettings uses.
        return context.getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    public static String getString6(Context context, String key, String defVal) {
        String val = "";

        try {
            synchronized (LOCK) {
                SharedPreferences pf = getPrefs(context);
                val = pf.getString(key, defVal);
            }
        } catch (Throwable t) {
            val = defVal;
            Logger.b(t);
        }

        return val;
    }

    public static void putLong3(Context context, String key, long value) {
        try {
            synchronized (LOCK) {
                SharedPreferences pf = getPrefs(context);
                SharedPreferences.Editor editor = pf.edit();
                editor.putLong(key, value).commit();
            }
        } catch (Throwable t) {
            Logger.b(t);
        }
    }
}
