/*
 * Callback pair notified when something opens and when it closes.
 */
package app;

public interface LifecycleCallback
{
 void onOpen();
 void onClose();
}
