/*
 * Import preference handler that collects every file-picking intent the device can resolve, wraps
 * them in a single chooser and starts it for a result from the given fragment, so the picked file
 * is delivered to that fragment's onActivityResult with request code 5. The result starts as
 * NoProvidingPackageFound and becomes NoError only once the chooser has started. If no picker
 * resolves, or starting the chooser throws, that error is shown through showBackupError.
 */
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
        android.content.ContextWrapper contextWrapper = new android.content.ContextWrapper(context);

        // prepare temp-name file for import from foreign folders
        File tempFolder = new File(contextWrapper.getCacheDir(), "backup");
        // mkdirs also creates missing parent folders; its return value is not checked.
        if (!tempFolder.exists())
        {
            tempFolder.mkdirs();
        }
        File tempFile = new File(tempFolder, "tea_time_data.tt_backup");
        // Stays an error unless the chooser is actually started below.
        BackupManager.BackupResult result = BackupManager.BackupResult.NoProvidingPackageFound;

        {
            PackageManager packageManager = context.getPackageManager();
            List<Intent> targetedFileShareIntents = new ArrayList<>();

            // A generic pick request with no data or type; it is kept only if some activity can
            // handle it.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
            if (pickIntent.resolveActivity(packageManager) != null)
            {
                targetedFileShareIntents.add(pickIntent);
            }
            // CATEGORY_OPENABLE limits results to providers whose content can be opened as a
            // stream.
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
            getContentIntent.setType("*/*");
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            if (getContentIntent.resolveActivity(packageManager) != null)
            {
                targetedFileShareIntents.add(getContentIntent);
            }
            // A custom pick-file action from file manager apps, added only when one is installed.
            Intent pickFileIntent = new Intent("org.openintents.action.PICK_FILE", null);
            pickFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickFileIntent.setType("*/*");
            if (pickFileIntent.resolveActivity(packageManager) != null)
            {
                targetedFileShareIntents.add(pickFileIntent);
            }
            // A vendor file picker action that reads its type from a CONTENT_TYPE extra as well as
            // from the intent type.
            Intent myFilesPickIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            myFilesPickIntent.putExtra("CONTENT_TYPE", "*/*");
            myFilesPickIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myFilesPickIntent.setType("*/*");
            if (myFilesPickIntent.resolveActivity(packageManager) != null)
            {
                targetedFileShareIntents.add(myFilesPickIntent);
            }

            // The first resolvable intent becomes the chooser's main target and the rest go into
            // EXTRA_INITIAL_INTENTS; for example, if only PICK and GET_CONTENT resolve, PICK is
            // the target and GET_CONTENT is the one extra entry.
            if (targetedFileShareIntents.size() != 0)
            {
                String title = String.format(context.getString(R.string.backup_import_chooser_title), context.getString(R.string.app_name));
                Intent firstIntent = targetedFileShareIntents.remove(0);
                Intent chooserIntent = Intent.createChooser(firstIntent, title);
                if (targetedFileShareIntents.size() > 0)
                {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedFileShareIntents.toArray(new Intent[0]));
                }

                // The chooser is started only if something can handle it.
                if (chooserIntent.resolveActivity(packageManager) != null)
                {
                    try
                    {
                        // request code of the data import
                        fragment.startActivityForResult(chooserIntent, 5);
                        result = successfulResult;
                    }
                    catch (Exception e)
                    {
                        // A failed start leaves the result at NoProvidingPackageFound, so the
                        // error dialog follows.
                        e.printStackTrace();
                    }
                }
            }
        }

        if (result != successfulResult)
        {
            host.showBackupError(result, false);
        }

        // True marks the preference click as handled.
        return true;
    }
}
