package app.editor.listeners;

import app.palette.ColorPickerController;

import com.beldanex.teatime.TeaEditorActivity;

/**
 * Keeps the editor activity and the position this listener was created for.
 */
public class ActivityActionListener implements ColorPickerController.ColorPickerListener {
    public final TeaEditorActivity activity;
    public final int position;

    public ActivityActionListener(TeaEditorActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }
}
