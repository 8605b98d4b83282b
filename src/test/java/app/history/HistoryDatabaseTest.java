/*
 * Walks one HistoryDatabase through saving two visits, finding one by url and by id, and saving a
 * known url again. It then removes one row and clears the rest, checking the result after each
 * step.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    @Test
    public void savesFindsUpdatesAndRemovesHistories() {
        HistoryDatabase db = HistoryDatabase.getInstance();
        assertTrue(db.saveHistory("One", "https://one.example/"));
        assertTrue(db.saveHistory("Two", "https://two.example/"));

        HistoryRecord one = db.findByUrl("https://one.example/");
        assertEquals("One", one.getTitle());
        assertTrue(one.getId() > 0);
        // findById takes the table and the record class, and must return the same row that
        // findByUrl gave.
        assertEquals(one.getId(), db.findById(db.table, one.getId(), HistoryRecord.class).getId());

        // Saving a known url updates its row: the title changes and it becomes the newest.
        assertTrue(db.saveHistory("One again", "https://one.example/"));
        // Zero arguments return every row, newest first, which puts the resaved url at index 0.
        List<HistoryRecord> all = db.queryHistories(0, 0, 0);
        // Still two rows: saving the same url a second time added none.
        assertEquals(2, all.size());
        assertEquals("One again", all.get(0).getTitle());
        assertTrue(all.get(0).getUpdatedAt() >= all.get(1).getUpdatedAt());

        db.removeHistory(all.get(0));
        assertNull(db.findByUrl("https://one.example/"));
        // After clearing, the query returns an empty list.
        db.clearHistories();
        assertEquals(0, db.queryHistories(0, 0, 0).size());
    }
}
