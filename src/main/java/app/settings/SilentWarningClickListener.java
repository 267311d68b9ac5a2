/*
 * Click handler for the silent-warning entry; it shows the silent-volume snackbar through
 * SettingsFragment.showSilentWarning and returns true to mark the click handled.
 */
package app.settings;

import androidx.preference.Preference;

public class SilentWarningClickListener implements Preference.OnPreferenceClickListener {
  public final SettingsFragment settings;
  public SilentWarningClickListener(SettingsFragment settings) {
    this.settings = settings;
  }

  @Override
  public boolean onPreferenceClick(Preference p) {
    SettingsFragment.showSilentWarning(settings);
    return true;
  }
}
