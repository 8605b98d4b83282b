// Stand-in for m.mkxs6.com (泊星石书院; https, GBK pages), as NovelSource reads it:
//   /                              two <article> lists: the most read books, then the newest; each a lead block, then ul li
//   /modules/article/waps.php      search: searchtype=articlename|author, searchkey=<GBK> (POSTed; GET from author links)
//   /book/<id>/                    book page: cover, author, intro, link to the chapter list
//   /list/<id>/[<n>/]              chapter list, TOC_PAGE chapters a page; div.page holds 首页 上一页 where there is a page
//                                  before, 下一页 where there is one after, and always 尾页
//   /book/<id>/<c>[_<p>].html      chapter c cut into pages of PART characters in #nr1; #pb_next 下一页 leads to the next page
package stub;

import java.util.List;
import java.util.Map;

final class MkxsSite extends BookSite {

    private static final int TOC_PAGE = 3;
    private static final int PART = 700;

    MkxsSite() {
        super("https://m.mkxs6.com", "GBK");
    }

    @Override
    String page(String path, Map<String, String> params, Catalogue books) {
        String[] m;
        if (path.equals("/")) {
            return home(books);
        } else if (path.equals("/modules/article/waps.php")) {
            return search(books, params.get("searchtype"), params.get("searchkey"));
        } else if ((m = match("/book/(\\d+)/", path)) != null) {
            return book(books.book(m[1]));
        } else if ((m = match("/list/(\\d+)/(?:(\\d+)/)?", path)) != null) {
            return toc(books.book(m[1]), SiteKit.number(m[2], 1));
        } else if ((m = match("/book/(\\d+)/(\\d+)(?:_(\\d+))?\\.html", path)) != null) {
            return chapter(books.book(m[1]), SiteKit.number(m[2], 0), SiteKit.number(m[3], 1));
        }
        return null;
    }

    private String bookUrl(Catalogue.Book b) {
        return base + "/book/" + b.id + "/";
    }

    private String authorUrl(Catalogue.Book b) {
        return base + "/modules/article/waps.php?searchtype=author&searchkey=" + encode(b.author);
    }

    private String tocUrl(Catalogue.Book b, int page) {
        return base + "/list/" + b.id + "/" + (page > 1 ? page + "/" : "");
    }

    private String chapterUrl(Catalogue.Book b, int chapter, int part) {
        return base + "/book/" + b.id + "/" + chapter + (part > 1 ? "_" + part : "") + ".html";
    }

    /** A book as lists show it: category, title, author. */
    private String line(Catalogue.Book b) {
        return "<a>[" + esc(b.category) + "]</a>" + a(null, bookUrl(b), b.title) + "/" + a(null, authorUrl(b), b.author);
    }

    private String home(Catalogue books) {
        StringBuilder sb = new StringBuilder();
        for (boolean newest : new boolean[]{false, true}) {
            List<Catalogue.Book> list = books.list(b -> true, newest ? Catalogue.NEWEST : Catalogue.MOST_READ);
            Catalogue.Book lead = list.get(0);
            sb.append("<article><h3>").append(newest ? "最近更新" : "强力推荐").append("</h3>\n<div class=\"block\"><div class=\"block_img\"><a href=\"")
                    .append(bookUrl(lead)).append("\"><img src=\"").append(coverUrl(lead)).append("\"/></a></div>\n<div class=\"block_txt\"><h2>")
                    .append(a(null, bookUrl(lead), lead.title)).append("</h2><p>").append(a(null, bookUrl(lead), lead.category)).append(" / ")
                    .append(esc(lead.status)).append("</p><p>作者：").append(a(null, authorUrl(lead), lead.author)).append("</p><p>")
                    .append(a(null, bookUrl(lead), lead.intro)).append("</p></div></div>\n<ul>\n");
            for (Catalogue.Book b : list.subList(1, list.size())) {
                sb.append("<li>").append(line(b)).append("</li>\n");
            }
            sb.append("</ul></article>\n");
        }
        return html("泊星石书院", sb.toString());
    }

    private String search(Catalogue books, String type, String word) {
        List<Catalogue.Book> hits = books.search(word, !"author".equals(type), "author".equals(type));
        StringBuilder sb = new StringBuilder("<div class=\"cover\"><h3>搜索结果</h3>\n");
        for (Catalogue.Book b : hits) {
            sb.append("<p class=\"line\">").append(line(b)).append("</p>\n");
        }
        if (hits.isEmpty()) {
            sb.append("<p>没有找到相关小说</p>");
        }
        return html("搜索结果", sb.append("</div>").toString());
    }

    private String book(Catalogue.Book b) {
        if (b == null) {
            return null;
        }
        return html(b.title, "<div class=\"cover\"><div class=\"block\"><div class=\"block_img2\"><img src=\"" + coverUrl(b)
                + "\"/></div>\n<div class=\"block_txt2\"><p>书名：" + a(null, bookUrl(b), b.title) + "</p><p>作者："
                + a(null, authorUrl(b), b.author) + "</p><p>分类：<a>" + esc(b.category) + "</a></p><p>状态：" + esc(b.status)
                + "</p></div></div>\n<div class=\"ablum_read\"><span class=\"margin_right\">" + a(null, chapterUrl(b, 1, 1), "开始阅读")
                + "</span><span>" + a(null, tocUrl(b, 1), "查看目录") + "</span></div>\n<div class=\"intro\">内容简介</div><div class=\"intro_info\">"
                + esc(b.intro) + "</div></div>");
    }

    private String toc(Catalogue.Book b, int page) {
        int pages = b == null ? 0 : Catalogue.pageCount(b.chapters.size(), TOC_PAGE);
        if (page < 1 || page > pages) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<div class=\"cover\"><h3>" + esc(b.title) + "</h3><ul class=\"chapter\">"
                + chapterList(b, page, TOC_PAGE, n -> chapterUrl(b, n, 1), "li") + "</ul></div>\n<div class=\"page\">");
        if (page > 1) {
            sb.append(a(null, tocUrl(b, 1), "首页")).append(a(null, tocUrl(b, page - 1), "上一页"));
        }
        if (page < pages) {
            sb.append(a(null, tocUrl(b, page + 1), "下一页"));
        }
        sb.append(a(null, tocUrl(b, pages), "尾页")).append("（").append(page).append('/').append(pages).append("）");
        return html(b.title + " 目录", sb.append("</div>").toString());
    }

    private String chapter(Catalogue.Book b, int n, int part) {
        Catalogue.Chapter c = b == null ? null : b.chapter(n);
        List<String> parts = c == null ? List.of() : Catalogue.parts(c.text(), PART);
        if (part < 1 || part > parts.size()) {
            return null;
        }
        String prev = part > 1 ? a(null, chapterUrl(b, n, part - 1), "上一页")
                : n > 1 ? a(null, chapterUrl(b, n - 1, 1), "上一章") : a(null, bookUrl(b), "书页");
        String next = part < parts.size() ? a(null, chapterUrl(b, n, part + 1), "下一页")
                : n < b.chapters.size() ? a(null, chapterUrl(b, n + 1, 1), "下一章") : a(null, bookUrl(b), "书页");
        return html(c.title, "<div id=\"nr_title\">" + esc(c.title) + "（" + part + "/" + parts.size() + "）</div>\n<div id=\"nr1\">"
                + lines(parts.get(part - 1)) + "<center>" + (part < parts.size() ? "本章未完，点击下一页继续阅读" : "本章完") + "</center></div>\n"
                + "<div class=\"nr_page\">" + prev.replace("<a ", "<a id=\"pb_prev\" ") + a(null, tocUrl(b, 1), "目录")
                + next.replace("<a ", "<a id=\"pb_next\" ") + "</div>");
    }
}
