/*
 * Builds the settings screen from R.xml.preferences and wires each entry to a small listener class
 * that calls back into this fragment's public helpers for summaries, warnings and system screens.
 * The static summaryChangeListener is shared: applyStoredSummary installs it, and other listeners
 * call it before doing their own work. The host must implement ScreenCallbacks, which gets the
 * title on attach and resume. onResume re-reads the stored ringtone to toggle dependent settings
 * and warn about a doubled sound, while onActivityResult finishes backup export (request 7) and
 * import (request 5).
 */
package app.settings;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.editor.listeners.RingtonePreferenceFragment;
import app.backup.BackupManager;
import com.beldanex.teatime.R;
import com.beldanex.teatime.RingtonePreference;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsFragment extends PreferenceFragmentCompat {
  /**
   * Keeps no fields, so this single static instance serves every preference and can be called from
   * the listener classes without a fragment.
   */
  public static Preference.OnPreferenceChangeListener summaryChangeListener = new SummaryChangeListener();

  // region activity interface
  public ScreenCallbacks callbacks;
  // endregion activity interface

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Attaching to a host that is not a ScreenCallbacks throws, so callbacks stays set for the
    // whole attached lifetime until onDetach clears it.
    if (context instanceof ScreenCallbacks) {
      callbacks = (ScreenCallbacks) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement FragmentInteractionListener");
    }

    if (callbacks != null)
      callbacks.setTitle(getString(R.string.title_activity_tea_time_settings));
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Must run before any findPreference call; each key looked up below has to exist in this XML
    // or the chained call fails on null.
    addPreferencesFromResource(R.xml.preferences);

    Preference ringtonePref = findPreference(getString(R.string.pref_key_ringtone));
    // applyStoredSummary installs the shared summary listener, so the ringtone listener set next
    // replaces it; ListPreferenceChangeListener therefore calls the summary listener itself.
    applyStoredSummary(ringtonePref);
    ringtonePref.setOnPreferenceChangeListener(new ListPreferenceChangeListener(this));
    applyStoredSummary(findPreference(getString(R.string.pref_key_alarm_sound_duration)));
    applyStoredSummary(findPreference(getString(R.string.pref_key_flash_when_ready)));
    applyStoredSummary(findPreference(getString(R.string.pref_key_default_tea_name)));
    Preference dayNightPref = findPreference(getString(R.string.pref_key_day_night));
    // Same order as the ringtone: the restart listener replaces the summary listener and calls it
    // itself on Android N and later.
    applyStoredSummary(dayNightPref);
    dayNightPref.setOnPreferenceChangeListener(new RestartOnChangeListener(this));

    // The screen activation summary also tells what the keep-screen-on checkbox does with it.
    ListPreference screenPref = findPreference(getString(R.string.pref_key_activate_screen_notification));
    CheckBoxPreference keepScreenOnPref = findPreference(getString(R.string.pref_key_keep_screen_on));
    // Not passed through applyStoredSummary; the initial summary combines the list value with the
    // checkbox state, e.g. value "0" with the box checked ends in the inactive-display-off text.
    screenPref.setSummary(buildScreenNotificationSummary(screenPref.getValue(), keepScreenOnPref.isChecked()));
    // Each listener reads the other preference's current state, because a change listener runs
    // before its own preference takes the new value.
    screenPref.setOnPreferenceChangeListener(new CheckBoxSummaryListener(this, keepScreenOnPref));
    keepScreenOnPref.setOnPreferenceChangeListener(new ListSummaryListener(this, screenPref));

    // Both the alarm-volume checkbox and the silent-warning entry show the same snackbar when the
    // chosen stream's volume is zero.
    findPreference(getString(R.string.pref_key_ringtone_alarm_volume)).setOnPreferenceClickListener(new SilentWarningPreferenceListener(this));
    findPreference(getString(R.string.pref_key_silent_warning)).setOnPreferenceClickListener(new SilentWarningClickListener(this));
    findPreference(getString(R.string.pref_key_sound_settings)).setOnPreferenceClickListener(new SoundSettingsClickListener(this));
    findPreference(getString(R.string.pref_key_notification_settings)).setOnPreferenceClickListener(new NotificationSettingsPrefListener(this));
    findPreference(getString(R.string.pref_key_battery_optimization)).setOnPreferenceClickListener(new BatteryOptimizationPrefListener(this));
    findPreference(getString(R.string.pref_key_share)).setOnPreferenceClickListener(new SharePrefListener(this));
    findPreference(getString(R.string.pref_key_transfer_info)).setOnPreferenceClickListener(new TransferInfoPreferenceListener(this));
    findPreference(getString(R.string.pref_key_export)).setOnPreferenceClickListener(new ExportPreferenceListener(this, new BackupManager(getContext()), this));
    findPreference(getString(R.string.pref_key_import)).setOnPreferenceClickListener(new ImportPreferenceListener(this, this));
  }

  @Override
  public void onDetach() {
    super.onDetach();
    callbacks = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (callbacks != null)
      callbacks.setTitle(getString(R.string.title_activity_tea_time_settings));

    // Runs on every resume, so dependents and the sound warning follow the stored ringtone even
    // when it or the device sounds changed while another screen was shown.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    String defaultRingtone = RingtonePreference.getDefaultValue(getContext());

    String newValue = sharedPreferences.getString(getString(R.string.pref_key_ringtone), defaultRingtone);
    updateRingtoneDependents(newValue);
    updateSoundConflictWarning(newValue);
  }

  @Override
  // Required to display the dialog for RingtonePreference.
  public void onDisplayPreferenceDialog(Preference preference) {
    // Only a RingtonePreference gets the custom dialog; it receives the preference key under "key"
    // and this fragment as target, and any other type falls back to the default dialog.
    RingtonePreferenceFragment dialogFragment = null;

    if (preference instanceof RingtonePreference) {
      String key = preference.getKey();
      dialogFragment = new RingtonePreferenceFragment();
      Bundle arguments = new Bundle(1);
      arguments.putString("key", key);
      dialogFragment.setArguments(arguments);
    }

    if (dialogFragment != null) {
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.show(this.getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
    } else {
      super.onDisplayPreferenceDialog(preference);
    }
  }

  public final boolean isAlarmVolumeSilent() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

    // The alarm-volume setting defaults to true, picking STREAM_ALARM; when false,
    // STREAM_NOTIFICATION is read instead. Example: setting off and notification volume 0 gives
    // true.
    boolean useAlarmVolume = sharedPref.getBoolean(getString(R.string.pref_key_ringtone_alarm_volume), true);
    AudioManager manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

    // Without an AudioManager the volume counts as not silent, so no warning appears.
    if (manager == null)
      return false;

    int volumeStreamSelection = useAlarmVolume ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION;
    int volume = manager.getStreamVolume(volumeStreamSelection);

    // Negative volumes are treated as silent.
    return volume <= 0;
  }

  public final boolean supportsBatteryExemption() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public final void updateSoundConflictWarning(String ringtoneValue) {
    // A null or empty ringtone counts as no in-app sound, which rules out a conflict.
    boolean ringtoneValueWasEmpty = ringtoneValue == null || ringtoneValue.length() == 0;

    boolean channelHasSound = false;

    // Notification channels exist from Android O; on older versions channelHasSound stays false
    // and no warning is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        NotificationChannel notificationChannel = manager.getNotificationChannel("TeaTimeChannelReady_V2");
        if (notificationChannel != null) {
          Uri notificationSound = notificationChannel.getSound();
          // A channel sound counts only when it is non-null, not Uri.EMPTY and not an empty
          // string.
          channelHasSound = !(notificationSound == null || notificationSound == Uri.EMPTY || notificationSound.toString().isEmpty());
        }
      }
    }

    // User set notification sound in app and device.
    // So we have two sounds and should be prudent.
    if (channelHasSound && !ringtoneValueWasEmpty && !isAlarmVolumeSilent()) {
      // The fragment's view must exist here, since Snackbar.make needs a view to attach to.
      Snackbar.make(
          this.getView(),
          getString(R.string.toast_multiple_sounds_defined),
          5000)
          .show();
    }
  }

  public final void updateRingtoneDependents(String newValue) {
    // Enabled exactly when a ringtone is set; e.g. an empty value disables both the volume and the
    // duration entries.
    boolean enabled = newValue != null && newValue.length() != 0;

    // Volume and duration only matter when a ringtone is set.
    Preference volumeSetting = findPreference(getString(R.string.pref_key_ringtone_alarm_volume));
    if (volumeSetting.isEnabled() != enabled) {
      volumeSetting.setEnabled(enabled);
    }
    Preference alarmDurationSetting = findPreference(getString(R.string.pref_key_alarm_sound_duration));
    if (alarmDurationSetting.isEnabled() != enabled) {
      alarmDurationSetting.setEnabled(enabled);
    }
  }

  /**
   * Installs the shared summary listener and runs it once with the stored value, read as a string
   * with "" as default, so the summary is right before any change. The key must hold a string,
   * since getString throws ClassCastException for other types.
   */
  public static void applyStoredSummary(Preference pref) {
    pref.setOnPreferenceChangeListener(summaryChangeListener);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
    String preferenceValue = prefs.getString(pref.getKey(), "");
    summaryChangeListener.onPreferenceChange(pref, preferenceValue);
  }

  public static void showSilentWarning(SettingsFragment settings) {
    // Does nothing unless isAlarmVolumeSilent reports a zero or negative volume for the chosen
    // stream.
    boolean silentVolume = settings.isAlarmVolumeSilent();
    if (!silentVolume)
      return;

    Snackbar silentStreamSnackbar = Snackbar.make(
        settings.getView(),
        settings.getString(R.string.toast_silent),
        5000);

    silentStreamSnackbar.show();
  }

  public static void requestBatteryExemption(SettingsFragment fragment) {
    if (!fragment.supportsBatteryExemption())
      return;

    // Opens the system list of battery optimization settings rather than a per-app request; the
    // version check keeps it from running below API 23.
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    fragment.startActivity(intent);
  }

  /**
   * Returns the visible entry label for a screen activation value. The value must be one of the
   * list's entry values, since findIndexOfValue gives -1 otherwise and the array lookup fails.
   */
  public final String getScreenNotificationSummary(String stringValue) {
    ListPreference listPreference = findPreference(getString(R.string.pref_key_activate_screen_notification));
    int prefIndex = listPreference.findIndexOfValue(stringValue);
    return listPreference.getEntries()[prefIndex].toString();
  }

  /**
   * Appends a blank line and an explanation to the entry label: "0" picks an inactive text, "-1"
   * an active text without duration, and any other value a duration text formatted with its label,
   * each in a display-off variant when displayIsOff is true. Example: "-1" with displayIsOff false
   * yields the label, two CRLFs and toast_active_display.
   */
  public final String buildScreenNotificationSummary(String newValue, boolean displayIsOff) {
    String summary = getScreenNotificationSummary(newValue) + "\r\n\r\n";

    if (displayIsOff)
      if (newValue.equals("0"))
        summary += getString(R.string.toast_inactive_display_off);
      else if (!newValue.equals("-1"))
        summary += String.format(getString(R.string.toast_active_duration_display_off), getScreenNotificationSummary(newValue));
      else
        summary += getString(R.string.toast_active_display_off);
    else if (newValue.equals("0"))
      summary += getString(R.string.toast_inactive_display);
    else if (!newValue.equals("-1"))
      summary += String.format(getString(R.string.toast_active_duration_display), getScreenNotificationSummary(newValue));
    else
      summary += getString(R.string.toast_active_display);

    return summary;
  }

  public final void showBackupError(BackupManager.BackupResult error, boolean forExport) {
    // NoError shows nothing; every other result opens a dialog, even when no message matches.
    if (error == BackupManager.BackupResult.NoError)
      return;

    final String details;
    // Cases go by ordinal, so the messages depend on the declaration order of BackupResult's
    // constants; reordering them changes which text appears. Ordinals 9 to 11 share one message
    // and unknown ones give an empty message.
    switch (error.ordinal()) {
      case 1:
        details = getString(R.string.backup_path_not_found_message);
        break;
      case 2:
        details = getString(R.string.backup_file_not_found_message);
        break;
      case 3:
        details = getString(R.string.backup_no_app_to_save_file_message);
        break;
      case 4:
        details = getString(R.string.backup_saving_failed_message);
        break;
      case 5:
        details = getString(R.string.backup_no_app_to_provide_file_message);
        break;
      case 6:
        details = getString(R.string.backup_no_file_provided_message);
        break;
      case 7:
        details = getString(R.string.backup_reading_provided_file_failed_message);
        break;
      case 8:
        details = String.format(getString(R.string.backup_import_not_valid_message), getString(R.string.app_name));
        break;
      case 9:
      case 10:
      case 11:
        details = getString(R.string.backup_copying_file_failed_message);
        break;
      default:
        details = "";
        break;
    }

    // forExport only picks the caption; the message comes from the result alone.
    String caption = getString(forExport
      ? R.string.backup_export_failed_caption
      : R.string.backup_import_failed_caption);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
    dialogBuilder.setTitle(caption);
    dialogBuilder.setMessage(details);
    dialogBuilder.setPositiveButton(R.string.ok, null);
    dialogBuilder.create().show();
  }

  /**
   * Shared summary updater: ringtone values are first resolved through
   * RingtonePreference.resolveSavedValue, list values show their entry label, and anything else
   * shows its string form. Always returns true so the new value is saved.
   */
  private static class SummaryChangeListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
      String stringValue = value.toString();
      Log.d("SettingsF.onPrefChange", "stringValue = " + stringValue);
      if (preference instanceof RingtonePreference) {
        stringValue = RingtonePreference.resolveSavedValue(preference.getContext(), stringValue);
        Log.d("SettingsF.onPrefChange", "stringValue of ringtone changed = " + stringValue);
      }

      if (preference instanceof ListPreference) {
        // For list preferences, look up the correct display value in
        // the preference's 'entries' list.
        ListPreference listPreference = (ListPreference) preference;
        int prefIndex = listPreference.findIndexOfValue(stringValue);
        // A value missing from the list (index -1) clears the summary instead of failing.
        preference.setSummary((prefIndex >= 0) ? listPreference.getEntries()[prefIndex] : null);
        Log.d("SettingsF.onPrefChange", "summary set to list entry");
      } else {
        // For all other preferences, set the summary to the value's
        // simple string representation.
        preference.setSummary(stringValue);
        Log.d("SettingsF.onPrefChange", "summary set to stringValue");
      }
      return true;
    }
  }

  // region backup/restore
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 7 is the export result and 5 the import result; any other code, such as 100 from the
    // sound settings screen, returns without action.
    BackupManager.BackupResult result = BackupManager.BackupResult.NoError;
    BackupManager backup = new BackupManager(getContext());

    if (requestCode == 7) {
      // A cancelled or failed picker returns silently, without an error dialog.
      if (resultCode != Activity.RESULT_OK)
        return;

      // Copy backup file to user-provided output stream.
      result = BackupManager.BackupResult.SharingBackupFileFailed;
      Uri uri;
      if (data != null) {
        uri = data.getData();
        if (uri != null) {
          try {
            OutputStream out = backup.context.getContentResolver().openOutputStream(uri);
            result = BackupManager.copyFileToStream(backup.backupFile.toString(), out, BackupManager.CopyDirection.None);
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      }

      if (result != BackupManager.BackupResult.NoError)
        showBackupError(result, true);
      else
        Toast.makeText(getContext(), getString(R.string.backup_export_saved_toast), Toast.LENGTH_LONG).show();
    }
    else if (requestCode == 5) {
      if (resultCode != Activity.RESULT_OK)
        return;

      // Get InputStream for user-provided file.
      result = BackupManager.BackupResult.ReadingProvidedFileFailed;
      Uri fileUri = data != null ? data.getData() : null;
      if (fileUri == null)
        result = BackupManager.BackupResult.NoFileProvidedByPackage;
      else {
        // Copy user-provided file to import folder.
        try {
          InputStream in = backup.context.getContentResolver().openInputStream(fileUri);
          if (in == null)
            result = BackupManager.BackupResult.ReadingProvidedFileFailed;
          else {
            // The picked file is copied into the backup directory under a fixed import name and
            // verified there; after a failed copy or verification it is deleted again.
            File importPathToCheck = new File(backup.backupDir, "tea_time_data_import.tt_backup");
            result = BackupManager.copyStreamToPath(in, importPathToCheck.toString(), BackupManager.CopyDirection.Source);
            if (result == BackupManager.BackupResult.NoError)
              result = backup.verifyImportFile();
            if (result != BackupManager.BackupResult.NoError)
              backup.deleteImportFile();
          }
        } catch (FileNotFoundException e) {
          Log.e("save import", "The provided import file can't be opened: " + fileUri.toString());
          e.printStackTrace();
        }
      }

      if (result != BackupManager.BackupResult.NoError)
        showBackupError(result, false);
      else {
        // A valid import still needs confirmation: OK hands the BackupManager and context to
        // ImportConfirmListener, while Cancel and dismissing go to their own listeners.
        Context alertContext = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(alertContext);
        builder.setTitle(getString(R.string.backup_overwrite_data_caption));
        builder.setMessage(getString(R.string.backup_overwrite_data_message));
        builder.setNegativeButton(R.string.cancel, new DialogCancelClickListener(this));
        builder.setPositiveButton(R.string.ok, new ImportConfirmListener(this, backup, alertContext));
        builder.setOnCancelListener(new DialogCancelListener(this, backup));
        builder.create().show();
      }
    }

  }
  //  endregion backup/restore
}
