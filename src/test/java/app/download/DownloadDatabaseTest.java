/*
 * Checks the download table kept by the DownloadDatabase singleton. One test takes a single row
 * through insert, read, update, status query and delete. The other checks that paged queries run
 * from newest to oldest and continue after a given row. Rows come from a helper that fills only
 * url, file name, size and status.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.news.quwen.download.Download;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {

    /**
     * Builds an unsaved download; its id comes back from insert.
     */
    private static Download download(String url, long size, int status) {
        Download d = new Download();
        d.setUrl(url);
        d.setFilename("file.apk");
        d.setSize(size);
        d.setStatus(status);
        return d;
    }

    @Test
    public void insertsFindsUpdatesQueriesAndDeletesDownloads() {
        DownloadDatabase db = DownloadDatabase.getInstance();
        long id = db.insert(download("https://dl.example/a.apk", 1234L, Download.STATUS_RUNNING));
        assertTrue(id > 0);

        Download d = db.getDownload(id);
        assertEquals("https://dl.example/a.apk", d.getUrl());
        // A size read back from the table keeps its value (it was read as an Integer and lost).
        assertEquals(1234L, d.getSize());

        d.setStatus(Download.STATUS_COMPLETE);
        // 5 GiB is 5368709120 bytes, more than an int can hold, so reading it back fails unless
        // the size column keeps its full long width.
        d.setSize(5L * 1024 * 1024 * 1024);
        // Update reports one changed row for the download's id.
        assertEquals(1, db.update(d));
        d = db.getDownload(id);
        assertEquals(Download.STATUS_COMPLETE, d.getStatus());
        assertEquals(5L * 1024 * 1024 * 1024, d.getSize());

        List<Download> done = db.queryByStatus(new int[]{Download.STATUS_COMPLETE}, 0);
        // The updated row must be the first match for its status.
        assertTrue(done.get(0).isSameAs(d));
        assertTrue(db.delete(d));
        assertNull(db.getDownload(id));
        // A second delete of the same row finds nothing and returns false.
        assertFalse(db.delete(d));
    }

    @Test
    public void pagesBackFromAPrecursorByUpdateTime() throws InterruptedException {
        DownloadDatabase db = DownloadDatabase.getInstance();
        // No other row in this test uses this status, so the queries see only the three rows made
        // here.
        int status = 7;
        db.insert(download("https://dl.example/1", 1, status));
        // The pauses keep the update times apart, so the order of the three rows is fixed.
        Thread.sleep(5);
        db.insert(download("https://dl.example/2", 2, status));
        Thread.sleep(5);
        db.insert(download("https://dl.example/3", 3, status));

        // With no precursor the newest two come first: row 3, then row 2.
        List<Download> first = db.queryDownloads(null, new int[]{status}, 2);
        assertEquals("https://dl.example/3", first.get(0).getUrl());
        assertEquals(2, first.size());
        // Passing row 2 as the precursor gives only rows older than it, so just row 1 is left.
        List<Download> next = db.queryDownloads(first.get(1), new int[]{status}, 2);
        assertEquals(1, next.size());
        assertEquals("https://dl.example/1", next.get(0).getUrl());
    }
}
