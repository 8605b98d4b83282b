// Stand-in servers for the outside hosts that the app calls, which can't be had here: the book
// sites, the news API and its token service, the suggesters, the ad server, the config files and a
// file host for downloads. Tests and the start command run them on this machine: the JVM setting
// -Djdk.net.hosts.file=stubs/hosts points the host names at 127.0.0.1, and stubs/stub.jks holds a
// self-signed certificate for those names, used as the server key and as the app's trust store.
// Each site is a handler, chosen by the request's Host header; its data lives in stubs/data.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public final class StubServers {

    /** Host name to the handler that serves it. */
    private static final Map<String, HttpHandler> sites = new HashMap<>();

    private static boolean started;

    static {
        // Each stand-in site is registered here under the host names it serves.
        register(NewsSite::api, "open.uczzd.cn");
        register(NewsSite::token, "api.ottmon.com");
        register(SuggestSite::handle, "suggestion.baidu.com", "suggestqueries.google.com");
        register(AdSite::handle, "ad.provider.example");
        register(FileSite::handle, "files.example", "bucket.storage.example", "config.example");
        register(new Book630Site(), "m.630book.cc");
        register(new KanbangSite(), "m.kanbang.cc");
        register(new MkxsSite(), "m.mkxs6.com");
        register(new ShushuSite.Lists(), "m.xiaoshuodaquan.com");
        register(new ShushuSite.Books(), "www.shushu8.com");
    }

    private StubServers() {
    }

    static void register(HttpHandler handler, String... hosts) {
        for (String host : hosts) {
            sites.put(host, handler);
        }
    }

    /** The folder of the stand-ins' data files. */
    public static File dataDir() {
        return new File(System.getProperty("stub.data", "stubs/data"));
    }

    /**
     * Starts the servers once per JVM, on 127.0.0.1:80 (http) and :443 (https); -Dstub.address
     * picks another loopback address (its hosts file must then name that one).
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        String address = System.getProperty("stub.address", "127.0.0.1");
        HttpHandler dispatcher = StubServers::dispatch;
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        http.createContext("/", dispatcher);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Conscrypt, as the app's HTTPS client has it under Robolectric: a JDK (SunJSSE) server
        // stalls that client's requests until they time out.
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", dispatcher);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        started = true;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        HttpHandler handler = sites.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "no such host: " + host, Charset.forName("UTF-8"));
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e), Charset.forName("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole text answer in the given charset. */
    public static void send(HttpExchange exchange, int code, String type, String body, Charset charset) throws IOException {
        SiteKit.sendBytes(exchange, code, type + "; charset=" + charset.name(), body.getBytes(charset));
    }
}
