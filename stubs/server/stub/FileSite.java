// Stand-in for plain file hosts: files.example (files to download), bucket.storage.example (the
// feature-flag config app/config.json) and config.example (the search-URL overrides
// configs/qbrowser/s). Each serves the files under stubs/data/<host>/ with ETag and Last-Modified,
// and a byte range on "Range: bytes=<from>-[<to>]" (206 with Content-Range; 416 past the end) unless
// an If-Range names another version. /slow/<path> sends the same file at about 10 KB/s, so a
// download can be paused half-way; /broken/<path> announces the whole file and drops the
// connection half-way, so the download fails.
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

final class FileSite {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final int CHUNK = 512;

    private FileSite() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.startsWith("/slow/");
        boolean broken = path.startsWith("/broken/");
        if (slow || broken) {
            path = path.substring(path.indexOf('/', 1));
        }
        File file = new File(new File(StubServers.dataDir(), host), path);
        if (path.contains("..") || !file.isFile()) {
            SiteKit.notFound(exchange);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        CRC32 crc = new CRC32();
        crc.update(data);
        String etag = "\"" + Long.toHexString(crc.getValue()) + "\"";
        String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC));
        String type = URLConnection.guessContentTypeFromName(file.getName());
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type != null ? type : "application/octet-stream");
        headers.set("ETag", etag);
        headers.set("Last-Modified", modified);
        headers.set("Accept-Ranges", "bytes");

        int from = 0;
        int to = data.length - 1;
        int code = 200;
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches() && (ifRange == null || ifRange.equals(etag) || ifRange.equals(modified))) {
            from = (int) Math.min(Long.parseLong(range.group(1)), Integer.MAX_VALUE);
            if (!range.group(2).isEmpty()) {
                to = (int) Math.min(Long.parseLong(range.group(2)), to);
            }
            if (from >= data.length || from > to) {
                headers.set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            headers.set("Content-Range", String.format("bytes %d-%d/%d", from, to, data.length));
        }
        int length = to - from + 1;
        exchange.sendResponseHeaders(code, length <= 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        int end = broken ? from + length / 2 : from + length;
        for (int i = from; i < end; i += CHUNK) {
            out.write(data, i, Math.min(CHUNK, end - i));
            if (slow) {
                out.flush();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        if (broken) {
            out.flush();
            throw new IOException("connection dropped half-way on purpose");
        }
    }
}
