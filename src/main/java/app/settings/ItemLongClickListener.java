package app.settings;

import android.view.View;

public class ItemLongClickListener implements View.OnLongClickListener
{
    private final TeaListFragment.TeaListItemHolder owner;
    private final TeaListFragment.TeaListItemData viewHolder;
    private final int position;

    public ItemLongClickListener(TeaListFragment.TeaListItemHolder owner, TeaListFragment.TeaListItemData viewHolder, int position)
    {
        this.owner = owner;
        this.viewHolder = viewHolder;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v)
    {
        // When multi-select does not start, false is returned, so the long press is reported as
        // not consumed.
        boolean handled = owner.fragment.startMultiSelect();
        if (handled)
        {
            // also mark it immediately
            owner.fragment.selectionState.setChecked(viewHolder.e(), true);
            // Rebinds the rows so the newly checked item is drawn as selected.
            owner.notifyDataSetChanged();
            owner.fragment.multiSelectCallback.onItemCheckedStateChanged(owner.fragment.actionMode, position, viewHolder.tea.teaId, true);
        }
        return handled;
    }
}
