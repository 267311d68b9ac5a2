/*
 * Saves the comment dialog's text as the tea's comment, hides the keyboard, refreshes both the
 * comment button and the comment view from getCommentText and marks the editor dirty; which is not
 * checked, so any button routed here saves.
 */
package app.editor.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.beldanex.teatime.TeaEditorActivity;

public class NameDialogClickListener implements DialogInterface.OnClickListener {
    public final TeaEditorActivity activity;
    public final EditText commentField;

    public NameDialogClickListener(TeaEditorActivity activity, EditText commentField) {
        this.activity = activity;
        this.commentField = commentField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.tea.comment = this.commentField.getText().toString();
        this.activity.hideKeyboardFrom(this.commentField);
        this.activity.commentButton.setText(this.activity.getCommentText());
        this.activity.commentView.setText(this.activity.getCommentText());
        this.activity.dirty = true;
    }
}
