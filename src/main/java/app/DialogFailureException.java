/*
 * Application exception that carries only a message about a dialog failure.
 */
package app;

public class DialogFailureException extends AppException
{
 public DialogFailureException(String message)
 {
  super(message);
 }
}
