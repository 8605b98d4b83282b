/*
 * Adds record-level CRUD on top of SQLiteOpenHelper, driven by Table schemas and map-based Record
 * rows. Each database method opens its own handle and closes it in a finally block, so no
 * connection stays open between calls. Reads assemble SQL text and pass every cursor row to
 * Table.fillRecord on a new instance of the requested Record class. Writes go through
 * Record.toContentValues, which keeps only keys the Table declares. Failures are logged and
 * reported as -1, false, 0, null or an empty list instead of being thrown.
 */
package app.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.schema.Record;
import app.db.schema.Table;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseHelper extends SQLiteOpenHelper
{
    public static final String UPDATE_TIME = "update_time";
    public static final String CREATE_TIME = "create_time";

    public DatabaseHelper(@Nullable Context context, @Nullable String name,
                          @Nullable SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     * Deletes the row whose id equals the record's, by passing the text selection 'id=42' to the
     * selection overload. Returns -1 for a null record, for an id of 0 or below (what Record.getId
     * gives for a record never saved) or for any exception; otherwise it returns the number of
     * rows removed.
     */
    public int delete(Table table, Record record)
    {
        try
        {
            Logger.info("in: " + record);

            if (record == null)
            {
                Logger.error("bad record");
                return -1;
            }

            long recordId = record.getId();

            if (recordId <= 0L)
            {
                Logger.error("bad id: " + record);
                return -1;
            }

            String selection = String.format("%s=%s",
                Table.ID, recordId);
            int n = delete(table, selection, null);
            Logger.info("out: " + n);
            return n;

        } catch (Throwable e)
        {
            Logger.error(e);
        }

        return -1;
    }

    /**
     * Opens a writable handle, runs the delete with selection and its ? arguments, and closes the
     * handle. A null selection removes every row, as SQLiteDatabase.delete defines it.
     */
    public int delete(Table table, String selection, String[] args)
    {
        SQLiteDatabase db = null;

        try
        {
            db = getWritableDatabase();
            return db.delete(table.getTableName(), selection, args);

        } catch (Throwable e)
        {
            Logger.error(e);
        } finally
        {
            AppUtils.closeQuietly(db);
        }

        return -1;
    }

    /**
     * Deletes many rows in one statement by collecting valid ids into an IN list. Null entries and
     * ids of 0 or below are skipped, so records [3, null, 0, 7] produce 'id IN ( 3, 7)', and the
     * log then reports n/4 because it divides by the full input size. A null or empty list returns
     * 0, while a non-empty list with no usable id returns -1.
     */
    public int delete(Table table, List<? extends Record> records)
    {
        try
        {
            if (records == null || records.isEmpty())
            {
                Logger.info("empty records");
                return 0;
            }

            StringBuilder condition = new StringBuilder();
            condition.append(Table.ID);
            condition.append(" IN (");
            int count = 0;
            for (Record r : records)
            {
                if (r == null)
                {
                    continue;
                }

                long id = r.getId();

                if (id <= 0L)
                {
                    Logger.error("bad record id: " + r);
                    continue;
                }

                if (count > 0)
                {
                    condition.append(",");
                }

                condition.append(" ").append(id);
                ++count;
            }

            if (count <= 0)
            {
                Logger.error("bad count");
                return -1;
            }

            condition.append(")");
            int n = delete(table, condition.toString(), null);
            Logger.info(String.format("%s/%s deleted", n, records.size()));
            return n;
        } catch (Throwable e)
        {
            Logger.error(e);
        }

        return -1;
    }

    /**
     * Runs query with the selection 'id=<id>' and returns the first mapped row, or null when no
     * row matches or an error occurs.
     */
    public <T extends Record> T findById(Table table, long id,
                                         Class<T> recordClass)
    {
        try
        {
            String selection = String.format("%s=%s", Table.ID, id);

            List<T> results = query(table, recordClass, selection, null, null,
                                    null);

            if (results.isEmpty())
            {
                return null;
            }

            return results.get(0);

        } catch (Throwable e)
        {
            Logger.error(e);
        }

        return null;
    }

    /**
     * Returns rows that match the caller's selection and whose updated_at is strictly earlier than
     * the precursor's, honouring orderBy and limit. With no precursor it is a plain query. A
     * precursor whose updated time is missing or 0 yields an empty list without touching the
     * database.
     */
    public <T extends Record> List<T> queryUpdatedBefore(Table table,
                                                         Class<T>
                                                             recordClass,
                                                         String selection,
                                                         String[] args,
                                                         T precursor,
                                                         String orderBy,
                                                         String limit)
    {
        ArrayList<T> ret = new ArrayList<>();

        if (precursor == null)
        {
            return query(table, recordClass, selection, args, orderBy, limit);
        }

        try
        {
            long updateTime = precursor.getUpdatedAt();

            if (updateTime <= 0L)
            {
                Logger.info("precursor has NO updated time: " + precursor);
                return new ArrayList<>();
            }

            String where;

            // The caller's selection is parenthesised so an OR inside it cannot escape the added
            // condition: 'a=? OR b=?' with updated time 5000 becomes '(a=? OR b=?) AND updated_at
            // < 5000'. The time is inlined as text, so args still line up only with the caller's
            // own ? placeholders.
            if (StringUtils.isNotEmpty(selection))
            {
                where = String.format("(%s) AND %s < %s", selection,
                    Table.UPDATED_AT, updateTime);
            }
            else
            {
                where = String.format("%s < %s", Table.UPDATED_AT, updateTime);
            }

            return query(table, recordClass, where, args, orderBy, limit);

        } catch (Throwable e)
        {
            Logger.error(e);
        }

        return ret;
    }

    /**
     * Builds 'SELECT * FROM <table>' and appends the WHERE, ORDER BY and LIMIT clauses only for
     * the parts that pass StringUtils.isNotEmpty, then maps each cursor row into a new itemClass
     * instance. itemClass therefore needs an accessible no-argument constructor. If newInstance or
     * anything else throws, the rows already collected are returned, so a failure midway yields a
     * partial list but never null.
     */
    @NonNull
    public <T extends Record> List<T> query(Table table,
                                           Class<T> itemClass,
                                           String selection,
                                           String[] args, String orderBy,
                                           String limit)
    {
        List<T> ret = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor c = null;

        try
        {
            String sql = String.format("SELECT * FROM %s",
                    table.getTableName());

            if (StringUtils.isNotEmpty(selection))
            {
                sql += (" WHERE " + selection);
            }

            if (StringUtils.isNotEmpty(orderBy))
            {
                sql += (" ORDER BY " + orderBy);
            }

            if (StringUtils.isNotEmpty(limit))
            {
                sql += (" LIMIT " + limit);
            }

            db = getReadableDatabase();
            c = db.rawQuery(sql, args);

            while (c.moveToNext())
            {
                T item = table.fillRecord(c, itemClass.newInstance());
                if (item != null)
                {
                    ret.add(item);
                }
            }

        } catch (Throwable e)
        {
            Logger.error(e);
        } finally
        {
            AppUtils.closeQuietly(db);
            AppUtils.closeQuietly(c);
        }

        return ret;
    }

    /**
     * Counts matching rows with 'SELECT count(*) FROM <table>' plus an optional WHERE clause bound
     * to selectionArgs. It returns 0 when nothing matches and also when the query fails or yields
     * no row, so the result cannot tell an error from an empty table.
     */
    public int count(Table table, String selection,
                     String[] selectionArgs)
    {
        SQLiteDatabase db = null;
        Cursor c = null;

        try
        {
            String sql = String.format("SELECT count(*) FROM %s ",
                    table.getTableName());

            if (StringUtils.isNotEmpty(selection))
            {
                sql += (" WHERE " + selection);
            }

            db = getReadableDatabase();
            c = db.rawQuery(sql, selectionArgs);

            if (c.moveToNext())
            {
                int n = c.getInt(0);
                Logger.info("out: " + n);
                return n;
            } else
            {
                Logger.error("sth wrong!");
            }

        } catch (Throwable e)
        {
            Logger.error(e);
        } finally
        {
            AppUtils.closeQuietly(db);
            AppUtils.closeQuietly(c);
        }

        return 0;
    }

    /**
     * Inserts the record's values and returns the new row id. It returns -1 for a null table or
     * record, a failed insert or any exception. The row id is only returned; the record's own id
     * entry is left unchanged.
     */
    public long insert(Table table, Record record)
    {
        long ret = -1L;
        SQLiteDatabase db = null;

        String tag = String.format("[%s]",
                table != null ? table.getTableName() : "null");
        try
        {
            if (table == null)
            {
                Logger.error("bad table");
                return -1L;
            }

            if (record == null)
            {
                Logger.error(tag + "bad record");
                return -1L;
            }

            db = getWritableDatabase();
            // Starts from Table.timestampValues, so created_at and updated_at both get the current
            // time. toContentValues then adds the record's declared keys, overwriting updated_at
            // when the record carries one. It never adds id or created_at, so SQLite assigns the
            // id and the creation time is always the fresh one.
            ContentValues cv =
                    record.toContentValues(table, table.timestampValues());

            Logger.info(tag + "insert values: " + cv);

            // insertOrThrow raises on a constraint or SQL error instead of returning -1, so such
            // failures land in the catch and are logged at info level.
            ret = db.insertOrThrow(table.getTableName(), null, cv);

            if (ret < 0L)
            {
                Logger.error(tag + "updateView failed");
                return -1L;
            }

            return ret;
        } catch (Throwable e)
        {
            Logger.info(e, tag + "error: " + e);
        } finally
        {
            AppUtils.closeQuietly(db);
        }
        return -1L;
    }

    /**
     * Opens the database once at start-up, so onCreate builds the table before the first use.
     */
    public void initialize()
    {
        try
        {
            // Opening a handle runs SQLiteOpenHelper's create or upgrade callbacks when they are
            // due. The handle is closed at once because only that side effect is wanted.
            getReadableDatabase().close();
        } catch (Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * the record id SHOULD NOT BE CHANGED!!!
     *
     * @param table  the table in which to update record
     */
    public boolean update(Table table, Record record)
    {
        boolean ret = false;
        SQLiteDatabase db = null;

        String tag = String.format("[%s]",
            table != null ? table.getTableName() : "null");
        try
        {
            if (table == null)
            {
                Logger.error("bad table");
                return false;
            }

            if (record == null)
            {
                Logger.error(tag + "bad record");
                return false;
            }

            // A record never inserted or loaded reports id 0, and the WHERE clause below needs a
            // real row id.
            if (record.getId() <= 0L)
            {
                Logger.error(tag + "bad record id: " + record);
                return false;
            }

            db = getWritableDatabase();

            // The in-memory record is stamped before the values are built, so it carries the new
            // updated_at even when the update then fails.
            record.touchUpdatedAt();
            ContentValues cv = record.toContentValues(table, null);

            Logger.info(tag + "updateView values: " + cv);

            // The id is bound as a ? argument. n is 0 when no row has that id, and that case is
            // reported as failure.
            int n = db.update(table.getTableName(), cv,
                Table.ID + "=?", new String[]{"" + record.getId()});

            if (n <= 0)
            {
                Logger.error(tag + "updateView failed");
                return false;
            }

            ret = true;
            return ret;
        } catch (Throwable e)
        {
            Logger.info(e, tag + "error: " + e);
        } finally
        {
            AppUtils.closeQuietly(db);
        }

        return ret;
    }

    /**
     * Returns the column clause for an auto-incrementing integer key named by Table.ID, for use
     * inside CREATE TABLE text.
     */
    public String idColumnDefinition()
    {
        return String.format("%s integer primary key autoincrement",
                Table.ID);
    }

    /**
     * For the name hits this gives 'hits integer default 0'.
     */
    public String intColumnDefinition(String columnName)
    {
        return String.format("%s integer default 0", columnName);
    }
}
