package app.swipe;

/**
 * clearView calls onSwipeReset on holders that implement this.
 */
public interface SwipeActions {
    void onDragStarted();

    void onSwipeReset();
}
