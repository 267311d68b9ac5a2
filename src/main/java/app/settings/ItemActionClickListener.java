/*
 * Click handler for one action row in a tea context dialog: it runs the chosen menu action on its
 * tea through the list fragment and then closes the dialog.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.View;

import app.data.Tea;

public class ItemActionClickListener implements View.OnClickListener
{
    private final Tea item;
    private final int menuId;
    private final AlertDialog dialog;
    private final TeaContextSheetListener parent;

    /**
     * Each row gets its own instance, binding the tea, the action id and the dialog that must be
     * closed.
     */
    public ItemActionClickListener(TeaContextSheetListener parent, Tea item, int menuId, AlertDialog dialog)
    {
        this.parent = parent;
        this.item = item;
        this.menuId = menuId;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        // Runs the chosen menu action for this tea, then closes the dialog.
        TeaListFragment.handleTeaMenuAction((TeaListFragment) parent.adapter.listener, item, menuId);
        // parent.adapter.listener must be a TeaListFragment for the cast above to succeed.
        dialog.dismiss();
    }
}
