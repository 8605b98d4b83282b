/*
 * Exercises BookManager's network side against the servers StubServers starts: featured and top
 * lists with their file caches, hot keywords, search across sources, a found book's detail and
 * cover, and paging a found book through its ReaderEngine. Each test starts the servers and then
 * gets a fresh manager by clearing BookManager.instance. Answers arrive through callbacks, so
 * every check first polls with Waits.until. Each network source is paired by index with one
 * catalogue file, whose "title:", "author:" and "intro:" lines and "## " headings supply the
 * expected values.
 */
package app.theme;

import static app.theme.BookTestKit.find;
import static app.theme.BookTestKit.open;
import static app.theme.BookTestKit.page;
import static app.theme.BookTestKit.search;
import static app.theme.BookTestKit.TITLES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.book.kanbang.BaseSource;
import app.book.kanbang.LocalFileSource;
import app.model.BookInfo;
import app.model.BookSource;
import app.model.ExpiringBookList;
import app.model.ReaderEngine;
import app.model.Segment;
import app.util.AppUtils;
import app.util.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServers;
import stub.Waits;

/** The network jobs of the novel reader, against the stand-in book sites. */
@RunWith(RobolectricTestRunner.class)
public class BookSitesTest {

    private BookManager manager;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        BookManager.instance = null;
        manager = BookManager.getInstance();
    }

    /** The four network sources, in the manager's order. */
    private List<BaseSource> sites() {
        // A copy, so removeIf leaves manager.stores intact; the order is kept so that index i
        // matches bookText(i).
        List<BaseSource> sites = new ArrayList<>(manager.stores);
        sites.removeIf(s -> s instanceof LocalFileSource);
        assertEquals(4, sites.size());
        return sites;
    }

    private static Set<String> titles(List<BookInfo> books) {
        Set<String> titles = new HashSet<>();
        for (BookInfo book : books) {
            titles.add(book.getTitle());
        }
        return titles;
    }

    /** A book of the stand-ins' catalogue, one for each source so that their stored copies stay apart. */
    private static String bookText(int site) throws Exception {
        // Site index 0 reads 1001.txt, and index 3 reads 1004.txt.
        return new String(Files.readAllBytes(new File(StubServers.dataDir(), "books/100" + (site + 1) + ".txt").toPath()),
                StandardCharsets.UTF_8);
    }

    private static String field(String bookText, String name) {
        // Gives the text after the first "name: " up to the end of its line: "author: X\n…" gives
        // X. It throws ArrayIndexOutOfBoundsException if the field is absent.
        return bookText.split(name + ": ")[1].split("\n")[0];
    }

    @Test
    public void featuredAndTopListsComeFromEverySiteAndAreCached() throws Exception {
        File cache = new File(AppUtils.getAppContext().getFilesDir(), ".qrd");
        List<List<BookInfo>> featured = new ArrayList<>();
        List<List<BookInfo>> tops = new ArrayList<>();
        manager.fetchRandomBooks(featured::add);
        manager.fetchTops(tops::add);
        for (BaseSource site : sites()) {
            // Every site must write two cache files, named by kind plus the source name, such as
            // "tops." followed by getSourceName().
            for (String kind : new String[] {"recommended.", "tops."}) {
                File file = new File(cache, kind + site.getSourceName());
                Waits.until(file::isFile);
                // Each cache file is JSON read through ExpiringBookList. Its items must be
                // non-empty and hold only catalogue titles.
                List<BookInfo> items = new ExpiringBookList(new JSONObject(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))).getItems();
                assertTrue(kind + site.getSiteId(), TITLES.containsAll(titles(items)) && !items.isEmpty());
            }
        }
        Waits.until(() -> !featured.isEmpty() && !tops.isEmpty());
        // One callback per call, not one per site: each call's answers from all sites arrive
        // merged.
        assertEquals(1, featured.size());
        assertEquals(1, tops.size());

        // Asked again, both lists come from the caches: all five books, once each.
        manager.fetchRandomBooks(featured::add);
        manager.fetchTops(tops::add);
        Waits.until(() -> featured.size() == 2 && tops.size() == 2);
        // The cached featured list must hold all five catalogue titles, and its size of 5 rules
        // out duplicates; the top list need only be a subset.
        assertEquals(TITLES, titles(featured.get(1)));
        assertEquals(5, featured.get(1).size());
        assertTrue(TITLES.containsAll(titles(tops.get(1))));
    }

    @Test
    public void hotKeywordsAndSearchByTitleAndAuthorAcrossAllSites() throws Exception {
        List<BookSource> keywords = new ArrayList<>();
        manager.fetchItems(keywords::addAll);
        Waits.until(() -> !keywords.isEmpty());
        assertEquals("剑出青萍", keywords.get(0).getKey());

        // Each row is a keyword followed by the titles it must find; the second row's keyword must
        // find two books.
        for (String[] search : new String[][] {{"青灯", "青灯夜话"}, {"苏慕白", "剑出青萍", "雪夜行舟"}}) {
            List<BookInfo> found = search(search[0]);
            assertEquals(new HashSet<>(Arrays.asList(search).subList(1, search.length)), titles(found));
            // The size check as well as the title set means a book found twice would fail.
            assertEquals(search.length - 1, found.size());
        }
    }

    @Test
    public void detailOfAFoundBookBringsCoverAuthorAndDescription() throws Exception {
        List<BaseSource> sites = sites();
        for (int i = 0; i < sites.size(); i++) {
            BaseSource site = sites.get(i);
            String text = bookText(i);
            // Each site is asked for the title of its own catalogue file.
            BookInfo book = find(site, field(text, "title"));
            List<BookInfo> infos = new ArrayList<>();
            List<Bitmap> covers = new ArrayList<>();
            manager.loadCover(book, new BookManager.CoverListener() {
                @Override
                public void onInfoLoaded(BookInfo info) {
                    infos.add(info);
                }

                @Override
                public void onCoverLoaded(BookInfo info, Bitmap bmp) {
                    covers.add(bmp);
                }
            });
            // Both the detail and the cover callback must fire before the checks.
            Waits.until(() -> !infos.isEmpty() && !covers.isEmpty());
            BookInfo info = infos.get(0);
            assertEquals(field(text, "author"), info.getAuthor());
            // The cover URL must end with the file number of the site's own book, such as
            // /cover/1002.png for index 1.
            assertTrue(info.getCover().endsWith("/cover/100" + (i + 1) + ".png"));
            // The three text fields are joined, so the intro may sit in any of them.
            String desc = info.getDesc() + info.getSummary() + info.getRichDesc();
            assertTrue(site.getSiteId() + ": " + desc, desc.contains(field(text, "intro")));
        }
    }

    @Test
    public void readerOfAFoundBookPagesAndKeepsThePosition() throws Exception {
        List<BaseSource> sites = sites();
        for (int i = 0; i < sites.size(); i++) {
            BaseSource site = sites.get(i);
            String text = bookText(i);
            BookInfo book = find(site, field(text, "title"));
            // The info page fetches the detail before the reader opens, as the app does.
            boolean[] detail = new boolean[1];
            manager.openBook(book, info -> detail[0] = true);
            Waits.until(() -> detail[0]);

            // A ReaderEngine is expected for every site once the detail has loaded.
            ReaderEngine engine = manager.openReader(book, null);
            assertNotNull(site.getSiteId(), engine);
            open(engine);
            assertTrue(StringUtils.hasText(engine.getChapter(0).getTitle()));

            // Reading starts at chapter 0.
            Segment first = page(engine, new Segment(2, 0, 0, 0, null));
            Segment second = page(engine, first.nextOf(0));
            assertTrue(site.getSiteId() + ": " + second.body, text.contains(second.body));
            // Paging from second.withSize(0) must give back exactly the first page's text.
            assertEquals(site.getSiteId(), first.body, page(engine, second.withSize(0)).body);
            engine.setCurrent(second);
            // The rest of the table of contents follows page by page, up to the last chapter.
            String last = text.substring(text.lastIndexOf("## ") + 3).split("\n")[0];
            Waits.until(() -> last.equals(engine.getChapter(engine.getChapterCount() - 1).getTitle()));

            // The saved position leads back to the same page.
            assertEquals(site.getSiteId(), second.body, page(engine, engine.getCurrent()).body);
        }
    }

    @Test
    public void anEmptySearchAndAFailingSiteStillAnswer() throws Exception {
        // search waits for onFinished, so a keyword with no hits still returns, with an empty
        // list.
        assertTrue(search("无此书").isEmpty());

        // A book page the site answers with 404: the detail listener still hears, with the book as
        // it was.
        BookInfo gone = new BookInfo();
        gone.setTitle("失踪的书");
        gone.setMainUrl("002", "http://m.630book.cc/book_9999/");
        List<BookInfo> heard = new ArrayList<>();
        manager.openBook(gone, heard::add);
        Waits.until(() -> !heard.isEmpty());
        assertEquals("失踪的书", heard.get(0).getTitle());
        // The author stays null, since nothing was read from the failed page.
        assertNull(heard.get(0).getAuthor());
    }
}
