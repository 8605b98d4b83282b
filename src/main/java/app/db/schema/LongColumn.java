/*
 * Reads values with Cursor.getLong, so they land in a Record as Long, the type that Record.getLong
 * casts to.
 */
package app.db.schema;

import android.database.Cursor;

public class LongColumn extends Column
{
    public LongColumn(String name, String type, String defaultValue)
    {
        super(name, type, defaultValue);
    }

    @Override
    public Object readValue(Cursor c, int columnIndex)
    {
        return c.getLong(columnIndex);
    }
}
