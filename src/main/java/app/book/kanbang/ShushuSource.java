/*
 * Scrapes one novel site for book lists, search results, book details, chapter lists and chapter
 * text, and adapts it to the app's book-source base class. The keyword, page and search requests
 * each start a new thread that calls a static run* helper, which calls a private fetch method; the
 * fetch method collects BookInfo objects and hands them to a deliver* callback even when scraping
 * failed. loadDetail fills only blank fields of a book and works out its chapter-list URL. The
 * inner BookLoader then parses chapter links page by page, keeps the table of contents in its toc
 * field, and downloads and cleans each chapter's text. Pages are parsed with Jsoup, and most
 * failures are logged and swallowed.
 */
package app.book.kanbang;

import androidx.annotation.NonNull;

import app.AppException;
import app.theme.BookManager;
import app.model.BookInfo;
import app.model.ChapterListRecord;
import app.model.ChapterPosition;
import app.model.ReaderEngine;
import app.util.AppUtils;
import app.util.Converter;
import app.util.Logger;
import app.util.StringUtils;

import com.news.quwen.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * 书书网: https://www.shushu8.com
 * 书单和搜索: https://m.xiaoshuodaquan.com/
 */
public class ShushuSource extends BaseSource {

    public ShushuSource(@NonNull CacheStorage cs) {
        super(cs);
    }

    /* URL: https://m.xiaoshuodaquan.com/
     * 查找 div.s_m: 第 4 个
     */
    private void fetchHotBooks(KeywordsCallback cb) {
        // The list is created outside the try so deliverKeywords still runs with whatever was
        // collected, or with an empty list when the request or the block lookup fails.
        List<BookInfo> books = new ArrayList<>();
        try {
            Logger.debug("in");
            String url = "https://m.xiaoshuodaquan.com/";
            byte[] page = httpGet(url, null);
            if (page == null) throw new AppException("request failed");
            ByteArrayInputStream bais = new ByteArrayInputStream(page);
            // A null charset leaves Jsoup to detect the encoding from the page itself; the URL is
            // the base for resolving relative links.
            Element doc = Jsoup.parse(bais, null, url);
            ArrayList<Element> divs = doc.select("div.s_m");
            // This list is the fourth div.s_m block on the page. With fewer than four blocks the
            // method throws, the error is logged, and an empty list is delivered.
            if (divs.size() < 4) throw new AppException("block NOT found");
            parseBookBlock(divs.get(3), books);
            Logger.debug("out: " + books.size());
        } catch (Throwable tr) {
            Logger.debug(tr);
        }
        deliverKeywords(cb, books);
    }

    /* URL: https://m.xiaoshuodaquan.com/
     * 查找 div.s_m: 第 3 个
     */
    private void fetchNewBooks(TocCallback cb) {
        // Same flow as fetchHotBooks, but it reads a different block and delivers through
        // deliverPages instead of deliverKeywords.
        List<BookInfo> books = new ArrayList<>();
        try {
            Logger.debug("in");
            String url = "https://m.xiaoshuodaquan.com/";
            byte[] page = httpGet(url, null);
            if (page == null) throw new AppException("request failed");
            ByteArrayInputStream bais = new ByteArrayInputStream(page);
            Element doc = Jsoup.parse(bais, null, url);
            ArrayList<Element> divs = doc.select("div.s_m");
            // This list is the third div.s_m block, so at least three blocks must exist.
            if (divs.size() < 3) throw new AppException("block NOT found");
            parseBookBlock(divs.get(2), books);
            Logger.debug("out: " + books.size());
        } catch (Throwable tr) {
            Logger.debug(tr);
        }
        deliverPages(cb, books);
    }

    /* URL: https://m.xiaoshuodaquan.com/bookso.php
     *   method=get
     *   请求参数:
     *   1. 书名/作者: searchtype=book/author
     *   2. 关键字: so=关键字 (GBK 编码)
     *   3. fromwap=1
     * 解析页面:
     *   div.msearch - 每一个记录
     *   a.booktt - 书名和链接
     */
    private List<BookInfo> searchByType(String type, String kwd, List<BookInfo> books) {
        // Callers may pass a list to append to. A null list starts a new one; fetchSearchResults
        // always passes null.
        if (books == null) books = new ArrayList<>();
        // Log prefix naming the search, e.g. type "author" and keyword "abc" give "[author][abc]".
        String ident = String.format("[%s][%s]", type, kwd);
        try {
            String url = "https://m.xiaoshuodaquan.com/bookso.php?searchtype=" + type;
            // The site's search expects GBK, so each Chinese character becomes two percent-escaped
            // bytes, while ASCII letters pass through unchanged.
            url += "&so=" + URLEncoder.encode(kwd, "GBK");
            url += "&fromwap=1";
            byte[] page = httpGet(url, null);
            // A null or empty response counts as a failure. The catch below logs it and the method
            // returns the list as it stood.
            if (page == null || page.length <= 0) {
                throw new AppException("request failed");
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(page);
            Element doc = Jsoup.parse(bais, null, url);
            ArrayList<Element> items = doc.select("div.msearch");
            Logger.debug(ident + "result nodes: " + items.size());
            // A record is skipped when it has no a.booktt link, a blank title or a blank href.
            // Skipping one record does not stop the loop.
            for (Element item : items) {
                Element a = item.selectFirst("a.booktt");
                if (a == null) {
                    Logger.warn("no link: " + item);
                    continue;
                }
                String title = a.text();
                if (!StringUtils.hasText(title)) {
                    Logger.warn("bad title: " + a);
                    continue;
                }
                String entrance = a.attr("href");
                if (!StringUtils.hasText(entrance)) {
                    Logger.warn("bad entrance: " + a);
                    continue;
                }
                BookInfo book = new BookInfo();
                book.setTitle(title);
                // The href is stored as the book's main URL under this source's name. loadDetail
                // later reads it back under the same key.
                book.setMainUrl(getSourceName(), entrance);
                fillBookInfo(book);
                books.add(book);
            }
        } catch (Throwable tr) {
            Logger.debug(tr, ident + "error: " + tr);
        }
        Logger.debug(ident + "out: " + books.size());
        return books;
    }

    /**
     * These static helpers are the entry points used by the worker threads started in
     * requestKeywords, requestPages and loadToc.
     */
    public static void runLoadHotBooks(ShushuSource h, KeywordsCallback cb) {
        h.fetchHotBooks(cb);
    }

    public static void runLoadNewBooks(ShushuSource h, TocCallback cb) {
        h.fetchNewBooks(cb);
    }

    public static void runSearch(ShushuSource h, String kwd, BookListCallback cb) {
        h.fetchSearchResults(kwd, cb);
    }

    /* 按书名和作者分别搜索, 结果交替合并
     */
    private void fetchSearchResults(String kwd, BookListCallback cb) {
        // The result list is declared outside the try so the finally block delivers it on every
        // path. A blank keyword returns early and so delivers an empty list.
        List<BookInfo> res = new ArrayList<>();
        try {
            if (!StringUtils.hasText(kwd)) {
                Logger.warn("bad keyword");
                return;
            }
            HashSet<String> links = new HashSet<>();
            String[] types = {"book", "author"};
            List<List<BookInfo>> result_type = new ArrayList<>();
            // Title and author searches run one after the other on the same thread. Empty or
            // failed searches are dropped so they take no part in the merge.
            for (String type : types) {
                List<BookInfo> books = searchByType(type, kwd, null);
                if (books == null || books.isEmpty()) continue;
                result_type.add(books);
            }
            // total is the length of the longest result list, which is the number of merge rounds.
            int total = 0;
            for (List<BookInfo> b : result_type) {
                int s = b.size();
                if (s > total) total = s;
            }
            // Round i takes the i-th item of each list in order, title results first. For example,
            // title results [A, B, C] and author results [X] merge to A, X, B, C.
            for (int i = 0; i < total; i++) {
                for (List<BookInfo> b : result_type) {
                    if (i >= b.size()) continue;
                    res.add(b.get(i));
                }
            }
            Logger.debug("out: " + res.size());
        } catch (Throwable tr) {
            Logger.debug(tr);
        } finally {
            deliverBookList(cb, res);
        }
    }

    @Override
    public String getSourceName() {
        // This value is the key under which this source stores its main and novel URLs on a
        // BookInfo.
        return "004";
    }

    @Override
    public String getSiteId() {
        return "书书网 https://www.shushu8.com";
    }

    @Override
    public int getCacheVersion() {
        return 100;
    }

    /*
     * 1. 封面:
     *   div.lb_fm table tbody tr td img - src
     * 2. 作者:
     *   div.lb_fm table tbody tr td:eq(1) > div:eq(1) > a
     * 3. 简介:
     *   div.intro
     * 4. 目录 URL:
     *   div.chapter9 a
     */
    @Override
    public void loadDetail(BookInfo book, BookManager.BookListener bl) {
        // Every field below is filled only while it is still blank, so values already on the book
        // are never overwritten. On a null book notifyDetail is not called; a missing URL, a failed
        // request or an uncaught error still hands the book back as it is.
        Element doc = null;
        try {
            if (book == null) {
                Logger.warn("bad info");
                return;
            }
            // The entry page URL is read under this source's key, as stored by search or list
            // parsing.
            String url = book.getMainUrl(getSourceName());
            if (!StringUtils.hasText(url)) {
                Logger.warn("no entrance");
                notifyDetail(book, bl);
                return;
            }
            byte[] page = httpGet(url, null);
            if (page == null) {
                Logger.warn("request failed");
                notifyDetail(book, bl);
                return;
            }
            // 解析页面获取基本信息
            ByteArrayInputStream bais = new ByteArrayInputStream(page);
            doc = Jsoup.parse(bais, null, url);
            fillBookInfo(book);

            // 封面
            if (!StringUtils.hasText(book.getCover())) {
                // Only the first image in the table is used, and its src is stored as written.
                Element img = doc.selectFirst("div.lb_fm table tbody tr td img");
                if (img != null) {
                    String cvr = img.attr("src");
                    if (StringUtils.hasText(cvr)) {
                        Logger.debug("add cover: " + cvr);
                        book.setCover(cvr);
                    }
                }
            }

            // 作者
            if (!StringUtils.hasText(book.getAuthor())) try {
                // The author is taken from the first link in the second div of the second table
                // cell. Errors here are caught locally, so the description and chapter-URL steps
                // still run.
                ArrayList<Element> tds = doc.select("div.lb_fm table tbody tr td");
                Logger.debug("in: " + tds.size());
                if (tds.size() >= 2) {
                    Element fields = tds.get(1);
                    ArrayList<Element> divs = fields.getElementsByTag("div");
                    String auth = null;
                    if (divs.size() >= 2) {
                        auth = divs.get(1).selectFirst("a").text();
                    } else {
                        Logger.warn("bad div numbers");
                    }
                    if (StringUtils.hasText(auth)) {
                        Logger.debug("add author: " + auth);
                        book.setAuthor(auth);
                    }
                } else {
                    Logger.warn("bad td numbers");
                }
            } catch (Throwable tr) {
                Logger.warn(tr);
            }

            // 描述: 纯文本和富文本 (带 HTML 标签)
            if (!StringUtils.hasText(book.getRichDesc()) || !StringUtils.hasText(book.getDesc())) try {
                Logger.debug("checking description");
                Element div = doc.selectFirst("div.intro");
                if (div == null) {
                    Logger.warn("no description node");
                } else {
                    if (!StringUtils.hasText(book.getRichDesc())) {
                        Logger.debug("adding rich description");
                        book.setRichDesc(div.html());
                    }
                    if (!StringUtils.hasText(book.getDesc())) {
                        Logger.debug("adding description");
                        book.setDesc(div.text());
                    }
                }
            } catch (Throwable tr) {
                Logger.warn(tr);
            }
            // 小说链接
            if (!StringUtils.hasText(book.getNovelUrl(getSourceName()))) {
                Logger.debug("checking novel chapter");
                ArrayList<Element> divs = doc.select("div.chapter9");
                if (divs.isEmpty()) {
                    Logger.warn("no block");
                } else {
                    // When the page has several div.chapter9 blocks, the second is used; otherwise
                    // the only one is.
                    int idx = divs.size() > 1 ? 1 : 0;
                    Element div = divs.get(idx);
                    ArrayList<Element> as = div.select("a");
                    if (as.isEmpty()) {
                        Logger.warn("no links: " + div);
                    }
                    // The last link is checked first because it may point straight to the full
                    // chapter directory.
                    Element last = as.get(as.size() - 1);
                    // 最后一个链接可能就是全部章节目录
                    String txt = last.attr("href");
                    // A blank href on the last link ends detail loading early. The book is
                    // reloaded and returned without a novel URL.
                    if (!StringUtils.hasText(txt)) {
                        Logger.warn("bad last link: " + last);
                        loadBookInfo(book);
                        notifyDetail(book, bl);
                        return;
                    }
                    // A last link whose text contains the phrase for "all chapters directory" is
                    // accepted directly as the novel URL.
                    if (last.text().contains("全部章节目录")) {
                        Logger.debug("found novel url: " + txt);
                        book.setNovelUrl(getSourceName(), txt);
                        loadBookInfo(book);
                        notifyDetail(book, bl);
                        return;
                    }
                    // Otherwise the links are walked from last to first until one gives a usable
                    // directory URL.
                    for (int i = as.size() - 1; i >= 0; i--) {
                        Element a = as.get(i);
                        if (a == null) continue;
                        String href = a.attr("href");
                        if (!StringUtils.hasText(href)) {
                            Logger.warn("bad link: " + a);
                            continue;
                        }
                        Logger.debug("guessing novel url from " + href);
                        String lnk = null;
                        // An href ending in '/' is taken as the directory itself, with no request
                        // made.
                        if (href.endsWith("/")) {
                            Logger.debug("hit.directory");
                            book.setNovelUrl(getSourceName(), href);
                            break;
                        }
                        // f ends up just past the last '/'. For example, "/book/12/345.html" gives
                        // f = 9 and the prefix "/book/12/".
                        int f = href.length();
                        while (f > 0 && href.charAt(f - 1) != '/') f--;
                        // The prefix must be longer than 8 characters, so "/a/b.html" (f = 3) is
                        // rejected and the next earlier link is tried.
                        if (f > 8) {
                            lnk = href.substring(0, f);
                            Logger.debug("testing url: " + lnk);
                            // A probe request decides the guess. A non-empty response accepts the
                            // prefix, while a failed probe ends the loop without trying more
                            // links.
                            byte[] bb = httpGet(lnk, null);
                            if (bb != null && bb.length > 0) {
                                Logger.debug("guessed novel url: " + lnk);
                                book.setNovelUrl(getSourceName(), lnk);
                                break;
                            } else {
                                Logger.warn("test failed");
                                break;
                            }
                        } else {
                            Logger.warn("illegal url: " + href);
                        }
                    }
                }
            }
            // The normal path and both early returns above call loadBookInfo before notifyDetail.
            // The outer catch notifies without it.
            loadBookInfo(book);
            notifyDetail(book, bl);
        } catch (Throwable tr) {
            Logger.warn(tr);
            notifyDetail(book, bl);
        }
    }

    /**
     * Builds the block's featured book. It returns null when the title link, the entry URL or a
     * parsable title is missing.
     */
    private BookInfo parseTopBook(Element top) {
        try {
            if (top == null) {
                Logger.warn("bad top node");
                return null;
            }
            // 封面: img 的 src, 链接: 父节点的 href
            String cover = null;
            String entry = null;
            // The cover is the src of an image inside a link, and that link's href is preferred as
            // the entry. Otherwise the title link's href is used.
            Element img = top.selectFirst("td.s_bt a img");
            if (img != null) {
                cover = img.attr("src");
                try {
                    // Guarded separately so a failure here only leaves entry blank for the
                    // title-link fallback below.
                    entry = img.parent().attr("href");
                } catch (Throwable aa) {
                    Logger.warn(aa);
                }
            }
            Element a = top.selectFirst("div.s_div a.s_title");
            if (a == null) {
                Logger.warn("no title node");
                return null;
            }
            if (!StringUtils.hasText(entry)) entry = a.attr("href");
            if (!StringUtils.hasText(entry)) {
                Logger.warn("no entrance");
                return null;
            }
            String txt = a.text();
            Logger.debug("text: " + txt);
            // The link text is split into title and author. For example, "《Abc》(Def)" gives title
            // Abc and author Def, and without the parenthesis the author stays unset.
            String[] ps = parseTitle(txt);
            String title = ps[0];
            if (!StringUtils.hasText(title)) return null;
            BookInfo book = new BookInfo();
            book.setTitle(title);
            book.setMainUrl(getSourceName(), entry);
            if (StringUtils.hasText(cover)) {
                book.setCover(cover);
            }
            String auth = ps[1];
            if (StringUtils.hasText(auth)) book.setAuthor(auth);
            return book;
        } catch (Throwable tr) {
            Logger.warn(tr);
            return null;
        }
    }

    /*
     * 解析一个书单区块
     * div.sort_top: 推荐作品
     * div.s_list a: 其余作品
     */
    private List<BookInfo> parseBookBlock(Element block, List<BookInfo> res) {
        // Appends the featured book first, if one is found, then each list link in page order.
        // Errors stop parsing but keep what was already added.
        if (res == null) res = new ArrayList<>();
        try {
            if (block == null) throw new AppException("no root");
            Element top = block.selectFirst("div.sort_top");
            BookInfo topb = parseTopBook(top);
            if (topb != null) {
                Logger.debug("[top]" + topb);
                res.add(topb);
            }
            ArrayList<Element> as = block.select("div.s_list a");
            for (Element aa : as) {
                String txt = aa.attr("href");
                if (!StringUtils.hasText(txt)) {
                    Logger.warn("no entrance: " + aa);
                    continue;
                }
                String cntn = aa.text();
                // Each list link's text uses the same 《title》(author) form as the featured entry.
                String[] bt = parseTitle(cntn);
                String title = bt[0];
                if (!StringUtils.hasText(title)) {
                    Logger.debug("no title: " + aa);
                    continue;
                }
                BookInfo b = new BookInfo(null);
                b.setTitle(title);
                b.setMainUrl(getSourceName(), txt);
                String auth = bt[1];
                if (StringUtils.hasText(auth)) b.setAuthor(auth);
                Logger.debug("[s_list]" + b);
                loadBookInfo(b);
                res.add(b);
            }
        } catch (Throwable tr) {
            Logger.debug(tr);
        }
        return res;
    }

    /* 书名(作者) 中的书名和作者拆分出来
     * 正则: ^《(.+)》(?:\((.+?)\))?$
     */
    private String[] parseTitle(String txt) {
        // Returns a two-slot array of title and author. Both slots stay null when the text is
        // blank or does not match, and the author slot stays null without a parenthesis.
        String[] ss = new String[2];
        try {
            if (!StringUtils.hasText(txt)) {
                Logger.warn("bad text");
                return ss;
            }
            // Only ASCII parentheses delimit the author. For example, "《Abc》(Def)" gives [Abc,
            // Def], "《Abc》" gives [Abc, null], and "Abc" gives [null, null].
            String expr = "^《(.+)》(?:\\((.+?)\\))?$";
            Pattern pt = Pattern.compile(expr);
            Matcher mc = pt.matcher(txt);
            if (!mc.matches()) {
                Logger.warn("mismatch");
                return ss;
            }
            ss[0] = mc.group(1);
            ss[1] = mc.group(2);
        } catch (Throwable tr) {
            Logger.warn(tr);
        }
        return ss;
    }

    @Override
    public void requestKeywords(KeywordsCallback cb) {
        // Each call starts a new thread, so cb is invoked on that worker thread and not the
        // caller's. The outer catch only covers creating and starting the thread.
        try {
            final KeywordsCallback callback = cb;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runLoadHotBooks(ShushuSource.this, callback);
                    } catch (Throwable tr) {
                        Logger.warn(tr);
                    }
                }
            }).start();
        } catch (Throwable tr) {
            Logger.warn(tr);
        }
    }

    @Override
    public void requestPages(TocCallback cb) {
        // Same pattern as requestKeywords, here loading the new-books list through a TocCallback.
        try {
            final TocCallback callback = cb;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runLoadNewBooks(ShushuSource.this, callback);
                    } catch (Throwable tr) {
                        Logger.warn(tr);
                    }
                }
            }).start();
        } catch (Throwable tr) {
            Logger.warn(tr);
        }
    }

    @Override
    public void requestSearch(BookManager.ItemsListener il) {
        // do nothing
        Logger.debug("do nothing");
    }

    @Override
    public void loadToc(final String keyword, BookListCallback cb) {
        // Runs the title-and-author keyword search on a new thread and delivers the merged book
        // list to cb.
        try {
            final BookListCallback callback = cb;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runSearch(ShushuSource.this, keyword, callback);
                    } catch (Throwable tr) {
                        Logger.warn(tr);
                    }
                }
            }).start();
        } catch (Throwable tr) {
            Logger.warn(tr);
        }
    }

    @Override
    public ReaderEngine newReader(BookInfo book, ReaderEngine.Listener listener) {
        // Each reader is a new BookLoader bound to the given book and listener.
        return new BookLoader(book, listener);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public class ChapterList extends ChapterListRecord {

        /**
         * Wraps the stored JSON table of contents. Chapters are turned into this source's Chapter
         * type on lookup.
         */
        public ChapterList(JSONObject data) {
            super(data);
        }

        /**
         * getChapterWith supplies the stored JSON for the index, and the converter maps null to a
         * null chapter.
         */
        private Chapter fetchChapter(int index) {
            return getChapterWith(index, new Converter<Chapter>() {
                @Override
                public Chapter convert(JSONObject obj) {
                    return obj != null ? new Chapter(obj) : null;
                }
            });
        }

        /**
         * Static access point used by BookLoader.downloadChapter.
         */
        public static Chapter getChapterAt(ChapterList tc, int index) {
            return tc.fetchChapter(index);
        }
    }

    public class Chapter extends app.model.Chapter {

        public Chapter(JSONObject data) {
            super(data);
        }

    }

    public class BookLoader extends ChapterLoader {

        /**
         * Null until saveTocInfo runs. isReady, getChapterCount and getChapter all depend on it
         * being set.
         */
        public ChapterList toc;

        public BookLoader(BookInfo book, ReaderEngine.Listener listener) {
            super(book, listener);
        }

        /* 解析 div.chapter9 div a 章节链接
         */
        @Override
        public int parseChapters(@NonNull List<app.model.Chapter> accum, Document doc, int startIndex) {
            // Selects every chapter link on the page and skips the first startIndex of them. The
            // return value is the number added to accum. For example, 50 links with startIndex 20
            // consider indices 20 to 49.
            int parsed = 0;
            try {
                ArrayList<Element> as = doc.select("div.chapter9 div a");
                int count = as.size();
                Logger.debug("total: " + count);
                for (int i = startIndex; i < count; i ++) {
                    Element a = as.get(i);
                    String cntn = a.text();
                    String lnk = a.attr("href");
                    // A link with no href is skipped and not counted. A link with a blank title is
                    // kept under the app's untitled string.
                    if (!StringUtils.hasText(lnk)) {
                        Logger.warn("no url: " + a);
                        continue;
                    }
                    if (!StringUtils.hasText(cntn)) {
                        cntn = AppUtils.getAppContext().getString(R.string.untitled);
                        Logger.warn("no title, set default: " + cntn);
                    }
                    app.model.Chapter chapter = new Chapter(null);
                    chapter.setTitle(cntn);
                    chapter.setUrl(lnk);
                    accum.add(chapter);
                    parsed ++;
                }
            } catch (Throwable tr) {
                Logger.warn(tr);
            }
            Logger.debug("out: " + parsed);
            return parsed;
        }

        /* 分页链接: div.dirpage 的第 4 个子节点
         */
        @Override
        public String parsePage(Document doc, @NonNull ChapterPosition pos) {
            // The next-page URL is the href of the fourth child node of div.dirpage. Child nodes
            // include text nodes, so whitespace between tags shifts the position.
            Element div = doc.selectFirst("div.dirpage");
            if (div == null) {
                Logger.warn("navigation NOT found");
                return null;
            }
            // Null is returned when the block is missing or has too few children. A fourth node
            // without an href yields an empty string instead.
            if (div.childNodeSize() < 4) {
                Logger.warn("bad navigation children: " + div.childNodeSize());
                return null;
            }
            Node a = div.childNode(3);
            String txt = a.attr("href");
            if (StringUtils.hasText(txt)) {
                Logger.debug("next: " + txt);
            } else {
                Logger.debug("no next url: " + a);
            }
            return txt;
        }

        @Override
        public int getChapterCount() {
            // Until a table of contents is saved, the count is 0 and getChapter returns null.
            if (!isReady()) return 0;
            return toc.getChapterCount();
        }

        @Override
        public app.model.Chapter getChapter(int index) {
            if (!isReady()) return null;
            return toc.getChapter(index);
        }

        @Override
        public void saveTocInfo(ChapterListRecord tc) {
            // The record must be a ChapterList, the type createToc and fetchToc build, or the cast
            // throws.
            toc = (ChapterList) tc;
        }

        @Override
        public void downloadChapter(int index) {
            try {
                // Converts the stored entry for the index. A missing entry ends quietly without a
                // download.
                Chapter chapter = ChapterList.getChapterAt(toc, index);
                if (chapter == null) {
                    Logger.warn("no chapter at " + index);
                    return;
                }
                downloadChapterBody(chapter);
            } catch (Throwable tr) {
                Logger.warn(tr);
            }
        }

        /* 章节内容: #content
         * 过滤网站名
         */
        private void downloadChapterBody(Chapter chapter) {
            try {
                if (chapter == null) {
                    Logger.warn("bad chapter");
                    return;
                }
                String url = chapter.getUrl();
                if (!StringUtils.hasText(url)) {
                    Logger.warn("no url: " + chapter);
                    return;
                }
                byte[] page = ShushuSource.this.httpGet(url, null);
                if (page == null) {
                    Logger.warn("request failed");
                    return;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(page);
                // The chapter text is the element with id "content". Pages without it are logged
                // and left unsaved.
                Element div = Jsoup.parse(bais, null, url).getElementById("content");
                if (div == null) {
                    Logger.warn("content NOT found");
                    return;
                }
                String text = StringUtils.toText(div);
                // Removes the site's name and mobile-site banner from the text.
                text = text.replace("www.shushu8.com", "");
                text = text.replace("书书网手机版 m.shushu8.com", "");
                // Without MULTILINE, $ anchors at the end of input, so only trailing whitespace is
                // cut. For example, "abc  \n\n" becomes "abc".
                text = Pattern.compile("\\s+$").matcher(text).replaceAll("");
                Logger.debug(String.format("saving body[%s]: %s", chapter.getIndex(), text.length()));
                // The body is saved under the chapter's index before the listener is told the
                // chapter is loaded.
                saveChapterBody(chapter.getIndex(), text);
                notifyChapterLoaded(chapter);
            } catch (Throwable tr) {
                Logger.warn(tr);
            }
        }

        private ChapterList fetchToc() {
            // Reads the cached table of contents stored under this book's key and wraps it as a
            // ChapterList. Missing data gives null.
            return ShushuSource.this.loadTocObject(getBookKey(), new Converter<ChapterList>() {
                @Override
                public ChapterList convert(JSONObject obj) {
                    return obj != null ? new ChapterList(obj) : null;
                }
            });
        }

        @Override
        public boolean isReady() {
            if (toc == null) {
                Logger.debug("no toc");
                return false;
            }
            return true;
        }

        @Override
        public ChapterListRecord getCachedToc() {
            // Returns the in-memory copy, which may be null. getLastToc reads from storage
            // instead.
            return toc;
        }

        @Override
        public ChapterListRecord createToc() {
            // A new, empty table of contents built from null data.
            return new ChapterList(null);
        }

        @Override
        public ChapterListRecord getLastToc() {
            return fetchToc();
        }
    }
}
