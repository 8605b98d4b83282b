/*
 * Provides the shared machinery of a web book source: subclasses name the source and parse its
 * pages, while this class supplies HTTP fetching, Jsoup parsing, delivery of results on the main
 * thread, and file persistence through a pluggable CacheStorage. Keywords, TOC records, reading
 * progress and chapter bodies are stored as files, and network work runs on threads started here.
 * The inner ChapterLoader drives reading: open publishes any cached TOC, loadPage fetches one TOC
 * page on a worker thread, and updateCaches merges it on the main thread, saves it and may chain
 * the next page. Chapter bodies are fetched on demand, kept in a memory LRU cache and prefetched
 * in batches. The lock on the source instance covers the keywords and TOC files and that cache,
 * while chapter body files use the loader's own lock.
 */
package app.book.kanbang;

import android.util.LruCache;

import androidx.annotation.NonNull;

import app.AppException;
import app.theme.BookManager;
import app.model.BookInfo;
import app.model.BookSource;
import app.model.Chapter;
import app.model.ChapterListRecord;
import app.model.ChapterPosition;
import app.model.PageListRecord;
import app.model.ReadPosition;
import app.model.ReaderEngine;
import app.model.Segment;
import app.util.AppUtils;
import app.util.Converter;
import app.util.GzipUtils;
import app.util.JsonStore;
import app.util.Logger;
import app.util.StringUtils;
import app.util.WebHelper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * book source
 */

public abstract class
        BaseSource
{
    /**
     * Stores the persistence layer that every file access and book lookup goes through. storage is
     * a public, non-final field, so it can be swapped later. writeStorage and readFile call it
     * directly, while getBookById, getStorageDir, saveBookInfo and loadBookInfo test it for null
     * first and then return null or do nothing.
     */
    public
    BaseSource(
            @NonNull CacheStorage s
    )
    {
        storage = s;
    }

    public abstract
    int getCacheVersion();

    /**
     * The source name is the key for this source's URLs on a BookInfo (getMainUrl, getNovelUrl).
     * It also names both the directory under the app files dir and the per-book subdirectory, so
     * two sources returning the same name would share files.
     */
    public abstract
    String
    getSourceName();

    public abstract
    String
    getSiteId();

    public abstract
    ReaderEngine
    newReader(
            BookInfo book,
            ReaderEngine.Listener listener
    );

    /**
     * Posts the keyword list to the main thread and hands it to the callback together with this
     * source. A null callback is ignored. An exception thrown by the callback is logged inside the
     * posted task, and a failure to post is logged by the outer catch, so nothing propagates back
     * to the calling thread. The list is passed as given.
     */
    public
    void
    deliverKeywords(
            final KeywordsCallback c,
            final List< BookInfo > r
    )
    {
        if( c == null )
        {
            return;
        }

        try
        {
            AppUtils.runOnMainThread( new Runnable() {
                @Override
                public
                void
                run()
                {
                    try
                    {
                        c.onKeywords( BaseSource.this, r );
                    }
                    catch( Throwable e )
                    {
                        Logger.error( e );
                    }
                }
            } );
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    /**
     * Same main-thread delivery as deliverKeywords, for a book list going to a BookListCallback.
     */
    public
    void
    deliverBookList(
            final BookListCallback c,
            final List< BookInfo > r
    )
    {
        if( c == null )
        {
            return;
        }

        try
        {
            AppUtils.runOnMainThread( new Runnable() {
                @Override
                public
                void
                run()
                {
                    try
                    {
                        c.onBookList( BaseSource.this, r );
                    }
                    catch( Throwable e )
                    {
                        Logger.error( e );
                    }
                }
            } );
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    /**
     * Same delivery pattern again; here the result goes to TocCallback.onPages.
     */
    public
    void
    deliverPages(
            final TocCallback c,
            final List< BookInfo > r
    )
    {
        if( c == null )
        {
            return;
        }

        try
        {
            AppUtils.runOnMainThread( new Runnable() {
                @Override
                public
                void
                run()
                {
                    try
                    {
                        c.onPages( BaseSource.this, r );
                    }
                    catch( Throwable e )
                    {
                        Logger.error( e );
                    }
                }
            } );
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    /**
     * Same pattern for search results, except that the listener receives only the list and not the
     * source, and the items are BookSource rather than BookInfo.
     */
    public
    void
    deliverSearch(
            final BookManager.ItemsListener c,
            final List< BookSource > r
    )
    {
        if( c == null )
        {
            return;
        }

        try
        {
            AppUtils.runOnMainThread( new Runnable() {
                @Override
                public
                void
                run()
                {
                    try
                    {
                        c.onItems( r );
                    }
                    catch( Throwable e )
                    {
                        Logger.error( e );
                    }
                }
            } );
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    public abstract
    void
    requestKeywords(
            final KeywordsCallback callback
    );

    public abstract
    void
    requestSearch(
            BookManager.ItemsListener listener
    );

    /**
     * Persists a keyword list, using the current time as its update time. A null or empty list is
     * logged and dropped before anything is written, so an existing keywords file is left intact
     * rather than replaced by an empty record. The write runs under the lock on this source, the
     * same lock loadKeywordList reads under. saveData catches its own errors, and the outer catch
     * covers building the record.
     */
    public
    void
    saveKeywords(
            final List< BookSource > result
    )
    {
        try
        {
            if( result == null || result.isEmpty() )
            {
                Logger.error( "no keywords" );

                return;
            }

            PageListRecord R = new PageListRecord( null );

            R.setUpdateTime( System.currentTimeMillis() );

            R.setItems( result );

            synchronized( this )
            {
                saveData( getKeywordsFile(), R );
            }
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    /**
     * Reads the keywords file back into a PageListRecord under the source lock. It returns null
     * when the file is absent, empty or not valid JSON, since readJson turns all three cases into
     * null.
     */
    public
    PageListRecord
    loadKeywordList()
    {
        synchronized( this )
        {
            JSONObject jo = readJson( getKeywordsFile() );

            if( jo == null )
            {
                Logger.info( "no data" );

                return null;
            }

            return new PageListRecord( jo );
        }
    }

    /**
     * Serialises a JsonStore and writes it through the storage layer. A null file, for example
     * when getTocFile found no storage directory, or a null object is logged and skipped. A null
     * JSON string is written as zero bytes, which readJson later reports as no data. getBytes uses
     * the platform default charset, matching the plain new String in readJson. This method takes
     * no lock itself; saveToc and saveKeywords hold the source lock around it.
     */
    public
    void
    saveData(
            File file,
            JsonStore o
    )
    {
        try
        {
            if( file == null )
            {
                Logger.error( "bad file" );

                return;
            }

            if( o == null )
            {
                Logger.error( "bad data" );

                return;
            }

            String b = o.toJsonString();

            if( b == null )
            {
                b = "";
            }

            writeStorage( file, b.getBytes() );
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    /**
     * Writes raw bytes for a book into the storage directory for bid itself, not into the
     * per-source subdirectory that holds the progress and TOC files. A blank id, a blank name and
     * null or zero-length data are each rejected with a log line. The directory is created if
     * missing. A negative result from writeStorage is treated as a failed write; otherwise the
     * returned count is logged.
     */
    public
    void
    saveBookData(
            String bid,
            String name,
            byte[] data
    )
    {
        try
        {
            if( !StringUtils.hasText( bid ) )
            {
                Logger.error( "bad id" );

                return;
            }

            if( !StringUtils.hasText( name ) )
            {
                Logger.error( "bad filename" );

                return;
            }

            if( data == null || data.length <= 0 )
            {
                Logger.error( "bad data" );

                return;
            }

            File dir = getStorageDir( bid );

            if( dir == null )
            {
                Logger.error( "get storage dir failed" );

                return;
            }

            AppUtils.ensureDirectory( dir );

            File f = new File( dir, name );

            long r = writeStorage( f, data );

            if( r < 0 )
            {
                Logger.error( "write failed" );

                return;
            }

            Logger.info( "done: " + r );
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    /**
     * Reads back a file written by saveBookData from the same directory. It returns null for a
     * blank id or name, a missing storage directory or any exception. Otherwise it returns
     * whatever the storage layer reads, which may itself be null. The directory is created even on
     * this read path.
     */
    public
    byte[]
    readBookData(
            String bid,
            String name
    )
    {
        try
        {
            if( !StringUtils.hasText( bid ) )
            {
                Logger.error( "bad id" );

                return null;
            }

            if( !StringUtils.hasText( name ) )
            {
                Logger.error( "bad filename" );

                return null;
            }

            File dir = getStorageDir( bid );

            if( dir == null )
            {
                Logger.error( "get storage dir failed" );

                return null;
            }

            AppUtils.ensureDirectory( dir );

            return readFile( new File( dir, name ) );
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    /**
     * Builds the path of a book file without reading or writing it. Unlike saveBookData it does
     * not validate bid or name and has no try block; only a null storage directory gives null.
     * java.io.File throws on a null child name, so name must be non-null.
     */
    public
    File
    getBookFile(
            String bid,
            String name
    )
    {
        File dir = getStorageDir( bid );

        if( dir == null )
        {
            return null;
        }

        AppUtils.ensureDirectory( dir );

        return new File( dir, name );
    }

    public abstract
    void
    requestPages(
            TocCallback listener
    );

    public abstract
    void
    loadToc(
            String keyword,
            BookListCallback listener
    );

    public abstract
    void
    loadDetail(
            BookInfo book,
            BookManager.BookListener listener
    );

    /**
     * Returns true when detail will be delivered and false when it cannot be fetched. A book with
     * no entrance URL for this source fails first, and only at info level in the log. If the
     * author, cover, novel URL and a description or summary are all present, the listener is
     * notified on the main thread right away. Otherwise the subclass's loadDetail runs on a new
     * thread with the same listener, and true is returned as soon as that thread starts, before
     * any detail exists.
     */
    public
    boolean
    fetchDetail(
            final BookInfo book,
            final BookManager.BookListener listener
    )
    {
        try
        {
            if( !isReadableBook( book ) )
            {
                return false;
            }

            if( isDetailComplete( book ) )
            {
                Logger.info( "already" );

                notifyDetail( book, listener );

                return true;
            }

            if( !canLoadDetail( book ) )
            {
                Logger.error( "can NOT get detailed info" );

                return false;
            }

            Logger.info( "preparing detail..." );

            new Thread( new Runnable() {
                @Override
                public
                void
                run()
                {
                    try
                    {
                        BaseSource.this.loadDetail( book, listener );
                    }
                    catch( Throwable e )
                    {
                        Logger.error( e );
                    }
                }
            } ).start();

            Logger.info( "invoked" );

            return true;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return false;
        }
    }

    /**
     * Posts onBookReady to the main thread. A null listener does nothing. Unlike the deliver
     * methods, the call inside the posted task is not wrapped in a try block.
     */
    public
    void
    notifyDetail(
            final BookInfo book,
            final BookManager.BookListener listener
    )
    {
        if( listener != null )
        {
            AppUtils.runOnMainThread( new Runnable() {
                @Override
                public
                void
                run()
                {
                    listener.onBookReady( book );
                }
            } );
        }
    }

    /**
     * A book qualifies when it is non-null and has an entrance URL for this source. The check is
     * the same as in isReadableBook, but here a missing URL is logged as an error.
     */
    public
    boolean
    canLoadDetail(
            BookInfo book
    )
    {
        try
        {
            if( book == null )
            {
                Logger.error( "bad info" );

                return false;
            }

            if( !StringUtils.hasText( getEntranceUrl( book ) ) )
            {
                Logger.error( "no entrance" );

                return false;
            }

            return true;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return false;
        }
    }

    /**
     * A book is readable when it is non-null and has a main URL under this source's name. A
     * missing URL is logged at info level only.
     */
    public
    boolean
    isReadableBook(
            BookInfo book
    )
    {
        try
        {
            if( book == null )
            {
                Logger.error( "bad book" );

                return false;
            }

            if( !StringUtils.hasText( getEntranceUrl( book ) ) )
            {
                Logger.info( "no entrance" );

                return false;
            }

            return true;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return false;
        }
    }

    /**
     * Gives the same answer as isReadableBook.
     */
    public
    boolean
    isBookValid(
            BookInfo book
    )
    {
        if( !isReadableBook( book ) )
        {
            return false;
        }

        return true;
    }

    /**
     * Detail counts as complete when the book is readable and has an author, a cover, a novel URL
     * for this source, and either a description or a summary. Example: with author, cover and
     * novel URL set, an empty description and a summary present, the result is true; remove the
     * summary too and it returns false after logging. fetchDetail uses this test to skip the
     * network fetch.
     */
    public
    boolean
    isDetailComplete(
            BookInfo b
    )
    {
        try
        {
            if( !isReadableBook( b ) )
            {
                return false;
            }

            if( !StringUtils.hasText( b.getAuthor() ) )
            {
                Logger.info( "false: no author" );

                return false;
            }

            if( !StringUtils.hasText( b.getCover() ) )
            {
                Logger.info( "false: no cover" );

                return false;
            }

            if( !StringUtils.hasText( b.getCover() ) )
            {
                Logger.info( "false: no cover" );

                return false;
            }

            if( !StringUtils.hasText( getNovelUrl( b ) ) )
            {
                Logger.info( "false: no novel url" );

                return false;
            }

            if( StringUtils.hasText( b.getDesc() ) || StringUtils.hasText( b.getSummary() ) )
            {
                return true;
            }

            Logger.info( "false: no description/summary" );

            return false;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return false;
        }
    }

    /**
     * Stores an HTML description on the book as its rich description. A null book or blank HTML is
     * rejected without touching the book. An existing summary is kept.
     */
    public
    void
    setBookHtml(
            BookInfo book,
            String html
    )
    {
        try
        {
            if( book == null )
            {
                Logger.error( "bad info" );

                return;
            }

            if( !StringUtils.hasText( html ) )
            {
                Logger.error( "bad html" );

                return;
            }

            book.setRichDesc( html );

            // fall back to the plain text of the html as summary
            if( !StringUtils.hasText( book.getSummary() ) )
            {
                // Jsoup's text() strips the markup and normalises whitespace, so a paragraph
                // containing a bold word becomes plain words separated by single spaces.
                book.setSummary( Jsoup.parse( html ).text() );
            }
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    /**
     * Factory for new BookInfo objects. It is public and not final, so subclasses can override it.
     */
    public
    BookInfo
    createBook()
    {
        return new BookInfo();
    }

    /**
     * Completes a book in place from the storage layer's record with the same id and returns the
     * same object. A null book gives null. When no record is found, storage is null or the lookup
     * throws, the book is returned unchanged. ChapterLoader calls this before it uses the book's
     * URLs.
     */
    public
    BookInfo
    fillBookInfo(
            BookInfo book
    )
    {
        if( book == null )
        {
            return null;
        }

        try
        {
            BookInfo b = getBookById( book.getId() );

            if( b != null )
            {
                book.merge( b );
            }
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }

        return book;
    }

    /**
     * Interleaves several result lists into ms: one item from each list per round, in list order,
     * until every list is exhausted or max items have been added. Example: lists [a,b,c] and [x]
     * with max 0 give a, x, b, c; with max 3 they stop after a, x, b. ms is appended to, not
     * cleared, and count covers only the items added by this call. A max of zero or less means no
     * limit. Null or empty lists raise an AppException that the catch logs, and ms is returned
     * unchanged.
     */
    public
    List< BookInfo >
    mergeBooks(
            List< List< BookInfo > > lists,
            List< BookInfo > ms,
            int max
    )
    {
        if( ms == null )
        {
            ms = new ArrayList< BookInfo >();
        }

        try
        {
            if( lists == null || lists.isEmpty() )
            {
                throw new AppException( "bad lists" );
            }

            int count = 0;

            int index = 0;

            // take the n-th item of every list, round by round
            while( true )
            {
                boolean hit = false;

                for( List< BookInfo > l : lists )
                {
                    if( l == null || index >= l.size() )
                    {
                        continue;
                    }

                    BookInfo t = l.get( index );

                    if( t != null )
                    {
                        ms.add( t );

                        count++;

                        if( max > 0 && count >= max )
                        {
                            Logger.info( "out: " + count );

                            return ms;
                        }
                    }

                    // A null item still marks the round as productive, so later items in that list
                    // are still reached. Only an index past the end of every list ends the loop.
                    hit = true;
                }

                if( !hit )
                {
                    Logger.info( "out: " + count );

                    return ms;
                }

                ++index;
            }
        }
        catch( Throwable e )
        {
            Logger.info( e );
        }

        return ms;
    }

    /**
     * Writes the TOC record to the per-book toc file under the source lock, the same lock
     * loadTocObject reads under. A null record is rejected. A missing storage directory makes
     * getTocFile return null, which saveData logs and skips.
     */
    public
    void
    saveToc(
            String bid,
            ChapterListRecord R
    )
    {
        synchronized( this )
        {
            if( R == null )
            {
                Logger.error( "bad toc" );

                return;
            }

            saveData( getTocFile( bid ), R );
        }
    }

    /**
     * Writes the reading position to the per-book progress file. Unlike saveToc, this takes no
     * lock.
     */
    public
    void
    saveProgress(
            String bid,
            ReadPosition R
    )
    {
        if( R == null )
        {
            Logger.error( "bad progress" );

            return;
        }

        saveData( getProgressFile( bid ), R );
    }

    /**
     * Loads the saved position, or null when nothing is stored or the stored data fails to parse.
     */
    public
    ReadPosition
    loadProgress(
            String bid
    )
    {
        return loadObject( bid, new Converter< ReadPosition >() {
            @Override
            public
            ReadPosition
            convert(
                    JSONObject jo
            )
            {
                return jo != null
                       ? new ReadPosition( jo )
                       : null;
            }
        } );
    }

    /**
     * Reads the progress file of the given book and hands the parsed JSON to cvt, so the caller
     * chooses the concrete ReadPosition type. The file is always the progress file, whatever T is.
     * No lock is taken. Any exception, including one thrown by the converter, gives null.
     */
    public
    < T extends ReadPosition >
    T
    loadObject(
            String bid,
            Converter< T > cvt
    )
    {
        try
        {
            File f = getProgressFile( bid );

            JSONObject jo = readJson( f );

            if( jo == null )
            {
                Logger.info( "no data" );

                return null;
            }

            return cvt.convert( jo );
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    /**
     * Reads the TOC file and converts it inside the source lock, so the read cannot interleave
     * with saveToc on the same source. Missing, empty or invalid files give null, as do exceptions
     * thrown by the converter.
     */
    public
    < T extends ChapterListRecord >
    T
    loadTocObject(
            String bid,
            Converter< T > cvt
    )
    {
        try
        {
            File f = null;

            synchronized( this )
            {
                f = getTocFile( bid );

                JSONObject jo = readJson( f );

                if( jo == null )
                {
                    Logger.info( "no data" );

                    return null;
                }

                return cvt.convert( jo );
            }
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    //////////////////////

    public
    JSONObject
    readJson(
            File file
    )
    {
        // Returns null for a null file, for missing or empty bytes, or for text that is not a JSON
        // object (the JSONException is caught). Bytes are decoded with the platform default
        // charset, the same charset saveData encodes with.
        try
        {
            if( file == null )
            {
                Logger.error( "bad file" );

                return null;
            }

            byte[] b = readFile( file );

            if( b == null || b.length <= 0 )
            {
                return null;
            }

            String json = new String( b );

            return new JSONObject( json );
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    //////////////////////

    public
    String
    getEntranceUrl(
            BookInfo b
    )
    {
        // The entrance URL is the book's main URL, looked up by this source's name. A null book
        // gives null.
        if( b == null )
        {
            return null;
        }

        return b.getMainUrl( getSourceName() );
    }

    public
    String
    getNovelUrl(
            BookInfo b
    )
    {
        // Novel URL for this source. loadPage uses it as the first TOC page, and isDetailComplete
        // requires it.
        return b != null
               ? b.getNovelUrl( getSourceName() )
               : null;
    }

    @NonNull
    public
    File
    getRootDir()
    {
        // Resolved on each call as a hidden directory inside the app's private files directory,
        // with one subdirectory per source name, and created if missing. Only the keywords file
        // lives here; per-book files go under the storage layer's directories.
        File dir = new File( AppUtils.getAppContext().getFilesDir().getAbsolutePath() + "/.qbkstg/" + getSourceName() );

        AppUtils.ensureDirectory( dir );

        return dir;
    }

    public
    File
    getKeywordsFile()
    {
        // One keywords file per source.
        return new File( getRootDir(), "keywords" );
    }

    public
    File
    getProgressFile(
            String bid
    )
    {
        // Path of the progress file: the per-source subdirectory of the book's storage directory,
        // plus the name progress. Null when the storage layer gives no directory or throws.
        try
        {
            File dir = getBookDir( bid );

            if( dir == null )
            {
                Logger.error( "get storage dir failed" );

                return null;
            }

            return new File( dir, "progress" );
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    public
    File
    getTocFile(
            String bid
    )
    {
        // Same layout as the progress file, with the name toc.
        try
        {
            File dir = getBookDir( bid );

            if( dir == null )
            {
                Logger.error( "get storage dir failed" );

                return null;
            }

            return new File( dir, "toc" );
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    public
    BookInfo
    getBookById(
            String bid
    )
    {
        // Looks up a stored book by id. Returns null when storage is missing, finds nothing or
        // throws.
        try
        {
            if( storage != null )
            {
                return storage.findBookById( bid );
            }

            return null;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    public
    File
    getStorageDir(
            String bid
    )
    {
        // Directory the storage layer assigns to a book id, or null when storage is missing or
        // throws. Every per-book path in this class starts here.
        try
        {
            if( storage != null )
            {
                return storage.getDirectory( bid );
            }

            return null;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    public
    void
    saveBookInfo(
            BookInfo info
    )
    {
        // Hands the book to the storage layer. Does nothing when storage is null, and logs any
        // exception.
        try
        {
            if( storage != null )
            {
                storage.saveBook( info );
            }
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
    }

    public
    BookInfo
    loadBookInfo(
            BookInfo info
    )
    {
        // Returns whatever the storage layer's updateBook returns for this book, or null when
        // storage is missing or throws.
        try
        {
            if( storage != null )
            {
                return storage.updateBook( info );
            }

            return null;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    public
    long
    writeStorageLocked(
            File file,
            byte[] data
    )
    {
        // Wraps writeStorage in the source lock, the same lock that covers the keywords and TOC
        // files and the chapter memory cache.
        synchronized( this )
        {
            return writeStorage( file, data );
        }
    }

    public
    long
    writeStorage(
            File file,
            byte[] data
    )
    {
        // Write without a lock. saveBookData treats a negative return as failure. storage is used
        // without a null check, so it must be set.
        return storage.writeBytes( file, data );
    }

    public
    byte[]
    readFile(
            File file
    )
    {
        // Read without a lock. The result may be null, which readJson and readBody treat as no
        // data.
        return storage.readBytes( file );
    }

    public
    byte[]
    readFileLocked(
            File file
    )
    {
        // Same read, inside the source lock.
        synchronized( this )
        {
            return readFile( file );
        }
    }

    public
    File
    getBookDir(
            String bid
    )
    {
        // Per-book, per-source directory: the storage directory for bid, with a subdirectory named
        // after this source, created if missing. Progress, TOC and chapter body files all live
        // here, so several sources keep separate state for the same book id.
        try
        {
            File dir = getStorageDir( bid );

            if( dir == null )
            {
                return null;
            }

            dir = new File( dir, getSourceName() );

            AppUtils.ensureDirectory( dir );

            return dir;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    //////////////////////

    public
    Document
    fetchDocument(
            String url,
            String method,
            String type,
            byte[] data,
            Map< String, String > headers
    )
    {
        // Fetches a page and parses it as HTML. The null charset lets Jsoup detect the encoding
        // from the bytes (a BOM or meta tag) and fall back to UTF-8. url is passed as the base URI
        // so relative links can be resolved. An empty or failed response gives null.
        try
        {
            byte[] buf = httpRequest( url, method, type, data, headers );

            if( buf != null && buf.length > 0 )
            {
                return Jsoup.parse( new ByteArrayInputStream( buf ), null, url );
            }

            Logger.error( "request failed" );

            return null;
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    public
    Document
    fetchDocument(
            String url,
            Map< String, String > headers
    )
    {
        // GET with no body and no content type.
        return fetchDocument( url, "GET", null, null, headers );
    }

    public
    byte[]
    httpGet(
            String url,
            Map< String, String > headers
    )
    {
        // Raw GET bytes; loadPage uses this call for TOC pages.
        return httpRequest( url, "GET", null, null, headers );
    }

    public
    byte[]
    postForm(
            String url,
            String post,
            Map< String, String > headers
    )
    {
        // Posts a form-encoded body. post is encoded with the platform default charset. A null
        // post throws inside the try and gives null.
        try
        {
            return httpRequest( url, "POST", "application/x-www-form-urlencoded", post.getBytes(), headers );
        }
        catch( Throwable e )
        {
            Logger.error( e );

            return null;
        }
    }

    public
    byte[]
    httpRequest(
            String url,
            String method,
            String type,
            byte[] data,
            Map< String, String > headers
    )
    {
        // Performs one blocking HTTP call and returns the body bytes, or null on any failure.
        // Headers start from WebHelper's defaults, and the caller's map is merged over them, so a
        // caller value replaces a default with the same name. A request body is built only when
        // data is non-null, using type as its media type. OkHttp rejects a GET with a body and a
        // POST without one, and those errors end in the catch and return null.
        Response resp = null;

        try
        {
            Map< String, String > hs = WebHelper.buildHeaders();

            if( headers != null )
            {
                hs.putAll( headers );
            }

            RequestBody rb = data != null
                             ? RequestBody.create( MediaType.get( type ), data )
                             : null;

            Request.Builder rbr = new Request.Builder();

            rbr.url( url );

            rbr.method( method, rb );

            Set< Map.Entry< String, String > > es = hs.entrySet();

            for( Map.Entry< String, String > e : es )
            {
                rbr.addHeader( e.getKey(), e.getValue() );
            }

            Request req = rbr.build();

            Logger.info( "requesting: " + url );

            // execute() blocks until the response arrives, so callers must be off the main thread,
            // where Android rejects network calls. A fresh client with default settings is built
            // for every request.
            resp = new OkHttpClient().newCall( req ).execute();

            Logger.info( String.format( "http status: %s %s", resp.code(), resp.message() ) );

            try
            {
                Headers hhs = resp.headers();

                Set< String > ns = hhs.names();

                for( String n : ns )
                {
                    String v = hhs.get( n );

                    Logger.info( String.format( "[head][%s]%s", n, v ) );
                }
            }
            catch( Throwable e )
            {
                Logger.error( "dump response headers error: " + e );
            }

            // Only 2xx responses are accepted; any other status returns null after the headers are
            // logged. The finally block closes the response on every path, including these early
            // returns.
            if( !resp.isSuccessful() )
            {
                Logger.error( "failed" );

                return null;
            }

            ResponseBody b = resp.body();

            if( b != null )
            {
                byte[] r = b.bytes();

                // The body is checked for gzip data and inflated here. OkHttp decompresses
                // transparently only when it added Accept-Encoding itself, so if the merged
                // headers set that header, the body arrives still compressed. A failed inflate
                // returns null rather than the raw bytes.
                if( GzipUtils.isGzipData( r ) )
                {
                    Logger.info( "decompress..." );

                    r = GzipUtils.gunzipBytes( r );

                    if( r == null )
                    {
                        Logger.error( "decompress failed" );

                        return null;
                    }
                }

                Logger.info( "out: " + r.length );

                return r;
            }

            Logger.error( "no body" );

            return null;
        }
        catch( Throwable e )
        {
            Logger.error( e );
        }
        finally
        {
            AppUtils.closeQuietly( resp );
        }

        return null;
    }

    //////////////////////

    public
    interface TocCallback
    {
        /**
         * Called on the main thread by deliverPages.
         */
        void onPages(
                BaseSource s,
                List< BookInfo > r
        );
    }

    public
    interface BookListCallback
    {
        /**
         * Called on the main thread by deliverBookList.
         */
        void onBookList(
                BaseSource s,
                List< BookInfo > r
        );
    }

    public
    interface KeywordsCallback
    {
        /**
         * Called on the main thread by deliverKeywords.
         */
        void onKeywords(
                BaseSource s,
                List< BookInfo > r
        );
    }

    ///////////

    public
    interface CacheStorage
    {
        /**
         * Persistence layer supplied to the constructor. BaseSource routes all book records,
         * directories and file bytes through it.
         */
        void
        saveBook(
                BookInfo book
        );

        /**
         * Its result is what loadBookInfo returns.
         */
        BookInfo
        updateBook(
                BookInfo info
        );

        BookInfo
        findBookById(
                String bid
        );

        /**
         * Root directory for one book id. getBookDir creates the per-source subdirectories beneath
         * it.
         */
        File
        getDirectory(
                String bid
        );

        /**
         * A null or empty result is read as no data by readJson, and a null result is read by
         * readBody as a chapter not downloaded yet.
         */
        byte[]
        readBytes(
                File file
        );

        /**
         * saveBookData treats a negative result as a failed write.
         */
        long
        writeBytes(
                File file,
                byte[] data
        );
    }

    //////////////////////

    public CacheStorage storage = null;

    //////////////////////

    public
    abstract
    class
    ChapterLoader
            extends
            ReaderEngine
    {
        /**
         * As an inner class, each loader is bound to the BaseSource that created it and uses that
         * source's storage, HTTP helpers and lock. Subclasses supply TOC caching, page parsing,
         * chapter download and the readiness test.
         */
        public
        ChapterLoader(
                BookInfo info,
                Listener listener
        )
        {
            super( info, listener );
        }

        /**
         * Opens the book. It first merges stored book data into the book. If a TOC with chapters
         * is already cached, it publishes that TOC and signals ready, so reading can begin at
         * once. A background page load always follows to extend the TOC.
         */
        @Override
        public
        void
        open()
        {
            try
            {
                Logger.info( "in" );

                BaseSource.this.fillBookInfo( getBook() );

                boolean     okay = false;
                ChapterListRecord R    = getLastToc();

                if( R != null && R.getChapterCount() > 0 )
                {
                    Logger.info( "cached: " + R.getChapterCount() );

                    saveTocInfo( R );

                    notifyReady();

                    okay = true;
                }

                // alert is true only when nothing was cached, so load failures reach the listener
                // only when there is nothing to show. The preload of 5 lets updateCaches chain
                // further page loads with depths 4, 3, 2, 1 and 0, giving up to six TOC pages in
                // all while next pages exist.
                loadPageAsync( !okay, 5 );
            }
            catch( Throwable e )
            {
                Logger.info( e );

                notifyMessage( "" );
            }
        }

        /**
         * Besides the engine's own call, searchNextMatch, searchForward and searchBackward call
         * this when a position lies past the known chapters. It starts one silent page load with
         * the same preload depth as open.
         */
        @Override
        public
        void
        release()
        {
            // continue to load
            loadPageAsync( false, 5 );
        }

        /**
         * A segment is readable when it has content and more text follows it. Any chapter before
         * the last known one qualifies; in the last chapter, the text must extend past the
         * segment's end. Example: with a last chapter of 1000 chars, offset 900 and size 50 give
         * true (950 < 1000), while size 100 gives false. An undownloaded last chapter gives false,
         * and reading its body also starts the background prefetch.
         */
        @Override
        public
        boolean
        isReadable(
                Segment seg
        )
        {
            try
            {
                if( seg == null )
                {
                    Logger.error( "bad cursor" );

                    return false;
                }

                if( !seg.hasContent() )
                {
                    Logger.info( "no result" );

                    return false;
                }

                int lastChapter = getChapterCount() - 1;

                if( seg.chapter < lastChapter )
                {
                    return true;
                }
                else
                {
                    String s = getChapterBody( seg.chapter, true );

                    if( s == null )
                    {
                        Logger.error( "no body!!!" );
                    }
                    else
                    {
                        if( seg.offset + seg.size < s.length() )
                        {
                            return true;
                        }
                    }
                }

                return false;
            }
            catch( Throwable e )
            {
                Logger.error( e );

                return false;
            }
        }

        /**
         * Loaded means the segment has content and is not at the very start of the book. Example:
         * chapter 0 at offset 0 gives false; chapter 0 at offset 10, or chapter 2 at offset 0,
         * gives true.
         */
        @Override
        public
        boolean
        isSegmentLoaded(
                Segment seg
        )
        {
            try
            {
                if( seg == null )
                {
                    Logger.error( "bad cursor" );

                    return false;
                }

                if( !seg.hasContent() )
                {
                    Logger.info( "no result" );

                    return false;
                }

                if( seg.chapter <= 0 && seg.offset <= 0 )
                {
                    return false;
                }

                return true;
            }
            catch( Throwable e )
            {
                Logger.error( e );

                return false;
            }
        }

        /**
         * Requires a ready engine and a non-null cursor. A segment whose isBody() is true is
         * answered by searchPrevMatch, which returns the text ending at its offset; any other
         * segment goes to searchNextMatch, which returns the text starting there.
         */
        @Override
        public
        Segment
        getNextSegment(
                Segment current
        )
        {
            if( !isReady() )
            {
                Logger.error( "not ready" );

                return null;
            }

            if( current == null )
            {
                Logger.error( "bad cursor" );

                return null;
            }

            if( current.isBody() )
            {
                return searchPrevMatch( current );
            }

            return searchNextMatch( current );
        }

        /**
         * Returns up to current.size characters from the cursor's offset onward. It moves to the
         * next chapter when the offset is negative, or at or beyond the end of the body. Example:
         * with a 1000-char body, offset 800 and size 300 give the 200 chars from 800 to 1000,
         * while offset 1000 moves to offset 0 of the next chapter. A chapter past the known count
         * triggers release and returns null. An undownloaded body gives null while the prefetch
         * started by getChapterBody fetches it. The same size is used in every chapter.
         */
        public
        Segment
        searchNextMatch(
                @NonNull Segment current
        )
        {
            try
            {
                int  chapter = current.chapter;

                if( chapter < 0 )
                {
                    Logger.error( "bad chapter index: " + current );

                    return null;
                }

                long offset  = current.offset;

                while( true )
                {
                    if( offset < 0 )
                    {
                        Logger.info( "start from end of the chapter, check next chapter" );

                        chapter++;

                        offset = 0;
                    }
                    else if( chapter >= getChapterCount() )
                    {
                        Logger.info( "chapter out of range, try loading more toc and bye" );

                        // continue to load
                        release();

                        return null;
                    }
                    else
                    {
                        String s = getChapterBody( chapter, true );

                        if( s == null )
                        {
                            Logger.info( "body NOT ready, bye" );

                            return null;
                        }

                        if( offset < s.length() )
                        {
                            // String indices are int, so the sum is cast. The end is capped at the
                            // body length so substring never runs past the end.
                            int o = (int) ( current.size + offset );

                            if( o > s.length() )
                            {
                                o = s.length();
                            }

                            String z = s.substring( (int) offset, o );

                            Logger.info( "hit: " + z.length() );

                            return new Segment( 2, chapter, offset, z.length(), z );
                        }

                        Logger.info( "reached end of the chapter, check next chapter" );

                        chapter++;

                        offset = 0;
                    }
                }
            }
            catch( Throwable e )
            {
                Logger.error( e );
            }

            return null;
        }

        /**
         * Returns up to current.size characters ending at the cursor's offset, stepping back a
         * chapter when the offset is 0. An offset of -1 marks the end of a chapter and is replaced
         * by the body length, as is any offset past the end. Example: offset 150 with size 300
         * gives a start of -150, clamped to 0, so the result is the 150 chars from 0 to 150. At
         * chapter 0, offset 0 it returns null. A chapter past the known count, or an undownloaded
         * body, also gives null.
         */
        public
        Segment
        searchPrevMatch(
                @NonNull Segment current
        )
        {
            try
            {
                int  chapter = current.chapter;

                long offset  = current.offset;

                // A negative starting chapter skips the loop and ends at the bad-index log line.
                while( chapter >= 0 )
                {
                    if( offset == 0 )
                    {
                        if( chapter == 0 )
                        {
                            Logger.info( "reach head of the book, bye" );

                            return null;
                        }

                        chapter--;

                        offset = -1;

                        continue;
                    }

                    if( chapter >= getChapterCount() )
                    {
                        Logger.error( "chapter out of range: " + chapter );

                        return null;
                    }

                    String s = getChapterBody( chapter, true );

                    if( s == null )
                    {
                        Logger.info( "body NOT ready" );

                        return null;
                    }

                    if( offset < 0 || offset >= s.length() )
                    {
                        offset = s.length();
                    }

                    int o = (int) ( offset - current.size );

                    if( o < 0 )
                    {
                        o = 0;
                    }

                    String z = s.substring( o, (int) offset );

                    Logger.info( "hit: " + z.length() );

                    return new Segment( 1, chapter, o, z.length(), z );
                }

                Logger.info( "bad chapter index: " + chapter );
            }
            catch( Throwable e )
            {
                Logger.error( e );
            }

            return null;
        }

        /**
         * Looks the chapter up in the cached TOC; returns null when no TOC is cached.
         */
        @Override
        public
        Chapter
        getChapter(
                int sn
        )
        {
            ChapterListRecord R = getCachedToc();

            return R != null
                   ? R.getChapter( sn )
                   : null;
        }

        /**
         * Line-based forward search used for placeholder cursors. The pair returned by
         * findLineForward is taken as the start and end of the substring. A negative offset moves
         * to the next chapter. A chapter with no further line, or an offset at or past its end,
         * also moves on, and offset is reset to 0 at the bottom of every pass. The search ends
         * with a segment, or with null when a body is not downloaded or the chapter index passes
         * the known count; in that second case, release starts a page load.
         */
        private
        Segment
        searchForward(
                Segment current
        )
        {
            int  chapter = current.chapter;

            long offset  = current.offset;

            while( true )
            {
                if( offset < 0 )
                {
                    chapter++;

                    Logger.info( "check next chapter: " + chapter );
                }
                else if( chapter >= getChapterCount() )
                {
                    Logger.info( "chapter out of range, try loading more toc and bye" );

                    // continue to load
                    release();

                    return null;
                }
                else
                {
                    String s = getChapterBody( chapter, true );

                    if( s == null )
                    {
                        Logger.info( "body NOT ready: " + chapter );

                        return null;
                    }

                    if( offset < s.length() )
                    {
                        int[] bs = findLineForward( s, (int) offset );

                        if( bs != null )
                        {
                            String z = s.substring( bs[ 0 ], bs[ 1 ] );

                            return new Segment( 2, chapter, bs[ 0 ], z.length(), z );
                        }

                        chapter++;

                        Logger.info( "no more paragraphs, check next chapter" );
                    }
                    else
                    {
                        chapter++;

                        Logger.info( "reach end, check next chapter: " + chapter );
                    }
                }

                offset = 0;
            }
        }

        /**
         * Requires a ready engine and a non-null cursor. Placeholder cursors go to searchForward
         * and every other cursor to searchBackward. Exceptions from either are caught here, since
         * neither has its own try block.
         */
        @Override
        public
        Segment
        getPrevSegment(
                Segment current
        )
        {
            try
            {
                if( !isReady() )
                {
                    Logger.error( "NOT ready" );

                    return null;
                }

                if( current == null )
                {
                    Logger.error( "bad cursor" );

                    return null;
                }

                if( current.isPlaceholder() )
                {
                    return searchForward( current );
                }

                return searchBackward( current );
            }
            catch( Throwable e )
            {
                Logger.error( e );

                return null;
            }
        }

        /**
         * Line-based backward search. Offset 0 steps to the end of the previous chapter (offset
         * -1, later replaced by the body length). The pair returned by findLineBackward is used as
         * start and end; when it finds nothing, the search moves to the end of the previous
         * chapter. Stepping below chapter 0 returns null. A chapter past the known count starts a
         * page load and returns null, and an undownloaded body also returns null.
         */
        private
        Segment
        searchBackward(
                Segment current
        )
        {
            int  chapter = current.chapter;

            long offset  = current.offset;

            while( true )
            {
                if( offset == 0 )
                {
                    chapter--;

                    offset = -1;

                    continue;
                }

                if( chapter >= getChapterCount() )
                {
                    Logger.info( "chapter out of bound, try load more and wait" );

                    // continue to load
                    release();

                    return null;
                }

                if( chapter < 0 )
                {
                    Logger.error( "bad chapter: " + chapter );

                    return null;
                }

                String s = getChapterBody( chapter, true );

                if( s == null )
                {
                    Logger.info( "body NOT ready, bye" );

                    return null;
                }

                if( offset < 0 )
                {
                    offset = s.length();
                }

                int[] bs = findLineBackward( s, (int) offset );

                if( bs == null )
                {
                    chapter--;

                    offset = -1;
                }
                else
                {
                    Logger.info( String.format( "location: %s - %s", bs[ 0 ], bs[ 1 ] ) );

                    s = s.substring( bs[ 0 ], bs[ 1 ] );

                    return new Segment( 1, chapter, bs[ 0 ], s.length(), s );
                }
            }
        }

        /**
         * Rebuilds the cursor from the saved progress: chapter index and offset only, with size 0
         * and no text. A negative saved offset is clamped to 0. A negative chapter, or no saved
         * data, gives null.
         */
        @Override
        public
        Segment
        getCurrent()
        {
            try
            {
                ReadPosition R = BaseSource.this.loadProgress( getBookKey() );

                if( R == null )
                {
                    Logger.info( "no data" );

                    return null;
                }

                int chapter = R.getChapterIndex();

                if( chapter < 0 )
                {
                    Logger.error( "bad chapter: " + R );

                    return null;
                }

                long offset = R.getChapterOffset();

                if( offset < 0 )
                {
                    offset = 0;
                }

                return new Segment( 2, chapter, offset, 0, null );
            }
            catch( Throwable e )
            {
                Logger.error( e );

                return null;
            }
        }

        /**
         * Persists only segments with content, storing the chapter and offset. A null or empty
         * cursor is logged, and the saved position is left as it was.
         */
        @Override
        public
        void
        setCurrent(
                Segment current
        )
        {
            try
            {
                if( current != null && current.hasContent() )
                {
                    ReadPosition R = new ReadPosition( null );

                    R.setChapterIndex( current.chapter );

                    R.setChapterOffset( current.offset );

                    BaseSource.this.saveProgress( getBookKey(), R );
                }
                else
                {
                    Logger.info( "cursor NOT ready: " + current );
                }
            }
            catch( Throwable e )
            {
                Logger.error( e );
            }
        }

        /**
         * Progress as a fraction of the whole book, with every chapter weighted equally: (chapter
         * + offset / body length) / chapter count. Example: 10 chapters, chapter 3, offset 250 in
         * a 1000-char body gives 0.3 + 0.025 = 0.325. If the body is not downloaded, or the offset
         * lies beyond it, only the chapter part is returned. -1 means not ready, a negative
         * chapter, or no chapters. current must be non-null. The body is read without prefetch, so
         * no download is started.
         */
        @Override
        public
        float
        getProgressRatio(
                Segment current
        )
        {
            if( !isReady() )
            {
                Logger.error( "NOT ready" );

                return -1;
            }

            if( current.chapter < 0 )
            {
                Logger.error( "bad chapter: " + current.chapter );

                return -1;
            }

            int r = getChapterCount();

            if( r <= 0 )
            {
                Logger.error( "no chapters yet" );

                return -1;
            }

            float a = current.chapter;

            float f = a / r;

            Logger.info( "outer progress: " + f );

            String s = getChapterBody( current.chapter, false );

            if( s == null )
            {
                Logger.info( "body NOT ready" );

                return f;
            }

            if( current.offset > s.length() )
            {
                Logger.error( String.format( "bad offset: %s - %s", s.length(), current ) );

                return f;
            }

            a = current.offset;

            f += a / s.length() / r;

            return f;
        }

        /**
         * Known chapter count from the cached TOC. It is 0 before any TOC exists, which makes
         * searchNextMatch, searchForward and searchBackward treat every chapter as out of range
         * and request a page load.
         */
        @Override
        public
        int
        getChapterCount()
        {
            try
            {
                ChapterListRecord R = getCachedToc();

                return R != null
                       ? R.getChapterCount()
                       : 0;
            }
            catch( Throwable e )
            {
                Logger.error( e );

                return 0;
            }
        }

        /**
         * loadPage passes the chapter count recorded on the page position as start. The chapters
         * appended to ms are what updateCaches then adds to the TOC.
         */
        public abstract
        int
        parseChapters(
                @NonNull List< Chapter > ms,
                Document doc,
                int start
        );

        /**
         * Starts a new thread on each call, with no check for a load already running, so loads can
         * overlap. The serial check in updateCaches discards a result whose captured serial no
         * longer matches the TOC.
         */
        public
        void
        loadPageAsync(
                final boolean alert,
                final int preload
        )
        {
            try
            {
                new Thread( new Runnable() {
                    @Override
                    public
                    void
                    run()
                    {
                        try
                        {
                            loadPage( alert, preload );
                        }
                        catch( Throwable e )
                        {
                            Logger.error( e );
                        }
                    }
                } ).start();
            }
            catch( Throwable e )
            {
                Logger.error( e );
            }
        }

        /**
         * Fetches one TOC page and posts its chapters to the main thread. The page is the TOC's
         * next checkpoint if one is set. Otherwise the last checkpoint is fetched again (last is
         * true). With neither, the first page is the book's novel URL at index 0, and detail is
         * loaded synchronously on this thread when that URL is missing. The next page URL comes
         * from parsePage and gets index + 1. Any failure is logged and, when alert is set,
         * reported through notifyMessage.
         */
        public
        void
        loadPage(
                final boolean alert,
                final int preload
        )
        {
            try
            {
                ChapterListRecord R = getLastToc();

                if( R == null )
                {
                    R = createToc();
                }

                BaseSource.this.fillBookInfo( getBook() );

                // The TOC serial is captured before the network round trip, so updateCaches can
                // tell whether the TOC changed in the meantime.
                final int sn = R.getTocSn();

                ChapterPosition current = R.getNextCheckpoint();

                final boolean last;

                if( current == null )
                {
                    current = R.getLastCheckpoint();

                    if( current != null )
                    {
                        Logger.info( "maybe last page" );

                        last = true;
                    }
                    else
                    {
                        Logger.info( "first page" );

                        String base = BaseSource.this.getNovelUrl( getBook() );

                        if( !StringUtils.hasText( base ) )
                        {
                            Logger.info( "preparing base url..." );

                            // loadDetail runs here on the worker thread with no listener.
                            // Afterwards the URL is read again, and a URL that is still missing
                            // aborts the load.
                            BaseSource.this.loadDetail( getBook(), null );

                            base = BaseSource.this.getNovelUrl( getBook() );

                            if( !StringUtils.hasText( base ) )
                            {
                                throw new AppException( "get base url failed" );
                            }

                            Logger.info( "got base base: " + base );
                        }

                        current = new ChapterPosition( null );

                        current.setIndex( 0 );

                        current.setUrl( base );

                        last = false;
                    }
                }
                else
                {
                    last = false;
                }

                String url = current.getUrl();

                if( !StringUtils.hasText( url ) )
                {
                    throw new AppException( "bad page url" );
                }

                byte[] buf = BaseSource.this.httpGet( url, null );

                if( buf == null || buf.length <= 0 )
                {
                    throw new AppException( "request failed" );
                }

                // Parsed the same way as in fetchDocument: Jsoup detects the encoding, and url is
                // the base URI for relative links.
                Document doc = Jsoup.parse( new ByteArrayInputStream( buf ), null, url );

                final List< Chapter > ms = new ArrayList< Chapter >();

                parseChapters( ms, doc, current.getChapterCount() );

                String nextUrl = parsePage( doc, current );

                final ChapterPosition next;

                if( StringUtils.hasText( nextUrl ) )
                {
                    next = new ChapterPosition( null );

                    next.setIndex( current.getIndex() + 1 );

                    next.setUrl( nextUrl );
                }
                else
                {
                    next = null;
                }

                Logger.info( "next page: " + next );

                // A final copy is needed because current is reassigned above, and the posted
                // Runnable can only capture effectively final locals.
                final ChapterPosition page = current;

                AppUtils.runOnMainThread( new Runnable() {
                    @Override
                    public
                    void
                    run()
                    {
                        // updateCaches runs on the main thread, so TOC updates from overlapping
                        // loads are applied there one after another.
                        updateCaches( sn, page, next, ms, last, alert, preload );
                    }
                } );
            }
            catch( Throwable e )
            {
                Logger.info( e );

                if( alert )
                {
                    notifyMessage( "" );
                }
            }
        }

        /**
         * The book id is the bid for every per-book file path, so the book must be set.
         */
        public
        String
        getBookKey()
        {
            return getBook().getId();
        }

        /**
         * Called by preloadChapterBody for each chapter whose body file is missing.
         */
        public abstract
        void
        downloadChapter(
                int index
        );

        /**
         * getCachedToc answers chapter counts and lookups. getLastToc is the starting point of
         * open, loadPage and updateCaches, and createToc supplies a fresh record when getLastToc
         * gives none.
         */
        public abstract
        ChapterListRecord
        getCachedToc();

        public abstract
        ChapterListRecord
        getLastToc();

        public abstract
        ChapterListRecord
        createToc();

        /**
         * Merges one fetched TOC page into the TOC on the main thread. A result is dropped when an
         * existing TOC's serial differs from sn, the serial seen when the fetch began; a newly
         * created TOC is not checked. When a result is accepted, the serial is advanced, the
         * page's chapter count is set, the chapters are added, the checkpoints move to this page
         * and the next, and the TOC is saved and published before any further page load is
         * chained.
         */
        public
        void
        updateCaches(
                final int sn,
                final ChapterPosition current,
                final ChapterPosition next,
                final List< ? extends Chapter > all,
                boolean startOver,
                final boolean alert,
                final int preload
        )
        {
            try
            {
                ChapterListRecord R = getLastToc();

                if( R == null )
                {
                    R = createToc();
                }
                else
                {
                    int T = R.getTocSn();

                    if( T != sn )
                    {
                        Logger.info( String.format( "sn mismatch: %s/%s", T, sn ) );

                        return;
                    }
                }

                R.nextTocSerial();

                // When the last page is fetched again (startOver), the new chapters are added to
                // the count already recorded on it: a recorded 20 plus 5 parsed gives 25. A new
                // page records just its parsed count, so 20 parsed gives 20.
                if( startOver )
                {
                    current.setChapterCount( current.getChapterCount() + all.size() );
                }
                else
                {
                    current.setChapterCount(  all.size() );
                }

                R.addChapters( all );

                R.setLastCheckpoint( current );

                // A null next leaves no next checkpoint, so the following loadPage fetches this
                // page again as the last checkpoint.
                R.setNextCheckpoint( next );

                BaseSource.this.saveToc( getBookKey(), R );

                saveTocInfo( R );

                // Background loads, where alert is false, signal a reset; a load with alert set
                // signals ready.
                if( !alert )
                {
                    notifyReset();
                }
                else
                {
                    notifyReady();
                }

                Logger.info( "next page: " + next );

                // Chains the next page while preload is positive, one level shallower each time,
                // and stops when there is no next page.
                if( next != null && preload > 0 )
                {
                    loadPageAsync( false, preload - 1 );
                }
            }
            catch( Throwable e )
            {
                Logger.error( e );

                if( alert )
                {
                    notifyMessage( "" );
                }
            }
        }

        public abstract
        void
        saveTocInfo(
                ChapterListRecord R
        );

        /**
         * Loads the stored TOC for this book as a plain ChapterListRecord, or null when none is
         * stored or it does not parse.
         */
        public
        ChapterListRecord
        loadTocFromStorage()
        {
            return BaseSource.this.loadTocObject( getBookKey(), new Converter< ChapterListRecord >() {
                @Override
                public
                ChapterListRecord
                convert(
                        JSONObject jo
                )
                {
                    return jo != null
                           ? new ChapterListRecord( jo )
                           : null;
                }
            } );
        }

        /**
         * Chapter bodies are stored one file per chapter index, named body_ plus the index, in the
         * per-book source directory.
         */
        public
        File
        getBodyFile(
                int sn
        )
        {
            return new File( BaseSource.this.getBookDir( getBookKey() ), "body_" + sn );
        }

        /**
         * Writes a chapter body using the platform default charset. A null body is rejected, while
         * an empty one is written. The lock is this loader, not the source, and readBody takes the
         * same lock. The memory cache is not touched here; getChapterBody fills it from the file
         * on a cache miss.
         */
        public
        void
        saveChapterBody(
                int sn,
                String body
        )
        {
            try
            {
                if( body == null )
                {
                    Logger.error( "bad body" );

                    return;
                }

                synchronized( this )
                {
                    BaseSource.this.writeStorage( getBodyFile( sn ), body.getBytes() );
                }
            }
            catch( Throwable e )
            {
                Logger.error( e );
            }
        }

        public abstract
        String
        parsePage(
                Document doc,
                @NonNull ChapterPosition cpi
        );

        /**
         * Reads a chapter body file under the loader lock and decodes it with the platform default
         * charset. Null means the body is not downloaded yet or could not be read.
         */
        public
        String
        readBody(
                int sn
        )
        {
            try
            {
                byte[] ds = null;

                synchronized( this )
                {
                    ds = BaseSource.this.readFile( getBodyFile( sn ) );
                }

                if( ds == null )
                {
                    Logger.info( "no data: " + sn );

                    return null;
                }

                return new String( ds );
            }
            catch( Throwable e )
            {
                Logger.error( e );

                return null;
            }
        }

        /**
         * Gates the navigation methods and getProgressRatio, which return null or -1 while it is
         * false.
         */
        public abstract
        boolean
        isReady();

        /**
         * Returns a chapter body from the memory cache, or else from its file, caching what the
         * file gives. Null means not downloaded yet. The cache is accessed under the source lock,
         * while the file read runs outside it. With prefetch set, every call starts a new thread
         * that checks this chapter and the next four and downloads the missing ones: for chapter
         * 7, that is chapters 7 to 11.
         */
        public String getChapterBody(
                final int i,
                boolean prefetch
        )
        {
            try
            {
                String r = null;

                synchronized( BaseSource.this )
                {
                    r = chapterCache.get( i );
                }

                if( r != null )
                {
                    Logger.info( "found in mem cache: " + r.length() );
                }
                else
                {
                    r = readBody( i );

                    if( r != null )
                    {
                        Logger.info( "found in file: " + r.length() );

                        synchronized( BaseSource.this )
                        {
                            chapterCache.put( i, r );
                        }
                    }
                    else
                    {
                        Logger.info( "not downloaded yet" );
                    }
                }

                if( prefetch )
                {
                    new Thread( new Runnable() {
                        @Override
                        public
                        void
                        run()
                        {
                            preloadChapterBody( i, 5 );
                        }
                    } ).start();
                }

                return r;
            }
            catch( Throwable e )
            {
                Logger.error( e );
            }

            return null;
        }

        /**
         * Walks up to pages chapters starting at index, stopping at the known chapter count, and
         * calls downloadChapter for each one with no stored body. Example: index 8 with pages 5
         * and 10 known chapters checks only chapters 8 and 9. Existence is tested by reading the
         * whole body file.
         */
        public
        void
        preloadChapterBody(
                int index,
                int pages
        )
        {
            while( true )
            {
                if( pages <= 0 )
                {
                    return;
                }

                if( index >= getChapterCount() )
                {
                    Logger.info( "no more chapters, try to reload" );

                    return;
                }

                String s = readBody( index );

                if( s != null )
                {
                    Logger.info( String.format( "already downloaded[%s]: %s", index, s.length() ) );
                }
                else
                {
                    Logger.info( "requesting body: " + index );

                    downloadChapter( index );
                }

                --pages;

                ++index;
            }
        }

        /**
         * LRU cache of chapter bodies keyed by chapter index. sizeOf counts characters, so the
         * limit is one million characters across all cached bodies, and the least recently used
         * bodies are evicted beyond that. The cache belongs to the loader but is accessed under
         * the source lock.
         */
        public LruCache< Integer, String > chapterCache = new LruCache< Integer, String >( 1000000 ) {
            @Override
            public
            int
            sizeOf(
                    @NonNull Integer key,
                    @NonNull String value
            )
            {
                return value.length();
            }
        };
    }
}
