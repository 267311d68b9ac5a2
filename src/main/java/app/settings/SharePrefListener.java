/*
 * Shares a plain-text invitation through the system chooser when the preference is tapped. The
 * subject, body and chooser title come from string resources.
 */
package app.settings;

import android.content.Intent;

import androidx.preference.Preference;

import com.beldanex.teatime.R;

/**
 * Handles clicking of the preference button for sharing the app via android share system of available apps.
 */
public class SharePrefListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment host;

    public SharePrefListener(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, host.getString(R.string.pref_share_subject));
        // A fixed store address follows the localized text after two CRLF line breaks.
        shareIntent.putExtra(Intent.EXTRA_TEXT, host.getString(R.string.pref_share_content)
                + "\r\n\r\nhttps://play.google.com/store/apps/details?id=org.example.teatime");
        // The chooser wrapper makes the system show the app picker on each share.
        host.startActivity(Intent.createChooser(shareIntent, host.getString(R.string.pref_share_chooser_title)));
        // Reports the click as handled.
        return true;
    }
}
