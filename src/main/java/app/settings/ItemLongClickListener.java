/*
 * Long-click handler that tries to start multi-select mode on the tea list; if that succeeds, it
 * checks the pressed row, redraws the list and tells the multi-select callback that the row is
 * checked.
 */
package app.settings;

import android.view.View;

public class ItemLongClickListener implements View.OnLongClickListener
{
    private final TeaListFragment.TeaListAdapter owner;
    private final TeaListFragment.TeaViewHolder viewHolder;
    private final int position;

    public ItemLongClickListener(TeaListFragment.TeaListAdapter owner, TeaListFragment.TeaViewHolder viewHolder, int position)
    {
        this.owner = owner;
        this.viewHolder = viewHolder;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v)
    {
        boolean handled = owner.listener.startMultiSelect();
        if (handled)
        {
            // also mark it immediately
            TeaListFragment fragment = (TeaListFragment) owner.listener;
            fragment.selectionState.setChecked(position, true);
            // Rebinds every row so the new checked state is drawn.
            owner.notifyDataSetChanged();
            fragment.multiSelectCallback.onItemCheckedStateChanged(fragment.actionMode, position, viewHolder.tea.teaId, true);
        }
        // When multi-select did not start, false lets the view still perform a normal click when
        // the finger is released.
        return handled;
    }
}
