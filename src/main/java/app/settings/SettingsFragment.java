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

import androidx.preference.ListPreference;
import androidx.preference.Preference;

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

/**
 * Settings screen. The host activity must implement ScreenCallbacks. The summary listener is
 * static so every preference shares one instance.
 */
public class SettingsFragment extends b.o.f {
  public static Preference.d summaryChangeListener = new SummaryChangeListener();

  // region activity interface
  public ScreenCallbacks callbacks;
  // endregion activity interface

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Any host that does not implement ScreenCallbacks throws, so callbacks is always set before
    // the title is pushed.
    if (context instanceof ScreenCallbacks) {
      callbacks = (ScreenCallbacks) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement FragmentInteractionListener");
    }

    if (callbacks != null)
      callbacks.setTitle(w(R.string.title_activity_tea_time_settings));
  }

  @Override
  public void K() {
    F = true;
    // callbacks is cleared here, so every other use of it checks for null first.
    callbacks = null;
  }

  @Override
  public void Q() {
    F = true;

    if (callbacks != null)
      callbacks.setTitle(w(R.string.title_activity_tea_time_settings));

    // Re-reads the stored ringtone so the dependent settings and the conflict warning match the
    // saved value. A missing key falls back to RingtonePreference's default.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(n());
    String defaultRingtone = RingtonePreference.O(n());

    String newValue = sharedPreferences.getString(w(R.string.pref_key_ringtone), defaultRingtone);
    updateRingtoneDependents(newValue);
    updateSoundConflictWarning(newValue);
  }

  @Override
  // Required to display the dialog for RingtonePreference.
  public void p0(Preference preference) {
    RingtonePreferenceFragment dialogFragment = null;

    // Only RingtonePreference gets the custom dialog, and it receives the preference key under
    // "key". Every other preference goes to the superclass.
    if (preference instanceof RingtonePreference) {
      String key = preference.n_2;
      dialogFragment = new RingtonePreferenceFragment();
      Bundle arguments = new Bundle(1);
      arguments.putString("key", key);
      dialogFragment.f0(arguments);
    }

    if (dialogFragment != null) {
      // The dialog gets this fragment as its target, with request code 0, before it is shown.
      dialogFragment.k0(this, 0);
      dialogFragment.p0(this.s_2, "android.support.v7.preference.PreferenceFragment.DIALOG");
    } else {
      super.p0(preference);
    }
  }

  /**
   * Checks the alarm stream when the alarm-volume setting is on (default true), otherwise the
   * notification stream. Without an AudioManager it reports not silent.
   */
  public final boolean isAlarmVolumeSilent() {
    SharedPreferences sharedPref = b.o.j.a(n());

    boolean useAlarmVolume = sharedPref.getBoolean(w(R.string.pref_key_ringtone_alarm_volume), true);
    AudioManager manager = (AudioManager) n().getSystemService(Context.AUDIO_SERVICE);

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

  /**
   * Below Android O the channel check never runs, so no warning appears there. The snackbar lasts
   * 5000 ms.
   */
  public final void updateSoundConflictWarning(String ringtoneValue) {
    boolean ringtoneValueWasEmpty = ringtoneValue == null || ringtoneValue.length() == 0;

    boolean eitherAlarmVolumeIsZeroOrNotificationSoundIsZero = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) n().getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        NotificationChannel notificationChannel = manager.getNotificationChannel("TeaTimeChannelReady_V2");
        if (notificationChannel != null) {
          Uri notificationSound = notificationChannel.getSound();
          // True only when the channel has a non-empty sound. A null URI, Uri.EMPTY and an empty
          // string all count as no sound.
          eitherAlarmVolumeIsZeroOrNotificationSoundIsZero = !(notificationSound == null || notificationSound == Uri.EMPTY || notificationSound.toString().isEmpty());
        }
      }
    }

    // User set notification sound in app and device.
    // So we have two sounds and should be prudent.
    if (eitherAlarmVolumeIsZeroOrNotificationSoundIsZero && !ringtoneValueWasEmpty && !isAlarmVolumeSilent()) {
      Snackbar.g(
          this.Z,
          w(R.string.toast_multiple_sounds_defined),
          5000)
          .h();
    }
  }

  /**
   * A null or empty ringtone disables both settings. Each one is touched only when its enabled
   * state actually differs.
   */
  public final void updateRingtoneDependents(String newValue) {
    boolean enabled = newValue != null && newValue.length() != 0;

    // Volume and duration only matter when a ringtone is set.
    Preference volumeSetting = f(w(R.string.pref_key_ringtone_alarm_volume));
    if (volumeSetting.r_2 != enabled) {
      volumeSetting.r_2 = enabled;
      volumeSetting.n(volumeSetting.H());
      volumeSetting.m();
    }
    Preference alarmDurationSetting = f(w(R.string.pref_key_alarm_sound_duration));
    if (alarmDurationSetting.r_2 != enabled) {
      alarmDurationSetting.r_2 = enabled;
      alarmDurationSetting.n(alarmDurationSetting.H());
      alarmDurationSetting.m();
    }
  }

  /**
   * Installs the shared listener and runs it once on the stored value, "" when unset, so a summary
   * shows before any change. The stored value must be a String, or getString throws
   * ClassCastException.
   */
  public static void applyStoredSummary(Preference pref) {
    pref.f_3 = summaryChangeListener;

    SharedPreferences prefs = b.o.j.a(pref.b_4);
    String preferenceValue = prefs.getString(pref.n_2, "");
    summaryChangeListener.a(pref, preferenceValue);
  }

  /**
   * Shows nothing unless the selected stream's volume is zero or lower.
   */
  public static void showSilentWarning(SettingsFragment settings) {
    boolean silentVolume = settings.isAlarmVolumeSilent();
    if (!silentVolume)
      return;

    Snackbar silentStreamSnackbar = Snackbar.g(
        settings.Z,
        settings.w(R.string.toast_silent),
        5000);

    silentStreamSnackbar.h();
  }

  /**
   * Does nothing below Android M (API 23), where this settings action does not exist.
   */
  public static void requestBatteryExemption(SettingsFragment fragment) {
    if (!fragment.supportsBatteryExemption())
      return;

    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    fragment.l0(intent);
  }

  /**
   * stringValue must be one of the list's values, since the index is used unchecked.
   */
  public final String getScreenNotificationSummary(String stringValue) {
    ListPreference listPreference = (ListPreference) f(w(R.string.pref_key_activate_screen_notification));
    int prefIndex = listPreference.K(stringValue);
    return listPreference.V[prefIndex].toString();
  }

  /**
   * Entry text, a blank line, then a hint chosen by displayIsOff. "0" picks the inactive text and
   * "-1" the plain active text. Any other value puts the entry into the duration text. Example:
   * "0" with the display off gives entry + "\r\n\r\n" + the inactive-display-off text.
   */
  public final String buildScreenNotificationSummary(String newValue, boolean displayIsOff) {
    String summary = getScreenNotificationSummary(newValue) + "\r\n\r\n";

    if (displayIsOff)
      if (newValue.equals("0"))
        summary += w(R.string.toast_inactive_display_off);
      else if (!newValue.equals("-1"))
        summary += String.format(w(R.string.toast_active_duration_display_off), getScreenNotificationSummary(newValue));
      else
        summary += w(R.string.toast_active_display_off);
    else if (newValue.equals("0"))
      summary += w(R.string.toast_inactive_display);
    else if (!newValue.equals("-1"))
      summary += String.format(w(R.string.toast_active_duration_display), getScreenNotificationSummary(newValue));
    else
      summary += w(R.string.toast_active_display);

    return summary;
  }

  /**
   * NoError shows nothing. Messages are chosen by enum ordinal, so reordering BackupResult changes
   * which text appears. Ordinals 9–11 share one message, and unlisted ordinals give an empty
   * message.
   */
  public final void showBackupError(BackupManager.BackupResult error, boolean forExport) {
    if (error == BackupManager.BackupResult.NoError)
      return;

    final String details;
    switch (error.ordinal()) {
      case 1:
        details = w(R.string.backup_path_not_found_message);
        break;
      case 2:
        details = w(R.string.backup_file_not_found_message);
        break;
      case 3:
        details = w(R.string.backup_no_app_to_save_file_message);
        break;
      case 4:
        details = w(R.string.backup_saving_failed_message);
        break;
      case 5:
        details = w(R.string.backup_no_app_to_provide_file_message);
        break;
      case 6:
        details = w(R.string.backup_no_file_provided_message);
        break;
      case 7:
        details = w(R.string.backup_reading_provided_file_failed_message);
        break;
      case 8:
        details = String.format(w(R.string.backup_import_not_valid_message), w(R.string.app_name));
        break;
      case 9:
      case 10:
      case 11:
        details = w(R.string.backup_copying_file_failed_message);
        break;
      default:
        details = "";
        break;
    }

    // The caption depends on forExport. The dialog's only button is OK, with no listener.
    String caption = w(forExport
      ? R.string.backup_export_failed_caption
      : R.string.backup_import_failed_caption);
    b.b.k.i.a_2 dialogBuilder = new b.b.k.i.a_2(n());
    dialogBuilder.a.f = caption;
    dialogBuilder.a.h = details;
    dialogBuilder.c(R.string.ok, null);
    dialogBuilder.a().show();
  }

  /**
   * Ringtone values go through RingtonePreference.Q first. List preferences show the matching
   * entry, or no summary when the value is not in the list. value must be non-null, or toString
   * throws.
   */
  private static class SummaryChangeListener implements Preference.d {

    @Override
    public boolean a(Preference preference, Object value) {
      String stringValue = value.toString();
      Log.d("SettingsF.onPrefChange", "stringValue = " + stringValue);
      if (preference instanceof RingtonePreference) {
        stringValue = RingtonePreference.Q(preference.b_4, stringValue);
        Log.d("SettingsF.onPrefChange", "stringValue of ringtone changed = " + stringValue);
      }

      if (preference instanceof ListPreference) {
        // For list preferences, look up the correct display value in
        // the preference's 'entries' list.
        ListPreference listPreference = (ListPreference) preference;
        int prefIndex = listPreference.K(stringValue);
        preference.G((prefIndex >= 0) ? listPreference.V[prefIndex] : null);
        Log.d("SettingsF.onPrefChange", "summary set to list entry");
      } else {
        // For all other preferences, set the summary to the value's
        // simple string representation.
        preference.G(stringValue);
        Log.d("SettingsF.onPrefChange", "summary set to stringValue");
      }
      return true;
    }
  }

  // region backup/restore
  @Override
  public void F(Bundle savedInstanceState) {
    super.F(savedInstanceState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 7 exports and 5 imports. Any other code does nothing.
    BackupManager.BackupResult result = BackupManager.BackupResult.NoError;
    BackupManager backup = new BackupManager(n());

    if (requestCode == 7) {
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
        Toast.makeText(n(), w(R.string.backup_export_saved_toast), Toast.LENGTH_LONG).show();
    }
    else if (requestCode == 5) {
      if (resultCode != Activity.RESULT_OK)
        return;

      // Get InputStream for user-provided file.
      result = BackupManager.BackupResult.ReadingProvidedFileFailed;
      Uri fileUri = data.getData();
      if (fileUri == null)
        result = BackupManager.BackupResult.NoFileProvidedByPackage;
      else {
        // Copy user-provided file to import folder.
        try {
          InputStream in = backup.context.getContentResolver().openInputStream(fileUri);
          if (in == null)
            result = BackupManager.BackupResult.ReadingProvidedFileFailed;
          else {
            File importPathToCheck = new File(backup.backupDir, "tea_time_data_import.tt_backup");
            // The copy is validated only if it succeeded. Any failure deletes the import file, so
            // an invalid copy never stays in backupDir.
            result = BackupManager.copyStreamToPath(in, importPathToCheck.toString(), BackupManager.CopyDirection.Source);
            if (result == BackupManager.BackupResult.NoError)
              result = backup.validateImportFile();
            if (result != BackupManager.BackupResult.NoError)
              backup.deleteImportFile();
          }
        } catch (FileNotFoundException e) {
          Log.e("save import", "The provided import file can't be opened: " + fileUri.toString());
          e.printStackTrace();
        }
      }

      // Success does not import yet; the user must confirm overwriting. The OK listener receives
      // the same BackupManager that validated the file.
      if (result != BackupManager.BackupResult.NoError)
        showBackupError(result, false);
      else {
        Context alertContext = n();
        b.b.k.i.a_2 builder = new b.b.k.i.a_2(alertContext);
        builder.a.f = w(R.string.backup_overwrite_data_caption);
        builder.a.h = w(R.string.backup_overwrite_data_message);
        builder.b(R.string.cancel, new DialogCancelClickListener(this));
        builder.c(R.string.ok, new ImportConfirmListener(this, backup, alertContext));
        builder.a.n = new DialogCancelListener(this, backup);
        builder.a().show();
      }
    }

  }
  //  endregion backup/restore
}
