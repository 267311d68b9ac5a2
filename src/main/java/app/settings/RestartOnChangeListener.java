/*
 * Applies the day/night setting. On Android N and later it switches the night mode in place and
 * updates the summary; earlier versions store the value, relaunch the app's launch activity in a
 * fresh task and end the process.
 */
package app.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

public class RestartOnChangeListener implements Preference.OnPreferenceChangeListener {
  public final SettingsFragment settings;
  public RestartOnChangeListener(SettingsFragment settings) {
    this.settings = settings;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      int mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
      try {
        // A value that is not an integer keeps MODE_NIGHT_FOLLOW_SYSTEM.
        mode = Integer.parseInt(newValue.toString());
      } catch (Exception exc) {
      }
      AppCompatDelegate.setDefaultNightMode(mode);

      SettingsFragment.summaryChangeListener.onPreferenceChange(preference, newValue);
      return true;
    }

    // The value is written by hand because exit(0) below ends the process before the return, so
    // the framework never gets to store it.
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(settings.getContext())
        .edit();
    edit.putString(preference.getKey(), newValue.toString()).apply();

    String key = preference.getKey();
    Context currentContext = settings.getContext();
    PackageManager pm = currentContext.getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(currentContext.getPackageName());
    // makeRestartActivityTask clears the existing task so the relaunch starts from this launch
    // activity.
    ComponentName componentName = intent.getComponent();
    Intent mainIntent = Intent.makeRestartActivityTask(componentName);

    // Tells the restarted app which preference to show.
    mainIntent.putExtra("show_settings_preference", key);
    settings.getContext().startActivity(mainIntent);
    Runtime.getRuntime().exit(0);
    return true;
  }
}
