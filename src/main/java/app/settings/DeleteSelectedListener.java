/*
 * Deletes every checked tea once the user confirms. It then clears the selection, refreshes the
 * list, notifies the scheduler of the change and closes the action mode.
 */
package app.settings;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import androidx.appcompat.view.ActionMode;

import app.util.AlarmScheduler;

/**
 * Handles clicking of the "OK" button of delete selected item popup.
 */
public class DeleteSelectedListener implements DialogInterface.OnClickListener {
    public final TeaListFragment fragment;
    public final ActionMode actionMode;

    public DeleteSelectedListener(TeaListFragment fragment, ActionMode actionMode) {
        this.fragment = fragment;
        this.actionMode = actionMode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SparseBooleanArray checkedItems = fragment.adapter.selectedPositions;
        int size = checkedItems.size(); // final size that ignores any removals
        for (int i = 0; i < size; i++) {
            // Entries with false values are kept in the array but skipped, so unchecked positions
            // are never deleted.
            if (checkedItems.valueAt(i))
                fragment.onTeaDeleted(checkedItems.keyAt(i));
        }

        // Clearing the positions before the refresh keeps the rebuilt list from showing stale
        // checks.
        fragment.adapter.selectedPositions.clear(); // clear action mode selections
        fragment.refreshTeaList();
        AlarmScheduler.notifyTeasChanged(fragment.getContext());

        // Closing the action mode comes last, after the data and list are up to date.
        actionMode.finish();
    }
}
