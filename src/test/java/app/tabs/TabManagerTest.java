/*
 * Checks that TabManager writes its tabs to a TabStore and can rebuild them. One tab shows a
 * book's info page and the other its reader; the saved bytes are then handed to a second store and
 * a new manager. Restoring asks the store's createTab for each record, which builds a ReaderTab
 * through ReaderActivityTest.newTab and keeps it only if restoreFrom accepts the record. Saving
 * the restored manager must reproduce the first bytes exactly.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.model.BookInfo;
import app.reader.page.ReaderActivityTest;
import app.theme.BookManager;
import app.theme.ReaderTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabManagerTest {

    /** Keeps the records in memory and rebuilds reading tabs from them, as the browser's store does. */
    private static class MemoryStore implements TabManager.TabStore {
        final Activity activity;
        /**
         * Null until the first write; read returns whatever was last written.
         */
        byte[] data;

        MemoryStore(Activity activity) {
            this.activity = activity;
        }

        @Override
        public byte[] read() {
            return data;
        }

        @Override
        public void write(byte[] bytes) {
            data = bytes;
        }

        @Override
        public Tab createTab(TabRecord record) {
            ReaderTab tab = ReaderActivityTest.newTab(activity);
            // Returns null when restoreFrom rejects the record.
            return tab.restoreFrom(record) ? tab : null;
        }
    }

    @Test
    public void savesTabRecordsAndRestoresThem() throws Exception {
        BookManager.instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookInfo book = ReaderActivityTest.importTxtBook("book.txt", 1, 1);

        MemoryStore store = new MemoryStore(activity);
        TabManager manager = new TabManager(store);
        manager.setEnabled(true);
        manager.resume();
        ReaderTab info = ReaderActivityTest.newTab(activity);
        manager.addTab(info, false);
        info.openInfo(book);
        ReaderTab reader = ReaderActivityTest.newTab(activity);
        manager.addTab(reader, true);
        reader.openReader(book, 0);
        // Runs the main looper's pending tasks, so the work openReader posted has finished before
        // the tabs are saved.
        shadowOf(Looper.getMainLooper()).idle();
        manager.save();
        String saved = new String(store.data);
        // Each tab's record carries its own "fragment" value, and both 2 and 3 must appear in the
        // saved JSON.
        assertTrue(saved, saved.contains("\"fragment\":2") && saved.contains("\"fragment\":3"));

        MemoryStore store2 = new MemoryStore(activity);
        store2.data = store.data;
        TabManager restored = new TabManager(store2);
        restored.resume();
        restored.restore();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, restored.getTabCount());
        // Index 1 is the reading tab, the second one added and the only one added as selected.
        assertEquals(1, restored.getCurrentIndex());
        restored.setEnabled(true);
        // The restored manager is enabled only after restore, then saved; byte-for-byte equal
        // output shows that the records and their order made the round trip.
        restored.save();
        assertEquals(saved, new String(store2.data));
    }
}
