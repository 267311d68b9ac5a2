/*
 * Negative button of the export chooser dialog: it passes the create-document intent at index 1 to
 * shareBackup so the backup can be saved as a file, and reports any failure through the settings
 * fragment.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;

import app.backup.BackupManager;

// single send-intent and create-file-intent
public class ExportSaveListener implements DialogInterface.OnClickListener
{
    private final Intent[] intents;
    private final ExportPreferenceListener.ExportChooserState parent;

    public void onClick(DialogInterface dialog, int which)
    {
        // create-file-intent
        BackupManager.BackupResult result = parent.owner.backupManager.shareBackup(this.intents[1], parent.owner.fragment);
        // Errors are shown with the same export flag the preference listener uses.
        if (result != BackupManager.BackupResult.NoError)
        {
            parent.owner.host.showBackupError(result, true);
        }
    }

    /**
     * Index 1 is valid because ExportPreferenceListener builds the dialog only when the array
     * holds both intents.
     */
    public ExportSaveListener(ExportPreferenceListener.ExportChooserState parent, Intent[] intents)
    {
        this.parent = parent;
        this.intents = intents;
    }
}
