package app.settings;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class CheckBoxSummaryListener implements Preference.d {
  public final SettingsFragment settings;
  public final CheckBoxPreference preference;

  public CheckBoxSummaryListener(SettingsFragment settings, CheckBoxPreference preference) {
    this.settings = settings;
    this.preference = preference;
  }

  @Override
  public boolean a(Preference p, Object newValue) {
    ((ListPreference) p).G(settings.buildScreenNotificationSummary(newValue.toString(), preference.P));
    return true;
  }
}
