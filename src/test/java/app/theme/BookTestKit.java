package app.theme;

import static org.junit.Assert.assertTrue;

import app.model.Chapter;
import app.model.ReaderEngine;
import app.model.Segment;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waiting on the reader's main-thread callbacks, as the reading screen does. */
final class BookTestKit {

    private BookTestKit() {
    }

    /** Runs the main looper until cond holds, for at most 20 s. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out: " + what, cond.getAsBoolean());
    }

    /** Records the engine's callbacks. */
    static class Events implements ReaderEngine.Listener {
        volatile int ready;
        volatile int errors;

        @Override
        public void onStart(ReaderEngine engine) {
            ready++;
        }

        @Override
        public void onMessage(ReaderEngine engine, String message) {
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
    static Events open(ReaderEngine engine) throws InterruptedException {
        Events events = new Events();
        engine.addListener(events);
        engine.open();
        waitFor("engine ready", () -> events.ready > 0 || events.errors > 0);
        return events;
    }

    /** Asks for a page of 1000 characters the way the page view does, waiting for the text. */
    static Segment page(ReaderEngine engine, Segment from) throws InterruptedException {
        Segment[] out = new Segment[1];
        from.size = 1000;
        waitFor("page of " + from, () -> (out[0] = engine.getNextSegment(from)) != null);
        return out[0];
    }
}
