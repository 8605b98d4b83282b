/*
 * Defines the bookmarks table schema: an id, a unique url, a required name, a node type, a parent
 * id defaulting to 0 for top-level rows, and two integer timestamps.
 */
package app.bookmarks;

import app.db.schema.Column;
import app.db.schema.Table;

public class BookmarkTable extends Table {

    /**
     * Folders use the larger value, so they sort first under descending node_type.
     */
    public static final int TYPE_URL = 1;
    public static final int TYPE_FOLDER = 2;
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NODE_TYPE = "node_type";
    public static final String COLUMN_PARENT = "parent";

    public BookmarkTable() {
        addColumn(idColumn());
        addColumn(new Column(COLUMN_URL, "TEXT", "UNIQUE"));
        addColumn(new Column(COLUMN_NAME, "TEXT", "NOT NULL"));
        addColumn(new Column(COLUMN_NODE_TYPE, "INTEGER", "NOT NULL"));
        addColumn(new Column(COLUMN_PARENT, "INTEGER", "DEFAULT 0"));
        addColumn(newIntegerColumn("created_at"));
        addColumn(newIntegerColumn("updated_at"));
    }

    @Override
    public String getTableName() {
        return "bookmarks";
    }
}
