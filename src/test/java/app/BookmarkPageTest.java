/*
 * Drives the bookmarks page through BrowserSteps as a user would, then checks the rows the list
 * shows and, where it matters, what BookmarkDatabase holds. Each test starts the browser on a new
 * device itself, and bookmarks or creates entries through the page's own controls. The browser
 * field is set inside each test, not in setUp, and the private helpers read it, so they only work
 * after startBrowser has run.
 */
package app;

import static app.BrowserSteps.click;
import static app.BrowserSteps.dialog;
import static app.BrowserSteps.menu;
import static app.BrowserSteps.ok;
import static app.BrowserSteps.popupItem;
import static app.BrowserSteps.row;
import static app.BrowserSteps.texts;
import static app.BrowserSteps.tool;
import static app.BrowserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.BookmarkDatabase;

import com.news.quwen.MainActivity;
import com.news.quwen.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkPageTest {

    private static final String URL = "https://files.example/hello.txt";

    private MainActivity browser;

    @Before
    public void setUp() {
        // Runs before each test's startBrowser, so the page sees none of the bookmarks left by an
        // earlier test of the class.
        BrowserSteps.freshSingletons();
    }

    private RecyclerView openBookmarks() {
        menu(browser, R.string.bookmarks);
        // The menu item must have made a BookmarkPage the current tab; otherwise bookmarks_list
        // would be looked up in some other tab's view.
        assertTrue(browser.getCurrentTab() instanceof BookmarkPage);
        return browser.getCurrentTab().getView().findViewById(R.id.bookmarks_list);
    }

    /** Creates a folder in the folder on screen with the bar's new-folder button. */
    private void newFolder(String name) {
        // Index 0 is the leftmost button of the bottom bar; on the bookmarks page it opens the
        // EditDialog cast below.
        click(tool(browser, 0));
        EditDialog edit = (EditDialog) dialog();
        edit.editText.setText(name);
        // With an empty or taken name the dialog stays open, so callers that expect a rejection
        // cancel dialog() themselves.
        ok(edit);
    }

    @Test
    public void theStarBookmarksThePageAndTheBookmarksPageListsAndOpensIt() {
        browser = BrowserSteps.startBrowser();
        type(browser, URL);
        // The search box's start button acts as the star once the typed address is loaded.
        View star = browser.getCurrentTab().getView().findViewById(R.id.searchbox_start_button);
        click(star);
        // The selected state shows that the page is now bookmarked.
        assertTrue(star.isSelected());

        RecyclerView list = openBookmarks();
        // Exactly one bookmark is listed, shown by its URL.
        assertEquals(Collections.singletonList(URL), texts(list, R.id.bookmark_url));

        // Tapping the row makes a WebTab the current tab in place of the bookmarks page, loaded
        // with the bookmark's URL.
        click(row(list, R.id.bookmark_url, URL));
        assertTrue(browser.getCurrentTab() instanceof WebTab);
        assertEquals(URL, ((WebTab) browser.getCurrentTab()).getCurrentUrl());
    }

    @Test
    public void aBookmarkIsMovedToAFolderRenamedAndDeletedWithItsFolder() {
        browser = BrowserSteps.startBrowser();
        type(browser, URL);
        click(browser.getCurrentTab().getView().findViewById(R.id.searchbox_start_button));
        RecyclerView list = openBookmarks();
        newFolder("Work");
        // The new folder is listed before the bookmark that was made earlier.
        assertEquals(Arrays.asList("Work", URL), texts(list, R.id.bookmark_title));

        // Move: the folder picker offers the root and the folders, not the bookmark itself.
        row(list, R.id.bookmark_title, URL).performLongClick();
        popupItem(R.string.action_move);
        BookmarkTreeDialog tree = (BookmarkTreeDialog) dialog();
        // The root is listed by the root_folder string, ahead of the folders.
        assertEquals(Arrays.asList(browser.getString(R.string.root_folder), "Work"), texts(tree.treeView, R.id.bookmark_title));
        click(row(tree.treeView, R.id.bookmark_title, "Work"));
        ok(tree);
        assertFalse(tree.isShowing());
        // After OK the bookmark has left the root, so only the folder remains there.
        assertEquals(Collections.singletonList("Work"), texts(list, R.id.bookmark_title));

        // Rename it inside the folder.
        click(row(list, R.id.bookmark_title, "Work"));
        // Tapping a folder enters it, and the page header shows the folder's name.
        assertEquals("Work", ((TextView) browser.getCurrentTab().getView().findViewById(R.id.bookmarks_title)).getText().toString());
        row(list, R.id.bookmark_title, URL).performLongClick();
        popupItem(R.string.action_edit);
        EditDialog edit = (EditDialog) dialog();
        edit.editText.setText("Hello");
        ok(edit);
        // The renamed bookmark is now listed by its new title.
        assertEquals(Collections.singletonList("Hello"), texts(list, R.id.bookmark_title));

        // Back at the root, deleting the folder asks once more, with the count of what it holds.
        click(browser.getCurrentTab().getView().findViewById(R.id.bookmarks_btn_back));
        row(list, R.id.bookmark_title, "Work").performLongClick();
        popupItem(R.string.action_delete);
        // The first OK confirms the delete from the popup; the dialog that follows is the folder
        // warning.
        ok(dialog());
        // The count is 1, the one bookmark inside the folder.
        assertEquals(String.format(browser.getString(R.string.warning_delete_folder), 1),
                ((TextView) dialog().findViewById(R.id.dialog_warning_message)).getText().toString());
        ok(dialog());
        assertTrue(texts(list, R.id.bookmark_title).isEmpty());
        // The bookmark held by the folder is gone from the database as well, not only from the
        // list.
        assertNull(BookmarkDatabase.getInstance().findByUrl(URL));
    }

    @Test
    public void folderNamesMustBeGivenAndFreeInTheirOwnFolderOnly() {
        browser = BrowserSteps.startBrowser();
        RecyclerView list = openBookmarks();
        // An empty name is rejected with a toast, and the dialog stays up for another try.
        newFolder("");
        assertEquals(browser.getString(R.string.bookmark_error_empty_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        dialog().cancel();

        newFolder("Work");
        click(row(list, R.id.bookmark_title, "Work"));
        // Inside Work, the second folder with the same name collides with the first.
        newFolder("Old");
        newFolder("Old");
        assertEquals(browser.getString(R.string.bookmark_error_name_collision), ShadowToast.getTextOfLatestToast());
        dialog().cancel();
        // After cancelling, only the first Old is there.
        assertEquals(Collections.singletonList("Old"), texts(list, R.id.bookmark_title));

        // The same name is free at the root.
        click(browser.getCurrentTab().getView().findViewById(R.id.bookmarks_btn_back));
        newFolder("Old");
        // The root now holds its own Old next to Work, in this order.
        assertEquals(Arrays.asList("Old", "Work"), texts(list, R.id.bookmark_title));
    }
}
