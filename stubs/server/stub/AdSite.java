// Stand-in for the ad service ad.provider.example: /index.php?s=ad&c=home&m=getAd&id=<slot> answers
// {"url": picture, "back": click-through address /landing/<n>, which the app hands to its web view}
// with the slot's ads of stubs/data/ads/ads.txt in turn, and serves the pictures (solid
// placeholders, /media/<name>.png or .gif). A slot with no ads answers 404.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class AdSite {

    private static final String BASE = "http://ad.provider.example";
    /** slot -> how many of its ads were handed out. */
    private static final Map<String, AtomicInteger> served = new ConcurrentHashMap<>();

    private AdSite() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // ads.txt: slot, picture
        List<String[]> ads = SiteKit.rows("ads/ads.txt");
        Map<String, String> q = SiteKit.query(exchange);
        if (path.equals("/index.php") && "ad".equals(q.get("s")) && "home".equals(q.get("c")) && "getAd".equals(q.get("m"))) {
            String slot = q.getOrDefault("id", "");
            int count = (int) ads.stream().filter(a -> a[0].equals(slot)).count();
            if (count == 0) {
                SiteKit.notFound(exchange);
                return;
            }
            int pick = served.computeIfAbsent(slot, s -> new AtomicInteger()).getAndIncrement() % count;
            for (int i = 0; i < ads.size(); i++) {
                if (ads.get(i)[0].equals(slot) && pick-- == 0) {
                    SiteKit.sendJson(exchange, String.format("{\"url\":%s,\"back\":%s}",
                            SiteKit.quote(BASE + "/media/" + ads.get(i)[1]), SiteKit.quote(BASE + "/landing/" + i)));
                    return;
                }
            }
        }
        for (String[] ad : ads) {
            if (path.equals("/media/" + ad[1])) {
                String format = ad[1].substring(ad[1].lastIndexOf('.') + 1);
                SiteKit.sendBytes(exchange, 200, "image/" + format, SiteKit.image(640, 200, ad[1], format));
                return;
            }
        }
        SiteKit.notFound(exchange);
    }
}
