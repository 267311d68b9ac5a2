package app.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.beldanex.teatime.R;

import app.data.Tea;
import app.data.TeaDatabase;
import app.settings.TeaListFragment;

import java.util.Collections;

public class SwipeCallback extends ItemTouchHelper.Callback {
    public final Context context;
    public final SwipeMarker target;
    /** Set when a drag moved a row; clearView then stores the order once. */
    private boolean moved = false;

    public SwipeCallback(SwipeMarker target, Context context){
        this.target = target;
        this.context = context;
    }

    /**
     * Rows move up and down (by their handle) and swipe left and right, unless the adapter has
     * dragging turned off (selection mode, shortcut list).
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!((TeaListFragment.TeaListAdapter) target).dragEnabled)
            return 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    /** Dragging starts only from the handle (DragTouchListener); a long press selects. */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof SwipeActions)
            ((SwipeActions) viewHolder).onDragStarted();
    }

    /**
     * Moves the dragged tea to its new place; the order is stored when the row is dropped.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder targetHolder) {
        TeaListFragment.TeaListAdapter adapter = (TeaListFragment.TeaListAdapter) target;
        TeaListFragment fragment = (TeaListFragment) adapter.listener;
        int from = viewHolder.getAdapterPosition();
        int to = targetHolder.getAdapterPosition();
        Collections.swap(fragment.teas, from, to);
        moved = true;
        adapter.notifyItemMoved(from, to);
        return true;
    }

    /**
     * Swipe right edits the tea, swipe left loads it and starts its timer. The row is put back.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        TeaListFragment.TeaListAdapter adapter = (TeaListFragment.TeaListAdapter) target;
        TeaListFragment fragment = (TeaListFragment) adapter.listener;
        int position = viewHolder.getAdapterPosition();
        adapter.notifyItemChanged(position);

        fragment.clickedPosition = position;
        TeaListFragment.handleTeaMenuAction(fragment, ((TeaListFragment.TeaViewHolder) viewHolder).tea,
                direction == ItemTouchHelper.RIGHT ? R.id.menu_edit : R.id.menu_start_tea);
    }

    /**
     * Restores full opacity after the superclass step and lets SwipeActions holders reset
     * themselves. After a drag that moved rows, the list order is stored as manual_sort_order.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1);
        if (viewHolder instanceof SwipeActions)
            ((SwipeActions) viewHolder).onSwipeReset();
        if (moved) {
            moved = false;
            TeaListFragment fragment = (TeaListFragment) ((TeaListFragment.TeaListAdapter) target).listener;
            TeaDatabase db = new TeaDatabase(context);
            db.open();
            for (int i = 0; i < fragment.teas.size(); i++) {
                Tea tea = fragment.teas.get(i);
                tea.manualSortOrder = i;
                db.updateTea(tea);
            }
            db.close();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            final View v= viewHolder.itemView;

            final float ALPHA_FULL = 1.0f;
            // Fades linearly toward 0.5 at a full-width swipe. For example, dX 540 on a 1080 px
            // row gives 0.75.
            final float alpha = ALPHA_FULL - 0.5f * (Math.abs(dX) / (float) v.getWidth());

            // While swiping, only the translation and the fade are set and the superclass drawing
            // is skipped.
            v.setTranslationX(dX);
            v.setAlpha(alpha);

            int actionEdit = R.drawable.ic_action_edit_white_24dp;
            int actionStart = R.drawable.ic_action_start_timer_white_24dp;

            Paint paint = new Paint();
            Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

            int boundWidth;
            int centerY = (v.getTop() + (v.getHeight() / 2));

            // Positive dX paints the left side orange with the edit icon. Negative dX paints the
            // right side green with the start-timer icon. Zero draws nothing.
            if (dX>0) {
                paint.setColor(context.getResources().getColor( R.color.swipe_action_orange));
                c.drawRect(bounds, paint);
                VectorDrawableCompat editDrw = VectorDrawableCompat.create(context.getResources(), actionEdit, null);
                boundWidth = editDrw.getIntrinsicHeight();
                // The icon is square, sized by its intrinsic height and inset one icon width from
                // the edge. A 48 px icon spans left+48 to left+96.
                editDrw.setBounds(bounds.left + boundWidth, centerY - (boundWidth / 2), bounds.left + (2 * boundWidth), centerY + (boundWidth / 2));
                editDrw.draw(c);
            }

            if (dX<0) {
                paint.setColor(context.getResources().getColor( R.color.swipe_action_green));
                c.drawRect(bounds, paint);
                VectorDrawableCompat startDrw = VectorDrawableCompat.create(context.getResources(), actionStart, null);
                boundWidth = startDrw.getIntrinsicHeight();
                startDrw.setBounds(bounds.right - (2 * boundWidth), centerY - (boundWidth / 2), bounds.right - boundWidth, centerY + (boundWidth / 2));
                startDrw.draw(c);
            }
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
