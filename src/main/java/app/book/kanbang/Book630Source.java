/*
 * Scrapes one mobile book website to fill the app's BaseSource contract. It reads the home page
 * for featured titles, a weekly list, search results, book detail pages and chapter pages with
 * Jsoup, turning HTML nodes into BookInfo and Chapter records. requestKeywords, requestPages and
 * loadToc each start a worker thread that calls a static run helper, which calls the private
 * loader. The loaders log and swallow errors and hand results to the base class's deliver or
 * notify methods, with books stored by saveBookInfo under getSourceName. Reading goes through
 * SiteChapterLoader, whose toc field must be set by saveTocInfo before isReady, chapter counts or
 * downloads do anything.
 */
package app.book.kanbang;

import androidx.annotation.NonNull;

import android.net.Uri;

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

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Book630Source extends BaseSource {

    /**
     * Builds a BookInfo from one list item of the weekly page. The a.title link must have both
     * text and an href. A null item, a missing or empty title link, or any thrown error is logged
     * and gives null, so callers just skip it. Cover, author and summary are set only when their
     * nodes exist, so they may stay unset.
     */
    private BookInfo parseBookItem(Element child) {
        try {
            if (child == null) {
                Logger.error("bad node");
                return null;
            }

            final Element titleNode = child.selectFirst("a.title");
            if (titleNode == null) {
                Logger.error("no title node: " + child);
                return null;
            }

            final String title = titleNode.text();
            if (!StringUtils.isNotEmpty(title)) {
                Logger.error("no title: " + child);
                return null;
            }

            final String href = titleNode.attr("href");
            if (!StringUtils.isNotEmpty(href)) {
                Logger.error("no entrance url: " + child);
                return null;
            }

            final BookInfo ret = new BookInfo();
            ret.setTitle(title);
            // The href is stored under this source's name, the same key loadDetail later reads
            // with getMainUrl.
            ret.setMainUrl(getSourceName(), href);

            final Node coverNode = child.selectFirst("a.fm img");
            if (coverNode != null) {
                final String siteUrl = coverNode.attr("src");
                ret.setCover(siteUrl);
            }

            final Element authorNode = child.selectFirst("span.author");
            if (authorNode != null) {
                final String author = authorNode.text();
                ret.setAuthor(author);
            }

            final Element summaryNode = child.selectFirst("span.intro");
            if (summaryNode != null) {
                final String summary = summaryNode.text();
                ret.setSummary(summary);
            }

            return ret;
        } catch (Throwable err) {
            Logger.error(err);
            return null;
        }
    }

    public Book630Source(final @NonNull CacheStorage cache) {
        super(cache);
    }

    /**
     * Static entry points used by the worker threads started in the request methods; each only
     * forwards to the matching private loader on the given instance.
     */
    public static void runHome(final Book630Source bot,
                               final BaseSource.KeywordsCallback callback) {
        bot.loadHome(callback);
    }

    public static void runWeek(final Book630Source bot,
                               final BaseSource.TocCallback callback) {
        bot.loadWeek(callback);
    }

    public static void runSearch(final Book630Source bot,
                                 final String keyword,
                                 final BaseSource.BookListCallback callback) {
        bot.searchBooks(keyword, callback);
    }

    /**
     * Posts one search form for the given field type and appends the parsed hits to list, at most
     * 100 per call. Nothing is thrown: a failed request returns with list unchanged, and an error
     * midway keeps the books already added. Each accepted hit is completed by fillBookInfo and
     * stored by saveBookInfo before it is added.
     */
    private void searchSite(final @NonNull String type,
                            final @NonNull String word,
                            final @NonNull List<BookInfo> list) {
        try {
            final String url = "http://m.630book.cc/search.php";
            final StringBuilder buf = new StringBuilder();
            buf.append("type=").append(type);
            // The keyword is percent-encoded from GBK bytes, not UTF-8, so changing this charset
            // changes the bytes the form carries; the other two fields are fixed.
            buf.append("&s=").append(URLEncoder.encode(word, "GBK"));
            buf.append("&submit=%CB%D1%CB%F7");

            final byte[] data = postForm(url, buf.toString(), null);
            if (data == null || data.length <= 0) {
                Logger.error("request failed");
                return;
            }

            // A null charset lets Jsoup detect the encoding from the bytes (byte-order mark or
            // meta tag); url serves as the document's base URI.
            final Element root = Jsoup.parse(new ByteArrayInputStream(data),
                    null, url);
            final List<Element> nodes = root.select("div.con div.searchcon ul");
            Logger.info(String.format("[%s]result nodes: %s", type, nodes.size()));

            int index = 0;
            for (final Element node : nodes) {
                final List<Element> lis = node.select("li");
                BookInfo item = null;
                String message = null;
                // The do-while(false) block lets each failed check break out with a message,
                // leaving item null so the entry is logged and skipped.
                do {
                    // A hit needs at least two li: the first holds the h3 title link, the second
                    // the author link.
                    if (lis.size() < 2) {
                        message = "bad lis: " + node;
                        break;
                    }

                    final Element titleNode = lis.get(0).selectFirst("h3 a");
                    if (titleNode == null) {
                        message = "no title node: " + node;
                        break;
                    }

                    final String title = titleNode.text();
                    if (!StringUtils.isNotEmpty(title)) {
                        message = "no title";
                        break;
                    }

                    final String href = titleNode.attr("href");
                    if (!StringUtils.isNotEmpty(href)) {
                        message = "no entrance";
                        break;
                    }

                    item = new BookInfo();
                    item.setTitle(title);
                    item.setMainUrl(getSourceName(), href);

                    final Element authorNode = lis.get(1).selectFirst("a");
                    if (authorNode != null) {
                        final String author = authorNode.text();
                        item.setAuthor(author);
                    }
                } while (false);

                if (item == null) {
                    Logger.error(message);
                    continue;
                }

                Logger.info(String.format("result[%s]%s", type, item));
                fillBookInfo(item);
                saveBookInfo(item);
                list.add(item);
                // index counts accepted hits only, so rejected entries do not use up the 100 cap.
                index += 1;

                if (index >= 100) {
                    break;
                }
            }

            Logger.info(String.format("out[%s]: %s", type, index));
        } catch (Throwable err) {
            Logger.error(err);
        }
    }

    /**
     * Builds the keyword list from the home page: first the featured li.first item of each ul,
     * then up to two further links per ul merged by rank. The callback is reached only on success;
     * a failed request or any thrown error is logged and the callback is never called. Unlike the
     * weekly and search paths, none of these books is saved.
     */
    private void loadHome(BaseSource.KeywordsCallback callback) {
        try {
            final String url = "http://m.630book.cc/";
            final byte[] data = httpGet(url, null);
            if (data == null || data.length <= 0) {
                throw new AppException("request failed");
            }

            final Element root = Jsoup.parse(new ByteArrayInputStream(data),
                    null, url);
            final List<BookInfo> first = new ArrayList<>();
            // Featured items need a title link with text and href; cover and the cleaned intro
            // text are optional.
            for (final Element child : root.select("section.index_set2 div.sborder ul li.first")) {
                final Element titleNode = child.selectFirst("a.title");
                String message = null;
                BookInfo item = null;
                do {
                    if (titleNode == null) {
                        message = "no title node: " + child;
                        break;
                    }

                    final String title = titleNode.text();
                    if (!StringUtils.isNotEmpty(title)) {
                        message = "no title";
                        break;
                    }

                    final String href = titleNode.attr("href");
                    if (!StringUtils.isNotEmpty(href)) {
                        message = "no entrance";
                        break;
                    }

                    item = new BookInfo();
                    item.setTitle(title);
                    item.setMainUrl(getSourceName(), href);

                    final Node coverNode = child.selectFirst("a.fm img");
                    if (coverNode != null) {
                        final String siteUrl = coverNode.attr("src");
                        item.setCover(siteUrl);
                    }

                    final Element summaryNode = child.selectFirst("span.intro");
                    if (summaryNode != null) {
                        item.setSummary(
                                StringUtils.clean(summaryNode.text()));
                    }
                } while (false);

                if (item == null) {
                    Logger.error(message);
                    continue;
                }

                Logger.info("first info: " + item);
                first.add(item);
            }

            final List<List<BookInfo>> groups = new ArrayList<>();
            // Same ul set as above, but here the li.first entry is excluded and only links in the
            // other items are taken.
            final List<Element> uls = root.select("section.index_set2 div.sborder ul");
            Logger.info("groups: " + uls.size());
            for (final Element ul : uls) {
                final List<Element> as = ul.select("li:not(.first) a");
                final List<BookInfo> infos = new ArrayList<>();
                for (final Element a : as) {
                    final String title = a.text();
                    String message = null;
                    BookInfo info;
                    do {
                        if (!StringUtils.isNotEmpty(title)) {
                            message = "no title: " + a;
                            info = null;
                            break;
                        }

                        final String url2 = a.attr("href");
                        if (!StringUtils.isNotEmpty(url2)) {
                            message = "bad entrance: " + a;
                            info = null;
                            break;
                        }

                        info = new BookInfo();
                        info.setTitle(title);
                        info.setMainUrl(getSourceName(), url2);
                    } while (false);

                    if (info == null) {
                        Logger.error(message);
                        continue;
                    }

                    infos.add(info);

                    // Only the first two valid links of each ul are kept; an invalid link is
                    // skipped and does not count toward the two.
                    if (infos.size() >= 2) {
                        break;
                    }
                }

                // Empty groups are dropped so the merge below never sees them.
                if (!infos.isEmpty()) {
                    groups.add(infos);
                }
            }

            // Appends by rank across groups: every group's first pick, then every group's second
            // pick. Example: first holding F and groups [A1, A2] and [B1] give F, A1, B1, A2.
            for (int index = 0; index < 2; ++index) {
                for (final List<BookInfo> group : groups) {
                    if (index < group.size()) {
                        first.add(group.get(index));
                    }
                }
            }

            Logger.info("result: " + first.size());
            final List<BookInfo> result = first;
            deliverKeywords(callback, result);
        } catch (Throwable err) {
            Logger.info(err);
        }
    }

    /**
     * Loads the weekly list, keeping up to 12 books parsed by parseBookItem, each saved as it is
     * accepted. The finally block always delivers result, so after a failed request or error the
     * callback still gets a partial or empty list.
     */
    private void loadWeek(BaseSource.TocCallback callback) {
        List<BookInfo> result = new ArrayList<>();
        try {
            Logger.info("in");
            final String url = "http://m.630book.cc/week/";
            final byte[] data = httpGet(url, null);
            if (data == null || data.length <= 0) {
                throw new AppException("request failed");
            }

            final Element root = Jsoup.parse(new ByteArrayInputStream(data),
                    null, url);
            final List<Element> items = root.select("ul.visitul li");
            Logger.info("books: " + items.size());

            for (final Element item : items) {
                final BookInfo info = parseBookItem(item);
                if (info == null) {
                    continue;
                }

                saveBookInfo(info);
                result.add(info);

                // The cap counts accepted books only; items parseBookItem rejects do not count.
                if (result.size() >= 12) {
                    break;
                }
            }
        } catch (Throwable err) {
            Logger.info(err);
        } finally {
            deliverPages(callback, result);
        }
    }

    /**
     * Runs a title search, then an author search, one after the other on the calling thread, and
     * interleaves the two lists. An empty keyword throws at once, and the finally block still
     * delivers the empty list. No duplicates are removed, so a book matched by both searches
     * appears twice.
     */
    private void searchBooks(String keyword, BaseSource.BookListCallback callback) {
        List<BookInfo> result = new ArrayList<>();
        try {
            if (!StringUtils.isNotEmpty(keyword)) {
                throw new AppException("bad keyword");
            }

            final List<BookInfo> infos1 = new ArrayList<>();
            searchSite("articlename", keyword, infos1);
            final List<BookInfo> infos2 = new ArrayList<>();
            searchSite("author", keyword, infos2);

            // size is the longer list's length; at each step a list already exhausted is skipped.
            // Example: titles [T1, T2, T3] and authors [U1] give T1, U1, T2, T3.
            int size = infos1.size() > infos2.size() ? infos1.size() : infos2.size();
            for (int i = 0; i < size; ++i) {
                if (i < infos1.size()) {
                    result.add(infos1.get(i));
                }

                if (i < infos2.size()) {
                    result.add(infos2.get(i));
                }
            }

            Logger.info("result: " + result.size());
        } catch (Throwable err) {
            Logger.info(err);
        } finally {
            deliverBookList(callback, result);
        }
    }

    /**
     * Derives the chapter-list url from a book entrance: the last path segment must be book_
     * followed by non-space characters, and that tail is reused after chapters_ on the same scheme
     * and host. Example: a last segment book_123 gives <scheme>://<host>/chapters_123. Earlier
     * path parts, the query and any port are dropped; empty input, no match or an error returns
     * null.
     */
    private String toChaptersUrl(String entrance) {
        try {
            if (!StringUtils.isNotEmpty(entrance)) {
                Logger.error("no entrance");
                return null;
            }

            final Uri uri = Uri.parse(entrance);
            final String segment = uri.getLastPathSegment();
            Logger.info("segment: " + segment);
            if (!StringUtils.isNotEmpty(segment)) {
                Logger.error("no last segment");
                return null;
            }

            final String patString = "^book_(\\S+)$";
            final Pattern pattern = Pattern.compile(patString);
            final Matcher matcher = pattern.matcher(segment);
            if (!matcher.matches()) {
                Logger.error("NOT match");
                return null;
            }

            Logger.info("matches: " + matcher.group(1));
            final String url = String.format("%s://%s/chapters_%s",
                    uri.getScheme(), uri.getHost(), matcher.group(1));
            Logger.info("out: " + url);
            return url;
        } catch (Throwable err) {
            Logger.error(err);
            return null;
        }
    }

    @Override
    public BaseSource.ChapterLoader newReader(BookInfo book, ReaderEngine.Listener callback) {
        // Books that isReadableBook rejects give null, so callers must check before using the
        // loader.
        if (!isReadableBook(book)) {
            Logger.error("can NOT handle this");
            return null;
        }

        return new SiteChapterLoader(book, callback);
    }

    // ----------------------------------------------------------------
    @Override
    public String getSourceName() {
        // Key under which this source's main and novel urls are stored in each BookInfo.
        return "002";
    }

    @Override
    public void requestKeywords(final KeywordsCallback callback) {
        // Each call starts its own thread so the request stays off the caller; errors escaping
        // runHome are logged there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runHome(Book630Source.this, callback);
                } catch (Throwable err) {
                    Logger.error(err);
                }
            }
        }).start();
    }

    @Override
    public void requestPages(final BaseSource.TocCallback callback) {
        // The try covers only creating and starting the thread; errors during the weekly load are
        // handled inside loadWeek, which still delivers a list.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runWeek(Book630Source.this, callback);
                }
            }).start();
        } catch (Throwable err) {
            Logger.error(err);
        }
    }

    @Override
    public void requestSearch(BookManager.ItemsListener callback) {
    }

    /**
     * Runs the keyword search of searchBooks on a new thread. A null list is delivered here only
     * if creating or starting the thread throws; otherwise searchBooks delivers the result itself.
     */
    @Override
    public void loadToc(final String keyword, final BaseSource.BookListCallback callback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runSearch(Book630Source.this, keyword, callback);
                    } catch (Throwable err) {
                        Logger.error(err);
                    }
                }
            }).start();
        } catch (Throwable err) {
            Logger.error(err);
            deliverBookList(callback, null);
        }
    }

    @Override
    public int getCacheVersion() {
        return 100;
    }

    /**
     * Fills only empty fields (novel url, cover, author, summary) from the book's main page and
     * saves only if one changed. A complete book is answered without a request. A null book
     * returns without calling the callback; a missing entrance, a failed request or thrown error
     * hands the book back as it is. The request runs on the caller's thread.
     */
    @Override
    public void loadDetail(final BookInfo book, final BookManager.BookListener callback) {
        try {
            if (book == null) {
                Logger.error("bad info");
                return;
            }

            // fillBookInfo is applied before isDetailComplete, so a book it completes is answered
            // without any request.
            fillBookInfo(book);
            if (isDetailComplete(book)) {
                Logger.info("already");
                notifyDetail(book, callback);
                return;
            }
            final String entrance = book.getMainUrl(getSourceName());
            if (!StringUtils.isNotEmpty(entrance)) {
                Logger.error("no entrance");
                notifyDetail(book, callback);
                return;
            }
            final byte[] data = httpGet(entrance, null);
            if (data == null || data.length <= 0) {
                Logger.error("request failed");
                notifyDetail(book, callback);
                return;
            }

            final Element root = Jsoup.parse(new ByteArrayInputStream(data),
                    null, entrance);
            boolean update = false;

            // Each field sits in its own do-while(false) block, so a break skips only that field
            // and the later ones still run; update records whether any field changed.
            do {
                if (StringUtils.isNotEmpty(book.getNovelUrl(getSourceName()))) {
                    break;
                }

                // The chapter-list link is taken from the l3 paragraph of the main content block
                // and stored as the novel url under this source.
                final Element a = root.selectFirst("div.main div.con p.l3 a");
                if (a == null) {
                    break;
                }

                final String url = a.attr("href");
                if (!StringUtils.isNotEmpty(url)) {
                    break;
                }

                Logger.info("add chapters url: " + url);
                book.setNovelUrl(getSourceName(), url);
                update = true;
            } while (false);

            do {
                if (StringUtils.isNotEmpty(book.getCover())) {
                    break;
                }

                final Node img = root.selectFirst("div.infoimg a img");
                if (img == null) {
                    break;
                }

                // The cover src is logged before the empty check, so an empty value shows in the
                // log but is not stored.
                final String cover = img.attr("src");
                Logger.info("add cover url: " + cover);
                if (!StringUtils.isNotEmpty(cover)) {
                    break;
                }

                book.setCover(cover);
                update = true;
            } while (false);

            do {
                if (StringUtils.isNotEmpty(book.getAuthor())) {
                    break;
                }

                // Only direct li children of ul.article count, and the second one holds the author
                // link; fewer than two leaves the author unset. An empty author text is still
                // stored and still marks update.
                final List<Element> lis = root.select("ul.article>li");
                if (lis.size() <= 1) {
                    break;
                }

                final Element author = lis.get(1).selectFirst("a");
                if (author == null) {
                    break;
                }

                final String name = author.text();
                Logger.info("add author: " + name);
                book.setAuthor(name);
                update = true;
            } while (false);

            do {
                if (StringUtils.isNotEmpty(book.getSummary())) {
                    break;
                }

                // The summary text is stored even when empty, which still marks update.
                final Element summary = root.selectFirst("div.jianjie");
                if (summary == null) {
                    break;
                }

                final String text = summary.text();
                Logger.info("add summary: " + text);
                book.setSummary(text);
                update = true;
            } while (false);

            // Saving happens at most once, and only when some block changed a field.
            if (update) {
                Logger.info("updating...");
                saveBookInfo(book);
            }
            notifyDetail(book, callback);
        } catch (Throwable err) {
            Logger.error(err);
            notifyDetail(book, callback);
        }
    }

    @Override
    public String getSiteId() {
        return "恋上你看书网 http://www.630book.cc/";
    }

// ----------------------------------------------------------------

    public class SiteChapterLoader extends BaseSource.ChapterLoader {
        /**
         * Set only by saveTocInfo; while null, isReady is false, getChapterCount is 0, getChapter
         * returns null and downloadChapter returns early.
         */
        public Toc toc;

        public SiteChapterLoader(BookInfo book, ReaderEngine.Listener callback) {
            super(book, callback);
        }

        // 处理多页的组装最终body
        private void fetchChapterBody(final SiteChapter chapter) {
            // Fetches every page of the chapter in turn, following the next link while its text
            // matches the label below, and appends each page's content text. The body is saved and
            // notifyChapterLoaded called only when a page ends the chain. A failed request,
            // missing content, an empty next href or a thrown error stops it without saving, so
            // pages already read are dropped.
            try {
                if (chapter == null) {
                    Logger.error("bad chapter");
                    return;
                }

                String body = "";
                String url = chapter.getUrl();
                int index = 0;
                // A chapter with no url, or a next link with an empty href, leaves this loop and
                // reaches the "no url" log with nothing saved.
                while (StringUtils.isNotEmpty(url)) {
                    Logger.info(String.format("requesting[%s]: %s", index, url));
                    final byte[] data = Book630Source.this.httpGet(url, null);
                    if (data == null || data.length <= 0) {
                        throw new AppException("request failed");
                    }

                    final Element root = Jsoup.parse(new ByteArrayInputStream(data),
                            null, url);
                    final Element content = root.selectFirst("div.con div.chapter p.content");
                    if (content == null) {
                        throw new AppException("content NOT found");
                    }

                    // Page texts are joined in request order with no separator.
                    body += StringUtils.toText(content);

                    final Element a = root.selectFirst("div.con div.chapter div.chapterpage a.next");
                    String message;
                    if (a != null) {
                        final String text = a.text();
                        // Only a next link with this exact text continues; any other text, like a
                        // missing link, is taken as the chapter's last page.
                        if ("下一页".equals(text)) {
                            Logger.info("has next page");
                            url = a.attr("href");
                            index += 1;
                            continue;
                        }
                        message = "no next page: " + text;
                    } else {
                        message = "no next link";
                    }

                    Logger.info(message);
                    Logger.info(String.format("saving body[%s]: %s",
                            chapter.getIndex(), body.length()));
                    // The body is stored under the chapter's own index, the same chapter then
                    // passed to notifyChapterLoaded.
                    saveChapterBody(chapter.getIndex(), body);
                    notifyChapterLoaded(chapter);
                    return;
                }

                Logger.error("no url: " + index);
            } catch (Throwable err) {
                Logger.info(err);
            }
        }

        private Toc fetchTocFromSite() {
            // Reads the chapter list stored for this book id through loadTocObject and turns its
            // JSON into a Toc; null JSON gives null. No page is parsed here.
            return loadTocObject(getBook().getId(),
                    new Converter<Toc>() {
                        @Override
                        public Toc convert(JSONObject json) {
                            return json != null ? new Toc(json) : null;
                        }
                    });
        }

        // ----------------------------------------------------------------

        @Override
        public int getChapterCount() {
            if (!isReady()) {
                return 0;
            }

            return toc.getChapterCount();
        }

        @Override
        public int parseChapters(@NonNull List<Chapter> chapters,
                                 Document root,
                                 int begin) {
            try {
                // Appends a SiteChapter for each chapter link from position begin on and returns
                // how many were added. Example: 50 links and begin 20 add 30 and return 30; begin
                // 50 or more returns 0. An error returns -1, though chapters added before it stay
                // in the list.
                final List<Element> items = root.select("div.chapterlist ul.clist li a");
                final int total = items.size();
                Logger.info("total chapters: " + total);
                if (begin >= total) {
                    Logger.info(String.format("no more chapters: %s/%s", begin, total));
                    return 0;
                }

                int index = begin;
                for (; index < total; ++index) {
                    final Element item = items.get(index);

                    // Each chapter starts from null JSON and is then filled with the link text and
                    // the raw href.
                    final Chapter chapter = new SiteChapter(null);
                    chapter.setTitle(item.text());
                    chapter.setUrl(item.attr("href"));
                    chapters.add(chapter);
                }
                final int ret = index - begin;
                Logger.info("out: " + ret);
                return ret;
            } catch (Throwable err) {
                Logger.error(err);
                return -1;
            }
        }

        @Override
        public Chapter getChapter(int index) {
            if (!isReady()) {
                return null;
            } else {
                return toc.getChapter(index);
            }
        }

        /**
         * Picks the url of the next chapter-list page from the pager links. Exactly four links
         * counts as a middle page and the third link is followed. Otherwise the first link is
         * followed only at position 0, and any later position returns null to end paging; no links
         * or an error also return null.
         */
        @Override
        public String parsePage(Document root, @NonNull ChapterPosition index) {
            try {
                // 包含 首页, 上页, 下页, 尾页, 和页码
                final List<Element> as = root.select("div.chapterlist div.page a");
                if (as.isEmpty()) {
                    Logger.error("no links");
                    return null;
                } else if (as.size() == 4) {
                    Logger.info("middle page");
                    return as.get(2).attr("href");
                } else if (index.getIndex() == 0) {
                    Logger.info("first page");
                    return as.get(0).attr("href");
                } else {
                    Logger.info("last page, no next page");
                    return null;
                }
            } catch (Throwable err) {
                Logger.error(err);
                return null;
            }
        }

        @Override
        public void saveTocInfo(ChapterListRecord record) {
            // The cast expects a Toc, as createToc and getLastToc produce; any other record type
            // throws ClassCastException here.
            toc = (Toc) record;
        }

        @Override
        public void release() {
            // The toc stays set; this only calls loadPageAsync with false and a count of 5.
            int count = 5;
            loadPageAsync(false, count);
        }

        // ----------------------------------------------------------------

        @Override
        public void downloadChapter(int index) {
            try {
                if (toc == null) {
                    Logger.error("bad toc");
                    return;
                }

                // Toc.getChapter can yield null for an index it has no chapter for;
                // fetchChapterBody then logs and returns. All pages are fetched synchronously on
                // the calling thread.
                fetchChapterBody(Toc.getChapter(toc, index));
            } catch (Throwable err) {
                Logger.error(err);
            }
        }

        @Override
        public boolean isReady() {
            try {
                if (toc == null) {
                    Logger.info("no toc");
                    return false;
                }

                return true;
            } catch (Throwable err) {
                Logger.error(err);
                return false;
            }
        }

        @Override
        public ChapterListRecord getCachedToc() {
            return toc;
        }

        @Override
        public ChapterListRecord createToc() {
            // A fresh, empty Toc built from null JSON, of the type saveTocInfo expects.
            return new Toc(null);
        }

        @Override
        public ChapterListRecord getLastToc() {
            return fetchTocFromSite();
        }
    }

    /**
     * Chapter-list record whose entries are read back from stored JSON as SiteChapter objects.
     */
    public class Toc extends ChapterListRecord {
        // 从JSONObject导进来的
        public Toc(JSONObject json) {
            super(json);
        }

        public static SiteChapter getChapter(Toc toc, int index) {
            // Static route to loadChapter; toc must not be null, which downloadChapter checks
            // before calling.
            return toc.loadChapter(index);
        }

        private SiteChapter loadChapter(int index) {
            // The converter turns the JSON that getChapterWith yields for index into a
            // SiteChapter, and null JSON into null.
            return getChapterWith(index,
                    new Converter<SiteChapter>() {
                        @Override
                        public SiteChapter convert(JSONObject json) {
                            return json != null ? new SiteChapter(json) : null;
                        }
                    });
        }

        @Override
        public Chapter getChapter(int index) {
            return loadChapter(index);
        }
    }

    /**
     * Chapter type of this source; it adds nothing to Chapter, but Toc and parseChapters both
     * create chapters of this one type.
     */
    public class SiteChapter extends Chapter {
        public SiteChapter(JSONObject json) {
            super(json);
        }
    }
}
