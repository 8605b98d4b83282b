/*
 * Keeps download records in a SQLite database named "downloads" at schema version 1, whose single
 * table is described by DownloadSchema and created from its SQL in onCreate. One shared instance
 * is built lazily under a static lock with the application context. Each read or write passes the
 * same schema object to a generic DatabaseHelper method while holding this object's monitor. Most
 * of them catch failures, log them and return -1, false or an empty list instead of throwing.
 */
package app.download;

import androidx.annotation.Nullable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;
import app.util.AppUtils;
import app.util.Logger;

import com.news.quwen.download.Download;

import java.util.ArrayList;
import java.util.List;

public class DownloadDatabase extends DatabaseHelper {

	public static DownloadDatabase instance;
	public static final Object lock = new Object();
	public DownloadSchema table = new DownloadSchema();
	public static final int DB_VERSION = 1;

	public DownloadDatabase(@Nullable Context context) {
		super(context, "downloads", null, DB_VERSION);
	}

	/**
	 * The null check and the assignment both happen inside the static lock, so concurrent first
	 * callers still get one shared object.
	 */
	public static DownloadDatabase getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new DownloadDatabase(AppUtils.getAppContext());
			}
			return instance;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = table.createTableSql();
		Logger.info("sql: " + sql);
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns the new row id only when the inherited insert yields a positive value; a null
	 * record, a non-positive id or a thrown error all give -1.
	 */
	public long insert(Download info) {
		try {
			if (info == null) {
				Logger.info("bad info");
				return -1;
			}
			synchronized (this) {
				long id = insert(table, info);
				if (id > 0) {
					Logger.info("insert success");
					return id;
				}
				Logger.info("insert failed");
				return -1;
			}
		} catch (Throwable th) {
			Logger.error(th);
		}
		return -1;
	}

	public synchronized int update(Download info) {
		// The inherited update reports success as a boolean, mapped here to 1 or 0; unlike insert,
		// errors are not caught and reach the caller.
		int num = update(table, info) ? 1 : 0;
		return num;
	}

	/**
	 * Only a positive limit is passed on, as text; 0 or a negative value leaves it null. Status
	 * numbers become an IN filter, for example {1, 3} gives "status IN (1, 3)", while a null or
	 * empty array gives a null selection. Rows are ordered by updated_at, newest first.
	 */
	public List<Download> queryByStatus(int[] status, int limit) {
		List<Download> list = new ArrayList<>();
		try {
			String limitss = null;
			if (limit > 0) {
				limitss = limit + "";
			}

			String selectionStr = null;
			if (status != null && status.length > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append("(");
				for (int i = 0; i < status.length; i++) {
					if (i > 0) {
						builder.append(", ");
					}
					builder.append(status[i]);
				}
				builder.append(")");
				selectionStr = String.format("%s IN %s", DownloadSchema.STATUS, builder.toString());
			}
			Logger.info("selection: " + selectionStr);

			synchronized (this) {
				String order = String.format("%s DESC", "updated_at");
				list = query(table, Download.class, selectionStr, null, order, limitss);
			}
		} catch (Throwable th) {
			Logger.error(th);
		}
		return list;
	}

	/**
	 * Builds the same limit, status filter and order as queryByStatus, and also passes downloadId
	 * on to queryUpdatedBefore.
	 */
	public List<Download> queryDownloads(Download downloadId, int[] status, int limit) {
		List<Download> list = new ArrayList<>();
		try {
			String limitss = null;
			if (limit > 0) {
				limitss = limit + "";
			}

			String selectionStr = null;
			if (status != null && status.length > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append("(");
				for (int i = 0; i < status.length; i++) {
					if (i > 0) {
						builder.append(", ");
					}
					builder.append(status[i]);
				}
				builder.append(")");
				selectionStr = String.format("%s IN %s", DownloadSchema.STATUS, builder.toString());
			}
			Logger.info("selection: " + selectionStr);

			synchronized (this) {
				String order = String.format("%s DESC", "updated_at");
				list = queryUpdatedBefore(table, Download.class, selectionStr, null, downloadId, order, limitss);
			}
		} catch (Throwable th) {
			Logger.error(th);
		}
		return list;
	}

	/**
	 * Not wrapped in try/catch, so lookup failures reach the caller.
	 */
	public Download getDownload(long downloadId) {
		synchronized (this) {
			Download res = findById(table, downloadId, Download.class);
			return res;
		}
	}

	/**
	 * A null where-clause removes every row of the table; the handle is closed in finally even
	 * when the delete throws.
	 */
	public synchronized void clear() {
		SQLiteDatabase db = null;
		try {
			Logger.warn("!!!CLEAN IN!!!");
			db = getWritableDatabase();
			db.delete(table.getTableName(), null, null);
			Logger.warn("");
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			AppUtils.closeQuietly(db);
		}
	}

	/**
	 * True only when the inherited delete reports at least one removed row; a null record or a
	 * thrown error gives false.
	 */
	public boolean delete(Download info) {
		try {
			if (info == null) {
				Logger.warn("bad info");
				return false;
			}
			synchronized (this) {
				return delete(table, info) > 0;
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
		return false;
	}

}
