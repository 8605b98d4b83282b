/*
 * Stores browsing history in an SQLite database named "histories" through DatabaseHelper, with the
 * single table that HistoryTable describes. One shared instance is created lazily from the app
 * context. saveHistory updates or inserts by URL: findByUrl looks up the unique url column, then
 * either updates the found record's title or inserts a new record. queryHistories filters and
 * orders by updated_at. Most methods catch and log errors, then return an empty list, null or
 * false.
 */
package app.history;

import androidx.annotation.Nullable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;
import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryDatabase extends DatabaseHelper {

    public static HistoryDatabase instance;
    public static final Object lock = new Object();

    public HistoryTable table = new HistoryTable();

    public HistoryDatabase(@Nullable Context context) {

        // The version comes from HistoryTable.DATABASE_VERSION. onUpgrade has no body, so raising
        // that version alone changes no tables.
        super(context, "histories", null, HistoryTable.DATABASE_VERSION);

    }

    /**
     * Synchronizing on lock makes concurrent first calls create a single instance.
     */
    public static HistoryDatabase getInstance() {

        synchronized (lock) {

            if (instance == null) {

                instance = new HistoryDatabase(AppUtils.getAppContext());

            }

            return instance;

        }

    }

    @Override
    public void onCreate(SQLiteDatabase sdb) {

        final String sql = table.createTableSql();

        Logger.debug("create sql: " + sql);

        sdb.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sdb,
                          int oldVersion,
                          int newVersion) {

    }

    /**
     * Note the argument order: the end time comes first. Each bound applies only when it is above
     * 0, and limit applies only when above 0 (otherwise it is passed as null). For example, end
     * 2000 and start 1000 give the condition " updated_at<=2000 AND updated_at>1000", and results
     * come back newest first.
     */
    public List<HistoryRecord> queryHistories(long endTime,
                                              long startTime,
                                              int limit) {

        List<HistoryRecord> records = new ArrayList<>();

        try {

            Logger.debug(String.format("in: %s -> %s",
                    startTime > 0 ? StringUtils.formatTime(startTime) :
                    "earlier",

                    endTime > 0 ? StringUtils.formatTime(endTime) :
                    "now"));

            String condition = "";

            if (endTime > 0) {

                condition += String.format(" %s<=%s",
                        "updated_at", endTime);

            }

            if (startTime > 0) {

                if (condition.length() > 0) {

                    condition += " AND";

                }

                condition += String.format(" %s>%s",
                        "updated_at", startTime);

            }

            String order = String.format("%s DESC",
                    "updated_at");

            String slimit = null;

            if (limit > 0) {

                slimit = "" + limit;

            }

            records = query(table, HistoryRecord.class,
                    condition, null, order, slimit);

            Logger.debug("out: " + records.size());

        } catch (Throwable e) {

            Logger.error(e);

        }

        return records;

    }

    public void removeHistory(HistoryRecord record) {

        try {

            Logger.debug("in: " + record);

            delete(table, record);

        } catch (Throwable e) {

            Logger.error(e);

        }

    }

    /**
     * On an existing record, a null title keeps the stored title. A new record takes the title as
     * given, even null. The result is the update result, or whether the insert returned a positive
     * row id.
     */
    public boolean saveHistory(String title, String url) {

        boolean ok = false;

        try {

            if (!StringUtils.isNotEmpty(url)) {

                Logger.warn("bad url");

                return false;

            }

            HistoryRecord record = findByUrl(url);

            if (record != null) {

                Logger.debug("record already exists, just updateView it!");

                if (title != null) {

                    record.setTitle(title);

                }

                return updateHistory(record);

            } else {

                Logger.debug("insert it!");

                record = new HistoryRecord();

                record.setTitle(title);
                record.setUrl(url);

                ok = insert(table, record) > 0;

            }

        } catch (Throwable e) {

            Logger.error(e);

        }

        return ok;

    }

    public HistoryRecord findByUrl(String url) {

        try {

            if (!StringUtils.isNotEmpty(url)) {

                Logger.warn("bad url");

                return null;

            }

            // The URL is bound as a selection argument. Because url is UNIQUE, at most one row
            // matches, and the first is returned.
            String condition = String.format("%s=?",
                    HistoryTable.COLUMN_URL);

            List<HistoryRecord> histories = query(table, HistoryRecord.class,
                    condition, new String[]{url},
                    null, null);

            if (histories == null ||
                    histories.isEmpty()) {

                return null;

            } else {

                return histories.get(0);

            }

        } catch (Throwable e) {

            Logger.error(e);

        }

        return null;

    }

    /**
     * Unlike the other methods, this one has no catch, so an exception from update reaches the
     * caller.
     */
    public boolean updateHistory(HistoryRecord record) {

        boolean ok = update(table, record);

        Logger.debug("updateView returns: " + ok);

        return ok;

    }

    public void clearHistories() {

        SQLiteDatabase db = null;

        try {

            db = getReadableDatabase();

            // A null where clause deletes every row in the table. The database is closed in
            // finally.
            int count = db.delete(table.getTableName(),
                    null, null);

            Logger.debug("delete returns " + count);

        } catch (Throwable e) {

            Logger.error(e);

        } finally {

            AppUtils.closeQuietly(db);

        }

    }

}
