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

/**
 * Exports a fresh database backup. With no receiver it reports an error, with one it shares
 * directly, and with two it lets the user choose send or save.
 */
public class ExportPreferenceListener implements Preference.OnPreferenceClickListener
{
    public final BackupManager backupManager;
    public final SettingsFragment host;
    public final Fragment fragment;

    /**
     * Gives the dialog button listeners access to this listener.
     */
    public static class ExportChooserState
    {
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

        BackupManager backupManager = this.backupManager;
        Fragment pcfp = this.fragment;
        ExportChooserState ecs = new ExportChooserState(this);
        // The backup runs first. If it fails, no intents are built and the error is shown at the
        // end.
        BackupManager.BackupResult result = backupManager.backupDatabase();

        if (result == successfulResult)
        {
            // The send intent must go in before the create-document intent, because the dialog
            // listeners read fixed indices 0 and 1.
            List<Intent> intents = new ArrayList<>();
            String title = String.format(backupManager.context.getString(R.string.backup_export_chooser_title), backupManager.context.getString(R.string.app_name));
            PackageManager packageManager = backupManager.context.getPackageManager();

            try
            {
                // The authority must match the app's declared file provider. Otherwise
                // getUriForFile throws, and only the send option is lost.
                Uri file = FileProvider.getUriForFile(backupManager.context, "com.example.teatime.fileprovider", backupManager.backupFile);
                if (file != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction(Intent.ACTION_SEND);
                    intent1.putExtra(Intent.EXTRA_TITLE, title);
                    intent1.putExtra(Intent.EXTRA_STREAM, file);
                    intent1.setType("file/tt_backup");
                    // Lets the receiving app read the content URI for this one share.
                    intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Added only if some app handles it, so the count below reflects real choices.
                    if (intent1.resolveActivity(packageManager) != null)
                    {
                        intents.add(intent1);
                    }
                }
            }
            catch (Exception e)
            {
                android.util.Log.e("getExportActions", "The selected file can't be sent: " + backupManager.backupFile.toString());
                e.printStackTrace();
            }

            // ACTION_CREATE_DOCUMENT is only available from KitKat on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
                try
                {
                    Intent intent2 = new Intent(Intent.ACTION_CREATE_DOCUMENT, null);
                    intent2.setType("*/*");
                    intent2.addCategory(Intent.CATEGORY_OPENABLE);
                    intent2.putExtra(Intent.EXTRA_TITLE, "tea_time_data.tt_backup");
                    if (packageManager.resolveActivity(intent2, 0) != null)
                    {
                        intents.add(intent2);
                    }
                }
                catch (Exception e)
                {
                    android.util.Log.e("getExportActions", "The selected file can't be created: " + backupManager.backupFile.toString());
                    e.printStackTrace();
                }
            }

            Intent[] intentsA = intents.toArray(new Intent[0]);
            if (intentsA.length == 0)
            {
                result = BackupManager.BackupResult.NoReceiverPackageFound;
            }
            else if (intentsA.length == 1)
            {
                result = backupManager.shareBackup(intentsA[0], pcfp);
            }
            else
            {
                // The result stays NoError while the dialog is shown. A failure from the chosen
                // button is reported by that button's listener.
                AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext());
                String exportTitle = host.getString(R.string.pref_title_export);
                String exportMsg = String.format(host.getString(R.string.backup_export_ask_how), host.getString(R.string.app_name));
                String askSend = host.getString(R.string.backup_export_action_send);
                String askSave = host.getString(R.string.backup_export_action_save);

                builder.setTitle(exportTitle);
                builder.setMessage(exportMsg);

                // one dialog button per export intent
                builder.setPositiveButton(askSend, new ExportSendListener(ecs, intentsA));
                builder.setNegativeButton(askSave, new ExportSaveListener(ecs, intentsA));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        // Covers a failed backup, no receiver, and a failed direct share.
        if (result != successfulResult)
        {
            host.showBackupError(result, true);
        }

        return true;
    }
}
