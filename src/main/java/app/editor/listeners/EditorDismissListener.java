/*
 * Hides the soft keyboard when a dialog holding the comment field is dismissed, first through the
 * activity's static helper for that field and then through the activity's own hideKeyboard.
 */
package app.editor.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.beldanex.teatime.TeaEditorActivity;

public class EditorDismissListener implements DialogInterface.OnDismissListener {
    public final TeaEditorActivity activity;
    public final EditText commentField;

    public EditorDismissListener(TeaEditorActivity activity, EditText commentField) {
        this.activity = activity;
        this.commentField = commentField;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        TeaEditorActivity.hideKeyboardFor(this.activity, this.commentField);
        this.activity.hideKeyboard();
    }
}
