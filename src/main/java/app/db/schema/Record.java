/*
 * Holds one row as a map from column name to value, with typed accessors for the id and timestamp
 * columns named in Table. Table.fillRecord fills it from a cursor. toContentValues turns it back
 * into ContentValues for DatabaseHelper's insert and update, and toBundle and fromBundle copy it
 * to and from an Android Bundle. The typed getters never throw: a missing key or a value of
 * another type returns the caller's fallback.
 */
package app.db.schema;

import android.content.ContentValues;
import android.os.Bundle;

import app.util.Logger;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.Set;

/**
 * common base for records in SQLite
 */
public class Record extends HashMap<String, Object>
{
    public Record()
    {
    }

    public Record(long id)
    {
        setId(id);
    }

    /**
     * True only for two records of exactly the same runtime class that share a positive id.
     * Unsaved records with id 0 never match, not even a record compared with itself.
     */
    public boolean isSameAs(Record r)
    {
        if (r == null)
        {
            return false;
        }

        if (r.getClass() != this.getClass())
        {
            Logger.error(
                    String.format("class mismatch: %s/%s", r.getClass(),
                            this.getClass()));
            return false;
        }

        long id = r.getId();

        if (id <= 0L)
        {
            return false;
        }

        return getId() == id;
    }

    public long getId()
    {
        return getLong(Table.ID, 0L);
    }

    public void setId(long id)
    {
        put(Table.ID, id);
    }

    public long getUpdatedAt()
    {
        return getLong(Table.UPDATED_AT, 0L);
    }

    public void setUpdatedAt(long time)
    {
        put(Table.UPDATED_AT, time);
    }

    public void touchUpdatedAt()
    {
        setUpdatedAt(System.currentTimeMillis());
    }

    /**
     * Copies every entry with a non-empty key, overwriting existing entries of the same name; a
     * null bundle changes nothing.
     */
    public void fromBundle(Bundle b)
    {
        if (b == null)
        {
            return;
        }

        Set<String> keys = b.keySet();
        for (String k : keys)
        {
            if (!StringUtils.isNotEmpty(k))
            {
                continue;
            }

            put(k, b.get(k));
        }
    }

    /**
     * Writes String, Boolean, Long and Integer entries into b, or into a new Bundle when b is
     * null. Null values are left out. Other types, such as the Float that Table.fillRecord stores
     * for REAL fields, are left out with a log entry.
     */
    public Bundle toBundle(Bundle b)
    {
        if (b == null)
        {
            b = new Bundle();
        }

        Set<Entry<String, Object>> es = entrySet();
        for (Entry<String, Object> e : es)
        {
            String key = e.getKey();
            if (!StringUtils.isNotEmpty(key))
            {
                continue;
            }

            Object value = e.getValue();

            if (value == null)
            {
                continue;
            }

            if (value instanceof String)
            {
                b.putString(key, (String) value);
            } else if (value instanceof Boolean)
            {
                b.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long)
            {
                b.putLong(key, (Long) value);
            } else if (value instanceof Integer)
            {
                b.putInt(key, (Integer) value);
            } else
            {
                Logger.error(String
                        .format("[%s]unknown value type[%s]: %s", this.getClass(), key,
                                value.getClass()));
            }
        }

        return b;
    }

    public void stampNow()
    {
        long now = System.currentTimeMillis();
        put(Table.CREATED_AT, now);
        put(Table.UPDATED_AT, now);
    }

    /**
     * Takes only keys that the table declares as columns and skips id and created_at, so an insert
     * or update never writes them. Entries go into cv on top of what it already holds, or into a
     * new ContentValues when cv is null.
     */
    public ContentValues toContentValues(Table table, ContentValues cv)
    {
        if (cv == null)
        {
            cv = new ContentValues();
        }

        Set<Entry<String, Object>> es = entrySet();
        for (Entry<String, Object> e : es)
        {
            String key = e.getKey();
            Column cfg = table.getColumn(key);
            if (cfg == null)
            {
                continue;
            }

            // MUST NOT change created time
            if (Table.CREATED_AT.equals(key) || Table.ID.equals(key))
            {
                continue;
            }

            Object value = e.getValue();
            // A null value matches none of the branches, so it is logged and left out rather than
            // written as SQL NULL. Float values are left out the same way.
            if (value instanceof Integer)
            {
                cv.put(key, (Integer) value);
            } else if (value instanceof Long)
            {
                cv.put(key, (Long) value);
            } else if (value instanceof String)
            {
                cv.put(key, (String) value);
            } else if (value instanceof Boolean)
            {
                cv.put(key, (Boolean) value);
            } else
            {
                Logger.error(String
                        .format("unknown type of %s: %s", key, value));
            }
        }

        return cv;
    }

    /**
     * Returns the value only when it is stored as a Long. A missing key yields fallback. So does a
     * value of another type, such as the Integer that Table.fillRecord stores for INTEGER fields
     * without a LongColumn, because the failed cast is swallowed.
     */
    public long getLong(String key, long fallback)
    {
        try
        {
            Long value = (Long) get(key);
            return value == null ? fallback : value;
        } catch (Throwable e)
        {
        }

        return fallback;
    }

    public int getInt(String key, int fallback)
    {
        try
        {
            Integer value = (Integer) get(key);
            return value == null ? fallback : value;
        } catch (Throwable e)
        {
        }

        return fallback;
    }

    public boolean getBoolean(String key, boolean fallback)
    {
        try
        {
            Boolean value = (Boolean) get(key);
            return value == null ? fallback : value;
        } catch (Throwable e)
        {
        }

        return fallback;
    }

    public String getString(String key, String fallback)
    {
        try
        {
            String value = (String) get(key);
            return value == null ? fallback : value;
        } catch (Throwable e)
        {
        }

        return fallback;
    }

    public long getCreatedAt()
    {
        return getLong(Table.CREATED_AT, 0L);
    }

    public void setCreatedAt(long time)
    {
        put(Table.CREATED_AT, time);
    }
}
