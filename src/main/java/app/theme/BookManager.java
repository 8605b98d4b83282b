/*
 * Central singleton for a reading app. It gathers the book sources, orders them by cache version
 * and asks them in turn to open, describe, validate or search books. It keeps the bookshelf both
 * in memory and in a file, and caches each source's recommended and top lists on disk, refreshing
 * them when they report as stale. It also saves per-book info in hashed directories, stores theme,
 * font and brightness preferences, keeps search history and sends analytics events. Nearly every
 * public method first calls checkEnabled inside a try block, so when the provider reports disabled
 * the method logs and returns its default.
 */
package app.theme;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Bitmap;

import app.AppException;
import app.book.kanbang.BaseSource;
import app.book.kanbang.LocalFileSource;
import app.model.BookInfo;
import app.model.BookShelfItem;
import app.model.BookShelfList;
import app.model.BookSource;
import app.model.EightHourRecord;
import app.model.ExpiringBookList;
import app.model.ReaderEngine;
import app.model.TimedBookList;
import app.prefs.PrefStore;
import app.util.AppUtils;
import app.util.Converter;
import app.util.EventTracker;
import app.util.ImageLoader;
import app.util.Logger;
import app.util.StringUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the BaseSource.CacheStorage handed to every source, so sources read and write
 * book info and raw files through the same methods and lock used here.
 */
public class BookManager implements BaseSource.CacheStorage {

    /**
     * Created lazily by getInstance; building it runs init, which reads preferences and several
     * files from disk.
     */
    public static BookManager instance;
    public static final Object instanceLock = new Object();

    /**
     * Keyed by getSourceName. If two stores share a name, the map keeps the later one, but both
     * stay in the stores list.
     */
    public final Map<String, BaseSource> storesByName = new HashMap<>();
    /**
     * Kept in descending getCacheVersion order by addStore. That order decides which store wins in
     * openReader, openBook, findStore and findOwnerSiteId, and which cached entry survives
     * deduplication in fetchRandomBooks.
     */
    public final List<BaseSource> stores = new ArrayList<>();

    /**
     * Filled lazily by getShelf and held in memory only; a blank id maps to "common".
     */
    public final Map<String, BookShelf> categories = new HashMap<>();
    /**
     * Listeners that notifyCallbacks fires once and then drops.
     */
    public final Set<BooksListener> pendingCallbacks = new HashSet<>();

    /**
     * Kept in registration order; index 0 is the fallback theme in getCurrentTheme.
     */
    public final List<Theme> themes = new ArrayList<>();
    public final Map<String, Theme> themesById = new HashMap<>();

    /**
     * Paired with shelfById: each shelf item sits in both, and both change together under the lock
     * on this. The list is newest first because addToShelf inserts at index 0.
     */
    public final List<BookShelfItem> shelfBooks = new ArrayList<>();
    public final Map<String, BookShelfItem> shelfById = new HashMap<>();
    /**
     * Most recent first, never more than five entries after addSearchHistory.
     */
    public final List<String> searchHistory = new ArrayList<>();

    /**
     * Set only when the provider's isVisible() is true; the file-book helpers call it directly.
     */
    public LocalFileSource localStore;
    /**
     * Drives everything: checkEnabled, isEnabled and loadStores all consult it. init therefore
     * creates it before anything else.
     */
    public SectionProvider store;

    /**
     * Backs theme, font size and brightness in the "readings" preference file.
     */
    public PrefStore prefs;

    /**
     * The first call builds the manager, and with it all stores, themes, the shelf and the search
     * history.
     */
    public static BookManager getInstance() {
        if (instance == null) {
            instance = new BookManager();
        }
        return instance;
    }

    public BookManager() {
        init();
    }

    public interface ItemsListener {
        void onItems(List<BookSource> items);
    }

    public interface BooksListener {

        void onBooks(List<BookInfo> items);

    }

    public interface BookListener {

        void onBookReady(BookInfo info);

    }

    /**
     * Requests the cover at once if the given info already has a URL. It then asks the stores for
     * details, with the same fetcher as listener. When details arrive, the fetcher merges them and
     * tries the cover again; its started flag keeps the image request to at most one.
     */
    public void loadCover(final BookInfo info, final CoverListener listener) {
        try {
            checkEnabled();
            if (info == null) {
                return;
            }

            CoverFetcher fetcher = new CoverFetcher(info, listener);
            fetcher.requestCover();
            openBook(info, fetcher);
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * Fields saved earlier by saveBook are merged into the caller's info before any store sees it.
     * The first store, in cache-version order, that claims the book and returns a non-null engine
     * wins. Returns null when disabled, on null info, or when no store yields an engine.
     */
    public ReaderEngine openReader(BookInfo info, ReaderEngine.Listener listener) {
        try {
            checkEnabled();
            if (info == null) {
                Logger.e("bad info");
                return null;
            }

            // merge the locally saved copy into the given info
            BookInfo saved = findBookById(info.getId());
            if (saved != null) {
                info.merge(saved);
            }

            Logger.i("in");
            for (BaseSource source : stores) {
                if (!source.isReadableBook(info)) {
                    continue;
                }
                ReaderEngine engine = source.newReader(info, listener);
                if (engine != null) {
                    return engine;
                }
            }
            return null;
        } catch (Throwable e) {
            Logger.i(e);
            return null;
        }
    }

    /**
     * 添加书籍到书架
     *
     * @param info 书籍信息
     */
    public void addToShelf(BookInfo info) {
        try {
            checkEnabled();
            if (info == null) {
                Logger.e("bad info");
                return;
            }

            final String id = info.getId();
            if (!StringUtils.hasText(id)) {
                Logger.e("bad id");
                return;
            }

            // The event is sent before the duplicate check, so it also goes out for a book already
            // on the shelf.
            reportFavoriteAdd(info);

            synchronized (this) {
                if (shelfById.containsKey(id)) {
                    Logger.i("already in shelf: " + id);
                    return;
                }

                BookShelfItem item = new BookShelfItem(id, info.getTitle());
                // Inserting at the front keeps the shelf newest first, and getShelfItems returns
                // it in that order.
                shelfBooks.add(0, item);
                shelfById.put(id, item);
                // Rewrites the whole shelf file on every add.
                saveShelf(shelfBooks);
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * Saves the shelf file immediately.
     */
    public void removeFromShelf(String id) {
        removeFromShelf(id, true);
    }

    /**
     * 从书架中删除指定的书籍
     *
     * @param id 书籍id
     * @param commit 是否立即提交
     */
    public void removeFromShelf(String id, boolean commit) {
        try {
            checkEnabled();
            if (!StringUtils.hasText(id)) {
                Logger.e("bad id");
                return;
            }

            // Reported before the membership check, so ids not on the shelf are reported as well.
            reportFavoriteRemove(id);

            synchronized (this) {
                if (!shelfById.containsKey(id)) {
                    Logger.i("not in shelf: " + id);
                    return;
                }

                BookShelfItem item = shelfById.remove(id);
                shelfBooks.remove(item);
                // Passing false lets removeAllFromShelf batch many removals into a single file
                // write.
                if (commit) {
                    saveShelf(shelfBooks);
                }
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * Holds the lock across the whole loop; the nested synchronized blocks in removeFromShelf
     * re-enter the same monitor. The shelf is saved once at the end, even when none of the ids
     * were present. Each id still sends its own remove event.
     */
    public void removeAllFromShelf(List<String> ids) {
        try {
            checkEnabled();
            if (ids == null || ids.isEmpty()) {
                Logger.i("no ids");
                return;
            }
            synchronized (this) {
                for (String id : ids) {
                    removeFromShelf(id, false);
                }
                saveShelf(shelfBooks);
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    public void replaceShelf(List<BookShelfItem> items) {
        replaceShelf(items, true);
    }

    /**
     * Discards the current shelf and rebuilds both collections from items, keeping their order.
     * Null entries and entries without an id are dropped, and a null list leaves the shelf empty.
     * With commit false, as in loadShelf, the file just read is not rewritten.
     */
    public void replaceShelf(List<BookShelfItem> items, boolean commit) {
        try {
            checkEnabled();
            synchronized (this) {
                shelfBooks.clear();
                shelfById.clear();

                if (items != null) {
                    for (BookShelfItem item : items) {
                        if (item == null) {
                            continue;
                        }
                        String id = item.getId();
                        if (!StringUtils.hasText(id)) {
                            Logger.e("no id: " + item);
                            continue;
                        }
                        shelfBooks.add(item);
                        shelfById.put(id, item);
                    }
                }

                if (commit) {
                    saveShelf(shelfBooks);
                }
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    @Override
    public BookInfo updateBook(BookInfo info) {
        try {
            checkEnabled();
            if (info == null) {
                throw new AppException("bad book");
            }
            final String id = info.getId();
            if (!StringUtils.hasText(id)) {
                throw new AppException("bad id");
            }

            synchronized (this) {
                BookInfo ynew = findBookById(id);
                if (ynew != null) {
                    ynew.merge(info);
                    info = ynew;
                }
                saveBook(info);
                Logger.i("done: " + info);
            }

            return info;
        } catch (Throwable e) {
            Logger.i(e);
        }
        return null;
    }

    @Override
    public BookInfo findBookById(String id) {
        try {
            checkEnabled();
            if (!StringUtils.hasText(id)) {
                throw new AppException("bad title");
            }
            final File dir = getDirectory(id);
            if (dir == null) {
                throw new AppException("get storage dir failed");
            }
            final File file = new File(dir, "info");
            byte[] data;
            synchronized (this) {
                data = readBytes(file);
            }
            if (data != null && data.length > 0) {
                BookInfo info = new BookInfo(new JSONObject(new String(data)));
                Logger.i("out: " + info);
                return info;
            }
            Logger.i("no data");
            return null;
        } catch (Throwable e) {
            Logger.i(e);
        }
        return null;
    }

    /**
     * Written to cacheDir as "tops." plus the source name.
     */
    private void saveTops(BaseSource s, EightHourRecord f) {
        writeItem(s, "tops.", f);
    }

    private EightHourRecord readTops(BaseSource s) {
        try {
            return readItem(s, "tops.", new Converter<EightHourRecord>() {
                @Override
                public EightHourRecord convert(JSONObject json) {
                    return json != null ? new EightHourRecord(json) : null;
                }
            });
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    private void saveRecommended(BaseSource s, ExpiringBookList f) {
        writeItem(s, "recommended.", f);
    }

    /**
     * Shared writer for per-source cached lists. The file name is prefix plus source name, so
     * prefix "tops." and a source named "demo" give "tops.demo". touch() runs before
     * toJsonString(), so whatever it changes is part of the written JSON.
     */
    private void writeItem(BaseSource s, String prefix, TimedBookList f) {
        try {
            if (s == null) {
                Logger.e("bad store");
                return;
            }
            if (!StringUtils.hasText(prefix)) {
                Logger.e("bad prefix");
                return;
            }
            if (f == null) {
                Logger.e("no data");
                return;
            }
            f.touch();

            final String buf = f.toJsonString();
            // Encoded with the platform default charset; readItem decodes with new String(data),
            // which uses the same one.
            final byte[] data = buf.getBytes();

            final String filename = prefix + s.getSourceName();
            File file = new File(cacheDir(), filename);

            synchronized (this) {
                writeBytes(file, data);
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Reverse of writeItem: it finds the same file name and lets the converter build the typed
     * list from the parsed JSON. A null argument, a missing or empty file, or a parse error
     * returns null. Callers then treat the source as having no cache.
     */
    private <T extends TimedBookList> T readItem(BaseSource s, String prefix, Converter<T> creator) {
        try {
            if (s == null) {
                Logger.e("bad store");
                return null;
            }
            if (!StringUtils.hasText(prefix)) {
                Logger.e("bad prefix");
                return null;
            }
            if (creator == null) {
                Logger.e("bad creator");
                return null;
            }

            byte[] data;
            String filename = prefix + s.getSourceName();
            File file = new File(cacheDir(), filename);

            synchronized (this) {
                data = readBytes(file);
            }
            if (data == null || data.length <= 0) {
                Logger.i("no data");
                return null;
            }
            String buf = new String(data);

            JSONObject json = new JSONObject(buf);
            T map = creator.convert(json);
            return map;
        } catch (Throwable e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Wraps the raw list in a fresh ExpiringBookList so writeItem can touch and serialize it.
     */
    private void saveRecommendedList(BaseSource s, List<BookInfo> items) {
        try {
            ExpiringBookList l = new ExpiringBookList(null);
            l.setItems(items);
            saveRecommended(s, l);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Same as saveRecommendedList, but stores the list as an EightHourRecord under the "tops."
     * prefix.
     */
    private void saveTopsList(BaseSource s, List<BookInfo> items) {
        try {
            EightHourRecord l = new EightHourRecord(null);
            l.setItems(items);
            saveTops(s, l);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    private void notifyCallbacks(List<BookInfo> items) {
        try {
            synchronized (this) {
                // The listeners are copied and the set cleared before any call. A listener that
                // registers again from inside onBooks is kept for the next round and is not called
                // twice now. The calls themselves still run while holding the lock.
                Set<BooksListener> s = new HashSet<>(pendingCallbacks);
                pendingCallbacks.clear();

                for (BooksListener l : s) {
                    l.onBooks(items);
                }
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * One-shot bridge from a source's keyword reply to a BooksListener. Every non-empty reply is
     * cached as that source's recommended list, but only the first deliver reaches the listener,
     * because target is cleared. Later replies only refresh the cache.
     */
    public class ShelfCallback implements BaseSource.KeywordsCallback {

        public BooksListener target;

        public ShelfCallback(BooksListener callback) {
            this.target = callback;
        }

        /**
         * Clears target before posting, so the listener runs at most once and always on the main
         * thread.
         */
        private void deliver(final List<BookInfo> items) {
            final BooksListener cb = target;
            target = null;

            if (cb != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBooks(items);
                    }
                });
            }
        }

        @Override
        public void onKeywords(BaseSource store, List<BookInfo> items) {
            // Null or empty replies are neither cached nor delivered, so an earlier cached list
            // stays in place.
            if (items != null && !items.isEmpty()) {
                saveRecommendedList(store, items);
                deliver(items);
            }
        }

    }

    public interface ResultListener {

        void onResult(List<BookInfo> items);

    }

    /**
     * One-shot bridge for top lists. Every non-empty reply is cached under "tops.", but only the
     * first deliver reaches the ResultListener.
     */
    public class TopsCallback implements BaseSource.TocCallback {

        public ResultListener resultListener;

        public TopsCallback(final ResultListener listener) {
            this.resultListener = listener;
        }

        private void deliver(final List<BookInfo> items) {
            final ResultListener cb = resultListener;
            resultListener = null;

            if (cb != null) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(items);
                    }
                });
            }
        }

        @Override
        public void onPages(BaseSource store, List<BookInfo> pages) {
            // Empty replies are ignored, so the previous cached record survives.
            if (pages != null && !pages.isEmpty()) {
                saveTopsList(store, pages);
                deliver(pages);
            }
        }

    }

    /**
     * For each store, it requests fresh keywords when nothing is cached or the cache needs
     * refresh. Any cached books are still used right away. Cached books are deduplicated by id
     * across stores, keeping the first in store order. Up to 12 are picked at random, and that
     * pick is delivered. The callback is one-shot, so whichever of this cached pick or a network
     * reply reaches deliver first is the one the listener sees.
     */
    public void fetchRandomBooks(final BooksListener callback) {
        try {
            checkEnabled();

            ShelfCallback cb = new ShelfCallback(callback);

            List<BookInfo> cached = new ArrayList<>();
            Set<String> found = new HashSet<String>();

            for (BaseSource source : stores) {
                final ExpiringBookList keywords = readRecommended(source);
                if (keywords == null) {
                    source.requestKeywords(cb);
                } else {
                    if (keywords.needsRefresh()) {
                        source.requestKeywords(cb);
                    }
                    final List<BookInfo> items = keywords.getItems();
                    if (items != null && !items.isEmpty()) {
                        for (BookInfo info : items) {
                            if (info == null) {
                                continue;
                            }

                            String id = info.getId();
                            if (!StringUtils.hasText(id)) {
                                Logger.e("bad id: " + info);
                                continue;
                            }

                            // The first store in cache-version order keeps a shared id; later
                            // duplicates are skipped.
                            if (found.contains(id)) {
                                continue;
                            }
                            found.add(id);
                            cached.add(info);
                        }
                    }
                }
            }

            if (!cached.isEmpty()) {
                final int count = 12;
                List<BookInfo> items = new ArrayList<>();

                final Random rng = new SecureRandom();
                // Removing each pick from cached draws without repeats. With 5 cached books, the
                // loop stops after 5 picks; with 40, it makes 12.
                for (int i = 0; i < count; ++i) {
                    if (cached.isEmpty()) {
                        break;
                    }
                    BookInfo info = cached.remove(rng.nextInt(cached.size()));
                    if (info != null) {
                        items.add(info);
                    }
                }

                if (!items.isEmpty()) {
                    Logger.i("chosen from cached: " + items.size());
                    cb.deliver(items);
                }
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    public void fetchItems(final ItemsListener callback) {
        try {
            checkEnabled();

            for (BaseSource source : stores) {
                // Plain fan-out: the listener may be called once per store, with no merging or
                // caching here.
                source.requestSearch(callback);
            }
        } catch (Throwable e) {
            Logger.i(e);
        }

    }

    /**
     * Uses the same refresh rules as fetchRandomBooks, but lists are not merged. One store's
     * cached list is chosen whole at random; with three stores holding cached lists, nextInt(3)
     * picks which one is shown.
     */
    public void fetchTops(final ResultListener listener) {
        try {
            checkEnabled();

            TopsCallback cb = new TopsCallback(listener);
            List<List<BookInfo>> cached = new ArrayList<List<BookInfo>>();

            for (BaseSource source : stores) {
                final EightHourRecord record = readTops(source);
                if (record == null) {
                    source.requestPages(cb);
                } else {
                    if (record.needsRefresh()) {
                        source.requestPages(cb);
                    }
                    final List<BookInfo> items = record.getItems();
                    if (items != null && !items.isEmpty()) {
                        cached.add(items);
                    }
                }
            }

            if (!cached.isEmpty()) {
                final Random rng = new SecureRandom();
                final List<BookInfo> items = cached.get(rng.nextInt(cached.size()));
                Logger.i("chosen from cached: " + items.size());
                cb.deliver(items);
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * Asks every store to search for keyword. MergeCallback forwards each store's results with
     * duplicates across stores removed, and calls onFinished once every registered store has
     * answered. The search event is sent after all requests are dispatched.
     */
    public void fetchBooks(String keyword, LoadCallback callback) {
        try {
            checkEnabled();

            MergeCallback cb = new MergeCallback(callback);

            for (BaseSource source : stores) {
                // Every store is registered as pending before any loadToc runs. A store that answers
                // synchronously therefore cannot empty the pending list early and fire onFinished
                // before the other stores have been asked.
                cb.addPending(source);
            }
            for (BaseSource source : stores) {
                source.loadToc(keyword, cb);
            }
            reportSearch(keyword);
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    public boolean isFileBook(BookInfo info) {
        // Requires localStore, which loadStores sets only when the provider's isVisible() is true.
        return localStore.isFileBook(info);
    }

    public boolean isFileBookId(String bookId) {
        return localStore.isFileBookId(bookId);
    }

    /**
     * The local file source builds the book info and preloads its table of contents before the
     * book goes on the shelf. The favorite event that addToShelf sends is then skipped by
     * logEvent, because this is a file book.
     */
    public void importFile(File file) {
        try {
            checkEnabled();
            Logger.i("in");

            BookInfo info = localStore.openBookInfo(file);
            if (info == null) {
                Logger.e("make book info failed");
                return;
            }
            localStore.preloadToc(info);

            Logger.i("adding: " + info);
            addToShelf(info);
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    public boolean isBookFileOnShelf(File file) {
        try {
            checkEnabled();

            // The local source derives the shelf id from the file, so the same file maps to the
            // same id that importFile stored.
            String id = localStore.getBookId(file);
            if (!StringUtils.hasText(id)) {
                Logger.i("get id failed: " + file.getAbsolutePath());
                return false;
            }
            return isOnShelf(id);
        } catch (Throwable e) {
            Logger.i(e);
        }
        return false;
    }

    @Override
    public void saveBook(BookInfo info) {
        try {
            checkEnabled();
            if (info == null) {
                Logger.e("bad book");
                return;
            }
            final String id = info.getId();
            if (!StringUtils.hasText(id)) {
                Logger.e("bad id");
                return;
            }
            final File dir = getDirectory(id);
            if (dir == null) {
                Logger.e("get storage dir failed");
                return;
            }
            AppUtils.ensureDirectory(dir);

            String buf = info.toJsonString();
            if (!StringUtils.hasText(buf)) {
                Logger.e("make json failed");
                return;
            }
            final byte[] data = buf.getBytes();
            final File file = new File(dir, "info");
            long len;
            synchronized (this) {
                len = writeBytes(file, data);
            }
            if (len < 0) {
                Logger.e("save failed");
                return;
            }
            Logger.i(String.format("done[%s]%s -> %s", id, len, file.getAbsolutePath()));
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    public void openBook(final BookInfo info, BookListener listener) {
        try {
            checkEnabled();
            if (info == null) {
                Logger.e("bad book");
                return;
            }

            for (BaseSource store : stores) {
                // The first store whose fetchDetail returns true takes the request and is expected
                // to call the listener. If none accepts, the listener is never called.
                if (store.fetchDetail(info, listener)) {
                    return;
                }
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    @Override
    public byte[] readBytes(File file) {
        return AppUtils.readFileBytes(file);
    }

    @Override
    public long writeBytes(File file, byte[] data) {
        return AppUtils.writeBytesToFile(file, data);
    }

    /**
     * True as soon as any store accepts the book; false when disabled or on null input.
     */
    public boolean isBookValid(BookInfo info) {
        try {
            checkEnabled();
            if (info == null) {
                Logger.e("bad info");
                return false;
            }

            for (BaseSource store : stores) {
                if (store.isBookValid(info)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
        return false;
    }

    /**
     * Skips the local file source, so a book only that source can read gives null rather than a
     * site id.
     */
    public String findOwnerSiteId(BookInfo info) {
        try {
            checkEnabled();
            if (info == null) {
                Logger.e("bad info");
                return null;
            }

            for (BaseSource store : stores) {
                if (store instanceof LocalFileSource) {
                    continue;
                }

                if (store.isReadableBook(info)) {
                    return store.getSiteId();
                }
            }
            Logger.i("owner NOT found");
        } catch (Throwable e) {
            Logger.i(e);
        }
        return null;
    }

    /**
     * Same lookup as findOwnerSiteId, but the local file source is included and the store itself
     * is returned.
     */
    private BaseSource findStore(BookInfo info) {
        try {
            checkEnabled();

            if (info == null) {
                return null;
            }

            for (BaseSource store : stores) {
                if (store.isReadableBook(info)) {
                    return store;
                }
            }
            return null;
        } catch (Throwable e) {
            Logger.i(e);
        }
        return null;
    }

    @Override
    public File getDirectory(String id) {
        try {
            checkEnabled();
            if (!StringUtils.hasText(id)) {
                Logger.e("bad title");
                return null;
            }

            // 目录名为加盐后的 MD5，失败时直接使用 id
            String txt = null;
            try {
                // Salting and hashing turns any id, whatever characters it holds, into a hex name
                // usable as a directory name.
                String text = ".^$%)" + id + "531JG@#";
                byte[] data = text.getBytes();

                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] dest = md.digest(data);
                if (dest != null && dest.length > 0) {
                    txt = StringUtils.toHex(dest);
                }
            } catch (Throwable e) {
                Logger.i(e, "make filename error: " + e);
            }
            // If hashing fails or gives nothing, the raw id is used as the directory name.
            if (!StringUtils.hasText(txt)) {
                txt = id;
            }

            Context context = AppUtils.getAppContext();
            File file = new File(context.getFilesDir().getAbsolutePath()
                    + "/.qbks/" + txt);
            return file;
        } catch (Throwable e) {
            Logger.i(e);
        }
        return null;
    }

    /**
     * Collects one search across all stores. It starts with every store registered as pending, and
     * seenIds spans the whole search, so a book returned by two stores is passed on only once.
     */
    public class MergeCallback implements BaseSource.BookListCallback {

        public LoadCallback target;

        public List<BaseSource> pendingStores = new ArrayList<>();
        public Set<String> seenIds = new HashSet<>();

        public MergeCallback(LoadCallback target) {
            this.target = target;
        }

        private void addPending(BaseSource store) {
            if (store != null) {
                pendingStores.add(store);
            }
        }

        @Override
        public void onBookList(BaseSource store, List<BookInfo> items) {
            try {
                // Removing the store that replied drives the completion check below; removing a
                // store that is not pending changes nothing.
                pendingStores.remove(store);
                if (target != null) {
                    List<BookInfo> filtered = new ArrayList<>();
                    if (items != null) {
                        for (BookInfo item : items) {
                            if (item == null) {
                                continue;
                            }

                            if (seenIds.contains(item.getId())) {
                                continue;
                            }
                            seenIds.add(item.getId());
                            filtered.add(item);
                        }
                    }

                    // Called for every reply, even when all items were duplicates and the batch is
                    // empty.
                    target.onBatch(filtered);

                    if (pendingStores.isEmpty()) {
                        target.onFinished();
                    }
                }
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

    }

    public interface LoadCallback {

        void onFinished();

        void onBatch(List<BookInfo> items);

    }

    public interface CoverListener {

        void onInfoLoaded(BookInfo info);

        void onCoverLoaded(BookInfo info, Bitmap bmp);

    }

    /**
     * Joins the detail lookup and the image load for one book. started keeps the image request to
     * at most one; finished keeps cover delivery to at most one.
     */
    public class CoverFetcher implements BookListener, ImageLoader.BitmapCallback {

        public boolean started = false;

        public boolean finished = false;

        public BookInfo book;
        public CoverListener listener;

        public CoverFetcher(BookInfo info, CoverListener listener) {
            this.book = info;
            this.listener = listener;
        }

        /**
         * started is set only after loadAsync returns. An info without a cover URL leaves it
         * false, so the retry from onBookReady can still request the cover once merged details
         * supply a URL.
         */
        private void requestCover() {
            try {
                if (started) {
                    Logger.i("already requested");
                    return;
                }

                String coverUrl = book.getCover();
                if (!StringUtils.hasText(coverUrl)) {
                    return;
                }

                Logger.i("requesting cover: " + coverUrl);
                ImageLoader loader = ImageLoader.getInstance();
                loader.loadAsync(coverUrl, this);
                started = true;

                Logger.i("invoked");
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            try {
                // Null bitmaps are ignored without setting finished, so a later non-null bitmap
                // can still be delivered.
                if (bitmap == null || finished) {
                    return;
                }
                finished = true;
                if (listener != null) {
                    listener.onCoverLoaded(book, bitmap);
                }
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

        @Override
        public void onBookReady(BookInfo info) {
            try {
                if (listener != null) {
                    listener.onInfoLoaded(info);
                }
                book.merge(info);

                requestCover();
            } catch (Throwable e) {
                Logger.e(e);
            }
        }

    }

    /**
     * File holding the serialized shelf list, written by saveShelf and read by readShelfFile.
     */
    private File recommendedFile() {
        return new File(cacheDir(), "rdshf");
    }

    private void loadShelf() {
        try {
            synchronized (this) {
                List<BookShelfItem> items = readShelfFile();
                // commit is false so the file just read is not written straight back. If the
                // manager is disabled, replaceShelf's checkEnabled throws, and the shelf stays
                // empty.
                replaceShelf(items, false);
                Logger.i("done: " + shelfBooks.size());
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Rewrites the whole list each time. It takes no lock itself, and every caller in this class
     * calls it while holding the lock on this.
     */
    private void saveShelf(List<BookShelfItem> shelf) {
        if (shelf == null) {
            return;
        }
        try {
            BookShelfList l = new BookShelfList(null);
            l.setItems(shelf);

            File file = recommendedFile();
            writeBytes(file, l.toJsonString().getBytes());
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Always returns a list. It is empty when the file is missing or the JSON fails to parse,
     * because items is replaced only after parsing succeeds.
     */
    private List<BookShelfItem> readShelfFile() {
        List<BookShelfItem> items = new ArrayList<>();

        try {
            File file = recommendedFile();
            byte[] data = readBytes(file);
            if (data == null) {
                Logger.i("no data");
                return items;
            }

            JSONObject json = new JSONObject(new String(data));
            BookShelfList list = new BookShelfList(json);
            items = list.getItems();
        } catch (Throwable e) {
            Logger.i(e);
        }

        return items;
    }

    public void reportLongRead(BookInfo ynew) {
        logEvent("book_read_long", ynew);
    }

    public void reportBookRead(BookInfo ynew) {
        logEvent("book_read", ynew);
    }

    /**
     * Only the id is known here, so it is sent under the "title" key. File-book ids are not
     * reported.
     */
    public void reportFavoriteRemove(String id) {
        try {
            if (!StringUtils.hasText(id)) {
                Logger.e("bad id");
                return;
            }

            if (isFileBookId(id)) {
                Logger.i("file book id, do NOT report");
                return;
            }

            Map<String, Object> args = new HashMap<>();
            args.put("title", id);
            EventTracker.sendEvent(null, "book_favorite_remove", args);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    public void reportFavoriteAdd(BookInfo info) {
        logEvent("book_favorite_add", info);
    }

    public void reportBookOpen(BookInfo info) {
        logEvent("book_open", info);
    }

    /**
     * Shared path for title-based events. It sends nothing when disabled, on blank event names or
     * null info, for local file books, or when the book has no title. Only the title goes into the
     * event arguments.
     */
    private void logEvent(String ev, BookInfo info) {
        try {
            checkEnabled();
            if (!StringUtils.hasText(ev)) {
                Logger.e("bad event");
                return;
            }
            if (info == null) {
                Logger.e("bad info");
                return;
            }
            if (isFileBook(info)) {
                Logger.i("file book, do NOT report");
                return;
            }
            final String title = info.getTitle();
            if (!StringUtils.hasText(title)) {
                Logger.e("bad title");
                return;
            }
            Map<String, Object> args = new HashMap<>();
            args.put("title", title);

            EventTracker.sendEvent(null, ev, args);
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * Sends the raw keyword; blank keywords and a disabled state send nothing.
     */
    public void reportSearch(String keyword) {
        try {
            checkEnabled();
            if (!StringUtils.hasText(keyword)) {
                Logger.e("bad keyword");
                return;
            }

            Map<String, Object> args = new HashMap<>();
            args.put("keyword", keyword);

            EventTracker.sendEvent(null, "book_search", args);
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    private Context appContext() {
        return AppUtils.getAppContext();
    }

    private File cacheDir() {
        // Directory in the app's private files dir shared by the per-source cached lists, the
        // shelf file and the search history.
        return new File(appContext().getFilesDir(), ".qrd");
    }

    /**
     * Order matters. store must exist first because loadStores, and the checkEnabled calls inside
     * loadShelf, consult it. Themes are registered before anything can call getCurrentTheme, which
     * reads themes.get(0).
     */
    private void init() {
        store = new DefaultSectionProvider();
        prefs = new PrefStore(appContext(), "readings", Context.MODE_PRIVATE);

        loadStores();
        registerThemes();
        loadShelf();
        loadSearchHistory();
    }

    private void loadStores() {
        // Only when the provider's isVisible() is true is the local file source created and
        // registered. Otherwise localStore stays null.
        if (store.isVisible()) {
            localStore = new LocalFileSource(this);
            addStore(localStore);
        }

        List<BaseSource> sections = store.createSections(this);
        if (sections != null) {
            for (BaseSource section : sections) {
                addStore(section);
            }
        }
    }

    /**
     * Insertion that keeps stores in descending cache version. The new store goes after existing
     * stores with an equal version. With versions [3,2,2], adding a 2 gives index 3 and [3,2,2,2],
     * while adding a 4 walks down to index 0.
     */
    private void addStore(@NonNull BaseSource store) {
        storesByName.put(store.getSourceName(), store);

        // keep stores ordered by descending cache version
        int index = stores.size();
        while (index > 0
                && stores.get(index - 1).getCacheVersion() < store.getCacheVersion()) {
            --index;
        }
        stores.add(index, store);
    }

    /**
     * Registration order sets list order, so LightTheme, added first, becomes the default in
     * getCurrentTheme.
     */
    private void registerThemes() {
        addTheme(new LightTheme());
        addTheme(new GreenTheme());
        addTheme(new YellowTheme());
        addTheme(new DarkTheme());
    }

    /**
     * Keyed by getName, which is also what setTheme persists and getCurrentTheme looks up.
     */
    private void addTheme(Theme t) {
        try {
            themesById.put(t.getName(), t);
            themes.add(t);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Only the theme name is saved; getCurrentTheme maps it back through themesById.
     */
    public void setTheme(Theme ynew) {
        try {
            checkEnabled();
            if (ynew == null) {
                Logger.e("bad theme");
                return;
            }

            String name = ynew.getName();
            prefs.putString2("theme", name);
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    @NonNull
    public Theme getCurrentTheme() {
        final Theme lightTheme = themes.get(0);

        try {
            checkEnabled();

            String name = prefs.getString5("theme", null);
            if (!StringUtils.hasText(name)) {
                return lightTheme;
            }

            Theme lookup = themesById.get(name);
            if (lookup != null) {
                return lookup;
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
        return lightTheme;
    }

    /**
     * Saved as given; getFontSize clamps it on read.
     */
    public void setFontSize(int size) {
        try {
            checkEnabled();
            prefs.putInt("font_size", size);
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * Clamps the saved size to the range 12 to 25 and defaults to 20; a saved 30 reads as 25, and
     * 8 reads as 12. It has no checkEnabled call, so it still answers when the manager is
     * disabled.
     */
    public int getFontSize() {
        try {
            final int minFontSize = getMinFontSize();
            final int maxFontSize = getMaxFontSize();

            int size = prefs.getInt("font_size", 20);
            if (size < minFontSize) {
                size = minFontSize;
            } else if (size > maxFontSize) {
                size = maxFontSize;
            }
            return size;
        } catch (Throwable e) {
            Logger.i(e);
        }

        return 20;
    }

    public int getMinFontSize() {
        return 12;
    }

    public int getMaxFontSize() {
        return 25;
    }

    public void setBrightness(int value) {
        try {
            checkEnabled();
            prefs.putInt("brightness", value);
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * Returns -1 both when nothing was saved and when the manager is disabled.
     */
    public int getBrightness() {
        try {
            checkEnabled();
            return prefs.getInt("brightness", -1);
        } catch (Throwable e) {
            Logger.i(e);
        }

        return -1;
    }

    /**
     * 获取搜索历史
     */
    public List<String> getSearchHistory() {
        // Returns a copy, so callers cannot alter the history without going through
        // addSearchHistory or clearSearchHistory.
        synchronized (this) {
            return new ArrayList<>(searchHistory);
        }
    }

    /**
     * 添加搜索历史
     */
    public void addSearchHistory(String keyword) {
        // Moves a repeated keyword to the front instead of adding a duplicate, using exact string
        // equality, then trims to five and saves. From [a,b,c,d,e], adding c gives [c,a,b,d,e];
        // adding f gives [f,a,b,c,d,e], trimmed to [f,a,b,c,d].
        try {
            checkEnabled();
            synchronized (this) {
                if (!StringUtils.hasText(keyword)) {
                    return;
                }

                int index = searchHistory.indexOf(keyword);
                if (index >= 0) {
                    searchHistory.remove(index);
                }
                searchHistory.add(0, keyword);

                final int maxHistoryCount = 5;
                if (searchHistory.size() > maxHistoryCount) {
                    Logger.i("shrinking...");
                    searchHistory.subList(maxHistoryCount, searchHistory.size()).clear();
                }

                saveSearchHistory();
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * Stored as a JSON array of strings, skipping blank entries.
     */
    private void saveSearchHistory() {
        try {
            synchronized (this) {
                JSONArray array = new JSONArray();
                for (String word : searchHistory) {
                    if (!StringUtils.hasText(word)) {
                        continue;
                    }
                    array.put(word);
                }
                File file = historyFile();
                writeBytes(file, array.toString().getBytes());
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    private File historyFile() {
        return new File(cacheDir(), "search.history");
    }

    private void loadSearchHistory() {
        try {
            synchronized (this) {
                // Cleared first, so a missing or unreadable file leaves the history empty rather
                // than stale.
                searchHistory.clear();
                File file = historyFile();
                byte[] data = readBytes(file);
                if (data == null || data.length <= 0) {
                    Logger.i("no data");
                    return;
                }
                String buf = new String(data);
                JSONArray array = new JSONArray(buf);
                for (int i = 0; i < array.length(); ++i) {
                    String word = array.optString(i);
                    if (!StringUtils.hasText(word)) {
                        continue;
                    }
                    searchHistory.add(word);
                }
                Logger.i("out: " + searchHistory.size());
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * 清除搜索历史
     */
    public void clearSearchHistory() {
        // Saves an empty array, so the cleared state survives a restart.
        try {
            checkEnabled();
            synchronized (this) {
                searchHistory.clear();
                saveSearchHistory();
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
    }

    /**
     * 获取书架，id 为空时返回普通书架
     */
    @NonNull
    public BookShelf getShelf(String id) {
        try {
            checkEnabled();
            synchronized (this) {
                if (!StringUtils.hasText(id)) {
                    id = "common";
                }
                BookShelf s = categories.get(id);
                if (s == null) {
                    s = new BookShelf(id);
                    categories.put(id, s);
                }
                return s;
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
        return null;
    }

    /**
     * 书是否已在书架中
     *
     * @param id 书id
     */
    public boolean isOnShelf(String id) {
        try {
            checkEnabled();
            if (!StringUtils.hasText(id)) {
                Logger.e("bad id");
                return false;
            }
            synchronized (this) {
                return shelfById.containsKey(id);
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
        return false;
    }

    /**
     * Reads the cached list that ShelfCallback wrote under the "recommended." prefix for this
     * store; it is null when absent or unreadable.
     */
    private ExpiringBookList readRecommended(BaseSource store) {
        try {
            return readItem(store, "recommended.",
                    new Converter<ExpiringBookList>() {
                        @Override
                        public ExpiringBookList convert(JSONObject json) {
                            return json != null ? new ExpiringBookList(json) : null;
                        }
                    });
        } catch (Throwable e) {
            Logger.e(e);
        }

        return null;
    }

    /**
     * Uses the same test as checkEnabled, for callers that want to ask before calling.
     */
    public boolean isEnabled() {
        return store.isSwipeable();
    }

    /**
     * Gate used by almost every public method. The thrown AppException is caught by each caller's
     * try block, which then logs and returns its default.
     */
    private void checkEnabled() throws Exception {
        if (!store.isSwipeable()) {
            throw new AppException("disable");
        }
    }

    /**
     * Each entry is rebuilt from its JSON copy, so changes made by callers do not reach the live
     * shelf entries. The result is newest first, and empty when the manager is disabled.
     */
    public List<BookShelfItem> getShelfItems() {
        List<BookShelfItem> result = new ArrayList<>();
        try {
            checkEnabled();

            Iterator<BookShelfItem> iter = shelfBooks.iterator();
            while (iter.hasNext()) {
                BookShelfItem item = iter.next();
                if (item == null) {
                    continue;
                }
                BookShelfItem nie = new BookShelfItem(item.copyJson());
                result.add(nie);
            }
        } catch (Throwable e) {
            Logger.i(e);
        }
        return result;
    }

    /**
     * Returns a copy in registration order, so callers cannot change the registered theme list.
     */
    public List<Theme> getThemes() {
        return new ArrayList<>(themes);
    }

}
