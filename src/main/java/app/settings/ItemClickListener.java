/*
 * Click handler for a tea list row. While multi-select is active, the click toggles the row and
 * reports its new checked state to the fragment's multi-select callback. Otherwise it loads the
 * row's tea and starts brewing at once if the corresponding preference is set.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import app.data.Tea;

import com.beldanex.teatime.R;

public class ItemClickListener implements View.OnClickListener
{
    private final TeaListFragment.TeaListAdapter owner;
    private final TeaListFragment.TeaViewHolder viewHolder;
    /**
     * The position is fixed when the row is bound and is used as the selection key.
     */
    private final int position;

    public ItemClickListener(TeaListFragment.TeaListAdapter owner, TeaListFragment.TeaViewHolder viewHolder, int position)
    {
        this.owner = owner;
        this.viewHolder = viewHolder;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        // during multi-select toggle selection state, else load tea
        TeaListFragment fragment = (TeaListFragment) owner.listener;
        // A true result means selection mode took the click, so the tea is not loaded.
        boolean handled = fragment.selectionState.click(viewHolder);

        if (handled)
        {
            // Reports the row's position, its tea id and its checked state after the toggle.
            fragment.multiSelectCallback.onItemCheckedStateChanged(fragment.actionMode, position, viewHolder.tea.teaId, fragment.selectionState.isChecked(position));
        }
        else
        {
            Tea model = viewHolder.tea;
            Context context = fragment.getContext();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference counts as off when it has never been set.
            boolean autoStart = sharedPreferences.getBoolean(fragment.getString(R.string.pref_key_start_brewing_immediately), false);

            // Loading goes through the adapter's listener, which is the same fragment cast above.
            owner.listener.loadTea(model, autoStart);
        }
    }
}
