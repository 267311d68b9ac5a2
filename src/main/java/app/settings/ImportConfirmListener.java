/*
 * Confirm button of the import dialog. It verifies the import file, backs up the current database,
 * copies the import file over the app's DB_TEA database file and then deletes the import file. A
 * failure at any step is shown through showBackupError with false; success shows a long toast.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.backup.BackupManager;

import com.beldanex.teatime.R;

import java.io.File;

public class ImportConfirmListener implements DialogInterface.OnClickListener
{
    private final SettingsFragment host;
    private final BackupManager backupManager;
    private final Context context;

    public ImportConfirmListener(SettingsFragment host, BackupManager backupManager, Context context)
    {
        this.host = host;
        this.backupManager = backupManager;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        final BackupManager.BackupResult successfulResult = BackupManager.BackupResult.NoError;

        // The import file is checked before anything on disk is touched.
        BackupManager.BackupResult importResult = backupManager.verifyImportFile();

        if (importResult == successfulResult)
        {
            android.content.ContextWrapper contextWrapper = new android.content.ContextWrapper(backupManager.context);
            // getDatabasePath gives the full path of the DB_TEA database file in the app's private
            // storage, which becomes the copy target.
            File existingDatabaseFile = contextWrapper.getDatabasePath("DB_TEA");

            // The existing database is backed up before it is overwritten; if this fails, the copy
            // is skipped and the error is reported.
            importResult = backupManager.backupDatabase();

            if (importResult == successfulResult)
            {
                // The copy's result replaces importResult, so a failed copy is still reported even
                // though the backup succeeded.
                importResult = BackupManager.copyFileToPath(new File(backupManager.backupDir, "tea_time_data_import.tt_backup").toString(), existingDatabaseFile.toString(), BackupManager.CopyDirection.None);
                // The import file is deleted whether or not the copy succeeded.
                backupManager.deleteImportFile();
            }
        }
        else
        {
            // A file that fails verification is deleted right away and the verification error is
            // reported.
            backupManager.deleteImportFile();
        }

        if (importResult != successfulResult)
        {
            host.showBackupError(importResult, false);
        }
        else
        {
            Toast toast = Toast.makeText(this.context, host.getString(R.string.backup_import_completed_toast), Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
