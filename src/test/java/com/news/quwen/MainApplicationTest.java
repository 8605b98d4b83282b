/*
 * Checks one start of the application from end to end. It clears the static singleton fields, runs
 * onCreate again on the application Robolectric built, then opens each database file read-only and
 * looks for its table in sqlite_master. Last it checks that every singleton and a default
 * preference exist. The reset has to come before onCreate, or the asserts would only see objects
 * left by an earlier start.
 */
package com.news.quwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ads.hosts.AdHostList;
import app.bookmarks.BookmarkDatabase;
import app.download.DownloadDatabase;
import app.favicon.FaviconCache;
import app.history.HistoryDatabase;
import app.notice.NoticeManager;
import app.prefs.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /** Robolectric builds the application from the manifest and runs its onCreate. */
    @Test
    public void startOpensTheDatabasesAndCreatesTheSingletons() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        // Singletons outlive a test in Robolectric's sandbox, so drop them and start once more.
        AppSettings.instance = null;
        BookmarkDatabase.instance = null;
        HistoryDatabase.instance = null;
        DownloadDatabase.instance = null;
        FaviconCache.sInstance = null;
        NoticeManager.instance = null;
        AdHostList.instance = null;
        // Runs start a second time on the same object, now with every singleton field null, so
        // each non-null field checked below was filled by this call.
        app.onCreate();

        assertTables(app, "bookmarks", "bookmarks");
        // File and table names differ here: the file is histories, the table is history.
        assertTables(app, "histories", "history");
        assertTables(app, "downloads", "downloads");

        assertNotNull(AppSettings.instance);
        assertNotNull(BookmarkDatabase.instance);
        assertNotNull(HistoryDatabase.instance);
        assertNotNull(DownloadDatabase.instance);
        assertNotNull(FaviconCache.sInstance);
        assertNotNull(NoticeManager.instance);
        assertNotNull(AdHostList.instance);
        // settings_top's defaults are in place from the start.
        assertTrue(AppSettings.getInstance().getPrefs().contains(app.getString(R.string.pk_adblock_on)));
    }

    /**
     * Opening read-only at the app's own database path throws if start never created that file;
     * dbName labels the failure message.
     */
    private static void assertTables(MainApplication app, String dbName, String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(dbName).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{table})) {
            // count(*) always yields exactly one row, so moveToFirst needs no check.
            c.moveToFirst();
            assertEquals(dbName, 1, c.getInt(0));
        } finally {
            db.close();
        }
    }
}
