/*
 * Empty subclass of Record that adds no fields or methods.
 */
package app.download;

import app.db.schema.Record;

public class DownloadTable extends Record {

}
