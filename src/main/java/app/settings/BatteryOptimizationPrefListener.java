package app.settings;

import android.content.DialogInterface;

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

    /**
     * Shows an explanation first, and the exemption is requested only on OK. Returning false
     * leaves the click unconsumed, so the preference's default handling can still run.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        b.b.k.i.a_2 builder = new b.b.k.i.a_2(host.n());
        builder.a.f = builder.a.a.getText(R.string.dialog_ignore_battery_optimizations_caption);

        builder.a.h = builder.a.a.getText(R.string.dialog_ignore_battery_optimizations);
        builder.c(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsFragment.requestBatteryExemption(host);
            }
        });

        builder.b(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        builder.a().show();

        return false;
    }
}
