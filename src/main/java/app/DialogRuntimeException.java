/*
 * Unchecked exception with no message or cause, for dialog errors.
 */
package app;

public class DialogRuntimeException extends RuntimeException
{
 public DialogRuntimeException()
 {
 }
}
