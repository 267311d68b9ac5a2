/*
 * Opens the system sound settings with request code 100 and returns true.
 * SettingsFragment.onActivityResult ignores that code; the ringtone checks rerun in onResume when
 * the user comes back.
 */
package app.settings;

import android.content.Intent;
import android.provider.Settings;

import androidx.preference.Preference;

public class SoundSettingsClickListener implements Preference.OnPreferenceClickListener {
  public final SettingsFragment settings;
  public SoundSettingsClickListener(SettingsFragment settings) {
    this.settings = settings;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
    settings.startActivityForResult(intent, 100);

    return true;
  }
}
