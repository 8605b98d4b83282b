/*
 * Describes the "history" table: an id column, an optional title, and a url that is NOT NULL and
 * UNIQUE, which keeps findByUrl to one row per URL. It also has integer created_at and updated_at
 * columns, and queryHistories filters on updated_at.
 */
package app.history;

import app.db.schema.Column;
import app.db.schema.Table;

public class HistoryTable extends Table {

    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "histories";
    
    public static final String COLUMN_TITLE = "title";
    
    public static final String COLUMN_URL = "url";

    public HistoryTable() {

        addColumn(idColumn());

        addColumn(new Column(COLUMN_TITLE,
                "TEXT", ""));

        addColumn(new Column(COLUMN_URL,
                "TEXT", "NOT NULL UNIQUE"));

        addColumn(newIntegerColumn("created_at"));

        addColumn(newIntegerColumn("updated_at"));

    }

    @Override
    public String getTableName() {

        return "history";

    }

}
