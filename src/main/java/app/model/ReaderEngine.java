/*
 * Abstract reader that walks a book as Segments, leaving subclasses to open and release it, move
 * between segments, load chapters and report progress. It holds the book and a listener set. Its
 * notify methods pass a Runnable to AppUtils.runOnMainThread, and each listener is called inside
 * that Runnable with its own catch, so one failing listener does not stop the others. It also
 * offers helpers that find line bounds in a body string, treating each '\r' and '\n' as a break.
 */
package app.model;

import app.util.AppUtils;
import app.util.Logger;

import java.util.HashSet;
import java.util.Set;

public abstract class ReaderEngine {

    public interface Listener {
        void onStart(ReaderEngine engine);
        void onMessage(ReaderEngine engine, String message);
        void onChapterLoaded(ReaderEngine engine, Chapter chapter);
        void onEnd(ReaderEngine engine);
    }

    /**
     * Being a HashSet, registering the same listener twice keeps one entry, and the order of
     * callbacks is not defined.
     */
    public        Set<Listener>  listeners = new HashSet<>();
    public        BookInfo        book;

    public abstract boolean    isReadable(Segment seg);
    public abstract void       open();
    public abstract void       release();
    public abstract Segment    getPrevSegment(Segment ref);
    public abstract Segment    getNextSegment(Segment ref);
    public abstract Segment    getCurrent();
    public abstract void       setCurrent(Segment seg);
    public abstract int        getChapterCount();
    public abstract Chapter    getChapter(int index);
    public abstract float      getProgressRatio(Segment ref);
    public abstract boolean    isSegmentLoaded(Segment seg);

    /**
     * Registers through addListener, so a null listener is accepted and simply not stored.
     */
    public ReaderEngine(BookInfo book, Listener listener) {
        this.book = book;

        addListener(listener);
    }

    public BookInfo     getBook() {
        return book;
    }

    public void         addListener(Listener listener) {
        if ( listener == null ) return;

        listeners.add(listener);
    }

    public void         removeListener(Listener listener) {
        try {
            listeners.remove(listener);
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    /* returns {from, to} of the next line starting at or after start, or null */
    public int[]    findLineForward(final String body, int start) {
        // Returns the line bounds as from inclusive and to exclusive. For start above 0, it steps
        // ahead until it sits on a non-break character right after a break, so a start inside a
        // line skips to the next line. At 0 it only skips leading breaks. Example: body "ab\ncd"
        // with start 1 moves to 3 and gives {3,5}; start 0 gives {0,2}.
        Logger.logDebug("in: " + start);

        if ( start >= body.length() )
            return null;

        // A negative start is clamped to 0, which takes the branch that keeps a line beginning at
        // index 0.
        if ( start < 0 )
            start = 0;

        if ( start > 0 ) {
            while (start < body.length() && (isLineBreak(body, start) || !isLineBreak(body, (start - 1))))
                ++start;
        } else {
            while (start < body.length() && isLineBreak(body, start))
                ++start;
        }

        // Reached when only breaks remain after start, or the body ends before another line
        // begins.
        if ( start >= body.length() )
            return null;

        Logger.logDebug(String.format("begin: %s / %s", start, body.length()));

        if ( start >= body.length() )
            return null;

        // end begins one past start because start already sits on a non-break character, so a
        // found line has at least one character.
        int end = start + 1;
        while ( end < body.length() && !isLineBreak(body, end) )
            ++end;

        Logger.logDebug(String.format("end: %s / %s", start, end));

        if ( end <= start )
            return null;

        Logger.logDebug(String.format("out: %s - %s", start, end));

        return new int[] { start, end };
    }

    /* returns {from, to} of the line ending before start, or null */
    public int[]    findLineBackward(final String body, int start) {
        // Returns {from, to} of the nearest non-empty line that ends before the line holding
        // start. A start at or past the end takes the last line itself. Example: body "ab\ncd"
        // with start 4 gives {0,2}, while start 5 gives {3,5}.
        Logger.logDebug("in: " + start);

        if ( start <= 0 )
            return null;

        if ( start >= body.length() )
            start = body.length();
        else {
            // Moves back to the break that opens start's own line. On the first line no break
            // exists, start reaches 0 and the method returns null.
            while (start > 0 && !isLineBreak(body, start))
                --start;
        }

        if ( start <= 0 )
            return null;

        // Steps over runs of breaks, such as "\r\n" or blank lines, so start becomes the exclusive
        // end of the previous non-empty line.
        while (start > 0 && isLineBreak(body, (start - 1)))
            --start;

        if ( start <= 0 )
            return null;

        int end = start - 1;
        // Walks back to the first character after the preceding break, or to 0 when the line is
        // the first.
        while (end > 0 && !isLineBreak(body, (end - 1)))
            --end;

        return new int[] { end, start };
    }

    /**
     * A null body or an index out of range counts as no break, which lets callers probe start - 1
     * and end - 1 without checking bounds first.
     */
    public boolean  isLineBreak(final String body, int index) {
        return body != null && index >= 0 && index < body.length() &&
               (body.charAt(index) == '\r' || body.charAt(index) == '\n');
    }

    public void     notifyMessage(final String msg) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for ( Listener listener : listeners ) {
                    if ( listener == null ) continue;

                    try {
                        listener.onMessage(ReaderEngine.this, msg);
                    } catch (Throwable t) {
                        Logger.logError(t);
                    }
                }
            }
        });
    }

    public void     notifyReady() {
        // Delivers onStart to every listener.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The outer catch logs a failure while iterating the set itself, apart from the
                // per-listener catch inside.
                try {
                    for (Listener listener : listeners) {
                        if (listener == null) continue;

                        try {
                            listener.onStart(ReaderEngine.this);
                        } catch (Throwable t) {
                            Logger.logError(t);
                        }
                    }
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        });
    }

    public void     notifyReset() {
        // Delivers onEnd to every listener.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Listener listener : listeners) {
                        if (listener == null) continue;

                        try {
                            listener.onEnd(ReaderEngine.this);
                        } catch (Throwable t) {
                            Logger.logError(t);
                        }
                    }
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        });
    }

    public void     notifyChapterLoaded(final Chapter ch) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Listener listener : listeners) {
                        if (listener == null) continue;

                        try {
                            listener.onChapterLoaded(ReaderEngine.this, ch);
                        } catch (Throwable t) {
                            Logger.logError(t);
                        }
                    }
                } catch (Throwable t) {
                    Logger.logError(t);
                }
            }
        });
    }
}
