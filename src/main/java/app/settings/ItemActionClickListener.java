package app.settings;

import android.app.AlertDialog;
import android.view.View;

import app.data.Tea;

public class ItemActionClickListener implements View.OnClickListener
{
    private final Tea item;
    private final int index;
    private final AlertDialog dialog;
    private final TeaContextSheetListener parent;

    public ItemActionClickListener(TeaContextSheetListener parent, Tea item, int index, AlertDialog dialog)
    {
        this.parent = parent;
        this.item = item;
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        // Runs the chosen menu action for this tea at its list index, then closes the dialog.
        TeaListFragment.handleTeaMenuAction((TeaListFragment) parent.adapter.listener, item, index);
        dialog.dismiss();
    }
}
