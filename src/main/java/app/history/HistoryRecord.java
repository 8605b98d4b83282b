/*
 * Gives typed access to a history row's title and URL, stored under the HistoryTable column names,
 * with null as the default for an unset value.
 */
package app.history;

import app.db.schema.Record;

public class HistoryRecord extends Record {

    public void setTitle(String title) {

        put(HistoryTable.COLUMN_TITLE, title);

    }

    public void setUrl(String url) {

        put(HistoryTable.COLUMN_URL, url);

    }

    
    public String getTitle() {

        return getString(HistoryTable.COLUMN_TITLE, null);

    }

    
    public String getUrl() {

        return getString(HistoryTable.COLUMN_URL, null);

    }
}
