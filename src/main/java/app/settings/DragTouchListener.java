package app.settings;

import android.view.MotionEvent;
import android.view.View;

public class DragTouchListener implements View.OnTouchListener
{
    private final TeaListFragment.TeaListItemHolder owner;
    private final TeaListFragment.TeaListItemData viewHolder;

    public DragTouchListener(TeaListFragment.TeaListItemHolder owner, TeaListFragment.TeaListItemData viewHolder)
    {
        this.owner = owner;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e)
    {
        // Dragging starts as soon as the finger goes down, without a long press. Returning false
        // leaves the event to other handlers.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            ((TeaListFragment)owner.listener).itemTouchHelper.startDrag(viewHolder);
        }
        return false;
    }
}
