/*
 * Registered on the screen activation list, it rebuilds that list's summary from the incoming list
 * value and the keep-screen-on checkbox's current state, then returns true so the new value is
 * stored.
 */
package app.settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

public class CheckBoxSummaryListener implements Preference.OnPreferenceChangeListener {
  public final SettingsFragment settings;
  public final CheckBoxPreference preference;

  public CheckBoxSummaryListener(SettingsFragment settings, CheckBoxPreference preference) {
    this.settings = settings;
    this.preference = preference;
  }

  @Override
  public boolean onPreferenceChange(Preference p, Object newValue) {
    p.setSummary(settings.buildScreenNotificationSummary(newValue.toString(), preference.isChecked()));
    return true;
  }
}
