/*
 * Copies the tea database into a compressed backup file in the app's cache folder, checks a
 * candidate import file, and hands the backup to another app through an intent. The static copy
 * helpers call one another in a chain. copyFileToPath opens the source file and passes it to
 * copyStreamToPath, which opens the destination file. copyStream then writes or checks the fixed
 * header according to CopyDirection and calls pipe to move the bytes. Failures come back as
 * BackupResult values instead of exceptions. The instance methods work on the folder and file set
 * by the constructor; the import file lives in that same folder.
 */
package app.backup;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.data.CorruptionHandler;
import app.data.Tea;
import app.data.TeaDatabase;

import com.beldanex.teatime.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BackupManager
{
    // Folders
    public final Context context;
    /**
     * Cache subfolder holding both the outgoing backup and the import file; backupDatabase refuses
     * to run if it no longer exists.
     */
    public final File backupDir;

    // Files
    public final File backupFile;

    // Backup
    private static final String backupHeader = "MIK_TeaTime_Backup_V0001";

    // region inner types

    public enum BackupResult
    {
        /**
         * Returned on success; the other values are grouped by the stage that failed.
         */
        NoError,

        // General backup
        BackupPathDoesNotExist,
        BackupFileDoesNotExist,

        // Sharing backup
        NoReceiverPackageFound,
        SharingBackupFileFailed,

        // Importing backup
        NoProvidingPackageFound,
        NoFileProvidedByPackage,
        ReadingProvidedFileFailed,
        ImportedFileIsNotValid,

        // File copy
        CopyFile_SourceDoesNotExist,
        CopyFile_WritingAtDestinationNotAllowed,
        CopyFile_Failed
    }

    /**
     * Destination means the output is a backup being written: header first, then gzip data. Source
     * means the input is a backup being read: header checked, then gunzipped. None copies bytes
     * unchanged.
     */
    public enum CopyDirection
    {
        None,
        Source,
        Destination
    }

    // endregion

    // region constructor

    public BackupManager(Context context)
    {
        // Kept for the database path, string resources and the package manager used when sharing.
        this.context = context;

        // Create folders
        ContextWrapper cw = new ContextWrapper(this.context);
        // The result of mkdirs is not checked here; backupDatabase checks that the folder exists
        // before copying.
        backupDir = new File(cw.getCacheDir(), "backup");
        if (!backupDir.exists())
            backupDir.mkdirs();

        // Create files
        backupFile = new File(backupDir, "tea_time_data.tt_backup");
    }

    // endregion

    // region public utils

    public static BackupResult copyStream(InputStream inputStream, OutputStream outputStream, CopyDirection copyDirection)
    {
        // In the Destination case the header is written to the raw stream before the gzip wrapper,
        // so a backup is an uncompressed header followed by gzip data. The Source case reads the
        // file in the same layout.
        try
        {
            // Encode/decode output
            if (copyDirection == CopyDirection.Destination)
            {
                // Write header for verification
                outputStream.write(backupHeader.getBytes("UTF-8"));

                // Stream and encode content
                outputStream = new GZIPOutputStream(outputStream);
            }
            else if (copyDirection == CopyDirection.Source)
            {
                // Sized by the header's character count, which equals its UTF-8 byte count because
                // every character in it is a single byte.
                byte[] headerBytes = new byte[backupHeader.length()];

                // Read the header
                int headerRead = inputStream.read(headerBytes);
                // The whole header must arrive in this one read; fewer bytes, including an empty
                // file returning -1, mark the file as invalid.
                if (headerRead != headerBytes.length)
                    return BackupResult.ImportedFileIsNotValid;

                // Verify the header is as expected
                String header = new String(headerBytes, "UTF-8");
                // Any other first bytes, for example a plain database file with no header, are
                // rejected before gzip decoding is attempted.
                if (!backupHeader.equals(header))
                    return BackupResult.ImportedFileIsNotValid;

                // Stream and decode content
                inputStream = new GZIPInputStream(inputStream);
            }

            // For Destination, pipe's close of the GZIPOutputStream is what writes the gzip
            // trailer, so the backup is only complete once pipe returns NoError.
            return pipe(inputStream, outputStream);
        }
        catch (Exception e)
        {
            // Covers I/O errors and a GZIPInputStream constructor that finds no valid gzip header
            // after the text header.
            e.printStackTrace();
            return BackupResult.CopyFile_Failed;
        }
        finally
        {
            // Closes the streams that a rejected header or a failed copy left open. Closing them
            // again after pipe has closed them does nothing.
            try { inputStream.close(); } catch (Exception e) { }
            try { outputStream.close(); } catch (Exception e) { }
        }
    }

    /**
     * Overwrites an existing destination file, because FileOutputStream truncates it. A path with
     * no parent makes getParent return null, and the resulting exception is returned as
     * CopyFile_Failed.
     */
    public static BackupResult copyStreamToPath(InputStream inputStream, String destinationPath, CopyDirection copyDirection)
    {
        try
        {
            // Setup destination target
            File destinationFile = new File(destinationPath);

            // Check write permissions
            File destinationParentDir = new File(destinationFile.getParent());
            // The parent folder must be writable even if the file already exists.
            if (!destinationParentDir.canWrite())
            {
                Log.e("copy file", "cannot write in path: " + destinationParentDir.toString());
                return BackupResult.CopyFile_WritingAtDestinationNotAllowed;
            }

            // Create file if needed
            if (!destinationFile.exists())
            {
                // createNewFile returns false when the file cannot be created.
                if (!destinationFile.createNewFile())
                {
                    Log.e("copy file", "cannot create file: " + destinationFile.toString());
                    return BackupResult.CopyFile_WritingAtDestinationNotAllowed;
                }
            }

            // Setup source/destination streams
            FileOutputStream outputStream = new FileOutputStream(destinationFile);

            // copyStream closes both streams, including the input stream the caller passed in.
            return copyStream(inputStream, outputStream, copyDirection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return BackupResult.CopyFile_Failed;
        }
    }

    /**
     * The caller's output stream is closed by copyStream once copying ends.
     */
    public static BackupResult copyFileToStream(String sourcePath, OutputStream outputStream, CopyDirection copyDirection)
    {
        try
        {
            // Check source
            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists())
            {
                Log.e("copy file", "source not found: " + sourceFile.toString());
                return BackupResult.CopyFile_SourceDoesNotExist;
            }

            // Setup source/destination streams
            FileInputStream inputStream = new FileInputStream(sourceFile);

            return copyStream(inputStream, outputStream, copyDirection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return BackupResult.CopyFile_Failed;
        }
    }

    /**
     * File-to-file copy; for example backupDatabase uses it with Destination to turn the database
     * file into a backup.
     */
    public static BackupResult copyFileToPath(String sourcePath, String destinationPath, CopyDirection copyDirection)
    {
        try
        {
            // Check source
            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists())
            {
                Log.e("copy file", "source not found: " + sourceFile.toString());
                return BackupResult.CopyFile_SourceDoesNotExist;
            }

            FileInputStream inputStream = new FileInputStream(sourceFile);

            return copyStreamToPath(inputStream, destinationPath, copyDirection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return BackupResult.CopyFile_Failed;
        }
    }

    /**
     * Copies in 512-byte chunks until read reports end of stream. Both streams are closed only
     * when the copy succeeds; copyStream closes them otherwise.
     */
    public static BackupResult pipe(InputStream inputStream, OutputStream outputStream)
    {
        // Copy all bytes
        try
        {
            final byte[] buffer = new byte[512];

            int read;
            // A read of 0 or -1 ends the loop; each chunk writes only the bytes actually read.
            while ((read = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, read);
            }

            // Closing the output here also finishes a gzip wrapper placed around it by copyStream.
            inputStream.close();
            outputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return BackupResult.CopyFile_Failed;
        }

        return BackupResult.NoError;
    }

    // endregion

    // region public methods

    public final BackupResult backupDatabase()
    {
        // The database file is not checked here; if it is missing, copyFileToPath returns
        // CopyFile_SourceDoesNotExist.
        ContextWrapper cw = new ContextWrapper(context);

        // Create and check destination
        File source = cw.getDatabasePath("DB_TEA");

        // Check if path exists
        if (!backupDir.exists())
            return BackupResult.BackupPathDoesNotExist;

        // Copy
        return copyFileToPath(source.toString(), backupFile.toString(), CopyDirection.Destination);
    }

    /**
     * Removes the import file and its SQLite journal; the result reports only whether the main
     * file was deleted, so it is false when no import file exists.
     */
    public final boolean deleteImportFile()
    {
        // Delete journal (if available)
        File journalForDeletion = new File(backupDir, "tea_time_data_import.tt_backup" + "-journal");
        // The journal may not exist, so its delete result is ignored.
        journalForDeletion.delete();

        // Delete main file
        File fileForDeletion = new File(backupDir, "tea_time_data_import.tt_backup");
        return fileForDeletion.delete();
    }

    /**
     * Opens the import file as a tea database and queries both tables. The file counts as valid
     * only if nothing throws and the corruption handler never fired.
     */
    public final BackupResult verifyImportFile()
    {
        File importFile = new File(backupDir, "tea_time_data_import.tt_backup");
        String importPath = importFile.toString();

        boolean isValid = false;
        SQLiteOpenHelper helper = null;
        try
        {
            // Set by the handler when the opened database is corrupted
            boolean[] corrupted = {false};
            // A one-element array lets the handler set a flag that this method can read after the
            // queries.
            CorruptionHandler corruptionHandler = new CorruptionHandler(corrupted);
            helper = new TeaDatabase.TeaDbHelper(context, importPath, corruptionHandler);
            SQLiteDatabase database = helper.getWritableDatabase();

            // Read both tables to make sure the file is a readable tea database
            Cursor cursor = database.query("TEA", Tea.TeaColumns.columns, null, null, null, null, "name ASC");
            // getCount makes the cursor actually run the query over the rows, so unreadable table
            // data shows up as an exception here.
            cursor.getCount();
            cursor.close();
            cursor = database.query("TEA_STATISTICS", Tea.StatisticsColumns.columns, null, null, null, null, "start_time DESC");
            cursor.getCount();
            cursor.close();

            try
            {
                helper.close();
            }
            catch (Exception e)
            {
            }

            // Reached only when opening and both queries succeeded; a corruption report still
            // makes the file invalid.
            isValid = !corrupted[0];
        }
        catch (Exception e)
        {
            // A file that fails to read doesn't keep its database open.
            if (helper != null)
                helper.close();
        }

        if (!isValid)
            return BackupResult.ImportedFileIsNotValid;

        return BackupResult.NoError;
    }

    // endregion

    // region public actions

    public BackupResult shareBackup(Intent sharingIntent, Fragment fragment)
    {
        // Check if backup is available
        if (backupFile == null)
            return BackupResult.BackupFileDoesNotExist;

        // Perform intent with backup file
        if (sharingIntent != null)
        {
            // Create title
            final String title = String.format(this.context.getString(R.string.backup_export_chooser_title),
                    this.context.getString(R.string.app_name));

            try
            {
                // Verify there is at least one receiving package installed that can handle the intent
                if (sharingIntent.resolveActivity(this.context.getPackageManager()) == null)
                    return BackupResult.NoReceiverPackageFound;

                // Send the intent
                int requestCode = 6;
                // Separate request codes tell a create-document request apart from a plain share
                // in the result the fragment receives.
                if (Intent.ACTION_CREATE_DOCUMENT.equals(sharingIntent.getAction()))
                    requestCode = 7;

                // Always wrapped in a chooser whose title is built from the app name.
                fragment.startActivityForResult(Intent.createChooser(sharingIntent, title), requestCode);

                // NoError only means the chooser was started, not that the file was delivered.
                return BackupResult.NoError;
            }
            catch (Exception e)
            {
                Log.e("performExportIntent", "Start of activity failed: " + e);
                e.printStackTrace();
                return BackupResult.SharingBackupFileFailed;
            }
        }

        // Reached only when no intent was given.
        return BackupResult.SharingBackupFileFailed;
    }

    // endregion
}
