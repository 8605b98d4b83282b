/*
 * Checked exception for the app's own errors; it carries only a message.
 */
package app;

/**
 * 应用内部错误
 */
public class AppException extends Exception
{
    public AppException(String message) {
        super(message);
    }
}
