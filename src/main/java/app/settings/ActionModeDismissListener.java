package app.settings;

import android.content.DialogInterface;

/**
 * Ends the given action mode on click. The fragment argument is not kept.
 */
public class ActionModeDismissListener implements DialogInterface.OnClickListener {
    public final b.b.p.a_2 actionMode;

    public ActionModeDismissListener(TeaListFragment fragment, b.b.p.a_2 actionMode) {
        this.actionMode = actionMode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        actionMode.c();
    }
}
