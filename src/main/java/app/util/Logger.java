package app.util;

/**
 * Every method body is empty, so calls here produce no output.
 */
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
}
