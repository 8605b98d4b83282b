// Stand-in for m.630book.cc (恋上你看书网; plain http, GBK pages), as Book630Source reads it:
//   /                      home: a section per category, its most read book first (li.first), then the others
//   /week/                 week list (ul.visitul), most read first
//   /search.php            POST type=articlename|author, s=<keyword in GBK>: the hits (div.searchcon ul)
//   /book_<id>/            book page: cover, author, summary, link to the chapter list
//   /chapters_<id>[/<n>]   chapter list, TOC_PAGE chapters a page; page links 首页 上一页 下一页 尾页 where they lead elsewhere
//   /book_<id>/<c>[_<p>].html  chapter c cut into pages of PART characters; a.next 下一页 leads to the next page
package stub;

import java.util.List;
import java.util.Map;

final class Book630Site extends BookSite {

    private static final int TOC_PAGE = 2;
    private static final int PART = 600;

    Book630Site() {
        super("http://m.630book.cc", "GBK");
    }

    @Override
    String page(String path, Map<String, String> params, Catalogue books) {
        String[] m;
        if (path.equals("/")) {
            return home(books);
        } else if (path.equals("/week/")) {
            return week(books);
        } else if (path.equals("/search.php")) {
            return search(books, params.get("type"), params.get("s"));
        } else if ((m = match("/book_(\\d+)/", path)) != null) {
            return book(books.book(m[1]));
        } else if ((m = match("/chapters_(\\d+)(?:/(\\d+))?", path)) != null) {
            return toc(books.book(m[1]), SiteKit.number(m[2], 1));
        } else if ((m = match("/book_(\\d+)/(\\d+)(?:_(\\d+))?\\.html", path)) != null) {
            return chapter(books.book(m[1]), SiteKit.number(m[2], 0), SiteKit.number(m[3], 1));
        }
        return null;
    }

    private String bookUrl(Catalogue.Book b) {
        return base + "/book_" + b.id + "/";
    }

    private String tocUrl(Catalogue.Book b, int page) {
        return base + "/chapters_" + b.id + (page > 1 ? "/" + page : "");
    }

    private String chapterUrl(Catalogue.Book b, int chapter, int part) {
        return base + "/book_" + b.id + "/" + chapter + (part > 1 ? "_" + part : "") + ".html";
    }

    /** A book as the home and week lists show it: cover, title, author, summary. */
    private String item(Catalogue.Book b, String cls) {
        return "<li" + (cls != null ? " class=\"" + cls + "\"" : "") + "><a class=\"fm\" href=\"" + bookUrl(b) + "\"><img src=\""
                + coverUrl(b) + "\"/></a>" + a("title", bookUrl(b), b.title) + "<span class=\"author\">" + esc(b.author)
                + "</span><span class=\"intro\">" + esc(b.intro) + "</span></li>\n";
    }

    private String home(Catalogue books) {
        StringBuilder sb = new StringBuilder();
        for (String category : books.categories()) {
            List<Catalogue.Book> list = books.list(b -> b.category.equals(category), Catalogue.MOST_READ);
            sb.append("<section class=\"index_set2\"><h2>").append(esc(category)).append("</h2><div class=\"sborder\"><ul>\n");
            sb.append(item(list.get(0), "first"));
            for (Catalogue.Book b : list.subList(1, list.size())) {
                sb.append("<li>").append(a(null, bookUrl(b), b.title)).append("</li>\n");
            }
            sb.append("</ul></div></section>\n");
        }
        return html("恋上你看书网", sb.toString());
    }

    private String week(Catalogue books) {
        StringBuilder sb = new StringBuilder("<h2>本周排行</h2><ul class=\"visitul\">\n");
        for (Catalogue.Book b : books.list(b -> true, Catalogue.MOST_READ)) {
            sb.append(item(b, null));
        }
        return html("本周排行", sb.append("</ul>").toString());
    }

    private String search(Catalogue books, String type, String word) {
        List<Catalogue.Book> hits = books.search(word, !"author".equals(type), "author".equals(type));
        StringBuilder sb = new StringBuilder("<div class=\"con\"><div class=\"searchcon\">\n");
        for (Catalogue.Book b : hits) {
            sb.append("<ul><li><h3>").append(a(null, bookUrl(b), b.title)).append("</h3></li><li>作者：<a>").append(esc(b.author))
                    .append("</a></li><li>").append(esc(b.category)).append(" / ").append(esc(b.status)).append("</li></ul>\n");
        }
        if (hits.isEmpty()) {
            sb.append("<p>没有找到相关的小说</p>");
        }
        return html("搜索结果", sb.append("</div></div>").toString());
    }

    private String book(Catalogue.Book b) {
        if (b == null) {
            return null;
        }
        return html(b.title, "<div class=\"main\"><div class=\"con\">\n<div class=\"infoimg\"><a href=\"" + bookUrl(b) + "\"><img src=\""
                + coverUrl(b) + "\"/></a></div>\n<ul class=\"article\"><li><h1>" + esc(b.title) + "</h1></li><li>作者：<a>"
                + esc(b.author) + "</a></li><li>类别：" + esc(b.category) + "</li><li>状态：" + esc(b.status) + "</li></ul>\n"
                + "<p class=\"l3\">" + a(null, tocUrl(b, 1), "查看目录") + "</p>\n<div class=\"jianjie\">" + esc(b.intro)
                + "</div>\n</div></div>");
    }

    private String toc(Catalogue.Book b, int page) {
        int pages = b == null ? 0 : Catalogue.pageCount(b.chapters.size(), TOC_PAGE);
        if (page < 1 || page > pages) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<div class=\"chapterlist\"><h1>" + esc(b.title) + "</h1><ul class=\"clist\">"
                + chapterList(b, page, TOC_PAGE, n -> chapterUrl(b, n, 1), "li") + "</ul>\n<div class=\"page\">");
        if (page > 1) {
            sb.append(a(null, tocUrl(b, 1), "首页")).append(a(null, tocUrl(b, page - 1), "上一页"));
        }
        sb.append("<span>").append(page).append('/').append(pages).append("</span>");
        if (page < pages) {
            sb.append(a(null, tocUrl(b, page + 1), "下一页")).append(a(null, tocUrl(b, pages), "尾页"));
        }
        return html(b.title + " 目录", sb.append("</div></div>").toString());
    }

    private String chapter(Catalogue.Book b, int n, int part) {
        Catalogue.Chapter c = b == null ? null : b.chapter(n);
        List<String> parts = c == null ? List.of() : Catalogue.parts(c.text(), PART);
        if (part < 1 || part > parts.size()) {
            return null;
        }
        String prev = part > 1 ? a("prev", chapterUrl(b, n, part - 1), "上一页")
                : n > 1 ? a("prev", chapterUrl(b, n - 1, 1), "上一章") : a("prev", bookUrl(b), "书页");
        String next = part < parts.size() ? a("next", chapterUrl(b, n, part + 1), "下一页")
                : n < b.chapters.size() ? a("next", chapterUrl(b, n + 1, 1), "下一章") : a("next", bookUrl(b), "书页");
        return html(c.title, "<div class=\"con\"><div class=\"chapter\"><h1>" + esc(c.title) + "（" + part + "/" + parts.size()
                + "）</h1>\n<p class=\"content\">" + lines(parts.get(part - 1)) + "</p>\n<div class=\"chapterpage\">" + prev
                + a(null, tocUrl(b, 1), "目录") + next + "</div></div></div>");
    }
}
