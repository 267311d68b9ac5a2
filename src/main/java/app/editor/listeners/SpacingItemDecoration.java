/*
 * Adds a fixed gap after the last item of a RecyclerView, at its right edge for a horizontal
 * LinearLayoutManager and at its bottom otherwise; every other item gets zero offsets.
 */
package app.editor.listeners;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        outRect.set(0, 0, 0, 0);
        int itemCount = state.getItemCount();
        // add spacing after the last item only
        if (parent.getChildAdapterPosition(view) == (itemCount - 1)) {
            // Requires the list to use a LinearLayoutManager or a subclass of it.
            if (((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL) {
                outRect.right = spacing;
            } else {
                outRect.bottom = spacing;
            }
        }
    }
}
