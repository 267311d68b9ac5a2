package app.swipe;

import app.data.Tea;

/**
 * The screen that owns a tea list: it loads a tea into the timer and starts multi-selection.
 */
public interface TeaListOwner {
    void loadTea(Tea tea, boolean startImmediately);

    boolean startMultiSelect();
}
