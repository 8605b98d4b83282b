/*
 * Turns BookManager's and ReaderEngine's callback APIs into blocking calls for the tests. Each
 * helper starts a request, collects the answer in a local array or list, and polls with
 * Waits.until. search merges fetchBooks batches until onFinished; find takes one source's first
 * hit; open waits for the engine's start or a message; page polls getNextSegment until text comes
 * back.
 */
package app.theme;

import static org.junit.Assert.assertFalse;

import app.book.kanbang.BaseSource;
import app.model.BookInfo;
import app.model.Chapter;
import app.model.ReaderEngine;
import app.model.Segment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.Waits;

/** Books found on the stand-in sites and read through the reader engine, as the reading screens do. */
public final class BookTestKit {

    /** The titles of the stand-in sites' catalogue (stubs/data/books). */
    static final Set<String> TITLES = new HashSet<>(Arrays.asList("青灯夜话", "长河落日", "剑出青萍", "星港旧事", "雪夜行舟"));

    private BookTestKit() {
    }

    /** Records the engine's callbacks. */
    static class Events implements ReaderEngine.Listener {
        /**
         * The fields are volatile because the callbacks may run on another thread while
         * Waits.until reads them. They are counts rather than flags, so a test can check that
         * onStart fired exactly once.
         */
        volatile int ready;
        volatile int errors;

        @Override
        public void onStart(ReaderEngine engine) {
            ready++;
        }

        @Override
        public void onMessage(ReaderEngine engine, String message) {
            // Any message is counted as an error.
            errors++;
        }

        @Override
        public void onChapterLoaded(ReaderEngine engine, Chapter chapter) {
        }

        @Override
        public void onEnd(ReaderEngine engine) {
        }
    }

    /** Opens the engine and waits until it announces its table of contents. */
    static Events open(ReaderEngine engine) {
        Events events = new Events();
        engine.addListener(events);
        engine.open();
        // Returns on either event, so a failed open ends the wait too; callers check the counts or
        // the engine themselves.
        Waits.until(() -> events.ready > 0 || events.errors > 0);
        return events;
    }

    /** Asks for a page of 1000 characters the way the page view does, waiting for the text. */
    static Segment page(ReaderEngine engine, Segment from) {
        Segment[] out = new Segment[1];
        // Changes the caller's segment: its size is set to 1000 before every request.
        from.size = 1000;
        // A null answer means the text is not ready, so the call is repeated; the assignment keeps
        // the segment that ended the wait.
        Waits.until(() -> (out[0] = engine.getNextSegment(from)) != null);
        return out[0];
    }

    /** The books all sources find, merged as the search page gets them, once the last source has answered. */
    public static List<BookInfo> search(String keyword) {
        List<BookInfo> found = new ArrayList<>();
        boolean[] finished = new boolean[1];
        BookManager.getInstance().fetchBooks(keyword, new BookManager.LoadCallback() {
            @Override
            public void onFinished() {
                finished[0] = true;
            }

            @Override
            public void onBatch(List<BookInfo> items) {
                found.addAll(items);
            }
        });
        // onFinished comes once every source has answered, the local one included.
        Waits.until(() -> finished[0]);
        return found;
    }

    /** A source's first hit for the keyword, asked as BookManager.fetchBooks asks it. */
    public static BookInfo find(BaseSource site, String keyword) {
        List<BookInfo> hits = new ArrayList<>();
        boolean[] done = new boolean[1];
        site.loadToc(keyword, (s, books) -> {
            hits.addAll(books);
            // done is set by the first callback, and that call's books are taken whole.
            done[0] = true;
        });
        Waits.until(() -> done[0]);
        // Fails with the site's id when it found nothing, instead of an IndexOutOfBoundsException
        // from get(0).
        assertFalse("no hit on " + site.getSiteId(), hits.isEmpty());
        return hits.get(0);
    }
}
