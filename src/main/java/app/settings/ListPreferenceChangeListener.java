/*
 * Handles ringtone changes: it first refreshes the summary through the shared summary listener it
 * replaced, then enables or disables the dependent settings and checks for a second sound.
 * Returning true keeps the value.
 */
package app.settings;

import androidx.preference.Preference;

public class ListPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
  public final SettingsFragment settings;

  public ListPreferenceChangeListener(SettingsFragment settings) {
    this.settings = settings;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    SettingsFragment.summaryChangeListener.onPreferenceChange(preference, newValue);

    String ringtoneValue = (String) newValue;
    settings.updateRingtoneDependents(ringtoneValue);
    settings.updateSoundConflictWarning(ringtoneValue);
    return true;
  }
}
