/*
 * Positive button of the export chooser dialog: it passes the send intent at index 0 to
 * shareBackup so another app can receive the backup, and reports any non-NoError result through
 * the settings fragment.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;

import app.backup.BackupManager;

// single send-intent and create-file-intent
public class ExportSendListener implements DialogInterface.OnClickListener
{
    private final Intent[] intents;
    private final ExportPreferenceListener.ExportChooserState parent;

    public void onClick(DialogInterface dialog, int which)
    {
        // send-intent
        BackupManager.BackupResult result = parent.owner.backupManager.shareBackup(this.intents[0], parent.owner.fragment);
        // The dialog path leaves the error report to this button, so a failed share is shown here.
        if (result != BackupManager.BackupResult.NoError)
        {
            parent.owner.host.showBackupError(result, true);
        }
    }

    /**
     * The array is the one the dialog was built from, with the send intent always first.
     */
    public ExportSendListener(ExportPreferenceListener.ExportChooserState parent, Intent[] intents)
    {
        this.parent = parent;
        this.intents = intents;
    }
}
