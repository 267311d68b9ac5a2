/*
 * Registered on the keep-screen-on checkbox, it rebuilds the screen activation list's summary from
 * that list's current value and the checkbox's incoming Boolean state, since the checkbox itself
 * is not yet updated.
 */
package app.settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class ListSummaryListener implements Preference.OnPreferenceChangeListener {
  public final SettingsFragment settings;
  public final ListPreference preference;

  public ListSummaryListener(SettingsFragment settings, ListPreference preference) {
    this.settings = settings;
    this.preference = preference;
  }

  @Override
  public boolean onPreferenceChange(Preference p, Object newValue) {
    preference.setSummary(settings.buildScreenNotificationSummary(preference.getValue(), (Boolean) newValue));
    return true;
  }
}
