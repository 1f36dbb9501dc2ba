/*
 * One-method callback, so a lambda or any class can serve as the listener.
 */
package app.notesin;

/**
 * Shows or hides the screen's bottom panel, e.g. while the soft keyboard is open.
 */
public interface BottomPanelListener {
    void setBottomHidden(boolean isHidden);
}
