/*
 * Thin wrappers over StringUtils; getExtension drops the dot that splitFileName keeps.
 */
package app.util;

/**
 * 文本检查
 */
public final class TextUtil
{
    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    /**
     * The extension without its dot, "" when there is none.
     */
    public static String getExtension(String name) {
        String ext = StringUtils.splitFileName(name)[1];
        // For example, "report.PDF" gives "PDF", and "README" gives "".
        return ext.isEmpty() ? ext : ext.substring(1);
    }
}
