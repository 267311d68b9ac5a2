/*
 * Ends the given action mode when its dialog button is clicked; the fragment argument is not
 * stored.
 */
package app.settings;

import android.content.DialogInterface;

import androidx.appcompat.view.ActionMode;

public class ActionModeDismissListener implements DialogInterface.OnClickListener {
    public final ActionMode actionMode;

    public ActionModeDismissListener(TeaListFragment fragment, ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        actionMode.finish();
    }
}
