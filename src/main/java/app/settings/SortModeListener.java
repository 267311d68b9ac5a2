/*
 * Handles a tap in the sort-mode choice dialog. The tapped index always becomes the fragment's
 * sortMode, but it is saved to default shared preferences and the tea list refreshed only when it
 * differs from the mode the dialog was opened with. For example, opening with mode 0 and tapping 2
 * saves 2, while tapping 0 saves nothing.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldanex.teatime.R;

public class SortModeListener implements DialogInterface.OnClickListener
{
    private final TeaListFragment owner;
    private final int mode;


    public SortModeListener(TeaListFragment owner, int mode)
    {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // which is the index of the tapped choice, taken directly as the sort mode value.
        owner.sortMode = which;
        if (which != mode)
        {
            // update and save setting if it differs from previous
            dialogSetSortMode();
        }
        // Tapping a single-choice item does not close the dialog, so it is dismissed here.
        dialog.dismiss();
    }

    private void dialogSetSortMode()
    {
        Context context = owner.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // apply() writes asynchronously, and the refresh uses owner.sortMode, which was set before
        // the write.
        editor.putInt(owner.getString(R.string.pref_key_current_sort_mode), owner.sortMode).apply();
        owner.refreshTeaList();
    }
}
