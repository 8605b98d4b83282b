/*
 * Serves plain text files on the device as books: a book's id is built from its file path, the
 * absolute path is stored in the book's info, and a reader pages through the file by byte offsets.
 * LocalReader opens the file with a ByteReader, then on a background thread loads a cached table
 * of contents or builds one by scanning for heading lines, and hands it to the main thread before
 * signalling ready. Text is read as LocalCursor segments holding a chapter index, a byte offset
 * and byte length inside that chapter, and the decoded body. Forward cursors read text after their
 * offset and backward cursors read text ending at it. FileChapter and TocList keep each chapter's
 * byte offset and byte count in JSON so the table can be saved and reloaded, and reading progress
 * is saved as a chapter index plus byte offset.
 */
package app.book.kanbang;

import androidx.annotation.NonNull;

import android.content.Context;
import android.os.Environment;

import app.theme.BookManager;
import app.model.BookInfo;
import app.model.Chapter;
import app.model.ChapterListRecord;
import app.model.ReadPosition;
import app.model.ReaderEngine;
import app.model.Segment;
import app.util.AppUtils;
import app.util.Converter;
import app.util.FileSource;
import app.util.LineReader;
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LocalFileSource extends BaseSource {
    /**
     * Marks ids made by getBookId; isFileBookId tests for this prefix, so changing it stops
     * earlier saved ids from being recognised as file books.
     */
    public static final String FILE_PREFIX = "< file>";

    public LocalFileSource(CacheStorage feed) {
        super(feed);
    }

    /**
     * Reads the absolute path that savePath stored under this source's name and the "path" key;
     * returns null for a null info or an empty path, so callers treat both as "no file".
     */
    private File readFilePath(BookInfo info) {
        if (info == null) return null;

        String path = info.readString(getSourceName(), "path", null);
        if (!StringUtils.isNotEmpty(path)) return null;

        return new File(path);
    }

    /**
     * Stores the absolute path, so readFilePath later gives the same file whatever the working
     * directory is.
     */
    private void savePath(BookInfo info, File file) {
        if (info == null) return;
        if (file == null) return;

        info.writeValue(this.getSourceName(),"path", file.getAbsolutePath());
    }

    /**
     * Rebuilds a saved table of contents for the book id; a missing stored object gives null,
     * which makes loadOrParseToc fall back to parsing the file.
     */
    private TocList findToc(String bookId) {
        return this.loadTocObject(bookId, new Converter<TocList>() {
            @Override
            public TocList convert(JSONObject source) {
                return source != null ? new TocList(source) : null;
            }
        });
    }

    @Override
    public String getSourceName() {
        return "000";
    }

    @Override
    public String getSiteId() {
        return null;
    }

    @Override
    public int getCacheVersion() {
        return 100;
    }

    @Override
    public void loadToc(String link, BookListCallback callback) {
        // Local files have no remote list, so the callback always gets null.
        deliverBookList(callback, null);
    }

    @Override
    public void loadDetail(BookInfo info, final BookManager.BookListener listener) {
    }

    @Override
    public boolean fetchDetail(BookInfo info, BookManager.BookListener listener) {
        // Returning false reports that no detail fetch was started for a local file.
        return false;
    }

    @Override
    public boolean isReadableBook(BookInfo info) {
        // A book is readable only when a path is stored and it names a regular file; a directory
        // or a deleted file gives false, and any exception is logged and gives false.
        if (info == null) return false;

        try {
            File file = readFilePath(info);
            if (file == null) return false;
            return file.isFile();
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    @Override
    public boolean isBookValid(BookInfo info) {
        // Always false here; readability of local books is decided by isReadableBook instead.
        return false;
    }

    @Override
    public void requestPages(TocCallback callback) {
        // No page list exists for local files, so null is delivered.
        deliverPages(callback, null);
    }

    @Override
    public void requestKeywords(KeywordsCallback callback) {

    }

    @Override
    public void requestSearch(BookManager.ItemsListener callback) {

    }

    @Override
    public ReaderEngine newReader(BookInfo info, ReaderEngine.Listener listener) {
        // Returns null rather than a reader when the path is missing or no longer a regular file,
        // so callers must handle a null reader.
        File file = readFilePath(info);
        if (file == null) return null;
        if (!file.isFile()) {
            Logger.error("file does NOT exist: " + file.getAbsolutePath());
            return null;
        }
        return new LocalReader(info, listener);
    }

    /**
     * Builds the id from the path relative to the external storage root, e.g.
     * "/storage/emulated/0/books/a.txt" under root "/storage/emulated/0/" gives FILE_PREFIX +
     * "books/a.txt". A path outside that root keeps its absolute form. A null file, or a path
     * equal to the root plus nothing, gives null.
     */
    public String getBookId(File file) {
        try {
            if (file == null) {
                Logger.debug("bad file");
                return null;
            }

            String path = file.getAbsolutePath();

            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            if (path.startsWith(root)) {
                path = path.substring(root.length());
                if (!StringUtils.isNotEmpty(path)) {
                    Logger.debug("bad path.2");
                    return null;
                }
            }

            return FILE_PREFIX + path;
        } catch (Throwable e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * @return null or book info
     */
    public BookInfo openBookInfo(File file) {
        try {
            // The id is derived from the path, so opening the same file twice finds the same
            // stored book instead of creating a duplicate.
            String bookId = getBookId(file);
            if (!StringUtils.isNotEmpty(bookId)) {
                Logger.error("get book id failed: " + file);
                return null;
            }

            // An existing record is returned as is; its stored path and title are not updated
            // here.
            BookInfo info = this.getBookById(bookId);
            if (info != null) {
                Logger.debug("loaded: " + info);
                return info;
            }

            info = new BookInfo();
            info.setId(bookId);
            // The title is the first element that splitFileName returns for the file name.
            info.setTitle(StringUtils.splitFileName(file.getName())[0]);
            // The path must be saved before loadBookInfo so the stored record already knows which
            // file it belongs to.
            this.savePath(info, file);
            this.loadBookInfo(info);
            Logger.debug("created: " + info);
            return info;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Checks only the id's prefix, not whether the file still exists; use isReadableBook for that.
     */
    public boolean isFileBookId(String id) {
        try {
            if (!StringUtils.isNotEmpty(id)) return false;
            return id.startsWith(FILE_PREFIX);
        } catch (Throwable e) {
            Logger.error(e);
        }
        return false;
    }

    public boolean isFileBook(BookInfo info) {
        try {
            if (info == null) return false;
            return isFileBookId(info.getId());
        } catch (Throwable e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * Parses the table of contents on a new thread so a later open can load it from cache. The
     * throwaway reader has no listener and its result is not kept in memory; parseChapters saves
     * the table itself.
     */
    public void preloadToc(BookInfo info) {
        try {
            if (info == null) {
                Logger.error("bad info");
                return;
            }

            // The reader is built on the calling thread, so readFilePath runs before the thread
            // starts.
            final LocalReader reader = new LocalReader(info, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        reader.parseChapters();
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }).start();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Reader for one local book. Nothing works until open() has created the ByteReader and the
     * background thread has stored a table of contents; before that isReady is false and paging
     * calls return null or false.
     */
    public class LocalReader extends ReaderEngine {
        /**
         * Stays null when the book info has no stored path, which makes isFileAvailable fail and
         * open do nothing.
         */
        public FileSource file;
        /**
         * Created in open(); holds the RandomAccessFile used for all text reads.
         */
        public ByteReader reader;
        /**
         * Assigned only on the main thread by storeToc after loading or parsing finishes.
         */
        public TocList toc;

        public LocalReader(BookInfo info, Listener listener) {
            super(info, listener);
            File file = LocalFileSource.this.readFilePath(info);
            if (file == null) {
                Logger.error("no file in book info: " + info);
                return;
            }

            this.file = new FileSource(file);
        }

        @Override
        public void open() {
            try {
                // Returns before creating the byte reader when the file cannot be used, so later
                // calls see isReady false.
                if (!isFileAvailable()) return;
                this.reader = new ByteReader(this.file);
                // The table of contents is filled in later on another thread; the listener learns
                // of it through notifyReady.
                this.startInitThread();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public void release() {
            // do nothing
        }

        @Override
        public Segment getCurrent() {
            try {
                // Reads back what setCurrent saved: a chapter index and a byte offset within that
                // chapter.
                ReadPosition position = LocalFileSource.this.loadProgress(this.getBook().getId());
                if (position == null) {
                    Logger.debug("no data");
                    return null;
                }
                int chapterIndex = position.getChapterIndex();
                FileChapter chapter = this.chapterAt(chapterIndex);
                if (chapter == null) {
                    int count = this.getChapterCount();
                    Logger.error(String.format("bad chapter: %s/%s", chapterIndex, count));
                    return null;
                }
                long offset = position.getChapterOffset();
                // The offset must lie in [0, byteCount) of the chapter; a saved position past the
                // chapter's end, e.g. after the table was rebuilt, returns null instead of a
                // cursor.
                if (offset < 0 || offset >= chapter.readByteCount()) {
                    Logger.error(String.format("bad offset: %s/%s", offset, chapter.readByteCount()));
                    return null;
                }
                // Builds a forward cursor with byte length 1000 and no body; the text is read
                // later through getNextSegment.
                LocalCursor seg = new LocalCursor(
                        this.file.getCharset(), 2, chapterIndex, offset, 1000, null);
                Logger.debug("out: " + seg);
                return seg;
            } catch (Throwable e) {
                Logger.error(e);
            }

            return null;
        }

        @Override
        public int getChapterCount() {
            // Zero until the table of contents has been stored, which callers can use as a "not
            // ready" signal.
            return this.toc != null ? this.toc.getChapterCount() : 0;
        }

        @Override
        public Chapter getChapter(int index) {
            return this.chapterAt(index);
        }

        @Override
        public float getProgressRatio(Segment segment) {
            try {
                // Returns -1 for segments that are not local cursors or whose chapter is missing,
                // and 0 if an exception occurs.
                if (!(segment instanceof LocalCursor)) return -1.0f;
                LocalCursor cursor = (LocalCursor)segment;
                FileChapter chapter = this.chapterAt(cursor.chapter);
                if (chapter == null) {
                    Logger.error("bad chapter: " + cursor.chapter);
                    return -1.0f;
                }

                // The absolute position is the chapter's byte offset plus the cursor's offset
                // inside the chapter, e.g. 5000 + 200 = 5200.
                long pos = chapter.readByteOffset() + cursor.byteOffset;

                File file = LocalFileSource.this.readFilePath(this.getBook());
                if (file == null) {
                    Logger.error("no file");
                    return -1.0f;
                }
                long total = file.length();

                Logger.debug(String.format("offset: %s + %s = %s, total: %s",
                        chapter.readByteOffset(), cursor.byteOffset, pos, total));

                // The ratio uses the file's current length; with 5200 of 20000 bytes this gives
                // 0.26.
                return (float) pos / total;
            } catch (Throwable e) {
                Logger.error(e);
            }

            return 0;
        }

        @Override
        public boolean isSegmentLoaded(Segment segment) {
            try {
                if (!isReady()) return false;

                if (!(segment instanceof LocalCursor)) return false;

                if (!segment.hasContent()) return false;

                // A cursor counts as loaded if it has content and is past the very start of the
                // book: any chapter after the first, or the first chapter with a non-zero byte
                // offset.
                if (segment.chapter < 0 || segment.chapter >= this.getChapterCount()) {
                    Logger.error("bad chapter");
                    return false;
                } else if (segment.chapter > 0) {
                    return true;
                } else {
                    LocalCursor cursor = (LocalCursor) segment;
                    return cursor.byteOffset != 0;
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
            return false;
        }

        @Override
        public boolean isReadable(Segment segment) {
            try {
                if (!isReady()) return false;

                if (!(segment instanceof LocalCursor)) return false;

                if (!segment.hasContent()) return false;

                FileChapter chapter = this.chapterAt(segment.chapter);
                if (chapter == null) return false;

                // Any chapter but the last is treated as readable without checking the offset.
                if (segment.chapter < this.getChapterCount() -1) return true;

                LocalCursor cursor = (LocalCursor) segment;
                // In the last chapter the segment's end must be before the chapter's byte count,
                // e.g. offset 900 plus length 100 in a 1200 byte chapter gives 1000 < 1200, so
                // more text follows.
                long pos = cursor.byteOffset + cursor.byteLength;

                return pos < chapter.readByteCount();
            } catch (Throwable e) {
                Logger.error(e);
            }

            return false;
        }

        @Override
        public Segment getNextSegment(Segment segment) {
            try {
                if (!isReady()) return null;

                if (segment == null) {
                    Logger.error("bad cursor");
                    return null;
                }

                LocalCursor cursor;
                // A segment from another source is accepted only at the start of its chapter,
                // since its offset has no byte meaning here; it becomes a forward cursor at byte 0
                // that keeps the requested size.
                if (!(segment instanceof LocalCursor)) {
                    if (segment.offset != 0) {
                        Logger.error("unsupported offset for common cursor: " + segment);
                        return null;
                    }

                    cursor = new LocalCursor(this.file.getCharset(), 2, segment.chapter, 0, 0, null);
                    cursor.size = segment.size;
                } else {
                    cursor = (LocalCursor) segment;
                }

                // Type 1 is the backward kind, so it keeps reading backward; every other type
                // reads forward.
                if (cursor.type == 1) {
                    return readBackwardBody(cursor);
                } else {
                    return readForwardBody(cursor);
                }
            } catch (Throwable e) {
                Logger.error(e);
            }

            return null;
        }

        @Override
        public Segment getPrevSegment(Segment segment) {
            try {
                if (!isReady()) return null;

                if (segment == null) {
                    Logger.error("bad cursor");
                    return null;
                }

                LocalCursor cursor;
                // Same conversion as in getNextSegment: only a chapter-start segment can be turned
                // into a byte cursor.
                if (!(segment instanceof LocalCursor)) {
                    if (segment.offset != 0) {
                        Logger.error("unsupported offset for common cursor: " + segment);
                        return null;
                    }

                    cursor = new LocalCursor(this.file.getCharset(), 2, segment.chapter, 0, 0, null);
                    cursor.size = segment.size;
                } else {
                    cursor = (LocalCursor) segment;
                }

                // Placeholder cursors are resolved by finding the first whole line at or after
                // their offset; other cursors step back one line.
                if (cursor.isPlaceholder()) {
                    return findNextLine(cursor);
                } else {
                    return findPreviousLine(cursor);
                }
            } catch (Throwable e) {
                Logger.error(e);
            }

            return null;
        }

        @Override
        public void setCurrent(Segment segment) {
            try {
                // Only non-empty local cursors are saved, since the saved offset must point into
                // text that was actually read.
                if (!(segment instanceof LocalCursor)) {
                    Logger.error("bad cursor: " + segment);
                    return;
                }
                if (!segment.hasContent()) {
                    Logger.error("not ready");
                    return;
                }
                // Stores the cursor's starting byte offset, which getCurrent later checks against
                // the chapter's byte count.
                ReadPosition position = new ReadPosition(null);
                position.setChapterIndex(segment.chapter);
                position.setChapterOffset(((LocalCursor) segment).byteOffset);
                LocalFileSource.this.saveProgress(this.getBook().getId(), position);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        private boolean isFileAvailable() {
            if (this.file != null && this.file.isAvailable()) return true;
            Logger.error("file NOT available: " + this.file);
            return false;
        }

        /**
         * Checks, in order, the file, the byte reader and the table of contents, and logs the
         * first one missing.
         */
        private boolean isReady() {
            if (!isFileAvailable()) return false;

            String error;
            if (this.reader == null) {
                error = "no reader";
            } else if (this.toc == null) {
                error = "no toc";
            } else {
                return true;
            }

            Logger.error(error);
            return false;
        }

        private FileChapter chapterAt(int index) {
            // Null when no table is loaded or the index has no chapter, which stops the
            // chapter-walking loops below.
            return this.toc != null ? this.toc.findChapter(index) : null;
        }

        /**
         * Returns a forward cursor holding the first non-empty line at or after the cursor's
         * offset, crossing into later chapters when the rest of a chapter holds only line breaks,
         * and null when the chapters run out or a read fails.
         */
        private Segment findNextLine(LocalCursor cursor) {
            try {
                int index = cursor.chapter;
                long offset = cursor.byteOffset;
                while (true) {
                    FileChapter chapter = this.toc.findChapter(index);
                    if (chapter == null) {
                        Logger.debug("get chapter failed: " + index);
                        return null;
                    }

                    // An offset at or past the chapter's end moves to byte 0 of the next chapter.
                    if (offset >= chapter.readByteCount()) {
                        Logger.debug("reach chapter end, check next chapter");
                        index++;
                        offset = 0;
                        continue;
                    }

                    if (offset < 0) offset = 0;
                    // read bytes to detect line break
                    long chapterBytePos = chapter.readByteOffset() + offset;
                    // Bounds every read to this chapter, so a line never runs into the next
                    // chapter's bytes.
                    long chapterByteLeft = chapter.readByteCount() - offset;

                    // read next bytes, doubling the block until a whole line is found
                    boolean next = true;
                    // Reads 128, 256, 512 and then 1024 characters, stopping as soon as a whole
                    // line fits.
                    for (int blockSize = 128; next && blockSize <= 1024; blockSize *= 2) {
                        byte[] bytes = this.reader.readCharsAt(chapterBytePos, blockSize, chapterByteLeft);
                        if (bytes == null) {
                            Logger.error("read next chars failed");
                            return null;
                        }
                        // check eof
                        String text = new String(bytes, this.file.getCharset());
                        // Reading all the chapter's remaining bytes, or fewer characters than
                        // requested, means a bigger block will not add text, so this text is
                        // taken as final.
                        if (bytes.length >= chapterByteLeft || text.length() < blockSize) {
                            next = false;
                        }

                        // skip head (line break)
                        int lineStart = 0;
                        // Leading line breaks are skipped, e.g. text "\n\nabc\n" gives lineStart
                        // 2.
                        while (lineStart < text.length() && this.isLineBreak(text, lineStart)) {
                            lineStart++;
                        }
                        if (lineStart < text.length()) {
                            // find next line break
                            int lineEnd = lineStart + 1;
                            while (lineEnd < text.length() && !this.isLineBreak(text, lineEnd)) {
                                lineEnd++;
                            }
                            // A line is accepted if a break was found after it, or if this block
                            // already held all the text available.
                            if (lineEnd < text.length() || !next) {
                                // The line's byte offset adds the encoded size of the skipped
                                // breaks, so with single-byte breaks offset 40 and lineStart 2
                                // give 42.
                                long lineOffset = lineStart > 0
                                        ? offset + text.substring(0, lineStart).getBytes(this.file.getCharset()).length
                                        : offset;
                                String line = text.substring(lineStart, lineEnd);
                                // The byte length comes from re-encoding the line, so multi-byte
                                // characters are counted as bytes, not characters.
                                long lineBytes = line.getBytes(this.file.getCharset()).length;
                                return new LocalCursor(this.file.getCharset(), 2, index, lineOffset, lineBytes, line);
                            }
                            Logger.debug("reach block end, try bigger block");
                        }
                    }

                    Logger.debug("try next chapter");
                    index++;
                    offset = 0;
                }
            } catch (Throwable e) {
                Logger.error(e);
            }

            return null;
        }

        /**
         * Mirror of findNextLine: finds the last non-empty line ending at or before the cursor
         * offset, moving to earlier chapters. The result is a backward cursor (type 1). Offset 0
         * moves to the previous chapter, and offset -1 means that chapter's end. Blocks are 128,
         * 256 and 512 characters.
         */
        private Segment findPreviousLine(LocalCursor cursor) {
            // No try block here: exceptions pass up to getPrevSegment, which logs them and returns
            // null.
            int index = cursor.chapter;
            long offset = cursor.byteOffset;
            while (true) {
                FileChapter chapter = this.toc.findChapter(index);
                if (chapter == null) {
                    Logger.debug("can NOT get chapter: " + index);
                    return null;
                }

                // Offset 0 means nothing lies before the cursor in this chapter, so the search
                // moves one chapter back.
                if (offset == 0) {
                    index--;
                    Logger.debug("check previous chapter");
                } else {
                    // An offset of -1, set at the end of each pass, is replaced by the chapter's
                    // byte count.
                    if (offset < 0) offset = chapter.readByteCount();

                    // read bytes to detect line break
                    long chapterBytePos = chapter.readByteOffset() + offset;
                    // The bytes before the offset are all this chapter has behind the cursor, so
                    // reads never reach into the previous chapter.
                    long chapterByteLeft = offset;

                    // read previous bytes, doubling the block until a whole line is found
                    boolean prev = true;
                    for (int blockSize = 128; prev && blockSize < 1024; blockSize *= 2) {
                        // readBytesAt returns bytes that end at chapterBytePos, the opposite of
                        // readCharsAt.
                        byte[] bytes = this.reader.readBytesAt(chapterBytePos, blockSize, chapterByteLeft);
                        if (bytes == null) {
                            Logger.error("read previous chars failed");
                            return null;
                        }
                        // check eof
                        String text = new String(bytes, this.file.getCharset());
                        if (bytes.length >= chapterByteLeft || text.length() < blockSize) {
                            prev = false;
                        }

                        // skip tail (line break)
                        int lineBreakStart = text.length();
                        // Trailing line breaks are dropped, e.g. "ab\ncd\n\n" leaves
                        // lineBreakStart at 5.
                        while (lineBreakStart > 0 && this.isLineBreak(text, lineBreakStart - 1)) {
                            lineBreakStart--;
                        }
                        if (lineBreakStart > 0) {
                            // find previous line break
                            int tailBegin = lineBreakStart - 1;
                            // Walks back to just after the previous break; in "ab\ncd" the line
                            // "cd" starts at 3.
                            while (tailBegin > 0 && !this.isLineBreak(text, tailBegin - 1)) {
                                tailBegin--;
                            }
                            // A start found inside the block, or a block that already held all
                            // bytes back to the chapter start, gives a complete line.
                            if (tailBegin != 0 || !prev) {
                                text = text.substring(tailBegin, lineBreakStart);
                                long bytesSize = text.getBytes(this.file.getCharset()).length;
                                return new LocalCursor(this.file.getCharset(), 1, index, offset - bytesSize, bytesSize, text);
                            }
                            Logger.debug("reach block head, try bigger block");
                        }
                    }

                    // try previous chapter
                    Logger.debug("check previous chapter");
                    index--;
                }
                // start from the end of the previous chapter
                offset = -1L;
            }
        }

        /**
         * Reads up to cursor.size characters starting at the cursor's byte offset, moving to the
         * start of later chapters while the offset is outside the current one. The loop changes
         * the passed cursor's chapter and offsets before returning a new cursor.
         */
        private LocalCursor readForwardBody(LocalCursor cursor) {
            try {
                Logger.debug("in: " + cursor);

                while (true) {
                    FileChapter chapter = this.chapterAt(cursor.chapter);
                    if (chapter == null) {
                        Logger.error("bad chapter: " + cursor);
                        return null;
                    }

                    long offset = cursor.byteOffset;
                    // A negative offset is also treated as past the end, so the loop moves
                    // forward.
                    if (offset < 0 || offset >= chapter.readByteCount()) {
                        Logger.debug("end of current chapter, move to next chapter");
                        cursor.chapter++;
                        cursor.byteOffset = 0;
                        cursor.byteLength = 0;
                        continue;
                    }

                    long chapterBytePos = chapter.readByteOffset() + offset;
                    // The remaining chapter bytes bound the read, so a body never crosses a
                    // chapter boundary; a size of zero or less gives an empty body.
                    byte[] bytes = this.reader.readCharsAt(
                            chapterBytePos, cursor.size, chapter.readByteCount() - offset);
                    if (bytes == null) {
                        Logger.error("read chars failed");
                        return null;
                    }
                    String text = new String(bytes, this.file.getCharset());
                    Logger.debug(String.format("body: %s bytes / %s chars", bytes.length, text.length()));
                    // The new cursor's byte length is the bytes actually decoded, which can be
                    // shorter than the requested character count near a chapter's end.
                    LocalCursor seg = new LocalCursor(this.file.getCharset(), 2, cursor.chapter, offset, bytes.length, text);
                    Logger.debug("out: " + seg);
                    return seg;
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
            return null;
        }

        /**
         * Reads up to cursor.size characters that end at the cursor's byte offset and returns a
         * cursor starting where that text begins. Like readForwardBody it changes the passed
         * cursor while moving between chapters.
         */
        private LocalCursor readBackwardBody(LocalCursor cursor) {
            try {
                Logger.debug("in: " + cursor);

                FileChapter chapter;
                while (true) {
                    chapter = this.chapterAt(cursor.chapter);
                    if (chapter == null) {
                        Logger.error("bad chapter: " + cursor);
                        return null;
                    }

                    // Offset 0 is the start of a chapter, so the cursor moves to the previous
                    // chapter with -1 meaning its end; when no chapter is found the loop returns
                    // null.
                    if (cursor.byteOffset != 0) {
                        break;
                    }

                    Logger.debug("beginning of current chapter, move to previous chapter");
                    cursor.chapter--;
                    cursor.byteOffset = -1L;
                }

                if (cursor.byteOffset < 0) {
                    cursor.byteOffset = chapter.readByteCount();
                }

                long chapterBytePos = chapter.readByteOffset() + cursor.byteOffset;
                // The offset doubles as the byte limit, since a chapter has exactly that many
                // bytes before the cursor.
                byte[] bytes = this.reader.readBytesAt(
                        chapterBytePos, cursor.size, cursor.byteOffset);
                if (bytes == null) {
                    Logger.error("read chars failed");
                    return null;
                }
                String text = new String(bytes, this.file.getCharset());
                Logger.debug(String.format("body: %s bytes / %s chars", bytes.length, text.length()));
                // Start = end offset minus bytes read, e.g. end 800 with 300 bytes read gives
                // start 500 and length 300.
                LocalCursor seg = new LocalCursor(
                        this.file.getCharset(), cursor.type, cursor.chapter, cursor.byteOffset - bytes.length, bytes.length, text);
                Logger.debug("out: " + seg);
                return seg;
            } catch (Throwable e) {
                Logger.error(e);
            }
            return null;
        }

        private void startInitThread() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LocalReader.this.loadOrParseToc();
                }
            }).start();
        }

        /**
         * Runs on the background thread started by open. A cached table is used as is; otherwise
         * the file is parsed and the result saved under the book id.
         */
        private void loadOrParseToc() {
            try {
                Logger.debug("in");
                TocList tocList;

                tocList = LocalFileSource.this.findToc(this.getBook().getId());
                if (tocList != null) {
                    String msg = "loaded: " + tocList.getChapterCount();
                    Logger.debug(msg);
                } else {
                    tocList = this.parseChapters();
                    if (tocList != null) {
                        Logger.debug("parsed: " + tocList.getChapterCount());
                        LocalFileSource.this.saveToc(this.getBook().getId(), tocList);
                    } else {
                        String msg = "parse failed";
                        Logger.debug(msg);
                    }
                }

                final TocList result = tocList;
                // The table is handed to the main thread, so the toc field is only written there.
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        storeToc(result);
                    }
                });
            } catch (Throwable e) {
                Logger.debug(e);
                // On failure the listener gets an empty message instead of a ready notice.
                this.notifyMessage("");
            }
        }

        /**
         * Scans the file line by line. Each line matching the heading pattern (numbered 第…章/回/卷/部分
         * headings or a few front and back matter titles) starts a new chapter at the byte and
         * char counts read before that line. Text before the first heading becomes a head chapter,
         * and a non-empty file with no heading becomes one chapter. Returns null if any step throws.
         */
        private TocList parseChapters() {
            // Closed in the finally block even when parsing fails.
            LineReader reader = null;

            try {
                Logger.debug("in");
                reader = new LineReader(file);

                // Starts empty; chapters are added only when the next heading or the end of the
                // file fixes their length.
                TocList list = new TocList(null);

                // locate chapter
                Pattern p = Pattern.compile("^\\s*(?:第\\s*[\\d一二三四五六七八九十个百千万零]+\\s*(?:章|回|卷|部分).*)|((?:目录|前言|内容介绍|简介|后记)\\s*[:：]*)\\s*$");

                int lineNum = 0;
                int chapterNum = 0;
                // current chapter info
                FileChapter chapter = null;
                long lastChapterCharReadNum = 0;
                long lastChapterByteReadNum = 0;
                while (true) {
                    // Counts are taken before reading the line, so a heading's chapter starts at
                    // the heading line's first byte and character.
                    long byteReadNum = reader.getByteCount();
                    long charReadNum = reader.getReadCount();

                    String line = reader.readText();
                    if (line == null) {
                        // The open chapter ends at the file's end, so its length is the total
                        // minus its start.
                        if (chapter != null) {
                            // save as the last chapter
                            chapter.setCount(reader.getReadCount() - lastChapterCharReadNum);
                            chapter.writeByteCount(reader.getByteCount() - lastChapterByteReadNum);
                            list.addChapter(chapter);
                        }

                        // A file with text but no heading becomes one chapter covering all bytes
                        // and characters; an empty file gives an empty table.
                        if (list.getChapterCount() == 0 && reader.getByteCount() > 0) {
                            Context ctx = AppUtils.getAppContext();
                            Logger.debug("no chapter detected, set default chapter");
                            FileChapter defaultChapter = new FileChapter(null);
                            defaultChapter.setIndex(0);
                            defaultChapter.writeByteOffset(0);
                            defaultChapter.writeCharOffset(0);
                            defaultChapter.setTitle(ctx.getString(R.string.chapter_content));

                            defaultChapter.writeByteCount(reader.getByteCount());
                            defaultChapter.setCount(reader.getReadCount());
                            list.addChapter(defaultChapter);
                        }

                        LocalFileSource.this.saveToc(this.getBook().getId(), list);

                        Logger.debug("lines: " + lineNum);
                        Logger.debug("chapters: " + chapterNum);
                        break;
                    }

                    if (p.matcher(line).find()) {
                        FileChapter previous;
                        // Text before the first heading becomes a head chapter from byte 0; when
                        // the first heading is at byte 0 no head is made.
                        if (chapter == null && byteReadNum > 0) {
                            // add the head
                            Context ctx = AppUtils.getAppContext();
                            previous = new FileChapter(null);
                            previous.setTitle(ctx.getString(R.string.book_head));
                            previous.writeByteOffset(0);
                            previous.writeCharOffset(0);
                            chapterNum++;
                        } else {
                            previous = chapter;
                        }

                        // start the new chapter
                        chapter = new FileChapter(null);
                        // Leading whitespace is stripped from the title; trailing text stays.
                        chapter.setTitle(Pattern.compile("^\\s+").matcher(line).replaceAll(""));
                        chapter.writeCharOffset(charReadNum);
                        chapter.writeByteOffset(byteReadNum);

                        // The previous chapter's length runs up to this heading, e.g. headings at
                        // bytes 0 and 3000 in an 8000 byte file give lengths 3000 and 5000.
                        if (previous != null) {
                            // set the length of last chapter
                            previous.setCount(charReadNum - lastChapterCharReadNum);
                            previous.writeByteCount(byteReadNum - lastChapterByteReadNum);
                            list.addChapter(previous);
                        }

                        chapterNum++;
                        // The new chapter's start is remembered so its length can be computed at
                        // the next heading or at the end.
                        lastChapterByteReadNum = byteReadNum;
                        lastChapterCharReadNum = charReadNum;
                    }

                    lineNum++;
                    lineNum++;
                }

                return list;
            } catch (Throwable e) {
                Logger.debug(e);
            } finally {
                AppUtils.closeQuietly(reader);
            }

            return null;
        }

        /**
         * A null table keeps any earlier one, but the listener is told ready in both cases, so it
         * must check getChapterCount.
         */
        private void storeToc(TocList toc) {
            if (toc != null) this.toc = toc;

            this.notifyReady();
        }
    }

    /**
     * A segment addressed by bytes: byteOffset and byteLength are positions within one chapter,
     * and the charset is used to turn the body back into bytes.
     */
    public class LocalCursor extends Segment {
        public Charset charset;
        public long byteOffset;
        public long byteLength;

        public LocalCursor(@NonNull Charset charset, int dir, int chapter, long offset, long dataSize, String body) {
            // The parent gets zero offset and size and no body; the body is set directly, so size
            // stays zero until setBody or a caller sets it.
            super(dir, chapter, 0, 0, null);
            this.charset = charset;
            this.byteOffset = offset;
            this.byteLength = dataSize;
            this.body = body;
        }

        @Override
        public Segment copy() {
            // Size and offset are copied separately because the constructor does not take them.
            Segment copy = new LocalCursor(this.charset, type, chapter, byteOffset, byteLength, body);
            copy.offset = offset;
            copy.size = size;
            return copy;
        }

        @Override
        public Segment nextOf(int size) {
            // The next cursor starts right after this body's encoded bytes, e.g. offset 100 with a
            // 40 byte body gives 140, and has no text until read.
            Segment next = new LocalCursor(this.charset, 2, chapter,
                    byteOffset + StringUtils.orEmpty(body).getBytes(this.charset).length, 0, null);
            next.size = size;
            return next;
        }

        @Override
        public Segment withSize(int size) {
            // Gives a backward cursor ending at this cursor's offset, so a read fills text just
            // before it.
            Segment seg = new LocalCursor(this.charset, 1, chapter, byteOffset, 0, null);
            seg.size = size;
            return seg;
        }

        @Override
        public void setBody(@NonNull String body) {
            long bytesLen = StringUtils.orEmpty(body).getBytes(this.charset).length;
            // a backward cursor keeps its end position fixed
            if (this.type == 1) {
                // For a backward cursor the end stays fixed: offset 200 with length 60 and a new
                // 40 byte body becomes offset 220, still ending at 260.
                this.byteOffset += this.byteLength - bytesLen;
            }

            this.byteLength = bytesLen;
            // Size becomes the body's length in characters while byteLength holds bytes.
            this.size = StringUtils.orEmpty(body).length();
            this.body = body;

            Logger.debug("updated body: " + this);
        }

        @Override
        public long getOffset() {
            return this.byteOffset;
        }

        @Override
        public int compareTo(Segment seg) {
            // Chapter distance decides first; byte positions are compared only within one chapter.
            int diff = this.chapterDistance(seg);
            if (diff != 0) return diff;

            if (!(seg instanceof LocalCursor)) return 0;

            LocalCursor cursor = (LocalCursor) seg;
            long delta = cursor.byteOffset - this.byteOffset;

            // Positive when the other starts at or after this one's end, negative when it ends at
            // or before this one's start, zero when they overlap. With this at 100 and length 50,
            // another at 150 gives 1, and one at 60 with length 40 gives -1.
            if (delta >= this.byteLength) {
                return 1;
            } else if (delta + cursor.byteLength <= 0) {
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * @return null or [start, end]
         */
        @Override
        public int[] getRange(Segment other) {
            try {
                // Needs this cursor's body because the result is a character range inside it.
                if (!StringUtils.isNotEmpty(this.body)) {
                    Logger.debug("body NOT ready, bye");
                    return null;
                }
                if (!(other instanceof LocalCursor)) {
                    Logger.debug("body NOT ready, bye");
                    return null;
                }
                if (this.chapterDistance(other) != 0) {
                    Logger.debug("NOT in same chapter, bye");
                    return null;
                }

                byte[] thisBytes = this.body.getBytes(this.charset);
                LocalCursor seg = (LocalCursor) other;
                // Byte range of the other cursor inside this body, clamped to it; this at 100 with
                // 30 body bytes and the other at 110 with length 40 gives bytes 10 to 30.
                int start = (int) (seg.byteOffset - this.byteOffset);
                int end = (int) (start + seg.byteLength);
                if (start < 0)
                    start = 0;
                if (end > thisBytes.length)
                    end = thisBytes.length;
                if (end <= start) {
                    Logger.debug("no intersection, bye");
                    return null;
                }

                Logger.debug(String.format("byte range: %s - %s / %s", start, end, thisBytes.length));

                // get char range
                int offsetOfChar_s = 0;
                int offsetOfChar_e = this.body.length();
                // Bytes are turned into character positions by decoding the prefix up to each
                // boundary and taking its length.
                if (start > 0) {
                    byte[] temp = Arrays.copyOfRange(
                            thisBytes, 0, start);
                    offsetOfChar_s = new String(temp, this.charset).length();
                }
                if (end < thisBytes.length) {
                    byte[] temp = Arrays.copyOfRange(
                            thisBytes, 0, end);
                    offsetOfChar_e = new String(temp, this.charset).length();
                }

                Logger.debug(String.format("out: %s - %s / %s", offsetOfChar_s, offsetOfChar_e, this.body.length()));

                return new int[]{offsetOfChar_s, offsetOfChar_e};
            } catch (Throwable e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public @NonNull String toString() {
            try {
                // Logs the body's length rather than its text.
                return String.format("{ch: %s, d: %s, c: %s, bo: %s, bs: %s, b: %s}",
                        this.charset.name(), this.type, this.chapter, this.byteOffset, this.byteLength, this.body != null ? this.body.length() : "null");
            } catch (Throwable e) {
                // ignore
            }
            return "<error>";
        }
    }

    /**
     * Random access to the book file's bytes, with offsets counted after the byte order mark that
     * FileSource reports.
     */
    public class ByteReader implements Closeable {
        public FileSource file;
        public RandomAccessFile raf;

        public ByteReader(@NonNull FileSource file) throws Exception {
            this.file = file;
            this.raf = new RandomAccessFile(file.getFile(), "r");
        }

        @Override
        public void close() throws IOException {
            // The field is cleared before closing, so later reads fail and return null through
            // their catch blocks.
            try {
                RandomAccessFile raf = this.raf;
                this.raf = null;
                AppUtils.closeQuietly(raf);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        /**
         * Reads backward: the byte budget is maxUnitSize times charNum, capped by the bytes before
         * offset and by byteLeft; it then reads that many bytes ending at offset and passes them
         * to the splitter's copyTail with charNum. With a unit size of 3 and 128 characters the
         * budget is 384 bytes, cut to 100 when offset is 100.
         */
        private byte[] readBytesAt(long offset, long charNum, long byteLeft) {
            try {
                if (charNum <= 0) {
                    Logger.error("bad size: " + charNum);
                    return new byte[0];
                }
                int byteSize = (int)(this.file.getSplitter().maxUnitSize() * charNum);
                if (byteSize > offset) byteSize = (int)offset;
                if (byteSize > byteLeft) byteSize = (int)byteLeft;

                seekTo(offset - byteSize);

                byte[] input = new byte[byteSize];
                int cnt = raf.read(input);
                // A short read gives null rather than partial text.
                if (cnt != byteSize) {
                    Logger.error(String.format("sth wrong: %s/%s", cnt, byteSize));
                    return null;
                }

                byte[] out = this.file.getSplitter().copyTail(input, 0, byteSize, (int) charNum);
                Logger.debug("out: " + out.length);
                return out;
            } catch (Throwable e) {
                Logger.error(e);
            }
            return null;
        }

        /**
         * Reads forward: fills a buffer of up to maxUnitSize times charNum bytes, capped by
         * byteLeft, then takes units from it through the splitter until charNum are counted or the
         * buffer runs out. A negative result from readUnit gives null, and reading at end of file
         * gives an empty array.
         */
        private byte[] readCharsAt(long offset, long charNum, long byteLeft) {
            try {
                if (charNum <= 0) {
                    Logger.error("bad size: " + charNum);
                    return new byte[0];
                }
                seekTo(offset);

                int byteSize = this.file.getSplitter().maxUnitSize() * (int)charNum;
                byte[] input = new byte[byteSize > byteLeft ? (int)byteLeft : byteSize];
                int cnt = this.raf.read(input);
                if (cnt < 0) {
                    Logger.error("EOF");
                    return new byte[0];
                }

                ByteArrayInputStream bis = new ByteArrayInputStream(input, 0, cnt);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                cnt = 0;
                while (cnt < charNum) {
                    int ret = this.file.getSplitter().readUnit(bis, bos);
                    if (ret > 0) {
                        cnt++;
                    } else if (ret == 0) {
                        break;
                    } else {
                        Logger.error("get next char error");
                        return null;
                    }
                }

                byte[] out = bos.toByteArray();
                Logger.debug("out: " + out.length);
                return out;
            } catch (Throwable e) {
                Logger.error(e);
            }
            return null;
        }

        private void seekTo(long offset) throws IOException {
            // Every offset is shifted by the byte order mark length, so chapter offsets never
            // include it.
            this.raf.seek(file.getBomLength() + offset);
        }
    }

    /**
     * Adds byte and character positions to a chapter, stored as JSON values so they survive saving
     * the table of contents.
     */
    public class FileChapter extends Chapter {

        public FileChapter(JSONObject src) {
            super(src);
        }

        private void writeByteOffset(long byteOffset) {
            this.put("byteOffset", byteOffset);
        }

        private void writeByteCount(long count) {
            this.put("byteCount", count);
        }

        private void writeCharOffset(long charOffset) {
            this.put("charOffset", charOffset);
        }

        private long readByteOffset() {
            // Missing values read as 0, so a chapter saved without byte data reads as empty at
            // offset 0.
            return this.getLong("byteOffset", 0);
        }

        private long readByteCount() {
            return this.getLong("byteCount", 0);
        }

        private long readCharOffset() {
            return this.getLong("charOffset", 0);
        }
    }

    /**
     * Table of contents whose entries are read back as FileChapter objects so their byte positions
     * are available.
     */
    public class TocList extends ChapterListRecord {

        public TocList(JSONObject src) {
            super(src);
        }

        @Override
        public FileChapter getChapter(int index) {
            return this.findChapter(index);
        }

        /**
         * Wraps the stored JSON at the index in a new FileChapter each call.
         */
        private FileChapter findChapter(int index) {
            return this.getChapterWith(index, new Converter<FileChapter>() {
                @Override
                public FileChapter convert(JSONObject source) {
                    return source != null ? new FileChapter(source) : null;
                }
            });
        }
    }
}
