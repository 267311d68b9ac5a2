package app.editor.listeners;

import app.palette.ColorPickerController;

import com.beldanex.teatime.TeaEditorActivity;

/**
 * Keeps the editor activity and the tea color this listener was created with.
 */
public class ActivityActionListener implements ColorPickerController.ColorPickerListener {
    public final TeaEditorActivity activity;
    public final int initialColor;

    public ActivityActionListener(TeaEditorActivity activity, int initialColor) {
        this.activity = activity;
        this.initialColor = initialColor;
    }
}
