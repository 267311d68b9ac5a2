/*
 * Handles the export preference click. It first writes a database backup through BackupManager and
 * then collects at most two export intents: a send intent that shares the backup file as a
 * FileProvider URI and, from KitKat on, a create-document intent for saving it. With no usable
 * intent the result becomes NoReceiverPackageFound. With one intent, that intent goes straight to
 * shareBackup. With two, a dialog lets the user choose: its positive button runs
 * ExportSendListener and its negative button runs ExportSaveListener. A non-NoError result from
 * these steps is passed to showBackupError.
 */
package app.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.backup.BackupManager;

import com.beldanex.teatime.R;

import java.util.ArrayList;
import java.util.List;

public class ExportPreferenceListener implements Preference.OnPreferenceClickListener
{
    /**
     * These fields are public so the dialog button listeners can reach the backup manager, host
     * and fragment through ExportChooserState.
     */
    public final BackupManager backupManager;
    public final SettingsFragment host;
    public final Fragment fragment;

    /**
     * Gives the dialog button listeners access to this listener.
     */
    public static class ExportChooserState
    {
        /**
         * The listener that built the chooser dialog; its fields give the button handlers what
         * they need to share the backup and to report errors.
         */
        public final ExportPreferenceListener owner;

        public ExportChooserState(ExportPreferenceListener owner)
        {
            this.owner = owner;
        }
    }

    public ExportPreferenceListener(SettingsFragment host, BackupManager backupManager, Fragment fragment)
    {
        this.host = host;
        this.backupManager = backupManager;
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        final BackupManager.BackupResult successfulResult = BackupManager.BackupResult.NoError;

        ExportChooserState chooserState = new ExportChooserState(this);
        // Nothing is offered for export unless this backup succeeds; on failure the method goes
        // straight to the error report at the end.
        BackupManager.BackupResult result = backupManager.backupDatabase();

        if (result == successfulResult)
        {
            List<Intent> intents = new ArrayList<>();
            // The app name is formatted into the chooser title string and sent as the share title.
            String title = String.format(backupManager.context.getString(R.string.backup_export_chooser_title), backupManager.context.getString(R.string.app_name));
            PackageManager packageManager = backupManager.context.getPackageManager();

            try
            {
                // getUriForFile throws when the backup file is outside the paths configured for
                // this authority; the catch below then logs it and no send intent is added.
                Uri file = FileProvider.getUriForFile(backupManager.context, "com.example.teatime.fileprovider", backupManager.backupFile);
                if (file != null)
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TITLE, title);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, file);
                    sendIntent.setType("file/tt_backup");
                    // Without this flag the receiving app could not read the content URI.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The intent is added only if some activity can handle it, so the list never
                    // holds an intent that cannot start.
                    if (sendIntent.resolveActivity(packageManager) != null)
                    {
                        intents.add(sendIntent);
                    }
                }
            }
            catch (Exception e)
            {
                android.util.Log.e("getExportActions", "The selected file can't be sent: " + backupManager.backupFile.toString());
                e.printStackTrace();
            }

            // ACTION_CREATE_DOCUMENT exists only from API 19 (KitKat), so older devices can offer
            // only the send intent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
                try
                {
                    Intent createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT, null);
                    createDocumentIntent.setType("*/*");
                    createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The suggested name for the saved file, which the user can change in the
                    // document picker.
                    createDocumentIntent.putExtra(Intent.EXTRA_TITLE, "tea_time_data.tt_backup");
                    if (packageManager.resolveActivity(createDocumentIntent, 0) != null)
                    {
                        intents.add(createDocumentIntent);
                    }
                }
                catch (Exception e)
                {
                    android.util.Log.e("getExportActions", "The selected file can't be created: " + backupManager.backupFile.toString());
                    e.printStackTrace();
                }
            }

            Intent[] exportIntents = intents.toArray(new Intent[0]);
            // Neither intent resolved, so there is nothing to share and an error is reported
            // below.
            if (exportIntents.length == 0)
            {
                result = BackupManager.BackupResult.NoReceiverPackageFound;
            }
            else if (exportIntents.length == 1)
            {
                // With exactly one intent, no choice is asked; that intent could be either the
                // send or the create-document intent.
                result = backupManager.shareBackup(exportIntents[0], fragment);
            }
            else
            {
                // Both intents resolved, so index 0 holds the send intent and index 1 the
                // create-document intent, matching the indexes the button listeners use.
                AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext());
                String exportTitle = host.getString(R.string.pref_title_export);
                String exportMsg = String.format(host.getString(R.string.backup_export_ask_how), host.getString(R.string.app_name));
                String askSend = host.getString(R.string.backup_export_action_send);
                String askSave = host.getString(R.string.backup_export_action_save);

                builder.setTitle(exportTitle);
                builder.setMessage(exportMsg);

                // one dialog button per export intent
                builder.setPositiveButton(askSend, new ExportSendListener(chooserState, exportIntents));
                builder.setNegativeButton(askSave, new ExportSaveListener(chooserState, exportIntents));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        // This covers a failed backup, no receiver, or a failed direct share; on the dialog path
        // the result is still NoError here, and the buttons report their own errors.
        if (result != successfulResult)
        {
            host.showBackupError(result, true);
        }

        // True marks the preference click as handled.
        return true;
    }
}
