/*
 * Callback with two no-argument hooks, a primary and a secondary action.
 */
package app.ui.callback;

public interface ActionCallback {
    void onPrimary();
    void onSecondary();
}
