/*
 * Shows an information dialog about transferring data when the preference is clicked, and returns
 * true to mark the click as handled.
 */
package app.settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.beldanex.teatime.R;

public class TransferInfoPreferenceListener implements Preference.OnPreferenceClickListener
{
    private final SettingsFragment host;

    public TransferInfoPreferenceListener(SettingsFragment host)
    {
        this.host = host;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext());
        String title = host.getString(R.string.pref_title_transfer_data);
        String msg = host.getString(R.string.info_transfer_data);

        builder.setTitle(title);
        builder.setMessage(msg);
        // A null listener means the OK button only dismisses the dialog.
        builder.setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }
}
