/*
 * Applies an infusion picked in the list dialog by storing it on the tea and saving the tea. It
 * then redraws and pulses the list row that was clicked.
 */
package app.settings;

import android.content.Context;

import app.data.Tea;
import app.data.TeaDatabase;
import app.dialog.InfusionIndexDialog;

public class InfusionSelectListener implements InfusionIndexDialog.OnInfusionSelectedListener {
    public final TeaListFragment host;

    public InfusionSelectListener(TeaListFragment host) {
        this.host = host;
    }

    @Override
    public void onInfusionSelected(Context context, Tea tea, int idx, int oldSelection) {
        // Changes the same object the adapter holds, so the redrawn row shows the new index
        // without reloading.
        tea.selectedInfusionIdx = idx; // update the tea object in the adapter

        // Uses a short-lived database connection that is opened and closed around the single
        // update.
        TeaDatabase db = new TeaDatabase(host.getContext()); // update db
        db.open();
        db.updateTea(tea);
        db.close();

        // update item in list
        host.adapter.notifyItemChanged(host.clickedPosition);

        // play blow animation
        TeaListFragment.pulseItemView(host, host.clickedItemView);
    }
}
