package app.swipe;

/**
 * A() calls onSwipeReset on holders that implement this.
 */
public interface SwipeActions {
    void onSwiped();

    void onSwipeReset();
}
