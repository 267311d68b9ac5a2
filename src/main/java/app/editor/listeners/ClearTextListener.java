/*
 * Dialog click listener that hides the soft keyboard for the given text field through
 * TeaEditorActivity.hideKeyboardFor and then cancels the dialog.
 */
package app.editor.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.beldanex.teatime.TeaEditorActivity;

public class ClearTextListener implements DialogInterface.OnClickListener
{
    public final TeaEditorActivity activity;
    public final EditText textField;

    public ClearTextListener(
            TeaEditorActivity activity,
            EditText textField)
    {
        this.activity = activity;
        this.textField = textField;
    }

    public void onClick(
            DialogInterface dialog,
            int which)
    {
        // The field's text is left as is; this only hides the keyboard, and it does so before the
        // dialog is cancelled.
        TeaEditorActivity.hideKeyboardFor(activity, textField);

        dialog.cancel();
    }
}
