/*
 * Empty marker interface; SwipeCallback casts its instance to TeaListFragment.TeaListAdapter.
 */
package app.swipe;

public interface SwipeMarker {
}
