/*
 * Dialog button handler that cancels its own dialog, so any cancel listener registered on that
 * dialog runs as the dialog closes.
 */
package app.settings;

import android.content.DialogInterface;

public class DialogCancelClickListener implements DialogInterface.OnClickListener
{
    public DialogCancelClickListener(final SettingsFragment host)
    { }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
