/*
 * A String-to-Object HashMap whose typed getters return a fallback, instead of throwing, when a
 * key is missing or its value has another type.
 */
package app.fragment;

import app.util.Logger;

import java.util.HashMap;

public class TypedMap extends HashMap<String, Object> {
    /**
     * Accepts Long, or Integer widened to long: 7 stored as an Integer returns 7L, while a Short
     * or a String returns def.
     */
    public long getLong(String key, int def) {
        try {
            Object obj = get(key);
            if (obj instanceof Long) {
                return (long) (Long) obj;
            } else if (obj instanceof Integer) {
                return (long) (Integer) obj;
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return def;
    }

    public String getString(String key, String def) {
        try {
            Object obj = get(key);
            if (obj instanceof String) {
                return (String) obj;
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return def;
    }

    /**
     * Returns null when the key is missing, when the value is of another type, or when cls is
     * null.
     */
    public <T> T getTyped(String key, Class<T> cls) {
        try {
            Object obj = get(key);
            if (cls.isInstance(obj)) {
                return (T) obj;
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * A Long is not narrowed: 5L stored under the key returns def.
     */
    public int getInt(String key, int def) {
        try {
            Object obj = get(key);
            if (obj instanceof Integer) {
                return (int) (Integer) obj;
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
        return def;
    }
}
