package app.editor.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.beldanex.teatime.TeaEditorActivity;

/**
 * Hides the soft keyboard however the dialog closes, using both the view-bound and the
 * activity-wide hide calls.
 */
public class EditorDismissListener implements DialogInterface.OnDismissListener {
    public final TeaEditorActivity activity;
    public final EditText nameField;

    public EditorDismissListener(TeaEditorActivity activity, EditText nameField) {
        this.activity = activity;
        this.nameField = nameField;
    }

    @Override
    public void onDismiss(DialogInterface paramDialogInterface) {
        TeaEditorActivity.hideKeyboardFor(this.activity, this.nameField);
        this.activity.hideKeyboard();
    }
}
