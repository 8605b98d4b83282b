/*
 * Static string helpers for emptiness tests, whitespace cleanup, size and time formatting,
 * file-name splitting, clipboard copy, hex, a URL shape test and HTML-to-text. The only state they
 * keep is the compiled URL pattern. Most of them accept null and return "" or null; the file,
 * byte, list and HTML helpers need non-null input.
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public final class StringUtils
{
    private static final Pattern URL_PATTERN =
            Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://)?[^\\s/.:]+(\\.[^\\s/.:]+)+(:\\d+)?([/?#]\\S*)?$");

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * A string of only whitespace counts as empty.
     */
    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Runs of whitespace, no-break and ideographic spaces become one space; the ends are trimmed.
     */
    public static String clean(String s) {
        // For example, " a \t\n b " gives "a b". Null stays null here, unlike in normalize.
        return s != null ? s.replaceAll("[\\s\\u00a0\\u3000]+", " ").trim() : null;
    }

    public static String normalize(String s) {
        // Null becomes "", so callers always get a non-null, trimmed string.
        return s != null ? s.trim() : "";
    }

    public static String formatTime(long ms) {
        // Uses the device's default locale and time zone. Each call builds a new SimpleDateFormat,
        // so no formatter instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    public static String formatSize(long bytes) {
        // Each step divides by 1024 and prints one decimal, e.g. 1536 gives "1.5K" and 1023 gives
        // "1023B". Locale.US keeps the dot as the decimal mark.
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fM", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1fG", bytes / (1024.0 * 1024 * 1024));
    }

    public static String formatFileSize(File file) {
        return formatSize(file.length());
    }

    public static String describeFile(File file) {
        return formatSize(file.length()) + "  " + formatTime(file.lastModified());
    }

    /**
     * Splits a file name into its base and its extension, which keeps the dot ("" when there is
     * none).
     */
    public static String[] splitFileName(String name) {
        int dot = name.lastIndexOf('.');
        // dot <= 0 also covers a leading dot, e.g. ".nomedia" stays whole with ext "". "a.tar.gz"
        // splits at the last dot into "a.tar" and ".gz".
        if (dot <= 0) {
            return new String[] {name, ""};
        }
        return new String[] {name.substring(0, dot), name.substring(dot)};
    }

    public static boolean isApk(String filename) {
        return filename != null && filename.toLowerCase(Locale.US).endsWith(".apk");
    }

    /**
     * Keeps the head and the tail of a long text, with an ellipsis between them.
     */
    public static String abbreviate(String s) {
        // Strings of up to 24 chars come back as they are. A 30-char string keeps its first 12 and
        // last 10 chars, giving 23 chars with the ellipsis.
        if (s == null || s.length() <= 24) {
            return orEmpty(s);
        }
        return s.substring(0, 12) + "…" + s.substring(s.length() - 10);
    }

    /**
     * Folder names from the root down, as "/a/b"; the root alone is "/".
     */
    public static String formatPath(List<String> names) {
        return "/" + String.join("/", names);
    }

    /**
     * The link is stored as a URI clip with the page title as its label. A missing clipboard
     * service is logged and nothing is copied.
     */
    public static void copyLink(String title, String url) {
        // Any failure, such as a bad context or a denied clipboard, is logged and swallowed, and
        // the caller gets no result.
        try {
            Context context = AppUtils.getAppContext();
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                Logger.error("getSearcher clipboard manager failed");
                return;
            }
            ClipData clipData = ClipData.newUri(context.getContentResolver(), title, Uri.parse(url));
            cm.setPrimaryClip(clipData);
            Logger.info("copied");
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // b & 0xff gives 0 to 255, so every byte prints as exactly two digits, e.g. -1 gives
            // "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * A host with a dot, with an optional scheme, port and path, and no whitespace.
     */
    public static boolean looksLikeUrl(String s) {
        // The input is trimmed first, so surrounding spaces do not stop a match, but inner
        // whitespace does.
        return s != null && URL_PATTERN.matcher(s.trim()).matches();
    }

    /**
     * The text of an HTML node with a line break for each br and block element.
     */
    public static String toText(Element element) {
        StringBuilder sb = new StringBuilder();
        // For example, "<p> a </p><p>b<br>c</p>" becomes three lines, "a", "b" and "c", once the
        // spaces around breaks and repeated breaks are removed.
        appendText(element, sb);
        return sb.toString().replaceAll("[ \\t\\u00a0]*\\n[ \\t\\u00a0]*", "\n").replaceAll("\\n{2,}", "\n").trim();
    }

    private static void appendText(Node node, StringBuilder sb) {
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode) {
                // Line breaks in the HTML source are dropped, so only br elements and block ends
                // make new lines.
                sb.append(((TextNode) child).getWholeText().replaceAll("[\\r\\n]+", ""));
            } else if (child instanceof Element) {
                Element e = (Element) child;
                if (e.tagName().equals("br")) {
                    sb.append('\n');
                    continue;
                }
                appendText(e, sb);
                // A block's break comes after its children, so nested blocks can add several in a
                // row; the collapse in toText reduces them to one.
                if (e.isBlock()) {
                    sb.append('\n');
                }
            }
        }
    }
}
