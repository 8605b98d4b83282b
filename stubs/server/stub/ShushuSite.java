// Stand-in for the two hosts ShushuSource reads (https, GBK pages): m.xiaoshuodaquan.com (小说大全:
// lists and search, class Lists) and www.shushu8.com (书书网: the books, class Books).
//   m.xiaoshuodaquan.com/              four blocks (div.s_m): finished, being written, newest, most read;
//                                      each a lead (div.sort_top) and the rest (div.s_list), as 《title》(author)
//   m.xiaoshuodaquan.com/bookso.php    GET searchtype=book|author, so=<GBK>: the hits (div.msearch a.booktt)
//   www.shushu8.com/book/<id>/         book page: cover, author, intro, latest chapters, first chapters and 查看全部章节目录
//   www.shushu8.com/book/<id>/list/[<n>/]  chapter list, TOC_PAGE chapters a page; div.dirpage holds
//                                      首页 上一页 n/m 下一页 尾页 with nothing between the tags, an empty href where there is no page
//   www.shushu8.com/book/<id>/<c>.html chapter text (#content), ending with the site's mobile address line
package stub;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class ShushuSite {

    private static final String LISTS = "https://m.xiaoshuodaquan.com";
    private static final String BOOKS = "https://www.shushu8.com";
    private static final int TOC_PAGE = 2;

    private ShushuSite() {
    }

    private static String bookUrl(Catalogue.Book b) {
        return BOOKS + "/book/" + b.id + "/";
    }

    private static String tocUrl(Catalogue.Book b, int page) {
        return bookUrl(b) + "list/" + (page > 1 ? page + "/" : "");
    }

    private static String chapterUrl(Catalogue.Book b, int chapter) {
        return bookUrl(b) + chapter + ".html";
    }

    static final class Lists extends BookSite {

        Lists() {
            super(LISTS, "GBK");
        }

        @Override
        String page(String path, Map<String, String> params, Catalogue books) {
            if (path.equals("/")) {
                return html("小说大全", block(books, "完本小说", Catalogue.Book::finished, Catalogue.MOST_READ)
                        + block(books, "连载小说", b -> !b.finished(), Catalogue.MOST_READ)
                        + block(books, "最新入库", b -> true, Catalogue.NEWEST) + block(books, "热门小说", b -> true, Catalogue.MOST_READ));
            } else if (path.equals("/bookso.php")) {
                String type = params.get("searchtype");
                List<Catalogue.Book> hits = books.search(params.get("so"), !"author".equals(type), "author".equals(type));
                StringBuilder sb = new StringBuilder();
                for (Catalogue.Book b : hits) {
                    sb.append("<div class=\"msearch\">").append(a("booktt", bookUrl(b), b.title)).append("<p>作者：").append(esc(b.author))
                            .append(" 状态：").append(esc(b.status)).append("</p></div>\n");
                }
                return html("搜索结果", hits.isEmpty() ? "<div class=\"mnone\">没有找到相关小说</div>" : sb.toString());
            }
            return null;
        }

        private static String named(Catalogue.Book b) {
            return "《" + b.title + "》(" + b.author + ")";
        }

        private String block(Catalogue books, String name, Predicate<Catalogue.Book> filter, Comparator<Catalogue.Book> order) {
            List<Catalogue.Book> list = books.list(filter, order);
            StringBuilder sb = new StringBuilder("<div class=\"s_m\"><div class=\"s_t\">" + esc(name) + "</div>\n");
            if (!list.isEmpty()) {
                Catalogue.Book lead = list.get(0);
                sb.append("<div class=\"sort_top\"><table><tbody><tr><td class=\"s_bt\"><a href=\"").append(bookUrl(lead)).append("\"><img src=\"")
                        .append(BOOKS).append("/cover/").append(lead.id).append(".png\"/></a></td><td><div class=\"s_div\">")
                        .append(a("s_title", bookUrl(lead), named(lead))).append("</div><div class=\"s_div\">").append(esc(lead.intro))
                        .append("</div></td></tr></tbody></table></div>\n<div class=\"s_list\">");
                for (Catalogue.Book b : list.subList(1, list.size())) {
                    sb.append(a(null, bookUrl(b), named(b)));
                }
                sb.append("</div>");
            }
            return sb.append("</div>\n").toString();
        }
    }

    static final class Books extends BookSite {

        Books() {
            super(BOOKS, "GBK");
        }

        @Override
        String page(String path, Map<String, String> params, Catalogue books) {
            String[] m;
            if ((m = match("/book/(\\d+)/", path)) != null) {
                return book(books.book(m[1]));
            } else if ((m = match("/book/(\\d+)/list/(?:(\\d+)/)?", path)) != null) {
                return toc(books.book(m[1]), SiteKit.number(m[2], 1));
            } else if ((m = match("/book/(\\d+)/(\\d+)\\.html", path)) != null) {
                return chapter(books.book(m[1]), SiteKit.number(m[2], 0));
            }
            return null;
        }

        private String book(Catalogue.Book b) {
            if (b == null) {
                return null;
            }
            StringBuilder latest = new StringBuilder(), first = new StringBuilder();
            for (int n = b.chapters.size(); n >= 1 && n > b.chapters.size() - 3; n--) {
                latest.append("<div>").append(a(null, chapterUrl(b, n), b.chapter(n).title)).append("</div>");
            }
            for (int n = 1; n <= Math.min(3, b.chapters.size()); n++) {
                first.append("<div>").append(a(null, chapterUrl(b, n), b.chapter(n).title)).append("</div>");
            }
            return html(b.title, "<div class=\"lb_fm\"><table><tbody><tr><td><img src=\"" + coverUrl(b) + "\"/></td><td><div><h1>"
                    + esc(b.title) + "</h1></div><div>作者：" + a(null, LISTS + "/bookso.php?searchtype=author&so=" + encode(b.author) + "&fromwap=1", b.author)
                    + "</div><div>分类：" + esc(b.category) + "</div><div>状态：" + esc(b.status) + "</div></td></tr></tbody></table></div>\n"
                    + "<div class=\"intro\">" + esc(b.intro) + "</div>\n<div class=\"chapter9\"><div class=\"s_t\">最新章节</div>" + latest
                    + "</div>\n<div class=\"chapter9\"><div class=\"s_t\">章节目录</div>" + first + "<div>" + a(null, tocUrl(b, 1), "查看全部章节目录")
                    + "</div></div>");
        }

        private String toc(Catalogue.Book b, int page) {
            int pages = b == null ? 0 : Catalogue.pageCount(b.chapters.size(), TOC_PAGE);
            if (page < 1 || page > pages) {
                return null;
            }
            StringBuilder sb = new StringBuilder("<div class=\"chapter9\"><div class=\"s_t\">" + esc(b.title) + " 全部章节</div>"
                    + chapterList(b, page, TOC_PAGE, n -> chapterUrl(b, n), "div") + "</div>\n<div class=\"dirpage\">");
            sb.append(a(null, tocUrl(b, 1), "首页"))
                    .append(a(null, page > 1 ? tocUrl(b, page - 1) : "", "上一页")).append("<span>").append(page).append('/').append(pages)
                    .append("</span>").append(a(null, page < pages ? tocUrl(b, page + 1) : "", "下一页")).append(a(null, tocUrl(b, pages), "尾页"));
            return html(b.title + " 全部章节", sb.append("</div>").toString());
        }

        private String chapter(Catalogue.Book b, int n) {
            Catalogue.Chapter c = b == null ? null : b.chapter(n);
            if (c == null) {
                return null;
            }
            return html(c.title, "<div class=\"title\"><h1>" + esc(c.title) + "</h1></div>\n<div id=\"content\">" + lines(c.text())
                    + "<br/><br/>书书网手机版 m.shushu8.com</div>\n<div class=\"page\">"
                    + (n > 1 ? a(null, chapterUrl(b, n - 1), "上一章") : "") + a(null, tocUrl(b, 1), "目录")
                    + (n < b.chapters.size() ? a(null, chapterUrl(b, n + 1), "下一章") : "") + "</div>");
        }
    }
}
