/*
 * Scrapes a mobile novel site's HTML with Jsoup and turns it into BookInfo records and chapter
 * text for the app's reader. The featured, recommended and search requests each start a worker
 * thread that calls a static run method, which calls the matching private loader. Each loader
 * fetches bytes through the inherited httpGet or postForm, parses block and list markup, and
 * passes the results to the base class delivery methods. loadDetail fills only the empty fields of
 * an existing book from its detail page. The inner Reader keeps the chapter list (Toc) handed to
 * it through saveTocInfo; until that arrives it reports zero chapters and skips downloads, and a
 * chapter body is gathered across linked pages before it is saved by index.
 */
package app.book.kanbang;

import androidx.annotation.NonNull;

import app.AppException;
import app.theme.BookManager;
import app.model.BookInfo;
import app.model.Chapter;
import app.model.ChapterListRecord;
import app.model.ChapterPosition;
import app.model.ReaderEngine;
import app.util.Converter;
import app.util.Logger;
import app.util.StringUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Book source for one site; URLs it stores on a BookInfo are keyed by getSourceName, so several
 * sources can keep their own entry and detail links on the same book.
 */
public class NovelSource extends BaseSource {

    public NovelSource(@NonNull CacheStorage storage) {
        super(storage);
    }

    @Override
    public String getSiteId() {
        // Fixed display label made of the site name and its home address; it is a constant and is
        // never built from a request.
        return "泊星石书院 https://www.mkxs6.com";
    }

    @Override
    public ReaderEngine newReader(BookInfo info, ReaderEngine.Listener listener) {
        // Books the base class check rejects get no reader, so callers must handle a null return.
        if (!isReadableBook(info)) {
            return null;
        }
        return new Reader(info, listener);
    }

    @Override
    public String getSourceName() {
        // Key passed to every getMainUrl, setMainUrl and getNovelUrl call in this class, so
        // changing it makes links stored under the old key unreachable.
        return "003";
    }

    @Override
    public void requestKeywords(final KeywordsCallback callback) {
        // One new thread per call with no cancellation; the callback is reached from this worker
        // thread through deliverKeywords.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runFeatured(NovelSource.this, callback);
            }
        }).start();
    }

    @Override
    public void requestPages(final TocCallback callback) {
        // The outer catch covers failing to start the thread, and the inner catch covers anything
        // the loader throws on that thread.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runRecommended(NovelSource.this, callback);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }).start();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void requestSearch(BookManager.ItemsListener listener) {

    }

    @Override
    public void loadToc(final String keyword, final BookListCallback callback) {
        // Runs the two-type keyword search on a worker thread; searchAll delivers to the callback
        // in its finally block, so the callback gets a list (possibly empty) unless the thread
        // itself fails to start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runSearch(NovelSource.this, keyword, callback);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        }).start();
    }

    @Override
    public int getCacheVersion() {
        return 100;
    }

    @Override
    public void loadDetail(BookInfo bookInfo, BookManager.BookListener bookListener) {
        try {
            if (bookInfo == null) {
                Logger.error("bad info");
                return;
            }

            // The detail page address is the main URL stored under this source's key, usually set
            // by the list parsers below.
            String detailUrl = bookInfo.getMainUrl(getSourceName());
            if (!StringUtils.isNotEmpty(detailUrl)) {
                Logger.error("bad entrance");
                notifyDetail(bookInfo, bookListener);
                return;
            }

            byte[] content = httpGet(detailUrl, null);
            if (content == null || content.length <= 0) {
                Logger.error("request failed");
                notifyDetail(bookInfo, bookListener);
                return;
            }

            // A null charset makes Jsoup detect the encoding from the page bytes; the base URI is
            // passed along, but the attr calls below return the raw attribute values.
            Document doc = Jsoup.parse(new ByteArrayInputStream(content),
                    null, detailUrl);

            // Each field is filled only while it is empty, so values already set by fillBookInfo
            // or by a list parser are kept.
            if (!StringUtils.isNotEmpty(bookInfo.getCover())) {
                Node imgNode = doc.selectFirst("div.cover div.block div.block_img2 img");
                if (imgNode != null) {
                    bookInfo.setCover(imgNode.attr("src"));
                }
            }

            if (!StringUtils.isNotEmpty(bookInfo.getAuthor())) {
                // The author is the second link in the text block, so at least two links are
                // required; with one link the author stays empty.
                ArrayList<Element> anchorNodeList = doc.select("div.cover div.block div.block_txt2 p a");
                if (anchorNodeList.size() >= 2) {
                    bookInfo.setAuthor(anchorNodeList.get(1).text());
                }
            }

            if (!StringUtils.isNotEmpty(bookInfo.getNovelUrl(getSourceName()))) {
                // The reading link sits in a span without the margin_right class, and its href
                // becomes this source's novel URL, which is only written when none is stored yet.
                Node aNode = doc.selectFirst("div.ablum_read span:not(.margin_right) a");
                if (aNode != null) {
                    String novelUrl = aNode.attr("href");
                    bookInfo.setNovelUrl(getSourceName(), novelUrl);
                }
            }

            if (!StringUtils.isNotEmpty(bookInfo.getRichDesc())) {
                Element descNode = doc.selectFirst("div.intro_info");
                if (descNode != null) {
                    // The description is normalized first and then has HTML entities decoded
                    // outside attribute context, so the stored rich text holds literal characters
                    // rather than entity codes.
                    String html = StringUtils.normalize(descNode.html());
                    html = Parser.unescapeEntities(html, false);
                    bookInfo.setRichDesc(html);
                }
            }

            // Detail is reported once every step above succeeded; a failed request or an exception
            // reports the book as it is, as does a missing entrance; only a bad book returns without
            // a call.
            loadBookInfo(bookInfo);
            notifyDetail(bookInfo, bookListener);
        } catch (Throwable e) {
            // The listener is still notified on an exception so the caller is not left waiting;
            // the book carries whatever fields were set before the failure.
            Logger.error(e);
            notifyDetail(bookInfo, bookListener);
        }
    }

    /**
     * Builds the single highlighted book of a block: the title and link come from the h2 link, the
     * author from the second p link, the summary from the third, and the cover from the block
     * image. It returns null if the title or an entry URL is missing or if anything throws. For
     * example, if the p block has no links and the h2 href is empty, the fallback get(0) throws
     * and the method returns null.
     */
    private BookInfo parseBookBlock(Element node) {
        try {
            Element blockNode = node.selectFirst("div.block_txt");
            if (blockNode == null) {
                Logger.error("no block");
                return null;
            }

            Element titleNode = blockNode.selectFirst("h2 a");
            if (titleNode == null) {
                Logger.error("no title node");
                return null;
            }

            String title = titleNode.text();
            if (!StringUtils.isNotEmpty(title)) {
                Logger.error("no title");
                return null;
            }

            BookInfo bookInfo = new BookInfo();
            bookInfo.setTitle(title);

            // fillBookInfo runs before the page values so that anything it supplies for this title
            // wins; the checks below only fill what it left empty.
            fillBookInfo(bookInfo);

            if (!StringUtils.isNotEmpty(bookInfo.getMainUrl(getSourceName()))) {
                bookInfo.setMainUrl(getSourceName(), titleNode.attr("href"));
            }

            ArrayList<Element> anchorNodeList = blockNode.select("p a");

            if (!StringUtils.isNotEmpty(bookInfo.getAuthor()) && anchorNodeList.size() > 1) {
                bookInfo.setAuthor(anchorNodeList.get(1).text());
            }

            if (!StringUtils.isNotEmpty(bookInfo.getMainUrl(getSourceName()))) {
                bookInfo.setMainUrl(getSourceName(), anchorNodeList.get(0).attr("href"));
            }

            if (!StringUtils.isNotEmpty(bookInfo.getSummary()) && anchorNodeList.size() >= 3) {
                bookInfo.setSummary(anchorNodeList.get(2).text());
            }

            // Unlike the detail page, the cover here is always overwritten by the block image when
            // one exists.
            Node imgNode = node.selectFirst("div.block_img a img");
            if (imgNode != null) {
                bookInfo.setCover(imgNode.attr("src"));
            }

            if (!StringUtils.isNotEmpty(bookInfo.getMainUrl(getSourceName()))) {
                Logger.error("no entrance");
                return null;
            }

            // Called only after an entry URL is known, so the book passed on always has one.
            loadBookInfo(bookInfo);
            return bookInfo;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Appends the block's highlighted book first and then one book per list item to out, creating
     * the list when out is null, and returns that same list. In a list item, the second link gives
     * the title and entry URL and the optional third gives the author; an item with fewer than two
     * links or an empty title or href is skipped. An exception stops the loop but keeps the books
     * already added.
     */
    private List<BookInfo> parseBookList(Element node, List<BookInfo> out) {
        if (out == null) {
            out = new ArrayList<>();
        }

        try {
            BookInfo bookInfo = parseBookBlock(node);
            if (bookInfo != null) {
                Logger.info("[first]" + bookInfo);
                out.add(bookInfo);
            }

            ArrayList<Element> bookNodeList = node.select("ul li");
            for (Element bookNode : bookNodeList) {
                ArrayList<Element> anchorNodeList = bookNode.getElementsByTag("a");
                if (anchorNodeList.size() < 2) {
                    Logger.error("unknown li: " + bookNode);
                    continue;
                }
                String title = anchorNodeList.get(1).text();
                if (!StringUtils.isNotEmpty(title)) {
                    Logger.error("bad title: " + bookNode);
                    continue;
                }
                bookInfo = new BookInfo();
                bookInfo.setTitle(title);

                fillBookInfo(bookInfo);

                if (!StringUtils.isNotEmpty(bookInfo.getMainUrl(getSourceName()))) {
                    String entrance = anchorNodeList.get(1).attr("href");
                    if (!StringUtils.isNotEmpty(entrance)) {
                        Logger.error("bad entrance: " + bookNode);
                        continue;
                    }
                    bookInfo.setMainUrl(getSourceName(), entrance);
                }

                if (!StringUtils.isNotEmpty(bookInfo.getAuthor()) && anchorNodeList.size() >= 3) {
                    bookInfo.setAuthor(anchorNodeList.get(2).text());
                }

                loadBookInfo(bookInfo);
                Logger.info("[li]" + bookInfo);
                out.add(bookInfo);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return out;
    }

    /**
     * Loads the site's home page and passes the books of its second article element to
     * deliverKeywords. A failed request, fewer than two articles, an empty result or an exception
     * only logs, and the callback is not called.
     */
    private void loadFeatured(KeywordsCallback callback) {
        try {
            Logger.info("in");

            String requestUrl = "https://m.mkxs6.com/";

            byte[] content = httpGet(requestUrl, null);
            if (content == null) {
                Logger.error("request failed");
                return;
            }

            Document doc = Jsoup.parse(new ByteArrayInputStream(content),
                    null, requestUrl);

            ArrayList<Element> articleList = doc.getElementsByTag("article");
            Logger.info("articles: " + articleList.size());
            // A page with 0 or 1 article elements has no second article, so get(1) below would
            // fail.
            if (articleList.size() <= 1) {
                Logger.error("bad articles size: " + articleList.size());
                return;
            }

            // the second article block holds the featured list
            List<BookInfo> bookList = parseBookList(articleList.get(1), null);
            if (bookList == null || bookList.isEmpty()) {
                Logger.error("found nothing");
                return;
            }

            Logger.info("result: " + bookList.size());
            deliverKeywords(callback, bookList);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Same home page as loadFeatured, but it reads the first article element and passes the result
     * to deliverPages; on every failure path the callback is not called.
     */
    private void loadRecommended(TocCallback callback) {
        try {
            Logger.info("in");

            String requestUrl = "https://m.mkxs6.com/";

            byte[] content = httpGet(requestUrl, null);
            if (content == null) {
                Logger.error("request failed");
                return;
            }

            Document doc = Jsoup.parse(new ByteArrayInputStream(content),
                    null, requestUrl);
            ArrayList<Element> nodeList = doc.getElementsByTag("article");
            Logger.info("articles: " + nodeList.size());
            if (nodeList.isEmpty()) {
                Logger.error("bad articles size: " + nodeList.size());
                return;
            }

            List<BookInfo> out = parseBookList(nodeList.get(0), null);
            if (out == null || out.isEmpty()) {
                Logger.error("found nothing");
                return;
            }

            Logger.info("result: " + out.size());
            deliverPages(callback, out);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Posts one search form for a single search type and appends the matches to out. The keyword
     * is percent-encoded in GBK, so each Chinese character becomes two escaped bytes. A null
     * response throws an AppException that is caught and logged at info level, so the caller gets
     * whatever was added before, often an empty list.
     */
    private List<BookInfo> searchBooks(String searchType, String keyword, List<BookInfo> out) {
        String prefix = String.format("[%s]", searchType);
        int counter = 0;
        try {
            if (out == null) {
                out = new ArrayList<>();
            }

            String requestUrl = "https://m.mkxs6.com/modules/article/waps.php";

            String data = "searchtype=" + searchType;
            data += "&searchkey=" + URLEncoder.encode(keyword, "GBK");
            data += "&submit=";

            byte[] content = postForm(requestUrl, data, null);
            if (content == null) {
                throw new AppException("request failed");
            }

            Document doc = Jsoup.parse(new ByteArrayInputStream(content),
                    null, requestUrl);

            // Each p.line row is read like a list item: the second link gives the title and entry
            // URL and the optional third gives the author.
            ArrayList<Element> bookNodeList = doc.select("div.cover p.line");
            for (Element bookNode : bookNodeList) {
                ArrayList<Element> anchorNodeList = bookNode.getElementsByTag("a");
                if (anchorNodeList.size() < 2) {
                    continue;
                }

                String title = anchorNodeList.get(1).text();
                if (!StringUtils.isNotEmpty(title)) {
                    continue;
                }

                BookInfo bookInfo = new BookInfo();
                bookInfo.setTitle(title);

                fillBookInfo(bookInfo);

                if (!StringUtils.isNotEmpty(bookInfo.getMainUrl(getSourceName()))) {
                    bookInfo.setMainUrl(getSourceName(), anchorNodeList.get(1).attr("href"));
                }

                if (!StringUtils.isNotEmpty(bookInfo.getAuthor()) && anchorNodeList.size() >= 3) {
                    bookInfo.setAuthor(anchorNodeList.get(2).text());
                }

                loadBookInfo(bookInfo);
                out.add(bookInfo);
                // The count is checked after the add, so the loop stops once the 101st book has
                // been added; each search type yields at most 101 books.
                counter++;
                if (counter > 100) {
                    break;
                }
            }
        } catch (Throwable e) {
            Logger.info(e, prefix + "error: " + e);
        }
        return out;
    }

    /**
     * Runs the author search and then the title search, keeps each non-empty result list, and
     * interleaves them by position. For example, author results A1 A2 A3 and title results T1 give
     * A1 T1 A2 A3. Books found by both searches are not merged. An empty keyword or no results
     * throws into the catch, and the finally block still delivers the list, which is then empty or
     * partial.
     */
    private void searchAll(String keyword, BookListCallback callback) {
        List<BookInfo> out = new ArrayList<>();

        try {
            if (!StringUtils.isNotEmpty(keyword)) {
                throw new AppException("bad keyword");
            }
            List<List<BookInfo>> outList = new ArrayList<>();
            int maxSize = 0;
            for (String searchType : new String[]{
                    "author", "articlename"}) {
                List<BookInfo> one = new ArrayList<>();
                searchBooks(searchType, keyword, one);
                if (!one.isEmpty()) {
                    if (one.size() > maxSize) {
                        maxSize = one.size();
                    }
                    outList.add(one);
                }
            }

            if (outList.isEmpty()) {
                throw new AppException("found nothing");
            }

            // interleave the results of every search type
            for (int i = 0; i < maxSize; i++) {
                for (List<BookInfo> one : outList) {
                    if (i < one.size()) {
                        BookInfo bookInfo = one.get(i);
                        if (bookInfo == null) {
                            continue;
                        }
                        // fillBookInfo runs a second time on each book here, after searchBooks
                        // already called it once.
                        fillBookInfo(bookInfo);
                        out.add(bookInfo);
                    }
                }
            }

            Logger.info("result: " + out.size());
        } catch (Throwable e) {
            Logger.info(e);
        } finally {
            deliverBookList(callback, out);
        }
    }

    /**
     * Static entry points the worker threads call; each one only forwards to the instance's
     * private loader.
     */
    public static void runFeatured(NovelSource source, KeywordsCallback callback) {
        source.loadFeatured(callback);
    }

    public static void runRecommended(NovelSource source, TocCallback callback) {
        source.loadRecommended(callback);
    }

    public static void runSearch(NovelSource source, String keyword, BookListCallback callback) {
        source.searchAll(keyword, callback);
    }

    /**
     * Chapter list record whose chapters are rebuilt on demand from stored JSON as SiteChapter
     * objects; an index whose JSON is null yields a null chapter. It is an inner class, so every
     * instance belongs to a NovelSource.
     */
    public class Toc extends ChapterListRecord {

        public Toc(JSONObject json) {
            super(json);
        }

        @Override
        public Chapter getChapter(int index) {
            return parseChapter(index);
        }

        private SiteChapter parseChapter(int index) {
            return getChapterWith(index, new Converter<SiteChapter>() {
                @Override
                public SiteChapter convert(JSONObject json) {
                    return json != null ? new SiteChapter(json) : null;
                }
            });
        }

        /**
         * Gives Reader a SiteChapter rather than the plain Chapter that getChapter returns.
         */
        public static SiteChapter chapterAt(Toc toc, int index) {
            return toc.parseChapter(index);
        }
    }

    /**
     * Reader for one book. The toc field stays null until saveTocInfo is called, and every method
     * that reads chapters first checks isReady, which only tests that field.
     */
    public class Reader extends ChapterLoader {

        public Toc toc;

        public Reader(BookInfo bookInfo, ReaderEngine.Listener layoutListener) {
            super(bookInfo, layoutListener);
        }

        @Override
        public int getChapterCount() {
            if (!isReady()) {
                return 0;
            }
            return toc.getChapterCount();
        }

        @Override
        public int parseChapters(@NonNull List<Chapter> outList, Document doc, int startIndex) {
            int outSize = 0;
            try {
                ArrayList<Element> nodeList = doc.select("div.cover ul.chapter li a");
                int total = nodeList.size();
                Logger.info("total: " + total);
                if (startIndex >= total) {
                    Logger.info(String.format("no more: %s/%s",
                            startIndex, total));
                    return 0;
                }
                for (int i = startIndex; i < nodeList.size(); i++) {
                    Element node = nodeList.get(i);
                    // Chapters made here start from no JSON; only the title and URL are set, from
                    // the link text and href.
                    Chapter chapter = new SiteChapter(null);
                    chapter.setTitle(node.text());
                    chapter.setUrl(node.attr("href"));
                    outList.add(chapter);
                    outSize += 1;
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
            Logger.info("out: " + outSize);
            return outSize;
        }

        @Override
        public void saveTocInfo(ChapterListRecord chapterList) {
            // The cast needs a Toc, such as the ones createToc or loadToc build; any other record
            // type throws a ClassCastException here.
            toc = (Toc) chapterList;
        }

        @Override
        public void downloadChapter(int index) {
            try {
                if (!isReady()) {
                    return;
                }

                SiteChapter chapter = Toc.chapterAt(toc, index);
                loadChapterBody(chapter);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        /**
         * Follows the pages of one chapter while the pb_next link reads exactly 下一页, concatenating
         * the text of each page's nr1 element. The body is saved and the chapter reported only
         * after the last page is read. A page without nr1 returns and discards the pages read so
         * far, and a null response fails in ByteArrayInputStream and ends in the catch with
         * nothing saved.
         */
        private void loadChapterBody(SiteChapter chapter) {
            try {
                if (chapter == null) {
                    Logger.error("bad chapter");
                    return;
                }

                String nextUrl = chapter.getUrl();
                String body = "";
                // a chapter may be split over several pages linked by the next button
                while (StringUtils.isNotEmpty(nextUrl)) {
                    String requestUrl = nextUrl;

                    byte[] content = NovelSource.this.httpGet(requestUrl, null);

                    Document doc = Jsoup.parse(new ByteArrayInputStream(content),
                            null, requestUrl);

                    Element bodyNode = doc.getElementById("nr1");
                    if (bodyNode == null) {
                        Logger.error("node NOT found");
                        return;
                    }

                    ArrayList<Element> centerNodeList = bodyNode.getElementsByTag("center");
                    if (!centerNodeList.isEmpty()) {
                        // Only the last center element is dropped from the body before its text is
                        // taken; any earlier ones stay in the text.
                        centerNodeList.get(centerNodeList.size() - 1).remove();
                    }

                    String nodeText = StringUtils.toText(bodyNode);
                    body += nodeText;

                    Element nextNode = doc.getElementById("pb_next");
                    if (nextNode != null) {
                        String text = nextNode.text();
                        if ("下一页".equals(text)) {
                            Logger.info("has next page");
                            nextUrl = nextNode.attr("href");
                            // The loop goes on with the linked page and its text is appended to
                            // body; the save below runs only when no further page follows.
                            continue;
                        }
                        Logger.info("no next page: " + text);
                    } else {
                        Logger.error("next button NOT found");
                    }

                    Logger.info(String.format("saving body[%s]: %s",
                            chapter.getIndex(), body.length()));
                    saveChapterBody(chapter.getIndex(), body);
                    notifyChapterLoaded(chapter);
                    return;
                }

                // Reached only when the chapter's URL is empty at the start, since every pass
                // through the loop either continues or returns.
                Logger.error("no url");
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public boolean isReady() {
            if (toc == null) {
                Logger.info("no toc");
                return false;
            }
            return true;
        }

        @Override
        public ChapterListRecord getCachedToc() {
            // Returns the in-memory list, which is null until saveTocInfo has run.
            return toc;
        }

        @Override
        public ChapterListRecord createToc() {
            return new Toc(null);
        }

        @Override
        public ChapterListRecord getLastToc() {
            // Reads the saved list from storage under this book's key; loadTocObject builds the
            // Toc through the converter, which turns null JSON into a null Toc.
            return loadToc();
        }

        private Toc loadToc() {
            return NovelSource.this.loadTocObject(getBookKey(), new Converter<Toc>() {
                @Override
                public Toc convert(JSONObject json) {
                    return json != null ? new Toc(json) : null;
                }
            });
        }

        @Override
        public Chapter getChapter(int index) {
            if (!isReady()) {
                return null;
            }
            return toc.getChapter(index);
        }

        @Override
        public String parsePage(Document doc,
                                @NonNull ChapterPosition currPos) {
            Element pageNode = doc.selectFirst("div.page");
            if (pageNode == null) {
                Logger.error("no page div");
                return null;
            }

            ArrayList<Element> pageNodeList = pageNode.select("a");
            if (pageNodeList.isEmpty()) {
                Logger.error("no page links");
                return null;
            }

            if (pageNodeList.size() >= 4) {
                Logger.info("middle page");

                Element node = pageNodeList.get(2);
                return node.attr("href");
            }

            if (currPos.getIndex() == 0) {
                String requestUrl = pageNodeList.get(0).attr("href");
                if (requestUrl.equals(currPos.getUrl())) {
                    Logger.info("first page without next");
                    return null;
                }

                Logger.info("first page");
                return requestUrl;
            }

            Logger.info("no next, maybe last page");
            return null;
        }
    }

    /**
     * Concrete chapter type with no added behavior; the Toc converter and parseChapters create it,
     * and downloadChapter passes it to loadChapterBody.
     */
    public class SiteChapter extends Chapter {

        public SiteChapter(JSONObject json) {
            super(json);
        }
    }
}
