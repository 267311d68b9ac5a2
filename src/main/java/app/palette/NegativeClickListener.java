package app.palette;

import android.view.View;

/**
 * A {@link View.OnClickListener} which cancels the selection on click
 * And gives the callback a chance to handle the cancellation
 */
public class NegativeClickListener implements View.OnClickListener {

    public final ColorPickerController controller;

    public NegativeClickListener(ColorPickerController controller) {
        this.controller = controller;
    }

    /**
     * The dialog closes before onCancelled runs. The callback is notified even when dismissOnClick
     * is false.
     */
    @Override
    public void onClick(View v) {
        if (controller.dismissOnClick) {
            controller.dismissDialog();
        }
        if (controller.callback != null) {
            controller.callback.onCancelled();
        }
    }
}
