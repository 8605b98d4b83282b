/*
 * Describes one table column by name, SQL type and constraint text. toString joins the three into
 * the clause that Table.createTableSql places inside CREATE TABLE, for example 'hits INTEGER
 * DEFAULT 0'. validate requires a name and a type but does not check the default text.
 */
package app.db.schema;

import androidx.annotation.NonNull;

import android.database.Cursor;

import app.util.Logger;
import app.util.StringUtils;

public class Column
{
    public String name;
    public String type;
    public String defaultValue;

    public Column(String name, String type, String defaultValue)
    {
        this.name = name;
        this.type = type;
        this.defaultValue = StringUtils.orEmpty(defaultValue);
    }

    public boolean validate()
    {
        if (!StringUtils.isNotEmpty(this.name))
        {
            Logger.error("bad name: " + this);
            return false;
        }

        if (!StringUtils.isNotEmpty(this.type))
        {
            Logger.error("bad type: " + this);
            return false;
        }

        return true;
    }

    @Override
    @NonNull
    public String toString()
    {
        return String.format("%s %s %s", this.name, this.type,
            this.defaultValue);
    }

    /**
     * A base column has no typed reader. Its exception tells Table.fillRecord to fall back to the
     * cursor's own type for that field.
     */
    public Object readValue(Cursor c, int columnIndex) throws NotImplementedException
    {
        throw new NotImplementedException();
    }

    public static class NotImplementedException extends Exception
    {
        public NotImplementedException()
        {
            super("method NOT implemented");
        }
    }
}
