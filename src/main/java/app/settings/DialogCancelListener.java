/*
 * Runs when a dialog is cancelled, for example by the back key or by a button that calls cancel,
 * and has the backup manager delete the pending import file.
 */
package app.settings;

import android.content.DialogInterface;

import app.backup.BackupManager;

public class DialogCancelListener implements DialogInterface.OnCancelListener
{
    private final BackupManager backupManager;

    public DialogCancelListener(SettingsFragment host, BackupManager backupManager)
    {
        this.backupManager = backupManager;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // on Cancel
        backupManager.deleteImportFile();
    }
}
