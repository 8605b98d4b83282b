/*
 * Robolectric tests that drive the book reader inside a bare Activity through a ReaderTab. Each
 * test gets a book from a generated .txt import or a title searched on the stub store servers,
 * then opens it with openReader. It acts only through touch events, clicks and broadcasts, and
 * reads the results back from the shown page's text view and the menu's widgets. setUp builds a
 * fresh activity, TabManager and tab before every test. The helpers end by waiting through Waits,
 * so assertions that follow see the page after animations and loading have run.
 */
package app.reader.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.book.kanbang.BaseSource;
import app.book.kanbang.Book630Source;
import app.model.BookInfo;
import app.tabs.Tab;
import app.tabs.TabManager;
import app.theme.BookManager;
import app.theme.BookTestKit;
import app.theme.DarkTheme;
import app.theme.EditModeListener;
import app.theme.ReaderTab;

import com.news.quwen.R;
import com.news.quwen.views.BatteryProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServers;
import stub.Waits;

/**
 * The reader's jobs, each through ReaderActivity as ReaderTab starts it (openReader with the book
 * as the "book" argument), driven by taps, swipes and the menu's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    private Activity activity;
    private TabManager manager;
    private ReaderTab tab;

    @Before
    public void setUp() {
        // Clears the BookManager that an earlier test left in the static field, so this test does
        // not reuse that manager.
        BookManager.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reader's views are inflated from this activity only later, in openReader, so they
        // start from the light theme; the menu test then checks that picking the dark theme
        // overrides those colours.
        activity.setTheme(R.style.Theme_LightTheme);
        // As BrowserActivity does: the reader hides and shows the browser's toolbar through it.
        ReaderActivity.setAdManager(new EditModeListener() {
            @Override
            public void onEnterEditMode() {
            }

            @Override
            public void onExitEditMode() {
            }
        });
        // resume runs before the first tab is added.
        manager = new TabManager(null);
        manager.resume();
        addTab();
    }

    private void addTab() {
        // Also called mid-test, after the reader was closed, so the reopened book runs in a new
        // ReaderTab.
        tab = newTab(activity);
        manager.addTab(tab, true);
    }

    /** A reading tab whose host only supplies the activity and its window. */
    public static ReaderTab newTab(Activity activity) {
        // Only getContext and getWindow are answered. Any other boolean method returns false, and
        // every other method returns null. If a host method with another primitive return type
        // were called, the proxy would throw a NullPointerException when unboxing that null.
        Tab.Host host = (Tab.Host) Proxy.newProxyInstance(Tab.Host.class.getClassLoader(),
                new Class[]{Tab.Host.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext":
                            return activity;
                        case "getWindow":
                            return activity.getWindow();
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        return new ReaderTab(host, new Tab.TabOptions());
    }

    /** Opens the book in the reader as ReaderTab does, shows the tab and waits for the first page. */
    private void openReader(BookInfo book) {
        tab.openReader(book, 0);
        // The tab's view is attached after openReader has filled it, so the page frame and the
        // pager can be found by id afterwards.
        activity.setContentView(tab.getView());
        waitForPage();
    }

    /** Waits until the page shows text rather than the loading notice. */
    private void waitForPage() {
        String loading = activity.getString(R.string.loading);
        // pageText gives "" while no page is laid out, so this wait also covers the time before
        // the pager exists.
        Waits.until(() -> pageText().length() > 0 && !pageText().equals(loading));
        idle();
    }

    private ViewPager pager() {
        ViewGroup frame = activity.findViewById(R.id.book_page_frame);
        // Assumes the pager is the frame's first child; anything else there fails with a
        // ClassCastException.
        return (ViewPager) frame.getChildAt(0);
    }

    /** The page slot the pager shows. */
    private ViewGroup currentSlot() {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // ViewPager lays its pages side by side and scrolls itself. The shown page's left edge
            // equals scrollX: with width 480, pages at 0, 480 and 960, and scrollX 480, the second
            // page is chosen. In the middle of a drag no child matches, and the method throws.
            if (child.getLeft() == pager.getScrollX()) {
                return (ViewGroup) child;
            }
        }
        throw new AssertionError("no page shown");
    }

    private TextView pageTextView() {
        return currentSlot().findViewById(R.id.page_text);
    }

    private String pageText() {
        try {
            return pageTextView().getText().toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /** A tap on the page at the given fraction of its width. */
    private void tapAt(float fraction) {
        ViewGroup slot = currentSlot();
        // With a slot 1000 wide, 0.9 gives x = 900 and y is always 100. Only the down event
        // carries a position; performClick carries none. In these tests 0.9 pages forward, 0.1
        // pages back and 0.5 brings up the menu.
        float x = slot.getWidth() * fraction;
        long now = SystemClock.uptimeMillis();
        slot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        slot.performClick();
        settle();
        waitForPage();
    }

    /** A finger drawn across the page from one fraction of its width to another. */
    private void swipe(float from, float to) {
        ViewPager pager = pager();
        // Drawn on the pager rather than the slot, so ViewPager's own drag handling turns the
        // page. Going from 0.9 to 0.1 moves forward, and going from 0.1 to 0.9 moves back.
        stroke(pager, pager.getWidth() * from, 100, pager.getWidth() * to, 100);
        settle();
        waitForPage();
    }

    /** A finger put down on the view at (x0, y0), drawn in ten steps to (x1, y1) and lifted. */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves with real timestamps about 10 ms apart look like a drag, not a jump. For x0 =
        // 900 and x1 = 100, step 3 lands at 900 + (-800) * 3 / 10 = 660.
        for (int i = 1; i <= 10; i++) {
            Waits.idle(10);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private void click(int id) {
        // Lets pending work finish first, so the view exists and is attached before it is clicked.
        idle();
        activity.findViewById(id).performClick();
        settle();
    }

    /** Runs the pager's and the drawer's animations frame by frame until they rest. */
    private void settle() {
        ViewPager pager = pager();
        DrawerLayout drawer = activity.findViewById(R.id.book_drawer);
        // 150 frames of 16 ms cover about 2.4 seconds. ViewPager and DrawerLayout advance their
        // settling scrolls only in computeScroll, so it is called by hand on each frame.
        for (int i = 0; i < 150; i++) {
            Waits.idle(16);
            pager.computeScroll();
            drawer.computeScroll();
        }
        idle();
    }

    private void idle() {
        Waits.idle(1000);
    }

    /** A book found by title through the stores' search, as the search screen finds it. */
    private static BookInfo findStoreBook(String title) throws Exception {
        StubServers.start();
        // StubServers must be running before the search. get(0) takes the first hit and throws
        // IndexOutOfBoundsException if nothing is found.
        return BookTestKit.search(title).get(0);
    }

    /** A book found by title through one store's search, as fetchBooks asks each store. */
    private static BookInfo findSiteBook(Class<? extends BaseSource> site, String title) throws Exception {
        StubServers.start();
        for (BaseSource source : BookManager.getInstance().stores) {
            // isInstance also matches subclasses, and the first matching store in the list is
            // used.
            if (site.isInstance(source)) {
                return BookTestKit.find(source, title);
            }
        }
        throw new AssertionError("no store " + site);
    }

    /** Imports a .txt book from external storage as the import page does. */
    public static BookInfo importTxtBook(String name, int chapters, int paragraphs) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= chapters; c++) {
            // Each chapter is a heading line followed by its paragraphs, one per line. For 3
            // chapters of 20 paragraphs that makes 63 lines. The tests match the prefixes of these
            // lines.
            sb.append("第").append(c).append("章 标题").append(c).append("\n");
            for (int p = 1; p <= paragraphs; p++) {
                sb.append("卷").append(c).append("段").append(p).append("，这是正文的内容。\n");
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The same name is reused across tests, so each call overwrites the file.
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        BookManager.getInstance().importFile(file);
        // Reads back the shelf's first item, which relies on the new import being the first item
        // on this test's shelf.
        return BookManager.getInstance().findBookById(BookManager.getInstance().getShelfItems().get(0).getId());
    }

    @Test
    public void localTxtBookOpensAndPagesOnIntoTheNextChapter() throws Exception {
        openReader(importTxtBook("book.txt", 3, 20));
        // All 20 short paragraphs of chapter 1 fit on its first page, so one forward tap must land
        // at the start of chapter 2.
        assertTrue(pageText(), pageText().startsWith("第1章 标题1\n卷1段1，"));
        assertTrue(pageText(), pageText().contains("卷1段20，"));

        tapAt(0.9f);
        assertTrue(pageText(), pageText().startsWith("第2章 标题2\n卷2段1，"));
    }

    @Test
    public void storeBookPagesByTapAndSwipeOnIntoTheNextChapter() throws Exception {
        openReader(findStoreBook("青灯夜话"));
        String first = pageText();
        assertTrue(first, first.startsWith("落霞山的雨总是来得没有预兆。"));
        tapAt(0.9f);
        String second = pageText();
        assertNotEquals(first, second);
        // A back tap and a backward swipe must return exactly to the earlier page's text, not
        // merely to a different page.
        tapAt(0.1f);
        assertEquals(first, pageText());
        swipe(0.9f, 0.1f);
        assertEquals(second, pageText());
        swipe(0.1f, 0.9f);
        assertEquals(first, pageText());

        // How many pages the first chapter takes depends on layout, so up to four more forward
        // taps are allowed to reach the second chapter's opening line.
        for (int i = 0; i < 4 && !pageText().trim().startsWith("第二天清早，雨停了。"); i++) {
            tapAt(0.9f);
        }
        assertTrue(pageText(), pageText().trim().startsWith("第二天清早，雨停了。"));
    }

    @Test
    public void contentsDrawerListsTheChaptersAndJumps() throws Exception {
        openReader(findStoreBook("青灯夜话"));
        // The middle tap shows the menu, which holds the contents button.
        tapAt(0.5f);
        click(R.id.book_btn_toc);
        DrawerLayout drawer = activity.findViewById(R.id.book_drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView toc = activity.findViewById(R.id.toc_recycler);
        assertEquals(4, toc.getAdapter().getItemCount());
        // The third row is read by child index, which assumes the first rows of the list are laid
        // out from the top.
        TextView third = toc.getChildAt(2).findViewById(R.id.toc_item_title);
        assertEquals("第三章 旧信", third.getText().toString());

        toc.getChildAt(2).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(pageText(), pageText().startsWith("青灯亮起来的那一刻"));
    }

    @Test
    public void contentsDrawerLoadsMoreChaptersAtTheBottom() throws Exception {
        // 16 chapters, 2 a contents page on this site: opening loads the first 6 pages
        openReader(findSiteBook(Book630Source.class, "雪夜行舟"));
        RecyclerView toc = activity.findViewById(R.id.toc_recycler);
        // The contents load asynchronously, so the test waits for all of them before opening the
        // drawer.
        Waits.until(() -> toc.getAdapter().getItemCount() == 12);
        tapAt(0.5f);
        click(R.id.book_btn_toc);
        idle();
        assertEquals(12, toc.getAdapter().getItemCount());

        // a finger drawn up the list until its last row shows
        for (int i = 0; i < 5 && toc.getAdapter().getItemCount() == 12; i++) {
            stroke(toc, 50, toc.getHeight() * 0.9f, 50, toc.getHeight() * 0.1f);
            settle();
            Waits.until(() -> toc.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        }
        Waits.until(() -> toc.getAdapter().getItemCount() == 16);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is first scrolled to the last row.
        toc.scrollToPosition(15);
        idle();
        TextView last = toc.findViewHolderForAdapterPosition(15).itemView.findViewById(R.id.toc_item_title);
        assertEquals("第十六章 灯笼", last.getText().toString());
    }

    @Test
    public void menuChangesFontThemeBrightnessAndChapter() throws Exception {
        openReader(importTxtBook("book.txt", 3, 20));
        tapAt(0.5f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_tool_pad).getVisibility());
        click(R.id.book_btn_options);

        // One step up and then two down leaves the font size at size - 1. The text size in pixels
        // is compared with the value taken before any change.
        int size = BookManager.getInstance().getFontSize();
        float px = pageTextView().getTextSize();
        click(R.id.book_font_up);
        assertEquals(size + 1, BookManager.getInstance().getFontSize());
        assertTrue(pageTextView().getTextSize() > px);
        click(R.id.book_font_down);
        click(R.id.book_font_down);
        assertEquals(size - 1, BookManager.getInstance().getFontSize());
        assertTrue(pageTextView().getTextSize() < px);

        ViewGroup themes = activity.findViewById(R.id.book_themes_bar);
        for (int i = 0; i < themes.getChildCount(); i++) {
            // Theme buttons are told apart by the theme object in their tag, and every button
            // tagged with a DarkTheme is clicked.
            if (themes.getChildAt(i).getTag() instanceof DarkTheme) {
                themes.getChildAt(i).performClick();
            }
        }
        settle();
        int darkBg = activity.getResources().getColor(R.color.dark_window_bg);
        // The page colour is read from the text view's parent, whose background must be a
        // ColorDrawable.
        assertEquals(darkBg, ((ColorDrawable) ((View) pageTextView().getParent()).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.dark_text), pageTextView().getCurrentTextColor());

        SeekBar brightness = activity.findViewById(R.id.book_brightness_seek);
        int level = brightness.getProgress();
        click(R.id.book_brightness_up);
        assertEquals(level + 5, BookManager.getInstance().getBrightness());
        // One up-step adds 5 and maps onto the window as level / 255. For example, 100 becomes
        // 105, which gives about 0.412.
        assertEquals((level + 5) / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        click(R.id.book_btn_options);
        SeekBar chapters = activity.findViewById(R.id.book_progress_seek);
        chapters.setProgress(2);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called through
        // the shadow. Progress 2 is the third chapter, counting from zero.
        shadowOf(chapters).getOnSeekBarChangeListener().onStopTrackingTouch(chapters);
        settle();
        assertTrue(pageText(), pageText().startsWith("第3章"));
        click(R.id.book_progress_backward);
        assertTrue(pageText(), pageText().startsWith("第2章"));
        click(R.id.book_progress_forward);
        assertTrue(pageText(), pageText().startsWith("第3章"));
    }

    @Test
    public void batteryChangeRedrawsTheBarAtTheNewLevel() throws Exception {
        openReader(importTxtBook("book.txt", 1, 5));
        BatteryProgressView bar = activity.findViewById(R.id.book_page_battery_progress);
        // Clears the flag, so wasInvalidated reports only a redraw that the broadcast caused.
        shadowOf(bar).clearWasInvalidated();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        assertEquals("30%", ((TextView) activity.findViewById(R.id.book_page_battery_label)).getText().toString());
        assertEquals(0.3f, bar.percent, 0.001f);
        assertTrue(shadowOf(bar).wasInvalidated());
    }

    @Test
    public void readingPositionIsKeptWhenTheReaderClosesAndOpensAgain() throws Exception {
        // 100 paragraphs per chapter make chapter 1 span several pages, so the second page is a
        // position inside a chapter, not a chapter start.
        BookInfo book = importTxtBook("book.txt", 3, 100);
        openReader(book);
        tapAt(0.9f);
        String second = pageText();
        tapAt(0.5f);
        activity.findViewById(R.id.book_btn_back).performClick();
        idle();
        // The back button must remove the reader's views from the screen.
        assertNull(activity.findViewById(R.id.book_page_frame));

        // A new tab opens the same book, so the page it shows can only come from the position that
        // was kept.
        addTab();
        openReader(book);
        assertEquals(second, pageText());
    }
}
