/*
 * Declares two callbacks: one for entering edit mode, one for leaving.
 */
package app.theme;

public interface EditModeListener {
    void onEnterEditMode();
    void onExitEditMode();
}
