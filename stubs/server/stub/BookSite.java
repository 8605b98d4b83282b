// Base of the stand-ins for the novel sites the app's book sources read (Book630Site, KanbangSite,
// MkxsSite, ShushuSite): it reads a request's parameters (query string and url-encoded form, in the
// site's charset), serves the covers (/cover/<id>.png) and sends the pages each site builds from
// the Catalogue, in its charset, declared in a meta tag (the sources let jsoup take it from there).
// Links are absolute, since the sources take hrefs as they are.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class BookSite implements HttpHandler {

    /** Scheme and host, e.g. "https://m.kanbang.cc". */
    final String base;
    final Charset charset;

    BookSite(String base, String charset) {
        this.base = base;
        this.charset = Charset.forName(charset);
    }

    /** The page at path, or null where the site has none. */
    abstract String page(String path, Map<String, String> params, Catalogue books);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        SiteKit.params(exchange.getRequestURI().getRawQuery(), charset, params);
        if ("POST".equals(exchange.getRequestMethod())) {
            SiteKit.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, params);
        }
        String path = exchange.getRequestURI().getPath();
        Catalogue books = Catalogue.get();
        String[] cover = match("/cover/(\\w+)\\.png", path);
        if (cover != null && books.book(cover[1]) != null) {
            SiteKit.sendBytes(exchange, 200, "image/png", books.book(cover[1]).cover());
            return;
        }
        String page = page(path, params, books);
        StubServers.send(exchange, page == null ? 404 : 200, "text/html", page != null ? page : html("404", "<p>页面不存在</p>"), charset);
    }

    /** The groups (0 = whole path) when the pattern matches the whole path, else null. */
    static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    /** A whole page, declaring the site's charset. */
    String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset="
                + charset.name().toLowerCase() + "\">\n<title>" + esc(title) + "</title></head>\n<body>\n" + body
                + "\n</body></html>\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Text with its line breaks as &lt;br/&gt;. */
    static String lines(String text) {
        return esc(text).replace("\n", "<br/>\n");
    }

    /** A link; cls may be null. */
    static String a(String cls, String href, String text) {
        return "<a" + (cls != null ? " class=\"" + cls + "\"" : "") + " href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    /** Page number page of the book's chapter list, size chapters a page: a link to each, in its own tag. */
    static String chapterList(Catalogue.Book b, int page, int size, IntFunction<String> url, String tag) {
        StringBuilder sb = new StringBuilder();
        List<Catalogue.Chapter> chapters = Catalogue.page(b.chapters, page, size);
        for (int i = 0; i < chapters.size(); i++) {
            sb.append('<').append(tag).append('>').append(a(null, url.apply((page - 1) * size + i + 1), chapters.get(i).title))
                    .append("</").append(tag).append('>');
        }
        return sb.toString();
    }

    String encode(String s) {
        return URLEncoder.encode(s, charset);
    }

    String coverUrl(Catalogue.Book book) {
        return base + "/cover/" + book.id + ".png";
    }
}
