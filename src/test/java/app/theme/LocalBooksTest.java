/*
 * Covers books read from local files. A generated text with a preface, two headings and an
 * afterword is written in GBK and in UTF-8, imported, split into chapters and paged through a
 * ReaderEngine, and its reading position must survive a new BookManager. Other tests cover a file
 * with no headings, an empty file, and a shelf whose additions, removals and order must persist
 * across a manager rebuilt by clearing BookManager.instance. The newest import is read as the
 * first shelf item.
 */
package app.theme;

import static app.theme.BookTestKit.open;
import static app.theme.BookTestKit.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.model.BookInfo;
import app.model.BookShelfItem;
import app.model.ReaderEngine;
import app.model.Segment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalBooksTest {

    private BookManager manager;

    @Before
    public void setUp() {
        BookManager.instance = null;
        manager = BookManager.getInstance();
    }

    /** A book with text before its first heading and a first chapter longer than two pages. */
    private static String bookText() {
        // Lines end in \r\n, and the second heading is indented by two spaces; the expected title
        // list shows the indent trimmed and the heading still recognised.
        StringBuilder sb = new StringBuilder("这是作者写在前面的话。\r\n第一章 山雨欲来\r\n");
        for (int i = 0; i < 80; i++) {
            sb.append("第").append(i).append("段，山雨欲来风满楼，江上的船都靠了岸。\r\n");
        }
        sb.append("  第二章 风起\r\n风起于青萍之末。\r\n后记\r\n写完了。\r\n");
        return sb.toString();
    }

    private static File writeBook(String name, String charset) throws Exception {
        // Books go into a books folder under external storage, which mkdirs creates if missing.
        File file = new File(Environment.getExternalStorageDirectory(), "books/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bookText().getBytes(Charset.forName(charset)));
        }
        return file;
    }

    private static List<String> titles(ReaderEngine engine) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < engine.getChapterCount(); i++) {
            titles.add(engine.getChapter(i).getTitle());
        }
        return titles;
    }

    @Test
    public void importedTxtIsSplitAtHeadingsPagedAndKeepsItsPosition() throws Exception {
        // Runs from the first heading up to the indented second one, \r\n line ends included, so
        // the page bodies can be checked against the raw text.
        String chapterOne = bookText().substring(bookText().indexOf("第一章"), bookText().indexOf("  第二章"));
        for (String charset : new String[] {"GBK", "UTF-8"}) {
            // Fetched again on each pass, because the end of the loop clears the singleton.
            manager = BookManager.getInstance();
            File file = writeBook(charset + "书.txt", charset);
            manager.importFile(file);
            assertTrue(manager.isBookFileOnShelf(file));
            BookInfo info = manager.getShelfItems().get(0).getBook();
            // The title is the file name without its .txt extension.
            assertEquals(charset + "书", info.getTitle());

            ReaderEngine engine = manager.openReader(info, null);
            open(engine);
            // Four chapters: the text before the first heading, the two headings with the indent
            // trimmed, and the afterword.
            assertEquals(Arrays.asList("卷首", "第一章 山雨欲来", "第二章 风起", "后记"), titles(engine));

            // Forward twice from the chapter start, then back from the second page.
            Segment first = page(engine, new Segment(2, 1, 0, 0, null));
            Segment second = page(engine, first.nextOf(0));
            assertEquals(1000, first.body.length());
            // The first page is exactly 1000 characters. Together with the second page it must
            // equal the start of chapter one with the same length, so no text is dropped or
            // repeated between pages.
            assertEquals(chapterOne.substring(0, 1000 + second.body.length()), first.body + second.body);
            assertEquals(first.body, page(engine, second.withSize(0)).body);
            engine.setCurrent(second);

            // A new manager, as after a restart, reopens the book where reading stopped.
            BookManager.instance = null;
            ReaderEngine again = BookManager.getInstance().openReader(info, null);
            open(again);
            Segment current = again.getCurrent();
            // The reopened position is in chapter index 1, the first real chapter, and it pages to
            // the same text as before.
            assertEquals(1, current.chapter);
            assertEquals(second.body, page(again, current).body);
        }
    }

    /** An empty file has no chapter, which the reader answers with its "no content" toast. */
    @Test
    public void aFileWithoutHeadingsIsOneChapterAndAnEmptyFileNone() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "短文.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("没有标题的短文。\n只有两行。\n".getBytes(Charset.forName("GBK")));
        }
        manager.importFile(file);
        ReaderEngine engine = manager.openReader(manager.getShelfItems().get(0).getBook(), null);
        open(engine);
        assertEquals(Arrays.asList("正文"), titles(engine));
        // With no heading, the whole file becomes a single chapter, and its body keeps the \n line
        // ends.
        assertEquals("没有标题的短文。\n只有两行。\n", page(engine, new Segment(2, 0, 0, 0, null)).body);

        File empty = new File(Environment.getExternalStorageDirectory(), "空白.txt");
        // A zero-byte file.
        empty.createNewFile();
        manager.importFile(empty);
        ReaderEngine none = manager.openReader(manager.getShelfItems().get(0).getBook(), null);
        // open still reports ready exactly once, and the engine has no chapters.
        assertEquals(1, open(none).ready);
        assertEquals(0, none.getChapterCount());
    }

    @Test
    public void shelfAddRemoveAndOrderSurviveARestart() {
        for (String id : new String[] {"a", "b", "c"}) {
            BookInfo book = new BookInfo();
            book.setId(id);
            book.setTitle("书" + id);
            manager.addToShelf(book);
        }
        manager.removeFromShelf("b");
        List<BookShelfItem> items = manager.getShelfItems();
        // After "b" is removed, "c", the last one added, comes first on the shelf.
        assertEquals("c", items.get(0).getId());
        // Dragging a book to the front saves the new order.
        manager.replaceShelf(Arrays.asList(items.get(1), items.get(0)));

        BookManager.instance = null;
        List<BookShelfItem> kept = BookManager.getInstance().getShelfItems();
        assertEquals(2, kept.size());
        // Both the saved order and the titles are kept: "a" now comes first, still with its title.
        assertEquals("a", kept.get(0).getId());
        assertEquals("书a", kept.get(0).getTitle());
        assertEquals("c", kept.get(1).getId());
        assertFalse(BookManager.getInstance().isOnShelf("b"));
    }
}
