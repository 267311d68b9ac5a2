/*
 * Opens the system notification settings for one fixed channel of this app when the preference is
 * tapped.
 */
package app.settings;

import android.content.Intent;
import android.provider.Settings;

import androidx.preference.Preference;

/**
 * Handles clicking on the channel settings preference.
 * Open the system notifications for app dialog.
 */
public class NotificationSettingsPrefListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment host;

    public NotificationSettingsPrefListener(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // The channel id must equal the one the app registers, or the screen shows no matching
        // channel.
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "TeaTimeChannelReady_V2");
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, host.getContext().getPackageName());
        // Started for a result with a fixed request code, so the fragment can recognise the
        // return.
        host.startActivityForResult(intent, 101);
        // Reports the click as handled.
        return true;
    }
}
