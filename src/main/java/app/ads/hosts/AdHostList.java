package app.ads.hosts;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import app.util.AppUtils;
import app.util.Logger;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 读取本地保存的广告服务商列表
 */
public class AdHostList {
    /**
     * Guards only the creation of the singleton.
     */
    public static final Object lock = new Object();
    /**
     * Host names from the asset. Each load clears the set and refills it.
     */
    public final Set<String> hosts = new HashSet<>();
    public static AdHostList instance;
    public static AdHostList getInstance() {
        synchronized (lock) {
            // The first caller builds the instance and reads the whole asset synchronously inside
            // the constructor.
            if (instance == null) {
                instance = new AdHostList();
            }
        }
        return instance;
    }
    public AdHostList() {
        initialize();
    }

    private void initialize() {
        Logger.info("in");
        loadHosts();
    }

    private boolean readAssetHosts() {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            Context context = AppUtils.getAppContext();
            AssetManager manager = context.getAssets();
            inputStream = manager.open("ads.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream));
            // Parsing runs under this object's monitor, so two loadHosts calls cannot fill the set
            // at the same time.
            synchronized (this) {
                return parseHosts(reader, hosts);
            }
        } catch (Throwable throwable) {
            Logger.error(throwable);
        } finally {
            // Closing the BufferedReader also closes the stream it wraps. The stream is closed
            // directly only when the reader was never built.
            if (reader != null) {
                AppUtils.closeQuietly(reader);
            } else {
                AppUtils.closeQuietly(inputStream);
            }
        }
        // Any error while opening or parsing ends here with false, leaving the set as far as
        // parsing got.
        return false;
    }

    /**
     * Reloads the hosts, replacing what was there before. The success flag is discarded.
     */
    public void loadHosts() {
        readAssetHosts();
    }


    private boolean parseHosts(BufferedReader reader, Set<String> hostSet) {
        try {
            // Clearing first makes a reload replace the earlier hosts rather than merge with them.
            hostSet.clear();
            Logger.info("begin");
            int lines = 0;
            while (true) {
                String strLine = reader.readLine();
                if (strLine == null) {
                    break;
                }
                lines++;
                // A fresh parser for each line. Its position moves forward on each call, so the
                // two parseLine calls below return the first and second tokens. For example, "a b
                // # c" gives "a" and then "b".
                HostLineParser parser = new HostLineParser(strLine);
                // the first column is the address, the second one the host
                String ip = HostLineParser.parseLine(parser);
                // Blank lines and comment-only lines have no first token. A line with a single
                // token fails the host check below. Both kinds of line are skipped.
                if (ip == null) {
                    continue;
                }
                String host = HostLineParser.parseLine(parser);
                if (host == null) {
                    continue;
                }
                hostSet.add(host);
            }

            // we don't want the localhost
            hostSet.remove("localhost");

            int total = hostSet.size();
            Logger.info(String.format("end got %s from %s lines", total, lines));
            return true;
        } catch (Throwable throwable) {
            Logger.error(throwable);
        }
        return false;
    }

    public boolean isAdHost(String url) {
        try {
            if (!StringUtils.isNotEmpty(url)) {
                Logger.error("bad url string");
                return false;
            }
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (!StringUtils.isNotEmpty(host)) {
                Logger.error("get host failed: " + url);
                return false;
            }
            if (hosts.contains(host)) {
                Logger.info("hit: " + host);
                return true;
            }
            if (hosts.contains("www." + host)) {
                Logger.info("hit.www: " + host);
                return true;
            }
        } catch (Throwable throwable) {
            Logger.error(throwable);
        }
        return false;
    }

    /**
     * A one-line tokenizer. position is the index just past the last token returned and carries
     * over between calls.
     */
    public static class HostLineParser {
        public String line;
        public int length;
        public int position;

        public HostLineParser(@NonNull String line) {
            this.line = line;
            length = line.length();
            position = 0;
        }

        private boolean isSeparator(char character) {
            return character == ' ' || character == '\t';
        }

        /**
         * A '#' ends the line just as its real end does, so the rest of the line is treated as a
         * comment.
         */
        private boolean isEnd(int offset) {
            return offset >= length || line.charAt(offset) == '#';
        }

        /**
         * Skips spaces and tabs, then takes characters up to the next separator, '#' or end of
         * line. For example, on "  x\ty", starting at 0, it returns "x" and leaves position at 3.
         * It returns null when only separators or a comment remain.
         */
        private String nextHost() {
            // skip all the space chars first
            int start = position;
            while (!isEnd(start)) {
                if (isSeparator(line.charAt(start))) {
                    start++;
                } else {
                    break;
                }
            }

            if (isEnd(start)) {
                return null;
            }

            // find the next space char
            int end = start;
            while (!isEnd(end)) {
                if (isSeparator(line.charAt(end))) {
                    break;
                } else {
                    end++;
                }
            }
            if (end <= start) {
                return null;
            }

            // save the reading position
            position = end;
            return line.substring(start, end);
        }

        /**
         * A static entry point for nextHost, which is private.
         */
        public static String parseLine(HostLineParser parser) {
            return parser.nextHost();
        }
    }
}
