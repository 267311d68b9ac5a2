/*
 * Attached to the alarm-volume checkbox as a click listener, it shows the silent-volume snackbar
 * when the chosen stream is silent and returns true.
 */
package app.settings;

import androidx.preference.Preference;

public class SilentWarningPreferenceListener implements Preference.OnPreferenceClickListener {
  public final SettingsFragment settings;
  public SilentWarningPreferenceListener(SettingsFragment settings) {
    this.settings = settings;
  }

  @Override
  public boolean onPreferenceClick(Preference p) {
    SettingsFragment.showSilentWarning(settings);
    return true;
  }
}
