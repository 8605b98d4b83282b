/*
 * Describes one SQLite table: subclasses give its name, and columns are registered with addColumn.
 * createTableSql renders the columns in registration order as a CREATE TABLE statement. The same
 * registry decides which Record keys toContentValues writes and how fillRecord turns each cursor
 * field back into a Record value. The registry methods lock on the table instance.
 */
package app.db.schema;

import android.content.ContentValues;
import android.database.Cursor;

import app.util.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Table
{
    /**
     * columns keeps registration order for the CREATE TABLE text, and columnMap gives lookup by
     * name; addColumn updates both under one lock.
     */
    public List<Column> columns = new ArrayList<>();
    public Map<String, Column> columnMap = new HashMap<>();

    public static final String ID = "id";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String ROWID = "rowid";

    public abstract String getTableName();

    public Column newIntegerColumn(String name)
    {
        return new LongColumn(name, "INTEGER", "DEFAULT 0");
    }

    public Column idColumn()
    {
        return new LongColumn(ID, "INTEGER", "PRIMARY KEY AUTOINCREMENT");
    }

    /**
     * Both stamps come from one clock reading, so they are equal.
     */
    public ContentValues timestampValues()
    {
        ContentValues cv = new ContentValues();
        long now = System.currentTimeMillis();
        cv.put(UPDATED_AT, now);
        cv.put(CREATED_AT, now);
        return cv;
    }

    public ContentValues updatedAtValues()
    {
        ContentValues cv = new ContentValues();
        cv.put(UPDATED_AT, System.currentTimeMillis());
        return cv;
    }

    /**
     * Copies each field of the cursor's current row into r under its column name. It uses the
     * declared column's readValue when that column has a typed reader, and the cursor's reported
     * type otherwise. It returns r, partly filled if an exception interrupts it, or null only when
     * r is null.
     */
    public <T extends Record> T fillRecord(Cursor c, T r)
    {
        try
        {
            if (r == null)
            {
                Logger.error("bad record");
                return null;
            }

            int columnCount = c.getColumnCount();
            for (int i = 0; i < columnCount; ++i)
            {
                String columnName = c.getColumnName(i);

                Column column = this.getColumn(columnName);

                if (column != null)
                {
                    try
                    {
                        Object value = column.readValue(c, i);
                        r.put(columnName, value);
                        continue;
                    } catch (Column.NotImplementedException e)
                    {
                        // fall back to the cursor's own type
                    }
                }

                int ct = c.getType(i);

                switch (ct)
                {
                    // A NULL field removes the key instead of storing null, so getters fall back
                    // to their defaults and a reused record loses any earlier value.
                    case Cursor.FIELD_TYPE_NULL:
                    {
                        r.remove(columnName);
                        break;
                    }
                    case Cursor.FIELD_TYPE_STRING:
                    {
                        r.put(columnName, c.getString(i));
                        break;
                    }
                    case Cursor.FIELD_TYPE_INTEGER:
                    {
                        // Undeclared integer fields are stored as Integer, not Long.
                        r.put(columnName, c.getInt(i));
                        break;
                    }
                    case Cursor.FIELD_TYPE_FLOAT:
                    {
                        r.put(columnName, c.getFloat(i));
                        break;
                    }
                    // BLOB fields reach this branch and are logged, not stored.
                    default:
                    {
                        Logger.info(String.format("unsupported type[%s][%s]: " +
                                "%s", i, columnName, c.getType(i)));
                    }
                }
            }

            return r;
        } catch (Throwable e)
        {
            Logger.error(e);
        }

        return r;
    }

    /**
     * Returns a copy taken under the lock, so callers such as createTableSql can iterate while
     * other threads add columns.
     */
    public Iterable<Column> getColumns()
    {
        synchronized (this)
        {
            return new ArrayList<>(columns);
        }
    }

    /**
     * Registers a column unless it is null, fails Column.validate or repeats an existing name.
     * Rejections are only logged, and the first column registered under a name is kept.
     */
    public void addColumn(Column column)
    {
        try
        {
            synchronized (this)
            {
                if (column == null)
                {
                    Logger.error("bad column spec");
                    return;
                }

                if (!column.validate())
                {
                    Logger.error("column spec verify failed: " + column);
                    return;
                }

                if (columnMap.containsKey(column.name))
                {
                    Logger.error("duplicated column name");
                    return;
                }

                columns.add(column);
                columnMap.put(column.name, column);
            }
        } catch (Throwable e)
        {
            Logger.error(e);
        }
    }


    public boolean hasColumn(String name)
    {
        return getColumn(name) != null;
    }

    /**
     * Returns null for an empty name or an undeclared one.
     */
    public Column getColumn(String name)
    {
        synchronized (this)
        {
            if (StringUtils.isNotEmpty(name))
            {
                return columnMap.get(name);
            }
        }

        return null;
    }

    /**
     * A table t with idColumn() and then newIntegerColumn("hits") renders 'CREATE TABLE t (id
     * INTEGER PRIMARY KEY AUTOINCREMENT, hits INTEGER DEFAULT 0)'. A table with no columns renders
     * 'CREATE TABLE t ()'.
     */
    public String createTableSql()
    {
        String tableName = getTableName();

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("CREATE TABLE %s (", tableName));

        boolean first = true;
        for (Column column : this.getColumns())
        {
            if (first)
            {
                first = false;
            } else
            {
                sb.append(", ");
            }

            sb.append(column.toString());
        }

        sb.append(")");

        return sb.toString();
    }
}
