/*
 * Checks the history page: visits are listed newest first and open again, single visits and the
 * whole history can be deleted, and scrolling to the end loads older visits. Visits come either
 * from visit, which types the address and reports the page as finished, or straight from
 * HistoryDatabase.saveHistory. The rows are then read through BrowserSteps.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.Waits.idle;

import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import app.history.HistoryDatabase;

import com.news.quwen.MainActivity;
import com.news.quwen.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest {

    private static final String FIRST = "https://files.example/hello.txt";
    private static final String SECOND = "https://files.example/squares.csv";

    private MainActivity browser;

    @Before
    public void setUp() {
        BrowserSteps.freshSingletons();
    }

    /** Opens the typed address and lets the WebView report the page as loaded. */
    private void visit(String url) {
        type(browser, url);
        WebView web = ((WebTab) browser.getCurrentTab()).webView;
        // Called directly on the client the app installed, so the app handles the page as loaded
        // without anything being fetched.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Leaves time for the visit to be saved before the next step.
        idle(1000);
    }

    private RecyclerView openHistory() {
        menu(browser, R.string.history);
        assertTrue(browser.getCurrentTab() instanceof HistoryPage);
        return browser.getCurrentTab().getView().findViewById(R.id.histories_list);
    }

    @Test
    public void visitedPagesAreListedNewestFirstAndOpenAgain() {
        browser = BrowserSteps.startBrowser();
        visit(FIRST);
        visit(SECOND);

        RecyclerView list = openHistory();
        // The first row shown is the header of the recent group.
        assertEquals(browser.getString(R.string.history_group_recent), texts(list, R.id.history_group_title).get(0));
        assertEquals(Arrays.asList(SECOND, FIRST), texts(list, R.id.history_url));

        click(row(list, R.id.history_url, FIRST));
        assertEquals(FIRST, ((WebTab) browser.getCurrentTab()).getCurrentUrl());
    }

    @Test
    public void oneVisitIsDeletedThenAllAreCleared() {
        browser = BrowserSteps.startBrowser();
        visit(FIRST);
        visit(SECOND);
        RecyclerView list = openHistory();

        row(list, R.id.history_url, FIRST).performLongClick();
        // Delete from the long-press popup acts at once, with no confirming dialog, unlike the
        // clear-all button.
        popupItem(R.string.action_delete);
        assertEquals(Collections.singletonList(SECOND), texts(list, R.id.history_url));
        assertNull(HistoryDatabase.getInstance().findByUrl(FIRST));

        // On the history page the bar's first button clears everything after one confirmation.
        click(tool(browser, 0));
        ok(dialog());
        assertTrue(texts(list, R.id.history_url).isEmpty());
        assertNull(HistoryDatabase.getInstance().findByUrl(SECOND));
    }

    /**
     * The first page holds the 100 latest visits; scrolling to its end loads the visits before the
     * last one shown, by the time of the visit, even when that page was first seen long before.
     */
    @Test
    public void scrollingToTheEndLoadsTheEarlierVisits() {
        browser = BrowserSteps.startBrowser();
        HistoryDatabase history = HistoryDatabase.getInstance();
        // old is saved, then between, then old again, so old's latest visit is newer than
        // between's.
        history.saveHistory("old", "https://files.example/old");
        // Spaces the saves in time, so the order of the visits by time is the order of the calls.
        idle(10);
        history.saveHistory("skipped?", "https://files.example/between");
        idle(10);
        history.saveHistory("old", "https://files.example/old");
        // These 99 visits and old's second save make the 100 newest, which leaves between as the
        // 101st.
        for (int i = 0; i < 99; i++) {
            idle(10);
            history.saveHistory("page " + i, "https://files.example/" + i);
        }

        RecyclerView list = openHistory();
        HistoryPage page = (HistoryPage) browser.getCurrentTab();
        // The count is the loaded visits plus 5: 100 visits now, and 101 after the next page
        // loads.
        assertEquals(5 + 100, page.adapter.getItemCount());
        list.smoothScrollToPosition(page.adapter.getItemCount() - 1);
        // Gives the scroll and the load of the next page time to finish.
        idle(3000);
        assertEquals(5 + 101, page.adapter.getItemCount());
        // Jumps to the new end, so the last rows are laid out before they are read.
        list.scrollToPosition(page.adapter.getItemCount() - 1);
        List<String> shown = texts(list, R.id.history_url);
        // old comes before between because its latest visit is the newer one; its first visit does
        // not put it last.
        assertEquals(Arrays.asList("https://files.example/old", "https://files.example/between"),
                shown.subList(shown.size() - 2, shown.size()));
    }
}
