package app.book.kanbang;

import androidx.annotation.NonNull;

import android.content.Context;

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
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * https://m.kanbang.cc/
 * https://www.kanbang.cc/
 */
public class KanbangSource extends BaseSource {
    public KanbangSource(CacheStorage cache) {
        super(cache);
    }

    /**
     * Builds a keyword record whose key is the link's visible text. It returns null for a null
     * element, for empty text, or when anything throws, so callers only need a null check.
     */
    private BookSource parseKeyword(Element link) {
        BookSource k;
        try {
            if (null == link) return null;
            String t = link.text();
            if (!StringUtils.isNotEmpty(t)) {
                Logger.error("bad text: " + link);
                return null;
            }
            k = new BookSource(null);
            k.setKey(t);
        } catch (Throwable tr) {
            Logger.error(tr);
            return null;
        }
        return k;
    }

    /**
     * 在 root 中查找书籍。
     */
    private List<BookInfo> parseBooks(Element root) {
        // Each li under root goes through parseBook, and entries it rejects are dropped. An
        // exception stops the scan but keeps the books already collected, and a null root gives an
        // empty list.
        List<BookInfo> books = new ArrayList<>();
        if (null == root) return books;
        try {
            ArrayList<Element> bookEles = root.select("li");
            for (Element bookEle : bookEles) {
                BookInfo book = parseBook(bookEle);
                if (null != book) books.add(book);
            }
        } catch (Throwable tr) {
            Logger.error(tr);
        }
        return books;
    }

    /**
     * Fetches the home page and merges its first two book lists, taking one book from each in
     * turn. Any failure is logged, and the finally block still delivers the books gathered so far,
     * which may be none.
     */
    private void loadRecommend(KeywordsCallback callback) {
        final String url = "https://m.kanbang.cc/";
        List<BookInfo> books = new ArrayList<>();
        try {
            Logger.info("in");
            byte[] data = httpGet(url, null);
            if (data == null || data.length <= 0) throw new AppException("request failed");
            // A null charset makes Jsoup detect the encoding from a byte-order mark or a meta tag,
            // falling back to UTF-8. The url serves as the base URI for relative links.
            Document document = Jsoup.parse(new ByteArrayInputStream(data),
                    null, url);
            // 找两个 ul
            ArrayList<Element> edits = document.select("ul[class=\"m-book-list f-cb\"]");
            if (edits.isEmpty()) throw new AppException("found nothing");
            // 两个列表交替合并。
            List<BookInfo> lb1 = parseBooks(edits.get(0)), lb2;
            if (edits.size() >= 2) lb2 = parseBooks(edits.get(1));
            else lb2 = new ArrayList<>();
            // Interleaving example: lb1 = [a, b, c] and lb2 = [x] give maxSize 3 and the order a,
            // x, b, c. A third or later list on the page is ignored.
            int maxSize = Math.max(lb1.size(), lb2.size());
            for (int i = 0; i < maxSize; i++) {
                if (i < lb1.size()) books.add(lb1.get(i));
                if (i < lb2.size()) books.add(lb2.get(i));
            }
            Logger.info("result: " + books.size());
        } catch (Throwable tr) {
            Logger.info(tr);
        } finally {
            deliverKeywords(callback, books);
        }
    }

    /**
     * Reads the ranking page. Every anchor inside an li whose class is exactly "top top3" needs a
     * span title and an href, and an anchor missing either is skipped with a log line. The books
     * are delivered in page order from the finally block, even after a failure.
     */
    private void loadTopBooks(TocCallback callback) {
        final String url = "https://m.kanbang.cc/index.php?action=top";
        List<BookInfo> books = new ArrayList<>();
        try {
            Logger.info("in");
            byte[] data = httpGet(url, null);
            if (null == data || data.length <= 0) throw new AppException("request html failed");
            Document document = Jsoup.parse(new ByteArrayInputStream(data), null, url);
            // li[class="top top3"]
            ArrayList<Element> edits = document.select("li[class=\"top top3\"] a");
            Logger.info("nodes: " + edits.size());
            if (edits.isEmpty()) throw new AppException("no li");
            for (Element edit : edits) {
                Element ele = edit.selectFirst("span");
                if (ele == null) {
                    Logger.error("no span: " + edit);
                    continue;
                }
                String t = ele.text();
                // Trailing parenthesised notes are removed before the title is checked and used as
                // the lookup key, so "Name (note)" and "Name" resolve to the same stored book.
                t = stripTitleSuffix(t);
                if (!StringUtils.isNotEmpty(t)) {
                    Logger.error("bad title: " + edit);
                    continue;
                }
                String u = edit.attr("href");
                if (!StringUtils.isNotEmpty(u)) {
                    Logger.error("no entrance: " + edit);
                    continue;
                }
                // The cleaned title is used as the id. A book found this way is added as stored,
                // without taking this page's href, and only a newly created book is passed to
                // loadBookInfo.
                BookInfo book = getBookById(t);
                if (book == null) {
                    book = new BookInfo();
                    book.setTitle(t);
                    book.setMainUrl(getSourceName(), u);
                    loadBookInfo(book);
                }
                books.add(book);
            }
            Logger.info("out: " + books.size());
        } catch (Throwable tr) {
            Logger.info(tr);
        } finally {
            deliverPages(callback, books);
        }
    }

    /**
     * Delivers search keywords, preferring the stored list. The page is scraped only when there is
     * no stored list or the stored list reports needsUpdate for the given threshold.
     */
    private void loadKeywords(BookManager.ItemsListener listener) {
        final String url = "https://m.kanbang.cc/index.php?action=search";
        List<BookSource> keywords = null;
        try {
            Logger.info("in");
            PageListRecord pr = loadKeywordList();
            if (pr != null) {
                keywords = pr.getItems();
                // If the stored list does not need an update, it is delivered straight away and no
                // request is made.
                if (!pr.needsUpdate(600000L)) {
                    Logger.info("cached: " + keywords.size());
                    deliverSearch(listener, keywords);
                    return;
                }
            }
            byte[] data = httpGet(url, null);
            if (null == data || data.length <= 0) throw new AppException("request failed");
            List<BookSource> found = new ArrayList<>();
            Document document = Jsoup.parse(new ByteArrayInputStream(data),
                    null, url);
            // section.m-search-key dd a
            ArrayList<Element> edits = document.select("section.m-search-key dd a");
            Logger.info("nodes: " + edits.size());
            for (Element ele : edits) {
                BookSource k = parseKeyword(ele);
                if (null != k) found.add(k);
            }
            Logger.info("keywords in html: " + found.size());
            // An empty scrape leaves keywords as they were, so the stale stored list is delivered,
            // or null when nothing was stored. Only a non-empty scrape is saved and replaces it.
            if (!found.isEmpty()) {
                Logger.info("got from html");
                saveKeywords(found);
                keywords = found;
            } else Logger.info("nothing in html");
        } catch (Throwable tr) {
            Logger.info(tr);
        }
        // This point is reached after both success and a caught failure, so the listener receives
        // exactly one delivery on every path that does not return early.
        Logger.info("out: " + (null != keywords ? keywords.size() : "null"));
        deliverSearch(listener, keywords);
    }

    /**
     * Posts the keyword to the search form and turns each result anchor into a book. A blank
     * keyword or a failed request ends in the catch block, and the finally block then delivers an
     * empty or partial list.
     */
    private void searchBooks(final String keyword, BookListCallback callback) {
        final String url = "https://m.kanbang.cc/index.php?action=search";
        List<BookInfo> books = new ArrayList<>();
        try {
            Logger.info("in");
            if (!StringUtils.isNotEmpty(keyword))
                throw new AppException("bad keyword");
            // The one-argument URLEncoder.encode uses the platform default charset to
            // percent-encode the keyword.
            String param = "keyword=" + URLEncoder.encode(keyword);
            byte[] data = postForm(url, param, null);
            if (null == data || data.length <= 0) throw new AppException("failed");
            Document document = Jsoup.parse(new ByteArrayInputStream(data),
                    null, url);
            // section.m-list-box div.search-bookele a
            ArrayList<Element> children = document.select("section.m-list-box div.search-bookele a");
            Logger.info("nodes: " + children.size());
            for (Element child : children) {
                BookInfo book = parseSearchResult(child);
                if (book != null) books.add(book);
            }

            Logger.info("result: " + books.size());
        } catch (Throwable tr) {
            Logger.error(tr);
        } finally {
            deliverBookList(callback, books);
        }
    }

    /**
     * Builds a book from one list item. The a.info link gives the href, the title from h4 and the
     * author from p, and the a.pic link gives the cover image and a fallback href. A book without
     * a title is rejected by returning null.
     */
    private BookInfo parseBook(Element ele) {
        try {
            if (null == ele) {
                Logger.error("bad html element");
                return null;
            }
            BookInfo book = createBook();
            if (book == null) {
                Logger.error("bad book");
                return null;
            }
            String u = null;
            Element edit = ele.selectFirst("a.info");
            if (edit != null) {
                // Jsoup attr returns the attribute text as written in the page, so relative hrefs
                // and image sources are stored unresolved.
                u = edit.attr("href");
                // h4
                Element c = edit.selectFirst("h4");
                if (c != null) {
                    String t = c.text();
                    t = stripTitleSuffix(t);
                    book.setTitle(t);
                }
                // p
                c = edit.selectFirst("p");
                if (c != null) {
                    book.setAuthor(c.text());
                }
            }
            edit = ele.selectFirst("a.pic");
            if (edit != null) {
                // The picture link's href is used only when the info link gave none or is absent.
                if (!StringUtils.isNotEmpty(u))
                    u = edit.attr("href");
                // img
                Node c = edit.selectFirst("img");
                if (c != null) book.setCover(c.attr("src"));
            }
            // The main URL is stored under this source's name, so a book can keep separate URLs
            // for several sources.
            if (StringUtils.isNotEmpty(u)) book.setMainUrl(getSourceName(), u);
            if (!book.hasTitle()) {
                Logger.error("verify failed: " + book);
                book = null;
            }
            return book;
        } catch (Throwable tr) {
            Logger.error(tr);
            return null;
        }
    }

    /**
     * Turns a search-result anchor into a book. The href and a non-blank h3 title are required;
     * author, cover and summary are optional. Unlike parseBook, the title keeps any trailing
     * parenthesised suffix.
     */
    private BookInfo parseSearchResult(Element ele) {
        try {
            if (null == ele) {
                Logger.error("bad node");
                return null;
            }
            // entrance
            String u = ele.attr("href");
            if (!StringUtils.isNotEmpty(u)) {
                Logger.error("bad entrance url: " + ele);
                return null;
            }
            // h3
            Element c = ele.selectFirst("h3");
            if (null == c) {
                Logger.error("no title node: " + ele);
                return null;
            }
            String t = c.text().trim();
            if (!StringUtils.isNotEmpty(t)) {
                Logger.error("bad title");
                return null;
            }
            BookInfo book = new BookInfo(null);
            book.setTitle(t);
            book.setMainUrl(getSourceName(), u);
            c = ele.selectFirst("p");
            if (c != null) book.setAuthor(c.text());
            Node cc = ele.selectFirst("img");
            if (cc != null) book.setCover(cc.attr("src"));
            c = ele.selectFirst("span.abstract");
            if (c != null) book.setSummary(c.text());
            Logger.info("out: " + book);
            return book;
        } catch (Throwable tr) {
            Logger.error(tr);
            return null;
        }
    }

    /**
     * Removes everything from the first space-led "(" that leads to a ")" at the end of the
     * string, together with the surrounding spaces. The greedy .* means "A (b) c (d)" becomes "A",
     * and "Name (note) " becomes "Name". Only ASCII parentheses are matched, and null or empty
     * input is returned unchanged.
     */
    private String stripTitleSuffix(String title) {
        if (!StringUtils.isNotEmpty(title)) return title;
        String pattern = "(\\s*\\(.*\\))+\\s*$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(title);
        return m.replaceAll("");
    }

    @Override
    public ChapterLoader newReader(BookInfo book, ReaderEngine.Listener listener) {
        // Returns null unless the book has complete detail info, so loadDetail must have filled
        // the book before a reader can be made.
        ChapterLoader reader = null;
        try {
            if (null == book) {
                Logger.error("no info");
                return null;
            }
            if (!isDetailComplete(book)) {
                Logger.error("no detailed book info: " + book);
                return null;
            }
            reader = new ReaderSession(book, listener);
        } catch (Throwable tr) {
            Logger.error(tr);
        }
        return reader;
    }

    @Override
    public int getCacheVersion() {
        return 100;
    }

    /**
     * <code>001</code>
     *
     * @return 来源名。
     */
    @Override
    public String getSourceName() {
        // This name keys every per-source URL this class reads or writes on a BookInfo: main,
        // downloads and novel.
        return "001";
    }

    @Override
    public String getSiteId() {
        return "看帮网 https://www.kanbang.cc/";
    }

    @Override
    public void requestKeywords(final KeywordsCallback callback) {
        // Runs loadRecommend off the calling thread, so the callback is invoked on this new worker
        // thread and receives recommended books.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadRecommend(callback);
                } catch (Throwable tr) {
                    Logger.error(tr);
                }
            }
        }).start();
    }

    @Override
    public void requestPages(final TocCallback callback) {
        // loadTopBooks catches its own failures and delivers from its finally block, so the worker
        // thread needs no extra handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadTopBooks(callback);
            }
        }).start();
    }

    /**
     * 在后台线程中执行。
     */
    @Override
    public void requestSearch(final BookManager.ItemsListener listener) {
        try {
            // Loads keywords on a worker thread. Anything thrown inside run is swallowed without a
            // log line, and the outer catch only covers creating and starting the thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadKeywords(listener);
                    } catch (Throwable tr) {
                    }
                }
            }).start();
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }

    /**
     * 在后台线程中执行。
     */
    @Override
    public void loadToc(final String keyword, final BookListCallback callback) {
        // Runs searchBooks with the given keyword, so the callback receives search-result books on
        // the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchBooks(keyword, callback);
            }
        }).start();
    }

    /**
     * Does its network request on the calling thread, and fetchChapterList relies on that by
     * calling it from its worker thread with a null listener. It fills only the fields that are
     * still empty, then stores the book with loadBookInfo; every exit path, the catch block
     * included, calls notifyDetail with the book as it stands.
     */
    @Override
    public void loadDetail(BookInfo book, BookManager.BookListener listener) {
        try {
            Logger.info("in");
            // 尝试读取数据
            fillBookInfo(book);
            if (isDetailComplete(book)) {
                Logger.info("already");
                notifyDetail(book, listener);
            } else {
                // concrete load
                String url = book.getMainUrl(getSourceName());
                // Without an entrance url the listener is notified with the book as it is, like a
                // failed request below.
                if (!StringUtils.isNotEmpty(url)) {
                    Logger.error("no entrance url");
                    notifyDetail(book, listener);
                    return;
                }
                byte[] data = httpGet(url, null);
                if (null == data || data.length <= 0) {
                    Logger.error("request html failed");
                    notifyDetail(book, listener);
                    return;
                }
                Document document = Jsoup.parse(new ByteArrayInputStream(data),
                        null, url);
                Element edit = null;
                if (!StringUtils.isNotEmpty(book.getCover())) {
                    // section.m-book-info div.info div.img img
                    edit = document.selectFirst("section.m-book-info div.info div.img img");
                    if (edit != null) {
                        final String cover = edit.attr("src");
                        Logger.info("cover: " + cover);
                        if (StringUtils.isNotEmpty(cover)) book.setCover(cover);
                    }
                }
                // div.info p a
                if (!StringUtils.isNotEmpty(book.getAuthor())) {
                    edit = document.selectFirst("section.m-book-info div.info p a");
                    if (edit != null) book.setAuthor(edit.text());
                }
                // rich desc
                Element detail = document.selectFirst("section.m-book-detail");
                if (detail != null) {
                    // 去掉标题
                    Node titleNode = detail.selectFirst("*.m-book-title");
                    Logger.info("title node: " + titleNode);
                    if (titleNode != null) titleNode.remove();
                    if (!StringUtils.isNotEmpty(book.getRichDesc())) {
                        Logger.info("setting rich description");
                        book.setRichDesc(detail.html());
                    }
                    if (!StringUtils.isNotEmpty(book.getDesc())) {
                        Logger.info("setting description");
                        book.setDesc(detail.text());
                    }
                }
                // downloads url
                if (!StringUtils.isNotEmpty(book.getDownloadsUrl(getSourceName()))) {
                    // section.m-book-info a[class="ui-blue-light two"]
                    edit = document.selectFirst("section.m-book-info a[class=\"ui-blue-light two\"]");
                    if (edit != null) {
                        url = edit.attr("href");
                        Logger.info("setting downloads url: " + url);
                        book.setDownloadsUrl(getSourceName(), url);
                    }
                }
                // novel url
                if (!StringUtils.isNotEmpty(book.getNovelUrl(getSourceName()))) {
                    // section.m-book-info a[class="ui-blue two"]
                    edit = document.selectFirst("section.m-book-info a[class=\"ui-blue two\"]");
                    if (edit != null) {
                        url = edit.attr("href");
                        Logger.info("setting novel url: " + url);
                        book.setNovelUrl(getSourceName(), url);
                    }
                }
                // save
                loadBookInfo(book);
                notifyDetail(book, listener);
            }
        } catch (Throwable tr) {
            Logger.error(tr);
            notifyDetail(book, listener);
        }
    }

    /**
     * 阅读进度。
     */
    public class SubChapterRecord extends ReadPosition {
        /**
         * Reading-progress record that adds a sub chapter index to the chapter index and offset
         * kept by ReadPosition.
         */
        public SubChapterRecord(JSONObject json) {
            super(json);
        }

        private void putSubchapterIndex(final int nSubChapter) {
            put("subchapter_index", nSubChapter);
        }

        private int readSubchapterIndex() {
            // A missing sub chapter index reads as -1, and getCurrent treats that as having no
            // usable position.
            return getInt("subchapter_index", -1);
        }
    }

    /**
     * <p>以章节为正常的分页单位。</p>
     */
    public class PageCursor extends Segment {
        /**
         * 在索引中的位置。
         */
        public int listIndex = -1;
        /**
         * Index of the sub chapter within the main chapter held in chapter. The offset is counted
         * from the start of that sub chapter, not from the start of the chapter body.
         */
        public int subIndex = 0;

        /**
         * direction is passed to Segment as its first value. This class uses 2 for cursors built
         * while moving forward and 1 for cursors built while moving backward.
         */
        public PageCursor(int direction, int nChapter, int nSubChapter, long start, long size, String body) {
            super(direction, nChapter, start, size, body);
            this.subIndex = nSubChapter;
        }

        @NonNull
        @Override
        public String toString() {
            try {
                return String.format("d: %s, c: %s, sc: %s, o: %s, s: %s, b: %s, i: %s",
                        type, chapter, subIndex, offset, size, body != null ? body.length() : "null", listIndex);
            } catch (Throwable tr) {
                return "<error>";
            }
        }

        /**
         * 获取page之间的章节距离。
         */
        @Override
        public int chapterDistance(Segment seg) {
            // The base distance is used when it is non-zero; otherwise the result is the sub
            // chapter difference. Example: this at sub 1 and seg at sub 3 gives 2. A
            // non-PageCursor at zero base distance gives 0.
            int r = super.chapterDistance(seg);
            if (r != 0) return r;
            PageCursor that = null;
            if (seg instanceof PageCursor) {
                that = (PageCursor) seg;
            } else return 0;

            return that.subIndex - subIndex;
        }

        @Override
        public Segment withSize(int size) {
            // Keeps the position and replaces only the size; the body is dropped, so the page text
            // must be looked up again.
            return new PageCursor(1, chapter, subIndex, offset, size, null);
        }

        @Override
        public Segment nextOf(int size) {
            PageCursor c = new PageCursor(2,
                    chapter, subIndex, offset + this.size, 0, null);
            Logger.info("out: " + c);
            return c;
        }

        @Override
        public int getChapter() {
            // Reports the position in the flattened chapterList, not the main chapter number held
            // in chapter.
            return listIndex;
        }
    }

    /**
     * Sub chapter record. "parent" is the main chapter index (-1 when missing), and "offset" is
     * the start within the processed chapter body (0 when missing). The inherited count is its
     * length in characters, and the inherited index is its position in the parent's "subs" array.
     */
    public class SubChapterInfo extends Chapter {
        public SubChapterInfo(JSONObject json) {
            super(json);
        }

        private void putParent(int parent) {
            put("parent", parent);
        }

        private void putOffset(long offset) {
            put("offset", offset);
        }

        private long readOffset() {
            return getLong("offset", 0);
        }

        private int readParent() {
            return getInt("parent", -1);
        }
    }

    public class ChapterInfo extends Chapter {
        /**
         * Key of the JSON array of sub chapter objects, listed in the order of their offsets
         * within the chapter body.
         */
        public static final String SUBS_KEY = "subs";

        public ChapterInfo(JSONObject json) {
            super(json);
        }

        /**
         * <p>K: "subs": V: JSONArray。</p>
         */
        private int addSubChapterAt(int index, SubChapterInfo sc) {
            // A negative index appends to the array. The index is set on the sub chapter before
            // its JSON is stored, so the stored entry records its own position. org.json put(int,
            // value) replaces an existing slot and pads with nulls when the index is past the end.
            // Returns the slot used, or -1 on failure.
            try {
                int nSubs = -1;
                if (null == sc) {
                    Logger.error("bad sub chapter");
                    return nSubs;
                }
                JSONArray subs = getArray(SUBS_KEY);
                if (null == subs) {
                    subs = new JSONArray();
                    put(SUBS_KEY, subs);
                }
                if (index < 0) index = subs.length();
                sc.setIndex(index);
                subs.put(index, sc.copyJson());
                nSubs = index;
                return nSubs;
            } catch (Throwable tr) {
                Logger.error(tr);
                return -1;
            }
        }

        private int merge(SubChapterInfo sc) {
            return addSubChapterAt(-1, sc);
        }

        /**
         * Appends in list order. Callers clear the array first with removeSubs, so the stored
         * indexes run from 0 to size-1. An exception stops the remaining appends.
         */
        private void addSubChapters(List<SubChapterInfo> scs) {
            try {
                for (SubChapterInfo sc : scs) merge(sc);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        /**
         * Returns null when there is no array, the index is out of range, or the slot holds no
         * object, such as a slot padded with null.
         */
        private SubChapterInfo loadSubChapter(int index) {
            JSONArray subs = getArray(SUBS_KEY);
            if (null == subs) return null;
            if (index < 0 || index >= subs.length()) return null;
            JSONObject json = subs.optJSONObject(index);
            if (null == json) return null;
            return new SubChapterInfo(json);
        }

        private void removeSubs() {
            remove(SUBS_KEY);
        }

        /**
         * A chapter whose body has not been downloaded and split has no array and counts 0 sub
         * chapters. The paging code uses that count to tell whether a chapter is ready.
         */
        private int countSubs() {
            JSONArray subs = getArray(SUBS_KEY);
            if (null == subs) return 0;
            else return subs.length();
        }

        /**
         * 读取第一个子章节的偏移量。如果该子章节不存在，那么返回`0`。
         */
        private long readFirstOffset() {
            // For any chapter but the first, the first sub chapter starts at the first heading
            // line. The text before it is the chapter's head, which the reader joins to the end of
            // the previous chapter. The first chapter starts with a made-up sub chapter at 0, so
            // its head is empty.
            long offset = 0;
            try {
                SubChapterInfo sc = loadSubChapter(0);
                if (sc != null) offset = sc.readOffset();
            } catch (Throwable tr) {
                Logger.error(tr);
            }
            return offset;
        }
    }

    public class ChapterToc extends ChapterListRecord {
        public static final String RAW_CHAPTERS_KEY = "raw_chapters";

        public ChapterToc(JSONObject json) {
            super(json);
        }

        /**
         * Turns the stored JSON for a main chapter into a ChapterInfo, or null when there is none.
         * The cast relies on the converter below creating only ChapterInfo objects.
         */
        private ChapterInfo loadChapter(final int index) {
            return (ChapterInfo) getChapterWith(index, new Converter<Chapter>() {
                @Override
                public Chapter convert(JSONObject json) {
                    ChapterInfo ci = null;
                    if (json != null) ci = new ChapterInfo(json);
                    return ci;
                }
            });
        }

        @Override
        public Chapter getChapter(int index) {
            return loadChapter(index);
        }
    }

    /**
     * <p>章节结构：主章节 - 子章节。</p>
     * <p>子章节在下载主章节内容后，按标题行拆分得到。</p>
     */
    public class ReaderSession extends ChapterLoader {
        /**
         * Table of contents held in memory. It stays null until open, applyToc, saveSubChapters or
         * saveTocInfo sets it, and isReady checks only this field.
         */
        public ChapterToc toc = null;
        /**
         * 包含子章节在内的全部章节列表。
         */
        public List<Chapter> chapterList = new ArrayList<>();

        public ReaderSession(BookInfo book, ReaderEngine.Listener listener) {
            super(book, listener);
        }

        /**
         * 向前多读取一页。可能跨多章。
         */
        private Segment searchForwardChapters(PageCursor segment) {
            // Builds the next page forward, starting at the cursor's chapter, sub chapter and
            // offset. The loop moves to later sub chapters and chapters until a page fits. It
            // returns null when a chapter, its body, its sub chapters or the next chapter's head
            // is not available yet.
            try {
                toc.getChapterCount();
                int nChapter = segment.chapter;
                int nSubChapter = segment.subIndex;
                long offset = segment.offset;

                while (true) {
                    Logger.info(String.format("checking: c: %s, sc: %s, o: %s ",
                            nChapter, nSubChapter, offset));
                    // 读主章节
                    ChapterInfo ci = toc.loadChapter(nChapter);
                    if (ci == null) {
                        Logger.error("no such chapter: " + nChapter);
                        return null;
                    }
                    // 读主章节内容，要应付数据未就绪的情况。
                    String body = getChapterBody(nChapter, true);
                    if (null == body) {
                        Logger.error("chapter body NOT ready: " + nChapter);
                        return null;
                    }
                    // 读子章节
                    int nSub = ci.countSubs();
                    if (nSub <= 0) {
                        Logger.error("bad sub chapter count: " + ci);
                        return null;
                    }
                    // A negative sub index stands for the chapter's last sub chapter.
                    if (nSubChapter < 0) nSubChapter = nSub - 1;
                    // 还要防一手溢出。
                    if (nSubChapter >= nSub) {
                        Logger.error(String.format("bad sub chapter index: %s/%s, try next chapter",
                                nSubChapter, nSub));
                        nChapter += 1;
                        nSubChapter = 0;
                        continue;
                    }
                    SubChapterInfo sc = ci.loadSubChapter(nSubChapter);
                    if (null == sc) {
                        Logger.error("bad sub chapter: " + nSubChapter);
                        return null;
                    }
                    // 子章节内部跳转
                    if (offset < sc.getCount()) {
                        Logger.info("inside current sub chapter");
                        int startO = (int) (sc.readOffset() + offset);
                        int endO = (int) (startO + segment.size);
                        int endSC = (int) (sc.readOffset() + sc.getCount());
                        if (endO < endSC) {
                            Logger.info("inside sub chapter");
                            String part = body.substring(startO, endO);
                            segment = newCursor(2,
                                    nChapter, nSubChapter, offset, part.length(), part);
                            Logger.info("out.2: " + segment);
                        } else {
                            // The page would run past the sub chapter's end. Before the last sub
                            // chapter the page is cut short at the sub chapter boundary, so no
                            // page spans two sub chapters.
                            if (nSubChapter < nSub - 1) {
                                Logger.info("reach non-last sub chapter end");
                                // 读到子章尾，不足一页。
                                String part = body.substring(startO, endSC);
                                segment = newCursor(2,
                                        nChapter, nSubChapter, offset, part.length(), part);
                                Logger.info("out.3: " + segment);
                            } else {
                                // 最后一个子章
                                Logger.info("reach last sub chapter end");
                                // 尾部拼接
                                String head = getChapterHead(nChapter + 1);
                                if (head == null) {
                                    // 等下一章就绪。
                                    Logger.info("wait for next chapter ready");
                                    return null;
                                } else {
                                    Logger.info("tail size: " + head.length());
                                    body = body.substring(startO);
                                    int space = (int) (segment.size - body.length());
                                    int end = space > head.length() ? head.length() : space;
                                    body += head.substring(0, end);
                                    segment = newCursor(2,
                                            nChapter, nSubChapter, offset, body.length(), body);
                                    Logger.info("out.4: " + segment);
                                }
                            }
                        }
                        break;
                    } else {
                        // 跨子章
                        Logger.info("cross sub chapter");
                        if (nSubChapter < nSub - 1) {
                            Logger.info("reached next sub chapter");
                            nSubChapter += 1;
                            offset = 0;
                        } else {
                            // 最后一个，看是否要补点
                            String head = getChapterHead(nChapter + 1);
                            if (head == null) {
                                Logger.info("wait for next ready for tail");
                                return null;
                            }
                            // 文末拼接
                            int startO = (int) (offset - sc.getCount());
                            if (startO < head.length()) {
                                String part = head.substring(startO);
                                segment = newCursor(2,
                                        nChapter, nSubChapter, offset, part.length(), part);
                                Logger.info("out.1: " + segment);
                                break;
                            } else {
                                Logger.info("reached next chapter");
                                nChapter += 1;
                                nSubChapter = 0;
                                offset = 0;
                            }
                        }
                    }
                }
            } catch (Throwable tr) {
                Logger.error(tr);
                segment = null;
            }
            return segment;
        }

        /**
         * Finds the cursor's position in chapterList with a linear scan and stores it in
         * listIndex. Sub chapter entries match on parent and index, and chapters without subs
         * match on their index. Example: [0.0, 0.1, 0.2, 1] gives listIndex 3 for chapter 1; a
         * position not in the list gives -1.
         */
        private PageCursor newCursor(int direction, int nChapter, int nSubChapter,
                                     long offset, long size, String body) {
            int index = -1;
            for (int i = 0; i < chapterList.size(); i++) {
                Chapter ic = chapterList.get(i);
                if (ic instanceof SubChapterInfo) {
                    SubChapterInfo sc = (SubChapterInfo) ic;
                    if (sc.readParent() == nChapter && nSubChapter == ic.getIndex()) {
                        index = i;
                        break;
                    }
                } else {
                    if (ic.getIndex() == nChapter) {
                        index = i;
                        break;
                    }
                }
            }
            PageCursor c = new PageCursor(direction,
                    nChapter, nSubChapter, offset, size, body);
            c.listIndex = index;
            return c;
        }

        /**
         * Runs on the main thread after a chapter is downloaded. It re-reads the stored table of
         * contents and not the in-memory one, and it is skipped when the stored chapter already
         * has the same number of sub chapters. Otherwise it replaces that chapter's sub chapters,
         * persists the table, rebuilds the flat list, and notifies a reset before the
         * chapter-loaded event.
         */
        private void saveSubChapters(int nChapter, String body, List<SubChapterInfo> scl) {
            try {
                Logger.info(String.format("in[%s]: subchapters: %s", nChapter, scl.size()));
                // load toc.
                ChapterToc toc = readStoredToc();
                if (toc == null) toc = new ChapterToc(null);
                ChapterInfo ci = toc.loadChapter(nChapter);
                // 子章节数相同则跳过，否则先删除已有子章节。
                if (ci.countSubs() == scl.size()) {
                    Logger.info(String.format("[%s]already processed, bye", nChapter));
                    return;
                }
                ci.removeSubs();
                ci.addSubChapters(scl);
                // chapter
                toc.putChapter(nChapter, ci);
                persistToc(toc);
                this.toc = toc;
                rebuildChapterList();
                // notify
                notifyReset();
                notifyChapterLoaded(ci);
                Logger.info(String.format("done[%s]", nChapter));
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        /**
         * Downloads one chapter on the calling thread, keeps the plain text of its detail section,
         * drops unwanted lines, and splits the rest into sub chapters at heading lines. The
         * processed body is saved first, and the sub chapters are then handed to the main thread.
         * Any failure is logged and leaves nothing saved.
         */
        private void downloadChapterBody(ChapterInfo chapter) {
            try {
                if (chapter == null) {
                    Logger.error("bad chapter");
                    return;
                }
                Logger.info("in: " + chapter.getIndex());
                int index = chapter.getIndex();
                if (index < 0) {
                    Logger.error("bad index");
                    return;
                }
                final String url = chapter.getUrl();
                if (!StringUtils.isNotEmpty(url)) {
                    Logger.error("bad url");
                    return;
                }
                Logger.info("requesting...");
                byte[] data = httpGet(url, null);
                if (data == null || data.length <= 0) {
                    Logger.error("failed");
                    return;
                }
                Document document = Jsoup.parse(new ByteArrayInputStream(data),
                        null, url);
                Element edit = document.selectFirst("section.m-book-detail");
                if (null == edit) {
                    Logger.error("body NOT found");
                    return;
                }
                String body = StringUtils.toText(edit);
                Logger.info("body.before: " + body.length());
                Logger.info("processing...");
                ArrayList<Pattern> eps = new ArrayList<>();
                // Lines made only of 15 or more dashes, with optional surrounding spaces, are
                // dropped.
                eps.add(Pattern.compile("^\\s*-{15,}\\s*$"));
                BufferedReader bufR = new BufferedReader(new StringReader(body));
                StringWriter strW = new StringWriter();
                BufferedWriter bufW = new BufferedWriter(strW);
                String line;
                // A line counts as a heading when it begins with a numbered chapter, part or
                // volume marker, or when it ends with one of three section words followed by
                // optional colons.
                Pattern sp = Pattern.compile("^\\s*(?:第\\s*[\\d一二三四五六七八九十个百千万零]+\\s*(?:章|回|卷|部分).*)|((?:目录|前言|后记)\\s*[:：]*)\\s*$");
                // special lines, 子章节
                ArrayList<SubChapterInfo> scl = new ArrayList<>();
                SubChapterInfo scc = null;
                // Running length of the processed body. Because offsets come from this counter,
                // they point into the text saved by saveChapterBody, not into the raw page.
                long index2 = 0;
                while (true) {
                    line = bufR.readLine();
                    if (line == null) break;
                    // 过滤无用行
                    boolean omit = false;
                    for (Pattern ep : eps) {
                        if (ep.matcher(line).find()) {
                            omit = true;
                            break;
                        }
                    }
                    // Lines that mention the site are dropped, and dropped lines do not advance
                    // the offset.
                    if (!omit && !line.contains("kanbang") && !line.contains("看帮网")) {
                        // 分章节处理
                        if (sp.matcher(line).find()) {
                            // Only the first chapter gets a made-up opening sub chapter at offset
                            // 0, titled from a string resource, that covers the text before its
                            // first heading. In any other chapter that text belongs to no sub
                            // chapter; it becomes the head that is joined to the previous chapter.
                            if (scc == null && index == 0) {
                                Context context = AppUtils.getAppContext();
                                scc = new SubChapterInfo(null);
                                scc.putParent(index);
                                scc.putOffset(0);
                                scc.setTitle(context.getString(R.string.book_head));
                                scl.add(scc);
                            }
                            // A heading closes the open sub chapter: its count is the distance
                            // from its start to this heading.
                            if (scc != null) scc.setCount(index2 - scc.readOffset());
                            scc = new SubChapterInfo(null);
                            scc.putParent(index);
                            scc.putOffset(index2);
                            scc.setTitle(line);
                            scl.add(scc);
                        }
                        bufW.append(line);
                        bufW.append("\n");
                        // The +1 counts the newline written after each kept line. Example: "intro"
                        // then a heading "Heading 1" places the heading at offset 6.
                        index2 += line.length() + 1;
                    }
                }
                // The last sub chapter runs to the end of the processed body.
                if (null != scc) scc.setCount(index2 - scc.readOffset());
                // With no heading at all, one sub chapter titled like the chapter covers the whole
                // body, so every downloaded chapter has at least one sub chapter.
                if (scl.isEmpty()) {
                    scc = new SubChapterInfo(null);
                    scc.putParent(index);
                    scc.putOffset(0);
                    scc.setCount(index2);
                    scc.setTitle(chapter.getTitle());
                    scl.add(scc);
                }
                bufW.close();
                body = strW.toString();
                // save book body
                saveChapterBody(index, body);
                final String finalBody = body;
                final int nChapter = index;
                final List<SubChapterInfo> subChapters = scl;
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveSubChapters(nChapter, finalBody, subChapters);
                        } catch (Throwable tr) {
                            Logger.error(tr);
                        }
                    }
                });
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        /**
         * Runs on the main thread with a freshly fetched table of contents: it persists it, makes
         * it current, rebuilds the flat list and reports ready. A null table is reported through
         * notifyMessage with an empty text.
         */
        private void applyToc(ChapterToc toc) {
            try {
                Logger.info("in");
                if (toc != null) {
                    // save data
                    persistToc(toc);
                    this.toc = toc;
                    rebuildChapterList();
                    notifyReady();
                } else {
                    Logger.error("bad toc");
                    notifyMessage("");
                }
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        /**
         * 按段落向前查找。
         */
        private Segment searchForwardParagraphs(PageCursor cursor) {
            // Steps forward one line at a time. It reads the sub chapter text and asks
            // findLineForward for the [start, end) range of the next line from the offset. When
            // there is none, or the offset is past the end, it moves to the next sub chapter and
            // then the next chapter. The returned offset is the line start within the sub chapter.
            try {
                int nChapter = cursor.chapter;
                int nSubChapter = cursor.subIndex;
                long offset = cursor.offset;
                while (true) {
                    Logger.info(String.format("checking: c: %s, sc: %s, o: %s ",
                            nChapter, nSubChapter, offset));
                    ChapterInfo ci = toc.loadChapter(nChapter);
                    if (ci == null) {
                        Logger.info("no such chapter: " + nChapter);
                        return null;
                    }
                    int nSub = ci.countSubs();
                    // A negative sub index becomes nSub here, which is out of range, so the walk
                    // skips straight to the next chapter.
                    if (nSubChapter < 0) nSubChapter = nSub;
                    if (nSubChapter < nSub) {
                        String body = getSubChapterBody(nChapter, nSubChapter);
                        if (null == body) {
                            Logger.info("sub chapter body NOT ready, bye");
                            return null;
                        }
                        if (offset >= body.length()) {
                            Logger.error(String.format("offset out of bound: %s/%s, check next sub chapter",
                                    offset, body.length()));
                            nSubChapter += 1;
                            if (nSubChapter < nSub) {
                                offset = 0;
                                continue;
                            }
                            Logger.info("check next chapter");
                        } else {
                            Logger.info("body: " + body.length());
                            int[] indices = findLineForward(body, (int) offset);
                            if (null != indices) {
                                String part = body.substring(indices[0], indices[1]);
                                return newCursor(2, nChapter, nSubChapter,
                                        indices[0], part.length(), part);
                            }
                            Logger.info("no more paragraph, check next sub chapter");
                            nSubChapter += 1;
                            if (nSubChapter < nSub) {
                                offset = 0;
                                continue;
                            }
                            Logger.info("check next chapter");
                        }
                    } else {
                        Logger.info(String.format("sub chapter index out of bound: %s/%s, check next chapter",
                                nSubChapter, nSub));
                    }
                    nChapter += 1;
                    offset = 0;
                    nSubChapter = 0;
                }
            } catch (Throwable tr) {
                Logger.error(tr);
                return null;
            }
        }

        /**
         * 装入子章节内容。
         * <p>
         * 如果主章节数据未就绪，返回 <code>null</code>。
         * </p>
         */
        private String getSubChapterBody(int nChapter, int nSub) {
            // Slices one sub chapter out of the chapter body, from its offset to offset plus
            // count; the last sub chapter runs to the end of the body. The last sub chapter also
            // gets the next chapter's head appended. Example: subs at 0 (count 500) and 500 (count
            // 1000) in a 1500-character body give sub 1 as body[500,1500) plus the head.
            try {
                String body = getChapterBody(nChapter, true);
                if (null == body) {
                    Logger.info("chapter body NOT ready: " + nChapter);
                    return null;
                }
                ChapterInfo ci = toc.loadChapter(nChapter);
                if (ci == null) {
                    Logger.error("can NOT get chapter: " + nChapter);
                    return null;
                }
                int nSubTotal = ci.countSubs();
                if (nSub >= 0 && nSub < nSubTotal) {
                    SubChapterInfo sc = ci.loadSubChapter(nSub);
                    if (sc == null) {
                        Logger.error(String.format("can NOT get sub chapter: %s.%s",
                                nChapter, nSub));
                        return null;
                    }
                    body = body.substring((int) sc.readOffset(), (nSub < nSubTotal - 1)
                            ? ((int) (sc.readOffset() + sc.getCount()))
                            : body.length());
                    if (nSub == nSubTotal - 1) {
                        String next = getChapterHead(nChapter + 1);
                        // A null head means the next chapter's body is not loaded, so the last sub
                        // chapter is reported as not ready rather than returned without its
                        // continuation.
                        if (next == null) {
                            Logger.info("next chapter NOT ready");
                            return null;
                        }
                        body += next;
                    }
                } else {
                    Logger.error(String.format("bad sub chapter index: %s/%s",
                            nSub, nSubTotal));
                    return null;
                }
                return body;
            } catch (Throwable tr) {
                Logger.error(tr);
                return null;
            }
        }

        /**
         * The stored table of contents is written while holding the outer source's lock, the same
         * lock readStoredToc takes, so the main thread and worker threads do not read and write it
         * at the same time.
         */
        private void persistToc(ChapterToc toc) {
            try {
                synchronized (KanbangSource.this) {
                    saveToc(getBook().getId(), toc);
                }
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        /**
         * 向后读取一页。可能跨多章。
         */
        private Segment searchBackwardChapters(PageCursor segment) {
            // Builds the page that ends at the cursor's offset and starts up to size characters
            // earlier, never before the sub chapter's start. At offset 0 the loop steps back to
            // the previous sub chapter or chapter, and offset -1 then means "the end of that sub
            // chapter". It returns null at the start of the book or when data is not ready.
            try {
                int nChapter = segment.chapter;
                int nSubChapter = segment.subIndex;
                long offset = segment.offset;
                String subBodyBuff = null;
                ChapterInfo ci;
                String body;
                int nSub;
                while (true) {
                    Logger.info(String.format("checking: c: %s, sc: %s, o: %s",
                            nChapter, nSubChapter, offset));
                    ci = toc.loadChapter(nChapter);
                    if (null == ci) {
                        Logger.error("bad chapter: " + nChapter);
                        return null;
                    }
                    body = getChapterBody(nChapter, true);
                    if (null == body) {
                        Logger.info("chapter NOT ready, bye");
                        return null;
                    }
                    String preBuff = "";
                    // preBuff is this chapter's head, the text before its first heading. When the
                    // walk steps back into the previous chapter, that text is the tail of the
                    // previous chapter's last sub chapter, so it is kept in subBodyBuff.
                    int head = (int) ci.readFirstOffset();
                    if (head > 0 && head < body.length()) preBuff = body.substring(0, head);
                    nSub = ci.countSubs();
                    if (nSub <= 0) {
                        Logger.error("sth wrong...");
                        getChapterBody(nChapter, true);
                        return null;
                    }
                    if (nSubChapter < 0) nSubChapter = nSub - 1;
                    if (offset != 0) break;
                    nSubChapter -= 1;
                    // Stepping back before sub chapter 0 moves to the previous chapter. The
                    // negative sub index left behind becomes that chapter's last sub chapter on
                    // the next pass.
                    if (nSubChapter < 0) nChapter -= 1;
                    if (nChapter < 0) {
                        Logger.info("reach book head, bye");
                        return null;
                    }
                    offset = -1;
                    subBodyBuff = preBuff;
                }
                SubChapterInfo sub = ci.loadSubChapter(nSubChapter);
                if (null == sub) {
                    Logger.error(String.format("bad sub chapter: %s - %s",
                            nChapter, nSubChapter));
                    return null;
                }
                // When the walk did not cross a chapter, the next chapter's head is fetched here.
                // It may be null, and it only matters for the last sub chapter.
                if (null == subBodyBuff) subBodyBuff = getChapterHead(nChapter + 1);
                // Ending at the end of a sub chapter: the end is the sub chapter's count, and for
                // the last sub chapter it also covers the appended head. Example: count 1000 with
                // a 150-character head gives offset 1150.
                if (offset < 0) {
                    offset = sub.getCount();
                    if (nSubChapter == nSub - 1) {
                        if (null == subBodyBuff) {
                            Logger.info("wait for next chapter.1");
                            return null;
                        }
                        offset += subBodyBuff.length();
                    }
                }
                int startSC = (int) sub.readOffset();
                // An offset past the count is clamped. The last sub chapter allows up to count
                // plus head, and the head is appended to body so the slice can reach into it; any
                // other sub chapter is clamped to its count.
                if (offset > sub.getCount()) {
                    if (nSubChapter == nSub - 1) {
                        if (null == subBodyBuff) {
                            Logger.info("wait for next chapter.2");
                            return null;
                        }
                        int count = (int) (sub.getCount() + subBodyBuff.length());
                        if (offset > count) {
                            Logger.error(String.format("bad last sub chapter offset: %s / %s",
                                    offset, count));
                            offset = count;
                        }
                        body += subBodyBuff;
                    } else {
                        Logger.error(String.format("bad internal sub chapter offset: %s / %s",
                                offset, sub.getCount()));
                        offset = sub.getCount();
                    }
                }
                // Example: a sub chapter at 500, offset 300 and size 400 give endI 800 and startI
                // 400, which is raised to 500. The page then has 300 characters and its cursor
                // offset is 0 within the sub chapter.
                int endI = (int) (sub.readOffset() + offset);
                int startI = (int) (endI - segment.size);
                if (startI < startSC) startI = startSC;
                String part = body.substring(startI, endI);
                long start = offset - part.length();
                segment = newCursor(1,
                        nChapter, nSubChapter, start, part.length(), part);
                Logger.info("out: " + segment);
            } catch (Throwable tr) {
                Logger.error(tr);
                segment = null;
            }
            return segment;
        }

        /**
         * 得到前一段落（或前一子章节）的头部。
         *
         * @param cursor 段落cursor
         */
        private Segment searchBackwardSubChapters(PageCursor cursor) {
            // Steps back one line. At offset 0 it moves to the previous sub chapter or chapter.
            // Otherwise it asks findLineBackward for the [start, end) range of the line before the
            // offset in the sub chapter text. There is no try block here, so an exception reaches
            // getPrevSegment's catch.
            int nChapter = cursor.chapter;
            int nSubChapter = cursor.subIndex;
            long offset = cursor.offset;
            while (true) {
                ChapterInfo ci = toc.loadChapter(nChapter);
                if (ci == null) {
                    return null;
                }
                int nSub = ci.countSubs();
                if (nSubChapter < 0) nSubChapter = nSub - 1;
                if (0 == offset) {
                    // goto previous sub chapter
                    Logger.info("beginning of sub chapter, check previous sub chapter");
                    nSubChapter -= 1;
                    if (nSubChapter < 0) {
                        Logger.info("check previous chapter");
                        nChapter -= 1;
                    }
                } else {
                    String body = getSubChapterBody(nChapter, nSubChapter);
                    // 判断body就绪
                    if (null == body) {
                        Logger.info("sub chapter NOT ready, bye");
                        return null;
                    }
                    // sub chapter limit
                    if (offset < 0 || offset > body.length()) offset = body.length();
                    int[] indices = findLineBackward(body, (int) offset);
                    if (null != indices) {
                        String part = body.substring(indices[0], indices[1]);
                        return newCursor(1, nChapter, nSubChapter,
                                indices[0], part.length(), part);
                    } else {
                        // goto previous sub chapter
                        Logger.info("beginning of sub chapter, check previous sub chapter");
                        offset = -1;
                        nSubChapter -= 1;
                        if (nSubChapter < 0) {
                            Logger.info("check previous chapter");
                            nChapter -= 1;
                        }
                        continue;
                    }
                }
                // After stepping back from offset 0, -1 makes the next pass start from the end of
                // that sub chapter. A negative sub index becomes the chapter's last sub chapter.
                offset = -1;
            }
        }

        /**
         * 从主数据源装载主章节的头部数据。
         * <p>
         * 如果主章节数据未就绪，返回 <code>null</code>。
         * </p>
         */
        private String getChapterHead(int nChapter) {
            // Returns body[0, first sub chapter offset), the text before the chapter's first
            // heading. It returns "" when the chapter does not exist or the offset does not fit
            // the body, and returns null only when the body is not loaded. Callers wait on null
            // and append nothing on "". Before a chapter's sub chapters are saved, its first
            // offset reads as 0, so its head is "".
            String buff = null;
            ChapterInfo ci = toc.loadChapter(nChapter);
            if (ci == null) {
                Logger.error("bad chapter: " + nChapter);
                return "";
            }
            String body = getChapterBody(nChapter, true);
            if (null == body) {
                Logger.info("chapter NOT ready: " + nChapter);
                return null;
            }
            int size = (int) ci.readFirstOffset();
            if (size < 0 || size >= body.length()) {
                Logger.info(String.format("bad offset[%s]: %s/%s",
                        nChapter, size, body.length()));
                return "";
            }
            buff = body.substring(0, size);

            return buff;
        }

        /**
         * Runs on the worker thread started by open. If the book lacks a novel URL, it fills it by
         * calling loadDetail synchronously. It then builds a new table of contents from the
         * catalogue links in page order and applies it on the main thread. Failures are reported
         * through notifyMessage from this worker thread.
         */
        private void fetchChapterList() {
            try {
                Logger.info("in");
                BookInfo book = getBook();
                if (null == book) throw new AppException("bad info");
                String url = book.getNovelUrl(getSourceName());
                if (!StringUtils.isNotEmpty(url)) {
                    Logger.info("preparing base url...");
                    loadDetail(book, null);
                    url = book.getNovelUrl(getSourceName());
                    if (!StringUtils.isNotEmpty(url)) throw new AppException("get base url failed");
                    else Logger.info("got base url: " + url);
                }
                byte[] data = httpGet(url, null);
                if (data == null || data.length <= 0) throw new AppException("request failed");
                Document document = Jsoup.parse(new ByteArrayInputStream(data),
                        null, url);
                // section.m-catalist-detail>ul>li>a
                ArrayList<Element> edits = document.select("section.m-catalist-detail>ul>li>a");
                if (edits.isEmpty()) throw new AppException("link node NOT found");
                final ChapterToc tocNew = new ChapterToc(null);
                for (int i = 0; i < edits.size(); i++) {
                    Element edit = edits.get(i);
                    ChapterInfo ci = new ChapterInfo(null);
                    ci.setTitle(edit.text());
                    ci.setUrl(edit.attr("href"));
                    tocNew.addChapter(ci);
                }
                Logger.info("chapters: " + tocNew.getChapterCount());
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        applyToc(tocNew);
                    }
                });
            } catch (Throwable tr) {
                Logger.error(tr);
                notifyMessage("");
            }
        }

        /**
         * Reads the stored table of contents under the same lock as persistToc, and returns null
         * when nothing is stored or reading fails.
         */
        private ChapterToc readStoredToc() {
            ChapterToc toc = null;
            try {
                synchronized (KanbangSource.this) {
                    toc = loadTocObject(getBook().getId(), new Converter<ChapterToc>() {
                        @Override
                        public ChapterToc convert(JSONObject json) {
                            ChapterToc toc = null;
                            if (json != null) toc = new ChapterToc(json);
                            return toc;
                        }
                    });
                }
            } catch (Throwable tr) {
                Logger.error(tr);
            }
            return toc;
        }

        /**
         * 重建包含子章节在内的章节列表。
         */
        private void rebuildChapterList() {
            // Flattens the table of contents: a chapter with sub chapters contributes each of them
            // in order, and a chapter without any contributes itself. Example: chapter 0 with 3
            // subs and chapter 1 with none give [0.0, 0.1, 0.2, 1]. A new list replaces the old
            // one rather than changing it in place.
            try {
                if (!isReady()) return;

                List<Chapter> cl = new ArrayList<>();
                int nc = toc.getChapterCount();
                for (int i = 0; i < nc; i++) {
                    ChapterInfo ci = toc.loadChapter(i);
                    int nsc = ci.countSubs();
                    if (nsc > 0) {
                        for (int j = 0; j < nsc; j++) {
                            cl.add(ci.loadSubChapter(j));
                        }
                    } else cl.add(ci);
                }
                chapterList = cl;
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        @Override
        public int getChapterCount() {
            // Counts entries of the flat list, so a split chapter counts once per sub chapter.
            return chapterList.size();
        }

        @Override
        public int parseChapters(@NonNull List<Chapter> chapterList,
                                 Document document, int nChapter) {
            return 0;
        }

        /**
         * 根据方向读取相邻的一页。
         */
        @Override
        public Segment getNextSegment(Segment segment) {
            // A plain Segment's chapter is read as an index into chapterList and turned into a
            // main chapter and sub chapter. Example: with [0.0, 0.1, 0.2, 1], index 2 becomes
            // chapter 0 sub 2 and index 3 becomes chapter 1 sub 0. isPlaceholder then selects the
            // forward or the backward page search.
            PageCursor c = null;
            try {
                if (!isReady()) return null;

                if (segment instanceof PageCursor) {
                    c = (PageCursor) segment;
                } else {
                    int n = segment.chapter;
                    if (n < 0 || n >= chapterList.size()) {
                        Logger.info("bad (sub)chapter index: " + n + "/" + chapterList.size());
                        return null;
                    }
                    c = newCursor(2,
                            0, 0, 0, segment.size, null);
                    // current
                    Chapter chapter = chapterList.get(n);
                    if (chapter instanceof ChapterInfo) {
                        c.chapter = chapter.getIndex();
                        c.subIndex = 0;
                    } else if (chapter instanceof SubChapterInfo) {
                        SubChapterInfo sc = (SubChapterInfo) chapter;
                        c.chapter = sc.readParent();
                        c.subIndex = chapter.getIndex();
                    } else {
                        Logger.error("bad chapter: " + chapter);
                        return null;
                    }
                }
                Logger.info("cursor: " + c);
                if (c.isPlaceholder()) return searchForwardChapters(c);
                else return searchBackwardChapters(c);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
            return null;
        }

        @Override
        public Chapter getChapter(int index) {
            // The index is into the flat list, and an out-of-range index gives null.
            if (index >= 0 && index < chapterList.size()) return chapterList.get(index);
            return null;
        }

        @Override
        public String parsePage(Document document, @NonNull ChapterPosition position) {
            return null;
        }

        @Override
        public void saveTocInfo(ChapterListRecord tocInfo) {
            // Replaces the in-memory table only. Nothing is persisted, and chapterList is not
            // rebuilt. The cast requires a ChapterToc.
            toc = (ChapterToc) tocInfo;
        }

        /**
         * 根据方向读取相邻的一个段落。
         */
        @Override
        public Segment getPrevSegment(Segment segment) {
            // Uses the same chapterList index conversion as getNextSegment. A placeholder cursor
            // then goes to the forward line search, and any other cursor goes to the backward line
            // search.
            PageCursor c = null;
            try {
                if (!isReady()) return null;

                if (segment instanceof PageCursor) {
                    c = (PageCursor) segment;
                } else {
                    int n = segment.chapter;
                    if (n < 0 || n >= chapterList.size()) {
                        Logger.info(String.format("bad (sub)chapter index: %s/%s", n, chapterList.size()));
                        return null;
                    }
                    c = newCursor(2,
                            0, 0, 0, segment.size, null);
                    // current
                    Chapter chapter = chapterList.get(n);
                    if (chapter instanceof ChapterInfo) {
                        c.chapter = chapter.getIndex();
                        c.subIndex = 0;
                    } else if (chapter instanceof SubChapterInfo) {
                        SubChapterInfo sc = (SubChapterInfo) chapter;
                        c.chapter = sc.readParent();
                        c.subIndex = chapter.getIndex();
                    } else {
                        Logger.error("bad chapter: " + chapter);
                        return null;
                    }
                }
                if (c.isPlaceholder()) return searchForwardParagraphs(c);
                else return searchBackwardSubChapters(c);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
            return null;
        }

        @Override
        public void loadPageAsync(boolean baking, int index) {
        }

        @Override
        public void release() {
        }

        @Override
        public Segment getCurrent() {
            // Rebuilds the saved reading position as a forward cursor with size 0 and no body. A
            // missing record, a negative chapter or a missing sub index gives null, and a negative
            // offset is treated as 0.
            try {
                if (!isReady()) return null;
                SubChapterRecord record = loadObject(getBookKey(), new Converter<SubChapterRecord>() {
                    @Override
                    public SubChapterRecord convert(JSONObject json) {
                        SubChapterRecord record = null;
                        if (json != null) record = new SubChapterRecord(json);
                        return record;
                    }
                });
                if (null == record) {
                    Logger.info("no data");
                    return null;
                }
                int nChapter = record.getChapterIndex();
                if (nChapter < 0) {
                    Logger.error("bad chapter: " + nChapter);
                    return null;
                }
                int nSubChapter = record.readSubchapterIndex();
                if (nSubChapter < 0) {
                    Logger.error("bad sub chapter");
                    return null;
                }
                long offset = record.getChapterOffset();
                if (offset < 0) offset = 0;
                return newCursor(2,
                        nChapter, nSubChapter, offset, 0, null);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
            return null;
        }

        @Override
        public void downloadChapter(int nChapter) {
            // nChapter is a main chapter index in the table of contents, not a chapterList index.
            // The download runs on the calling thread.
            try {
                if (toc == null) {
                    Logger.error("no toc");
                    return;
                }
                ChapterInfo ci = toc.loadChapter(nChapter);
                if (ci == null) {
                    Logger.error("no chapter");
                    return;
                }
                downloadChapterBody(ci);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        @Override
        public boolean isReadable(Segment segment) {
            if (!isReady()) return false;
            if (!(segment instanceof PageCursor)) {
                Logger.info("false: unsupported in");
                return false;
            }
            PageCursor c = (PageCursor) segment;
            if (!segment.hasContent()) {
                Logger.info("false: not ready");
                return false;
            }
            if (c.chapter < toc.getChapterCount() - 1) {
                Logger.info("true.1");
                return true;
            } else {
                // offset at tail
                ChapterInfo chapter = toc.loadChapter(c.chapter);
                if (chapter == null) {
                    Logger.error("bad chapter: " + c);
                    return false;
                }
                int n = chapter.countSubs();
                if (n <= 0) {
                    Logger.error("NOT ready");
                    return false;
                }
                if (c.subIndex >= n - 1) {
                    Chapter sc = chapter.loadSubChapter(c.subIndex);
                    if (sc == null) {
                        Logger.error("bad sub chapter: " + c.subIndex);
                        return false;
                    }
                    Logger.info(String.format("check last offset: %s/%s",
                            c.offset + c.size, sc.getCount()));
                    return c.offset + c.size < sc.getCount();
                } else {
                    Logger.info("true.2");
                    return true;
                }
            }
        }

        @Override
        public boolean isSegmentLoaded(final Segment segment) {
            if (!isReady()) return false;
            if (!(segment instanceof PageCursor)) {
                Logger.info("false: unsupported in");
                return false;
            }
            PageCursor c = (PageCursor) segment;
            if (!segment.hasContent()) {
                Logger.info("false: not ready");
                return false;
            }
            // True for any page with content except one at chapter 0, sub chapter 0, offset 0, the
            // very start of the book.
            return c.offset > 0 || c.chapter > 0 || c.subIndex > 0;
        }

        /**
         * Segment.direction 无关。
         */
        @Override
        public void setCurrent(Segment segment) {
            // Only a PageCursor with content is saved. Its offset is stored as it is, relative to
            // its sub chapter, which is the form getCurrent reads back.
            try {
                if (!(segment instanceof PageCursor)) {
                    Logger.error("bad in: " + segment);
                    return;
                }
                PageCursor c = (PageCursor) segment;
                if (!segment.hasContent()) {
                    Logger.error("not ready, bye");
                    return;
                }
                SubChapterRecord record = new SubChapterRecord(null);
                record.setChapterIndex(c.chapter);
                record.putSubchapterIndex(c.subIndex);
                record.setChapterOffset(c.offset);
                saveProgress(getBookKey(), record);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        /**
         * 不调。
         */
        @Override
        public Segment searchNextMatch(@NonNull Segment segment) {
            throw new RuntimeException("must NOT be here");
        }

        @Override
        public void open() {
            // A stored table of contents with at least one chapter is used at once on the calling
            // thread. Otherwise, an empty table included, the catalogue is fetched on a new
            // thread, and readiness is reported later by applyToc.
            try {
                // toc
                ChapterToc toc = readStoredToc();
                if (null != toc && toc.getChapterCount() > 0) {
                    Logger.info("already");
                    this.toc = toc;
                    rebuildChapterList();
                    notifyReady();
                } else {
                    Logger.info("in");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchChapterList();
                        }
                    }).start();
                }
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        /**
         * 不调。
         */
        @Override
        public Segment searchPrevMatch(@NonNull Segment segment) {
            throw new RuntimeException("must NOT be here");
        }

        @Override
        public boolean isReady() {
            // Only the table of contents is checked. Chapter bodies and sub chapters can still be
            // missing, so paging methods can return null even after this returns true.
            if (toc == null) {
                Logger.error("no toc");
                return false;
            } else return true;
        }

        @Override
        public ChapterListRecord getCachedToc() {
            return toc;
        }

        @Override
        public ChapterListRecord createToc() {
            return new ChapterToc(null);
        }

        @Override
        public ChapterListRecord getLastToc() {
            // Reads the table of contents from storage again, so the result can differ from the
            // in-memory one returned by getCachedToc.
            return readStoredToc();
        }
    }
}
