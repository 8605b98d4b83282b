/*
 * Describes the downloads table: its name, the column-name constants that queries refer to, and
 * each column's SQL type and default. DownloadDatabase builds its CREATE TABLE statement from this
 * object when the database is first created.
 */
package app.download;

import app.db.schema.Column;
import app.db.schema.LongColumn;
import app.db.schema.Table;

public class DownloadSchema extends Table {

	public static final String URL = "url";
	public static final String FILENAME = "filename";
	public static final String EXT = "ext";
	public static final String MIME_TYPE = "mime_type";
	public static final String DISPOSITION = "disposition";
	public static final String DEST_DIR = "dest_dir";
	public static final String SIZE = "size";

	public static final String DOWNLOAD_ID = "download_id";
	public static final String TEMP_PATH = "temp_path";
	public static final String DOWNLOADED_PATH = "downloaded_path";
	public static final String ETAG = "etag";
	public static final String LAST_MODIFIED = "lastmodified";
	public static final String UA = "ua";
	public static final String STATUS = "status";

	@Override
	public String getTableName() {
		return "downloads";
	}

	public DownloadSchema() {
		addColumn(idColumn());

		// url is the only column declared NOT NULL, so every stored record needs a URL.
		addColumn(new Column(URL, "TEXT", "NOT NULL"));
		addColumn(new Column(UA, "TEXT", "default NULL"));
		addColumn(new Column(DISPOSITION, "TEXT", "default NULL"));
		addColumn(new Column(MIME_TYPE, "TEXT", "default NULL"));
		addColumn(new LongColumn(SIZE, "INTEGER", "default 0"));
		addColumn(new Column(FILENAME, "TEXT", ""));
		addColumn(new Column(DEST_DIR, "TEXT", ""));
		addColumn(new Column(DOWNLOADED_PATH, "TEXT", ""));
		addColumn(new Column(TEMP_PATH, "TEXT", ""));
		// size and download_id are declared with LongColumn, so they read back as Long.
		addColumn(new LongColumn(DOWNLOAD_ID, "INTEGER", "default 0"));
		addColumn(new Column(ETAG, "TEXT", ""));
		addColumn(new Column(LAST_MODIFIED, "TEXT", ""));
		// status is the column that the IN filter in DownloadDatabase matches against, and it
		// defaults to 0.
		addColumn(new Column(STATUS, "INTEGER", "default 0"));
		addColumn(new Column(EXT, "TEXT", ""));

		addColumn(newIntegerColumn("created_at"));
		// updated_at is the column that DownloadDatabase sorts by, newest first, when it lists
		// downloads.
		addColumn(newIntegerColumn("updated_at"));
	}
}
