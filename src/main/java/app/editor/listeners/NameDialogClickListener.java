package app.editor.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.beldanex.teatime.TeaEditorActivity;

/**
 * Copies the dialog's text into the tea's comment, hides the keyboard, refreshes both comment
 * labels and sets the activity's dirty flag.
 */
public class NameDialogClickListener implements DialogInterface.OnClickListener {
    public final TeaEditorActivity activity;
    public final EditText nameField;

    public NameDialogClickListener(TeaEditorActivity activity, EditText nameField) {
        this.activity = activity;
        this.nameField = nameField;
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        this.activity.tea.comment = this.nameField.getText().toString();
        this.activity.hideKeyboardFrom(this.nameField);
        this.activity.commentButton.setText(this.activity.getCommentText());
        this.activity.commentView.setText(this.activity.getCommentText());
        this.activity.dirty = true;
    }
}
