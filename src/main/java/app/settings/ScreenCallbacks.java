package app.settings;

import app.base.ActivityResult;

/**
 * Callback interface through which the fragments update their host,
 * e.g. its title, and post events to it.
 */
public interface ScreenCallbacks {
    /**
     * Event codes are the ints carried by ActivityResult, such as 13, 14 and 17.
     */
    void postEvent(ActivityResult event);

    void setTitle(String title);

    void selectNavigationItem(int resourceId);
}
