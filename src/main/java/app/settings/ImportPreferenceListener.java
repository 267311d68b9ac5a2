package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.backup.BackupManager;

import com.beldanex.teatime.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a chooser of file pickers for a backup to import. The picked file comes back in the
 * fragment's activity result under request code 5.
 */
public class ImportPreferenceListener implements Preference.OnPreferenceClickListener
{
    private final SettingsFragment host;
    private final Fragment fragment;

    public ImportPreferenceListener(SettingsFragment host, Fragment fragment)
    {
        this.host = host;
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        final BackupManager.BackupResult successfulResult = BackupManager.BackupResult.NoError;

        Context context = host.getContext();
        android.content.ContextWrapper contextThief = new android.content.ContextWrapper(context);

        // prepare temp-name file for import from foreign folders
        File tempFolder = new File(contextThief.getCacheDir(), "backup");
        if (!tempFolder.exists())
        {
            tempFolder.mkdirs();
        }
        File tempFile = new File(tempFolder, "tea_time_data.tt_backup");
        Fragment pcfp = this.fragment;
        // Starts as an error, so every path that does not launch the chooser reports
        // NoProvidingPackageFound.
        BackupManager.BackupResult result = BackupManager.BackupResult.NoProvidingPackageFound;

        {
            PackageManager packageManager = context.getPackageManager();
            List<Intent> targetedFileShareIntents = new ArrayList<>();

            // Each picker action is added only if some app resolves it, since devices offer
            // different ones.
            Intent intent = new Intent("android.intent.action.PICK", null);
            if (intent.resolveActivity(packageManager) != null)
            {
                targetedFileShareIntents.add(intent);
            }
            Intent intent2 = new Intent("android.intent.action.GET_CONTENT", null);
            intent2.setType("*/*");
            intent2.addCategory(Intent.CATEGORY_OPENABLE);
            if (intent2.resolveActivity(packageManager) != null)
            {
                targetedFileShareIntents.add(intent2);
            }
            Intent intent3 = new Intent("org.openintents.action.PICK_FILE", null);
            intent3.addCategory(Intent.CATEGORY_OPENABLE);
            intent3.setType("*/*");
            if (intent3.resolveActivity(packageManager) != null)
            {
                targetedFileShareIntents.add(intent3);
            }
            Intent intent4 = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            intent4.putExtra("CONTENT_TYPE", "*/*");
            intent4.addCategory(Intent.CATEGORY_DEFAULT);
            intent4.setType("*/*");
            if (intent4.resolveActivity(packageManager) != null)
            {
                targetedFileShareIntents.add(intent4);
            }

            if (targetedFileShareIntents.size() != 0)
            {
                String title = String.format(context.getString(R.string.backup_import_chooser_title), context.getString(R.string.app_name));
                // The first resolvable intent becomes the chooser's main target, and the rest are
                // passed as extra initial intents.
                Intent firstIntent = targetedFileShareIntents.remove(0);
                Intent chooserIntent = Intent.createChooser(firstIntent, title);
                if (targetedFileShareIntents.size() > 0)
                {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedFileShareIntents.toArray(new Intent[0]));
                }

                if (chooserIntent.resolveActivity(packageManager) != null)
                {
                    // If startActivityForResult throws, result stays an error and is shown below.
                    try
                    {
                        // request code of the data import
                        pcfp.startActivityForResult(chooserIntent, 5);
                        // This only means the picker was launched. The import itself happens when
                        // the result arrives.
                        result = successfulResult;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (result != successfulResult)
        {
            host.showBackupError(result, false);
        }

        return true;
    }
}
