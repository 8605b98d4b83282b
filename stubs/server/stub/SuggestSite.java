// Stand-in for the two search-suggestion services: suggestion.baidu.com/su?action=opensearch&wd=
// (a JSON array ["typed",["word",...]]) and suggestqueries.google.com/complete/search?output=toolbar&q=
// (XML, one <suggestion data="..."/> per word). Both offer the words of stubs/data/suggest/words.txt
// that start with the typed text, ignoring case, at most ten.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SuggestSite {

    private SuggestSite() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/su")) {
            String typed = SiteKit.query(exchange).getOrDefault("wd", "");
            StringBuilder sb = new StringBuilder();
            for (String word : words(typed)) {
                sb.append(sb.length() == 0 ? "" : ",").append(SiteKit.quote(word));
            }
            SiteKit.sendJson(exchange, "[" + SiteKit.quote(typed) + ",[" + sb + "]]");
        } else if (path.equals("/complete/search")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
            for (String word : words(SiteKit.query(exchange).getOrDefault("q", ""))) {
                sb.append("<CompleteSuggestion><suggestion data=\"").append(word.replace("&", "&amp;").replace("\"", "&quot;")
                        .replace("<", "&lt;")).append("\"/></CompleteSuggestion>");
            }
            StubServers.send(exchange, 200, "text/xml", sb.append("</toplevel>").toString(), StandardCharsets.UTF_8);
        } else {
            SiteKit.notFound(exchange);
        }
    }

    private static List<String> words(String typed) throws IOException {
        List<String> found = new ArrayList<>();
        String prefix = typed.trim().toLowerCase(Locale.ROOT);
        for (String[] row : SiteKit.rows("suggest/words.txt")) {
            if (!prefix.isEmpty() && found.size() < 10 && row[0].toLowerCase(Locale.ROOT).startsWith(prefix)) {
                found.add(row[0]);
            }
        }
        return found;
    }
}
