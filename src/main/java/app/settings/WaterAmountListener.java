package app.settings;

import android.content.Context;

import app.data.Tea;
import app.data.TeaDatabase;
import app.dialog.WaterAmountDialog;

public class WaterAmountListener implements WaterAmountDialog.OnWaterAmountSelectedListener {
    public final TeaTimeFragment host;

    public WaterAmountListener(TeaTimeFragment host) {
        this.host = host;
    }

    /**
     * Sets the amount on the timer's current tea and saves it first. Fragment state and visibility
     * are refreshed after that, so they see the new value.
     */
    @Override
    public void onWaterAmountSelected(Context context, Tea tea, double amount, double oldAmount) {
        // update the water amount in the tea
        host.teaTimer.tea.selectedWaterVolumeLiter = amount;

        // open the database and write the updated tea
        TeaDatabase db = new TeaDatabase(host.getContext());
        db.open();

        db.updateTea(host.teaTimer.tea);

        db.close();

        // update the UI
        host.saveState();
        host.updatePropertyVisibility();
    }
}
