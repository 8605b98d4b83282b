// Stand-in for m.kanbang.cc (看帮网, a txt novel site; https, UTF-8 pages), as KanbangSource reads it:
//   /                          two lists (ul.m-book-list): finished books, then books still being written, most read first
//   /index.php?action=top      ranking (li.top.top3), most read first
//   /index.php?action=search   hot keywords (section.m-search-key): titles and authors of the most read books;
//                              with keyword=<UTF-8> (POSTed by the source): books whose title or author holds it
//   /book/<id>.html            book page: cover, author, description, links to reading and to the txt
//                              (the source keeps the txt link and never fetches it, so it is not served)
//   /read/<id>/                reading list: the book's text in parts of PART chapters
//   /read/<id>/<k>.html        part k: its chapters with their heading lines, as the site's txt has them
// Titles in lists carry the site's "(完结)"/"(连载)" suffix; text pages carry its watermark lines.
package stub;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class KanbangSite extends BookSite {

    private static final int PART = 2;
    private static final int KEYWORDS = 8;

    KanbangSite() {
        super("https://m.kanbang.cc", "UTF-8");
    }

    @Override
    String page(String path, Map<String, String> params, Catalogue books) {
        String[] m;
        if (path.equals("/")) {
            return home(books);
        } else if (path.equals("/index.php") && "top".equals(params.get("action"))) {
            return top(books);
        } else if (path.equals("/index.php") && "search".equals(params.get("action"))) {
            return params.containsKey("keyword") ? search(books, params.get("keyword")) : keywords(books);
        } else if ((m = match("/book/(\\d+)\\.html", path)) != null) {
            return book(books.book(m[1]));
        } else if ((m = match("/read/(\\d+)/", path)) != null) {
            return toc(books.book(m[1]));
        } else if ((m = match("/read/(\\d+)/(\\d+)\\.html", path)) != null) {
            return part(books.book(m[1]), SiteKit.number(m[2], 0));
        }
        return null;
    }

    private String bookUrl(Catalogue.Book b) {
        return base + "/book/" + b.id + ".html";
    }

    private String searchUrl(String keyword) {
        return base + "/index.php?action=search&keyword=" + encode(keyword);
    }

    private static String titled(Catalogue.Book b) {
        return b.title + "(" + b.status + ")";
    }

    private String home(Catalogue books) {
        StringBuilder sb = new StringBuilder();
        for (boolean finished : new boolean[]{true, false}) {
            sb.append("<div class=\"m-title\"><h3>").append(finished ? "完本推荐" : "连载推荐").append("</h3></div>\n<ul class=\"m-book-list f-cb\">\n");
            for (Catalogue.Book b : books.list(b -> b.finished() == finished, Catalogue.MOST_READ)) {
                sb.append("<li><a class=\"pic\" href=\"").append(bookUrl(b)).append("\"><img src=\"").append(coverUrl(b))
                        .append("\"/></a><a class=\"info\" href=\"").append(bookUrl(b)).append("\"><h4>").append(esc(titled(b)))
                        .append("</h4><p>").append(esc(b.author)).append("</p></a></li>\n");
            }
            sb.append("</ul>\n");
        }
        return html("看帮网", sb.toString());
    }

    private String top(Catalogue books) {
        StringBuilder sb = new StringBuilder("<h3>总点击榜</h3><ul class=\"m-top-list\">\n");
        List<Catalogue.Book> list = books.list(b -> true, Catalogue.MOST_READ);
        for (int i = 0; i < list.size(); i++) {
            Catalogue.Book b = list.get(i);
            sb.append("<li class=\"top top3\"><a href=\"").append(bookUrl(b)).append("\"><i>").append(i + 1).append("</i><span>")
                    .append(esc(titled(b))).append("</span><em>").append(esc(b.author)).append("</em></a></li>\n");
        }
        return html("排行榜", sb.append("</ul>").toString());
    }

    private String keywords(Catalogue books) {
        Set<String> words = new LinkedHashSet<>();
        for (Catalogue.Book b : books.list(b -> true, Catalogue.MOST_READ)) {
            words.add(b.title);
            words.add(b.author);
        }
        StringBuilder sb = new StringBuilder("<section class=\"m-search-key\"><dl><dt>热门搜索</dt>\n");
        for (String word : words.stream().limit(KEYWORDS).toArray(String[]::new)) {
            sb.append("<dd>").append(a(null, searchUrl(word), word)).append("</dd>\n");
        }
        return html("搜索", sb.append("</dl></section>").toString());
    }

    private String search(Catalogue books, String word) {
        StringBuilder sb = new StringBuilder("<section class=\"m-list-box\"><h3>搜索结果</h3>\n");
        List<Catalogue.Book> hits = books.search(word, true, true);
        for (Catalogue.Book b : hits) {
            sb.append("<div class=\"search-bookele\"><a href=\"").append(bookUrl(b)).append("\"><img src=\"").append(coverUrl(b))
                    .append("\"/><h3>").append(esc(b.title)).append("</h3><p>").append(esc(b.author))
                    .append("</p><span class=\"abstract\">").append(esc(b.intro)).append("</span></a></div>\n");
        }
        if (hits.isEmpty()) {
            sb.append("<p class=\"no-result\">没有找到相关小说</p>");
        }
        return html("搜索结果", sb.append("</section>").toString());
    }

    private String book(Catalogue.Book b) {
        if (b == null) {
            return null;
        }
        return html(b.title, "<section class=\"m-book-info\"><div class=\"info\"><div class=\"img\"><img src=\"" + coverUrl(b)
                + "\"/></div><h1>" + esc(b.title) + "</h1><p>作者：" + a(null, searchUrl(b.author), b.author) + "</p><p>分类："
                + esc(b.category) + "</p><p>状态：" + esc(b.status) + "</p></div>\n<div class=\"m-book-btn\">"
                + a("ui-blue two", base + "/read/" + b.id + "/", "在线阅读") + a("ui-blue-light two", base + "/down/" + b.id + ".txt", "TXT下载")
                + "</div></section>\n<section class=\"m-book-detail\"><h3 class=\"m-book-title\">内容简介</h3><p>" + esc(b.intro)
                + "</p></section>");
    }

    private int partCount(Catalogue.Book b) {
        return Catalogue.pageCount(b.chapters.size(), PART);
    }

    private String toc(Catalogue.Book b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<section class=\"m-catalist-detail\"><h3>" + esc(b.title) + "</h3><ul>\n");
        for (int k = 1; k <= partCount(b); k++) {
            int first = (k - 1) * PART + 1, last = Math.min(k * PART, b.chapters.size());
            sb.append("<li>").append(a(null, base + "/read/" + b.id + "/" + k + ".html", first == last ? "第" + first + "章" : "第" + first + "-" + last + "章"))
                    .append("</li>\n");
        }
        return html(b.title + " 在线阅读", sb.append("</ul></section>").toString());
    }

    private String part(Catalogue.Book b, int k) {
        if (b == null || k < 1 || k > partCount(b)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<section class=\"m-book-detail\">\n");
        String text = (k == 1 ? head(b) : "") + text(b, (k - 1) * PART + 1, Math.min(k * PART, b.chapters.size()))
                + "本书由看帮网（m.kanbang.cc）收集整理";
        for (String line : text.split("\n")) {
            sb.append("<p>").append(esc(line)).append("</p>\n");
        }
        return html(b.title, sb.append("</section>").toString());
    }

    /** The head of the txt: title, author and a rule. */
    private static String head(Catalogue.Book b) {
        return "《" + b.title + "》 作者：" + b.author + "\n------------------------------\n";
    }

    /** Chapters first to last (from 1) as the txt has them: heading line, then the paragraphs. */
    private static String text(Catalogue.Book b, int first, int last) {
        StringBuilder sb = new StringBuilder();
        for (int n = first; n <= last; n++) {
            sb.append(b.chapter(n).title).append('\n').append(b.chapter(n).text()).append('\n');
        }
        return sb.toString();
    }
}
