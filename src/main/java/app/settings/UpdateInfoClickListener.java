package app.settings;

import android.content.DialogInterface;

/**
 * Handles clicking of the "OK" button of update info popup.
 */
public class UpdateInfoClickListener implements DialogInterface.OnClickListener {
    public final TeaTimeFragment host;

    public UpdateInfoClickListener(TeaTimeFragment host) {
        this.host = host;
    }

    /**
     * The flag stays true afterwards, and apply() writes it asynchronously.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        /* update info for current version was shown on dialog */
        host.prefs.edit().
                putBoolean("pref_key_update_info_for_current_version_shown", true).apply();
    }
}
