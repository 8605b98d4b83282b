/*
 * Drives the reading tab end to end through the browser's own screens on Robolectric. Each test
 * starts a fresh browser, taps the home tab's book button and then checks what the shelf, novels
 * grid, info page, search page, import pages and reader show. Helpers look views up through the
 * current tab's view and wait with Waits.until for them to be shown, so they follow the tab as its
 * screens change. BookManager's static instance is cleared before every start and restart, so each
 * test begins with an empty shelf and no search history. Books are put on the shelf by writing
 * one-chapter .txt files to external storage and importing them.
 */
package app.theme;

import static app.BrowserSteps.click;
import static app.BrowserSteps.drag;
import static app.BrowserSteps.ok;
import static app.BrowserSteps.popupItem;
import static app.BrowserSteps.row;
import static app.BrowserSteps.rows;
import static app.BrowserSteps.startBrowser;
import static app.BrowserSteps.texts;
import static app.BrowserSteps.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.Waits.idle;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.BrowserSteps;
import app.book.kanbang.BaseSource;

import com.karumi.dexter.DexterActivity;
import com.news.quwen.MainActivity;
import com.news.quwen.R;
import com.news.quwen.views.BookCoverView;
import com.news.quwen.views.IndexView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Waits;

/** The reading tab's jobs, from the browser's start, against the stand-in book sites. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTabTest {

    /**
     * Replaced by restart(), so helpers read this field on every call instead of keeping their own
     * copy.
     */
    private MainActivity browser;

    @Before
    public void start() {
        // Cleared before the browser starts so the shelf and search history begin empty; the
        // empty-shelf check in the first test relies on this.
        BookManager.instance = null;
        browser = startBrowser();
    }

    private View screen() {
        // Re-read on every call because the current tab changes when the reading tab opens or
        // closes, so no view is held across a tab switch.
        return browser.getCurrentTab().getView();
    }

    /** The view of the reading tab's current screen, once it shows. */
    private <T extends View> T shown(int id) {
        // A view can exist in the layout while it is hidden behind another page, so the wait also
        // requires isShown. The result is an unchecked cast to T, so a wrong type fails with a
        // ClassCastException at the caller.
        Waits.until(() -> screen().findViewById(id) != null && screen().findViewById(id).isShown());
        return screen().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    /** Opens the reading tab with the home tab's book button. */
    private void openReadingTab() {
        click(tool(browser, 0));
        // Fails at once if the tap did not switch the current tab to a ReaderTab synchronously.
        assertTrue(browser.getCurrentTab() instanceof ReaderTab);
    }

    private void showShelf() {
        LinearLayout bar = shown(R.id.reading_channel_index_bar);
        // The bar's first child is the shelf entry, the first label checked in the first test.
        click(bar.getChildAt(0));
        // Lets the page switch finish before shelf views are looked up.
        idle(1000);
    }

    /** The grid's row at the position, scrolled into view. */
    private static View gridRow(RecyclerView grid, int position) {
        // A row far from the visible part has no view holder until the grid lays it out, so the
        // scroll and the idle come first; otherwise findViewHolderForAdapterPosition would return
        // null.
        grid.scrollToPosition(position);
        idle(100);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The novels grid as the user reads it from top to bottom: section titles and book titles. */
    private static List<String> gridTexts(RecyclerView grid) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Walks every adapter position, so the list index equals the adapter position
            // (openInfo relies on this) and the grid is left scrolled to its end.
            View row = gridRow(grid, i);
            BookCoverView cover = row.findViewById(R.id.book_cover);
            // Book rows hold a BookCoverView and give its title; section rows have no cover and
            // give their item_title instead.
            texts.add(cover != null ? cover.titleView.getText().toString()
                    : ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        return texts;
    }

    /** The text of the reader's page, once loaded. */
    private String readerPage() {
        // The reader first shows this loading text, so the wait skips it as well as an empty page.
        String loading = browser.getString(R.string.loading);
        Waits.until(() -> {
            String t = pageText();
            return !t.isEmpty() && !t.equals(loading);
        });
        return pageText();
    }

    /** The text of the page the reader shows; none while the book opens under the loading pad (its page slot still empty). */
    private String pageText() {
        View frame = screen().findViewById(R.id.book_page_frame);
        // No page is read while the frame is missing or hidden, or while the loading pad still
        // covers it.
        boolean opened = frame != null && frame.isShown() && !screen().findViewById(R.id.book_loading_pad).isShown();
        ViewPager pager = opened ? (ViewPager) ((ViewGroup) frame).getChildAt(0) : null;
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The child whose left edge equals the pager's scroll offset is the one on screen; for
            // instance, after moving to the second page of a pager 480 px wide, scrollX is 480,
            // and the child laid out at left 480 is returned.
            if (child.getLeft() == pager.getScrollX()) {
                return ((TextView) child.findViewById(R.id.page_text)).getText().toString();
            }
        }
        // Also reached when no child lines up with the scroll offset, so readerPage keeps waiting.
        return "";
    }

    private void back() {
        browser.onBackPressed();
        // Gives the screen transition time to finish before the next lookup.
        idle(500);
    }

    @Test
    public void bookButtonOpensTheReadingTabWithShelfAndNovels() {
        openReadingTab();
        LinearLayout bar = shown(R.id.reading_channel_index_bar);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each bar child wraps an IndexView as its first child, and the label is that view's
            // titleView.
            labels.add(((IndexView) ((ViewGroup) bar.getChildAt(i)).getChildAt(0)).titleView.getText().toString());
        }
        assertEquals(Arrays.asList("书架", "书城"), labels);
        // the novels page first
        assertTrue(bar.getChildAt(1).isSelected());
        // Waits for the grid, which proves the novels page is the one actually displayed.
        shown(R.id.novels_grid);

        showShelf();
        assertTrue(bar.getChildAt(0).isSelected());
        // an empty shelf: the add cell alone
        List<View> cells = rows(shown(R.id.shelf_recycler));
        assertEquals(1, cells.size());
        // The add cell is the row that carries R.id.frame.
        assertTrue(cells.get(0).findViewById(R.id.frame) != null);
    }

    @Test
    public void novelsPageListsRecommendedAndTopBooksAndABookOpensItsInfoPage() {
        openReadingTab();
        RecyclerView grid = shown(R.id.novels_grid);
        // Twelve rows: two section headers with five books under each.
        Waits.until(() -> grid.getAdapter().getItemCount() == 12);
        List<String> texts = gridTexts(grid);
        assertEquals("推荐小说", texts.get(0));
        // Compared as sets, so only which books appear is checked, not their order inside a
        // section.
        assertEquals(BookTestKit.TITLES, new HashSet<>(texts.subList(1, 6)));
        assertEquals("排行榜", texts.get(6));
        assertEquals(BookTestKit.TITLES, new HashSet<>(texts.subList(7, 12)));

        // Position 7 is the first book under the second header; its title is texts.get(7).
        click(gridRow(grid, 7));
        assertEquals(texts.get(7), text(R.id.book_info_title));
    }

    /** Opens the book's info page from the novels page, once its cover shows there. */
    private void openInfo(String title) {
        RecyclerView grid = shown(R.id.novels_grid);
        Waits.until(() -> grid.getAdapter().getItemCount() == 12);
        // indexOf takes the first match, so this is the book's row in the first section; a title
        // that is not listed gives -1, and gridRow then fails.
        int position = gridTexts(grid).indexOf(title);
        // The tap waits until the row's cover has loaded a bitmap.
        Waits.until(() -> ((BookCoverView) gridRow(grid, position).findViewById(R.id.book_cover)).coverImage.getDrawable()
                instanceof BitmapDrawable);
        click(gridRow(grid, position));
        assertEquals(title, text(R.id.book_info_title));
    }

    @Test
    public void infoPageShowsTheBookAddsItToTheShelfAndReadsIt() {
        openReadingTab();
        openInfo("青灯夜话");
        assertEquals("林听雨", text(R.id.book_info_author));
        Set<String> sources = new HashSet<>();
        // Any of BookManager's stores may supply the book, so the label is accepted if it names
        // any store's site id with the 来源： prefix.
        for (BaseSource site : BookManager.getInstance().stores) {
            sources.add("来源：" + site.getSiteId());
        }
        // The actual label is the failure message.
        assertTrue(text(R.id.book_info_source), sources.contains(text(R.id.book_info_source)));
        // The summary loads after the page shows, so only its start is awaited.
        Waits.until(() -> text(R.id.book_info_summary).startsWith("山寺守灯人沈砚自幼能在灯影里看见"));
        ImageView cover = shown(R.id.book_info_cover);
        Waits.until(() -> cover.getDrawable() instanceof BitmapDrawable);

        assertEquals("加入书架", text(R.id.book_info_button_add));
        click(shown(R.id.book_info_button_add));
        // After one tap the button's label changes and BookManager records the book on the shelf
        // by its title.
        assertEquals("已在书架", text(R.id.book_info_button_add));
        assertTrue(BookManager.getInstance().isOnShelf("青灯夜话"));

        click(shown(R.id.book_info_button_read));
        // Reading starts at the book's first page.
        assertTrue(readerPage().startsWith("落霞山的雨总是来得没有预兆。"));
    }

    @Test
    public void searchShowsHotKeywordsAndRecentSearchesAndMergesResults() {
        openReadingTab();
        click(shown(R.id.novels_search));
        RecyclerView keywords = shown(R.id.search_keywords_recycler);
        // The hot keywords arrive after the page shows; their order is then checked exactly.
        Waits.until(() -> !rows(keywords).isEmpty());
        List<String> hot = new ArrayList<>();
        for (View row : rows(keywords)) {
            hot.add(((TextView) row).getText().toString());
        }
        assertEquals(Arrays.asList("剑出青萍", "苏慕白", "青灯夜话", "林听雨", "雪夜行舟", "长河落日", "星港旧事", "周闻舟"), hot);

        // nothing typed: no search, nothing remembered
        TextView input = shown(R.id.search_input);
        input.setText("  ");
        click(shown(R.id.search_button));
        // Blank input starts no search, so neither the progress icon nor the result list appears
        // and the history stays empty.
        assertFalse(screen().findViewById(R.id.search_progress_icon).isShown());
        assertFalse(screen().findViewById(R.id.search_result_recycler).isShown());
        assertTrue(BookManager.getInstance().getSearchHistory().isEmpty());

        // the author's two books, found on all four sites, once each
        input.setText("林听雨");
        click(shown(R.id.search_button));
        RecyclerView results = shown(R.id.search_result_recycler);
        // Searching is finished once the progress icon hides.
        Waits.until(() -> !screen().findViewById(R.id.search_progress_icon).isShown());
        assertEquals(new HashSet<>(Arrays.asList("青灯夜话", "长河落日")), new HashSet<>(texts(results, R.id.item_title)));
        // Exactly two rows: a book found on several sites is merged into one row.
        assertEquals(Arrays.asList("林听雨", "林听雨"), texts(results, R.id.item_author));

        // the search page opened again lists the recent search, which searches again
        click(shown(R.id.btn_back));
        click(shown(R.id.novels_search));
        assertEquals(Arrays.asList("林听雨"), texts(shown(R.id.search_history_recycler), R.id.item_title));
        // Tapping the history row runs the same search again, awaited as two results.
        click(rows(shown(R.id.search_history_recycler)).get(0));
        Waits.until(() -> texts(shown(R.id.search_result_recycler), R.id.item_title).size() == 2);

        // a result opens in the reader, as the reading screens open a book
        click(row(shown(R.id.search_result_recycler), R.id.item_title, "青灯夜话"));
        assertTrue(readerPage().startsWith("落霞山的雨总是来得没有预兆。"));
    }

    /** .txt books on the shelf, imported as the import page does, the last one first. */
    private static void shelve(String... names) throws Exception {
        for (String name : names) {
            // Each import goes to the front of the shelf, so shelve("甲", "乙", "丙", "丁") shows 丁,
            // 丙, 乙, 甲.
            BookManager.getInstance().importFile(txt(Environment.getExternalStorageDirectory(), name));
        }
    }

    /** A .txt book of one chapter, named after it. */
    private static File txt(File dir, String name) throws Exception {
        File file = new File(dir, name + ".txt");
        // Two lines in UTF-8: a chapter heading and a body line. The reader tests expect exactly
        // this text after trim. An existing file with the same name is overwritten.
        Files.write(file.toPath(), ("第1章 " + name + "\n" + name + "书的正文。\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private List<String> shelfTitles() {
        return texts(shown(R.id.shelf_recycler), R.id.item_title);
    }

    private void tapShelfBook(String title) {
        // A title's index is used as a row index, which holds because book rows come before the
        // add cell.
        click(rows(shown(R.id.shelf_recycler)).get(shelfTitles().indexOf(title)));
    }

    /** The user starts the browser again from the launcher. */
    private void restart() {
        // Clearing the singleton makes the new browser load the shelf from what was stored, so the
        // order checked after restart is the persisted one.
        BookManager.instance = null;
        browser = BrowserSteps.restart();
    }

    private void longPress(View cell) {
        cell.performLongClick();
        // Lets edit mode come up before the next check.
        idle(500);
    }

    @Test
    public void shelfOpensABookOnTapAndEditsOnLongPressKeepingItsOrder() throws Exception {
        // Imported before the reading tab opens, so the shelf shows them on first display.
        shelve("甲", "乙", "丙", "丁");
        openReadingTab();
        showShelf();
        RecyclerView shelf = shown(R.id.shelf_recycler);
        // Kept so its visibility can be checked as edit mode comes and goes.
        View adSlot = shown(R.id.image_container1);
        // the last imported first
        assertEquals(Arrays.asList("丁", "丙", "乙", "甲"), shelfTitles());

        // edit mode hides the add cell and the ad slot until it is left, here by back
        longPress(rows(shelf).get(0));
        // Four rows in edit mode are the four books alone; outside it there are five, counting the
        // add cell.
        assertEquals(4, rows(shelf).size());
        assertFalse(adSlot.isShown());
        back();
        assertFalse(screen().findViewById(R.id.shelf_edit_buttons).isShown());
        assertEquals(5, rows(shelf).size());
        assertTrue(adSlot.isShown());

        longPress(rows(shelf).get(0));
        assertTrue(shown(R.id.shelf_edit_buttons).isShown());
        // Delete stays disabled until a book is selected; a tap in edit mode selects instead of
        // opening.
        assertFalse(shown(R.id.shelf_btn_delete).isEnabled());
        click(rows(shelf).get(1));
        assertTrue(rows(shelf).get(1).isSelected());
        assertTrue(shown(R.id.shelf_btn_delete).isEnabled());
        // Deleting asks for confirmation, and ok presses the dialog's confirm button.
        click(shown(R.id.shelf_btn_delete));
        ok(ShadowDialog.getLatestDialog());
        // Row 1 was 丙, so 丙 goes; the selection is then cleared, which disables delete again.
        assertEquals(Arrays.asList("丁", "乙", "甲"), shelfTitles());
        assertFalse(shown(R.id.shelf_btn_delete).isEnabled());

        // Dragging the third row (甲) onto the first moves it to the front and shifts the others
        // down: 丁, 乙, 甲 becomes 甲, 丁, 乙.
        drag(shelf, rows(shelf).get(2), rows(shelf).get(0));
        assertEquals(Arrays.asList("甲", "丁", "乙"), shelfTitles());
        // after the drag a tapped cell still chooses the book it shows
        click(rows(shelf).get(1));
        click(shown(R.id.shelf_btn_delete));
        ok(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("甲", "乙"), shelfTitles());
        // Finish also leaves edit mode, like back did above.
        click(shown(R.id.shelf_btn_finish));
        assertFalse(screen().findViewById(R.id.shelf_edit_buttons).isShown());
        assertTrue(adSlot.isShown());

        restart();
        openReadingTab();
        showShelf();
        assertEquals(Arrays.asList("甲", "乙"), shelfTitles());
        tapShelfBook("甲");
        // trim removes the trailing newline written by txt.
        assertEquals("第1章 甲\n甲书的正文。", readerPage().trim());
    }

    @Test
    public void addCellImportsTxtFilesFoundByScanOrByBrowsing() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "小说");
        dir.mkdirs();
        // Three .txt files, one at the root and two in 小说, plus a .pdf that must never be listed.
        txt(root, "甲");
        txt(dir, "乙");
        txt(dir, "丙");
        Files.write(new File(root, "丁.pdf").toPath(), new byte[] {1});
        openReadingTab();
        showShelf();
        // On an empty shelf the only row, row 0, is the add cell.
        click(rows(shown(R.id.shelf_recycler)).get(0));
        popupItem(R.string.action_import_book);
        // the storage permission, allowed already
        Robolectric.buildActivity(DexterActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
        idle(500);

        // the scan lists the .txt files of the storage; one chosen, imported
        RecyclerView scan = shown(R.id.scan_result_recycler);
        // Three entries means only the .txt files are listed and the .pdf is left out.
        Waits.until(() -> texts(scan, R.id.file_name).size() == 3);
        assertEquals(Arrays.asList("甲.txt", "丙.txt", "乙.txt"), texts(scan, R.id.file_name));
        click(rows(scan).get(0));
        // The import button's label counts the chosen files.
        assertEquals("导入书架(1)", text(R.id.import_button));
        click(shown(R.id.import_button));
        // The imported file leaves the scan list.
        assertEquals(Arrays.asList("丙.txt", "乙.txt"), texts(scan, R.id.file_name));

        // the folders: into 小说, all chosen, imported
        click(((ViewGroup) shown(R.id.index_container)).getChildAt(1));
        RecyclerView files = shown(R.id.files_recycler);
        // At the root only the folder is listed; neither the .pdf nor the already imported 甲.txt
        // appears.
        assertEquals(Arrays.asList("小说"), texts(files, R.id.file_name));
        click(rows(files).get(0));
        assertEquals(Arrays.asList("丙.txt", "乙.txt"), texts(files, R.id.file_name));
        // The selection button chooses every file in the folder, so the count becomes 2.
        click(shown(R.id.selection_button));
        assertEquals("导入书架(2)", text(R.id.import_button));
        click(shown(R.id.import_button));

        click(shown(R.id.btn_back));
        showShelf();
        // Compared as sets: only which books were imported is checked, not their shelf order.
        assertEquals(new HashSet<>(Arrays.asList("甲", "乙", "丙")), new HashSet<>(shelfTitles()));
        tapShelfBook("乙");
        assertEquals("第1章 乙\n乙书的正文。", readerPage().trim());
    }

    private boolean toolbarShown() {
        // Looked up on the activity, not the tab, because the toolbar belongs to the browser.
        return browser.findViewById(R.id.web_toolbar).isShown();
    }

    @Test
    public void backReturnsThroughTheReadingScreensTheWayItCame() throws Exception {
        shelve("甲");
        // Kept so the last step can check that the very same home tab comes back.
        Object homeTab = browser.getCurrentTab();
        openReadingTab();
        // The reading tab's pages keep the browser toolbar; the reader hides it.
        assertTrue(toolbarShown());

        // novels page → info page → back
        openInfo("青灯夜话");
        back();
        shown(R.id.novels_grid);

        // info page → reader, which takes the info page's place; the reader asks for a second back
        openInfo("青灯夜话");
        click(shown(R.id.book_info_button_read));
        // Waits for the reader to load, replacing the info page.
        readerPage();
        assertFalse(toolbarShown());
        back();
        // The first back in the reader only shows this warning, and the page stays open.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        readerPage();
        back();
        // The second back lands on the novels page, not the info page, because the reader took the
        // info page's place.
        shown(R.id.novels_grid);
        assertTrue(toolbarShown());

        // shelf → reader → back to the shelf
        showShelf();
        tapShelfBook("甲");
        readerPage();
        back();
        // Two backs leave the reader, the first one only warning as above.
        back();
        shown(R.id.shelf_recycler);
        // The shelf entry of the bar is still the selected one.
        assertTrue(((ViewGroup) shown(R.id.reading_channel_index_bar)).getChildAt(0).isSelected());

        // the reading tab closes back to the home tab
        back();
        // assertSame checks that the same tab object returns, not a new home tab.
        assertSame(homeTab, browser.getCurrentTab());
    }
}
