/*
 * Dialog click listener that cancels the clicked dialog, so the dialog's cancel handling runs.
 */
package app.editor.listeners;

import android.content.DialogInterface;

import com.beldanex.teatime.TeaEditorActivity;

public class CancelDialogAction implements DialogInterface.OnClickListener
{
    public CancelDialogAction(TeaEditorActivity activity)
    { }

    public void onClick(
            DialogInterface dialog,
            int which)
    {
        dialog.cancel();
    }
}
