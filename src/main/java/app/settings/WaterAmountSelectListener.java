/*
 * Applies a water amount picked from the tea list by storing it on the tea and saving the tea. It
 * then redraws and pulses the list row that was clicked.
 */
package app.settings;

import android.content.Context;

import app.data.Tea;
import app.data.TeaDatabase;
import app.dialog.WaterAmountDialog;

public class WaterAmountSelectListener implements WaterAmountDialog.OnWaterAmountSelectedListener {
    public final TeaListFragment host;

    public WaterAmountSelectListener(TeaListFragment host) {
        this.host = host;
    }

    @Override
    public void onWaterAmountSelected(Context context, Tea tea, double amount, double oldAmount) {
        // Changes the adapter's own tea object, so the redrawn row shows the amount without
        // reloading.
        tea.selectedWaterVolumeLiter = amount; // update the tea object in the adapter

        // The database is opened only for this single update and closed right after it.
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
