/*
 * Exercises the BookmarkDatabase singleton end to end: it creates folders and bookmarks, looks
 * them up by name, id and URL, lists and counts children, renames, moves and deletes. Nodes read
 * from the database are changed in memory and then saved with updateNode, and later lookups read
 * the saved rows back.
 */
package app.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {

    @Test
    public void insertsListsUpdatesAndDeletesBookmarks() {
        BookmarkDatabase db = BookmarkDatabase.getInstance();
        assertTrue(db.insertFolder("News", null));
        // A folder inserted with a null parent is found under parent id 0, the root.
        BookmarkNode folder = db.findByName("News", 0);
        assertTrue(folder.isFolder());
        assertTrue(db.insertBookmark("Site", "https://site.example/", folder));
        // URLs are unique across the whole database, so a second bookmark with the same URL fails
        // even under another parent.
        assertFalse("urls are unique", db.insertBookmark("Again", "https://site.example/", null));

        List<BookmarkNode> children = db.listChildren(folder);
        assertEquals(1, children.size());
        // Re-read by id so the checks see the stored row, not the listed copy.
        BookmarkNode site = db.findById(children.get(0).getId());
        assertEquals("https://site.example/", site.getUrl());
        assertEquals(folder.getId(), site.getParentId());

        site.setName("Renamed");
        assertTrue(db.updateNode(site));
        // The rename is seen through a URL lookup after saving.
        assertEquals("Renamed", db.findByUrl("https://site.example/").getName());

        // Deleting a folder deletes what it holds.
        db.delete(folder);
        assertNull(db.findByUrl("https://site.example/"));
        // Both the bookmark inside and the folder itself are gone.
        assertNull(db.findById(folder.getId()));
    }

    @Test
    public void movedNodeKeepsItsNewParentBeforeAndAfterSaving() {
        BookmarkDatabase db = BookmarkDatabase.getInstance();
        db.insertFolder("A", null);
        db.insertFolder("B", null);
        BookmarkNode b = db.findByName("B", 0);
        db.insertBookmark("Site", "https://move.example/", db.findByName("A", 0));

        BookmarkNode site = db.findByUrl("https://move.example/");
        site.setParentNode(b);
        // After setParentNode, refreshParent runs, and getParentId then reports B's id before
        // anything is saved.
        site.refreshParent();
        assertEquals(b.getId(), site.getParentId());
        // A name check after the move looks in the new folder, not in the root where "B" is.
        assertEquals(0, db.checkRename(site, "B").code);
        assertTrue(db.updateNode(site));
        assertEquals(b.getId(), db.findByUrl("https://move.example/").getParentId());
        // The saved move is reflected in B's child count.
        assertEquals(1, db.countChildren(b));
    }
}
