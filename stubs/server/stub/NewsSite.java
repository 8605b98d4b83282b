// Stand-in for the news feed API open.uczzd.cn (/openiflow/openapi/v3/channels, /cities,
// /channel/<id>, plus the thumbnails of its feed's articles) and for its token service
// api.ottmon.com/token, a sign-in-style service: it issues tokens that expire after the lifetime set
// in stubs/data/news/token.properties, with the user's city, and the API answers status -1 to a
// token it did not issue or that has expired. Data: stubs/data/news/{channels,cities,articles}.txt.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

final class NewsSite {

    private static final String API = "/openiflow/openapi/v3/";
    /** Articles per feed answer; the client lays its three ads out for pages of 20. */
    private static final int PAGE = 20;
    private static final int HOME = 100;
    private static final int LOCAL = 200;
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    /** Issued token -> the time it expires (ms). */
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** device|channel|city -> index of the next article that feed hands that device. */
    private static final Map<String, Integer> cursors = new ConcurrentHashMap<>();

    private NewsSite() {
    }

    /** api.ottmon.com: GET /token. */
    static void token(HttpExchange exchange) throws IOException {
        if (!"/token".equals(exchange.getRequestURI().getPath())) {
            SiteKit.notFound(exchange);
            return;
        }
        Properties props = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(StubServers.dataDir() + "/news/token.properties"), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        long ttl = Long.parseLong(props.getProperty("ttl_seconds"));
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + ttl * 1000);
        SiteKit.sendJson(exchange, String.format("{\"token\":%s,\"expires_in\":%d,\"user_city\":%s}",
                SiteKit.quote(token), ttl, SiteKit.quote(props.getProperty("user_city"))));
    }

    /** open.uczzd.cn: the API under /openiflow/openapi/v3/ and /img/<name>.png. */
    static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = SiteKit.query(exchange);
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            SiteKit.sendBytes(exchange, 200, "image/png", SiteKit.image(SiteKit.number(q.get("width"), 160), SiteKit.number(q.get("height"), 120), path, "png"));
            return;
        }
        if (!path.startsWith(API)) {
            SiteKit.notFound(exchange);
            return;
        }
        Long expires = tokens.get(q.getOrDefault("access_token", ""));
        if (expires == null || expires < System.currentTimeMillis()) {
            SiteKit.sendJson(exchange, envelope(-1, "invalid or expired token", null));
            return;
        }
        String call = path.substring(API.length());
        if (call.equals("channels")) {
            StringBuilder sb = new StringBuilder();
            for (String[] c : SiteKit.rows("news/channels.txt")) {
                sb.append(sb.length() == 0 ? "" : ",").append(String.format("{\"id\":%s,\"name\":%s}", c[0], SiteKit.quote(c[1])));
            }
            SiteKit.sendJson(exchange, envelope(0, "ok", "{\"channel\":[" + sb + "]}"));
        } else if (call.equals("cities")) {
            List<String[]> cities = SiteKit.rows("news/cities.txt");
            cities.sort(Comparator.comparing((String[] c) -> c[1]).thenComparing(c -> c[0]));
            StringBuilder sb = new StringBuilder();
            for (String[] c : cities) {
                sb.append(sb.length() == 0 ? "" : ",").append(String.format("{\"code\":%s,\"letter\":%s,\"name\":%s}",
                        SiteKit.quote(c[0]), SiteKit.quote(c[1]), SiteKit.quote(c[2])));
            }
            SiteKit.sendJson(exchange, envelope(0, "ok", "{\"cities\":[" + sb + "]}"));
        } else if (call.startsWith("channel/")) {
            feed(exchange, call.substring("channel/".length()), q);
        } else {
            SiteKit.notFound(exchange);
        }
    }

    /**
     * A channel's next page for this device: the home channel holds every article not tied to a
     * city, the local channel the articles of the city in city_name, any other channel its own
     * articles; newest first. Each call hands on the next 20 from where the last one stopped, going
     * round the list (so a short list repeats within a page, as the client needs 15 or more).
     */
    private static void feed(HttpExchange exchange, String idText, Map<String, String> q) throws IOException {
        boolean known = false;
        for (String[] c : SiteKit.rows("news/channels.txt")) {
            known |= c[0].equals(idText);
        }
        if (!known) {
            SiteKit.sendJson(exchange, envelope(2, "no such channel: " + idText, null));
            return;
        }
        int id = Integer.parseInt(idText);
        String city = cityName(q.get("city_name"));
        if (id == LOCAL && city.isEmpty()) {
            SiteKit.sendJson(exchange, envelope(3, "city_name is required", null));
            return;
        }
        // articles.txt: id, channel, city, style_type, time, source, title
        List<String[]> found = new ArrayList<>();
        for (String[] a : SiteKit.rows("news/articles.txt")) {
            if (id == HOME ? a[2].isEmpty() : id == LOCAL ? cityName(a[2]).equals(city) : a[1].equals(idText) && a[2].isEmpty()) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparing((String[] a) -> a[4]).reversed());
        String key = q.get("dn") + "|" + id + "|" + city;
        int start = found.isEmpty() ? 0 : cursors.getOrDefault(key, 0) % found.size();
        int count = found.isEmpty() ? 0 : PAGE;
        cursors.put(key, start + count);
        StringBuilder items = new StringBuilder();
        Map<String, String> articles = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String[] a = found.get((start + i) % found.size());
            items.append(i == 0 ? "" : ",").append("{\"id\":").append(SiteKit.quote(a[0])).append(",\"map\":\"articles\"}");
            articles.put(SiteKit.quote(a[0]), articleJson(a));
        }
        SiteKit.sendJson(exchange, envelope(0, "ok", "{\"items\":[" + items + "],\"articles\":{"
                + articles.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",")) + "}}"));
    }

    private static String articleJson(String[] a) {
        int style = Integer.parseInt(a[3]);
        // style 1: one small picture; 20, 27, 88: one large picture; any other: three pictures.
        int pictures = style == 1 || style == 20 || style == 27 || style == 88 ? 1 : 3;
        int w = style == 1 ? 160 : pictures == 1 ? 640 : 220;
        int h = style == 1 ? 120 : pictures == 1 ? 360 : 160;
        StringBuilder thumbs = new StringBuilder();
        for (int i = 0; i < pictures; i++) {
            thumbs.append(i == 0 ? "" : ",").append(String.format(
                    "{\"url\":\"https://open.uczzd.cn/img/%s-%d.png\",\"width\":%d,\"height\":%d,\"type\":\"image\"}", a[0], i, w, h));
        }
        return String.format("{\"title\":%s,\"url\":\"https://open.uczzd.cn/article/%s\",\"source_name\":%s,"
                        + "\"publish_time\":%d,\"item_type\":0,\"style_type\":%d,\"thumbnails\":[%s]}",
                SiteKit.quote(a[6]), a[0], SiteKit.quote(a[5]), time(a[4]), style, thumbs);
    }

    private static String envelope(int status, String message, String data) {
        return String.format("{\"status\":%d,\"message\":%s%s}", status, SiteKit.quote(message), data == null ? "" : ",\"data\":" + data);
    }

    /** A city name as the feed compares it: trimmed, without one trailing 市. */
    private static String cityName(String s) {
        s = s == null ? "" : s.trim();
        return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }

    private static long time(String s) {
        return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZONE).toInstant().toEpochMilli();
    }
}
