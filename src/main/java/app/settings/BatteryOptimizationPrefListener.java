/*
 * Handles taps on the battery-exemption preference by showing an explanation dialog. OK forwards
 * to the settings fragment's exemption request; Cancel does nothing.
 */
package app.settings;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.beldanex.teatime.R;

/**
 * Handles clicking of the battery exemption preference.
 * Shows dialog explaining what this is for.
 */
public class BatteryOptimizationPrefListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment host;


    public BatteryOptimizationPrefListener(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The builder uses the host fragment's context, so it needs the fragment to be attached
        // when tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext());
        builder.setTitle(builder.getContext().getText(R.string.dialog_ignore_battery_optimizations_caption));

        builder.setMessage(builder.getContext().getText(R.string.dialog_ignore_battery_optimizations));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The exemption request runs only after the user confirms.
                SettingsFragment.requestBatteryExemption(host);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        builder.create().show();

        // Reports the click as not handled, leaving default preference handling in place.
        return false;
    }
}
