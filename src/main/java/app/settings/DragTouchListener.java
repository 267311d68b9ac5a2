/*
 * Starts dragging a tea list row through the list fragment's ItemTouchHelper as soon as a finger
 * goes down on the view this listener is attached to.
 */
package app.settings;

import android.view.MotionEvent;
import android.view.View;

public class DragTouchListener implements View.OnTouchListener
{
    private final TeaListFragment.TeaListAdapter owner;
    private final TeaListFragment.TeaViewHolder viewHolder;

    public DragTouchListener(TeaListFragment.TeaListAdapter owner, TeaListFragment.TeaViewHolder viewHolder)
    {
        this.owner = owner;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e)
    {
        // Only ACTION_DOWN starts a drag, and owner.listener must be a TeaListFragment or the cast
        // throws.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            ((TeaListFragment)owner.listener).itemTouchHelper.startDrag(viewHolder);
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still receive it.
        return false;
    }
}
