/*
 * Dialog click listener with no action; an AlertDialog button using it still dismisses the dialog
 * by itself.
 */
package app.editor.listeners;

import android.content.DialogInterface;

import com.beldanex.teatime.TeaEditorActivity;

public class EmptyDialogListener implements DialogInterface.OnClickListener
{
    public EmptyDialogListener(TeaEditorActivity activity)
    { }

    public void onClick(
            DialogInterface dialog,
            int which)
    { }
}
