/*
 * Provides static logging entry points under many names and overloads, but every method body is
 * empty, so each call discards its text and throwable and produces no output. Arguments are still
 * evaluated at the call site, so concatenated messages such as those in the utility classes are
 * built and then dropped.
 */
package app.util;

public final class Logger
{
    public static void error(String text) {
    }


    public static void errorException(Throwable e) {
    }


    public static void warn(String text) {
    }

    public static void debug(String text) {
    }

    public static void debugException(Throwable e) {
    }

    public static void debugException(Throwable e, String msg) {
    }

    public static void error(Throwable e) {
    }

    public static void warn(Throwable e) {
    }

    public static void warn(Throwable e, String msg) {
    }

    public static void debug(Throwable e) {
    }

    public static void debug(Throwable e, String msg) {
    }

    public static void info(String text) {
    }

    public static void info(Throwable e) {
    }

    public static void info(Throwable e, String msg) {
    }

    /**
     * The short-named overloads from here on are empty as well.
     */
    public static void e(String text) {
    }

    public static void e(Throwable e) {
    }

    public static void d(String text) {
    }

    public static void i(String text) {
    }

    public static void i(Throwable e) {
    }

    public static void i(Throwable e, String msg) {
    }

    public static void a(String text) {
    }

    public static void a(Throwable e, String msg) {
    }

    public static void b(String text) {
    }

    public static void b(Throwable e) {
    }

    public static void log(String text) {
    }

    public static void log(Throwable e, String msg) {
    }

    public static void logFmt(String text) {
    }

    public static void logDebug(String text) {
    }

    public static void logError(Throwable e) {
    }

    public static void logErrorMessage(String text) {
    }
}
