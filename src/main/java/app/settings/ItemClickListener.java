package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import app.data.Tea;

import com.beldanex.teatime.R;

/**
 * Handles a tap on one tea row, bound to the adapter position it was created for.
 */
public class ItemClickListener implements View.OnClickListener
{
    private final TeaListFragment.TeaListItemHolder owner;
    private final TeaListFragment.TeaListItemData viewHolder;
    private final int position;

    public ItemClickListener(TeaListFragment.TeaListItemHolder owner, TeaListFragment.TeaListItemData viewHolder, int position)
    {
        this.owner = owner;
        this.viewHolder = viewHolder;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        // during multi-select toggle selection state, else load tea
        boolean handled = owner.fragment.selectionState.click(viewHolder);

        if (handled)
        {
            owner.fragment.multiSelectCallback.onItemCheckedStateChanged(owner.fragment.actionMode, position, viewHolder.tea.teaId, owner.fragment.selectionState.isChecked(position));
        }
        else
        {
            Tea model = viewHolder.tea;
            Context context = owner.fragment.n();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to false when the preference was never set, so the tea loads without
            // brewing starting.
            boolean autoStart = sharedPreferences.getBoolean(owner.fragment.getString(R.string.pref_key_start_brewing_immediately), false);

            owner.fragment.loadTea(model, autoStart);
        }
    }
}
