package app.palette;

import android.view.View;

import app.editor.listeners.ActivityActionListener;

import app.util.AlarmScheduler;

/**
 * A {@link View.OnClickListener} which confirms the selection on click
 * And gives the callback a chance to handle confirmation
 */
public class PositiveClickListener implements View.OnClickListener {

    public final ColorPickerController controller;

    public PositiveClickListener(ColorPickerController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        // callback
        if ((controller.callback != null) && !controller.cancelled) {
            controller.callback.onConfirmed(controller.adapter.selectedPosition, controller.adapter.selectedColor);
        }

        // Save color if needed
        if (controller.dismissOnClick) {
            controller.dismissDialog();

            // The listener must be an ActivityActionListener or the cast throws. The tea is
            // updated and its image redrawn only when the stored value differs.
            if (controller.listener != null) {
                ActivityActionListener editorListener = (ActivityActionListener) controller.listener;

                if (editorListener.activity.tea.color != controller.adapter.selectedColor) {
                    editorListener.activity.tea.color = controller.adapter.selectedColor;

                    // Show the updated color
                    AlarmScheduler.showTeaCup(editorListener.activity.getApplicationContext(), editorListener.activity.tea, editorListener.activity.teaCupImage);
                }
            }
        }
    }
}
