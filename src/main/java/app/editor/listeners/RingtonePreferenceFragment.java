/*
 * Shows a RingtonePreference as a single-choice dialog that previews each tapped sound and saves
 * only on the positive button. onPrepareDialogBuilder turns the entry values into URIs, preselects
 * the current value and installs a handler that plays the tapped sound through an AlarmSoundPlayer
 * and records it in the preference's currentValue. onDialogClosed stops any preview, persists
 * currentValue if confirmed and accepted by the change listener, then resets currentValue from
 * storage.
 */
package app.editor.listeners;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.beldanex.teatime.RingtonePreference;

import java.util.Arrays;

/**
 * Fragment wrapper for ringtone preference.
 */
public class RingtonePreferenceFragment extends ListPreferenceDialogFragmentCompat
                                        implements DialogPreference.TargetFragment {
    /**
     * The one preview in flight; stopPreview ends it and drops it.
     */
    public AlarmSoundPlayer player = null;

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        stopPreview();

        // The change listener may veto the save, and the value is stored as a resource name built
        // by toResourceName rather than as the raw URI.
        if (positiveResult && getRingtonePreference().callChangeListener(getRingtonePreference().currentValue)) {
            getRingtonePreference().setValue(
                    RingtonePreference.toResourceName(getRingtonePreference().context,
                            getRingtonePreference().currentValue)
            );
        }

        // reset the selection to the persisted value
        String persistedUri = getRingtonePreference()
                .getSharedPreferences().getString(getRingtonePreference().getKey(), "");
        // After a cancel this discards the tapped but unconfirmed choice; after a save it re-reads
        // what was just written.
        getRingtonePreference().currentValue = RingtonePreference.resolveSavedValue(getRingtonePreference().context,
                persistedUri);
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // prepare choice list, comprising of ringtone names + their Uri (String) representation

        final CharSequence[] entries = getRingtonePreference().getEntries();
        final Uri[] uris = new Uri[getRingtonePreference().getEntryValues().length];
        for (int i = 0; i < getRingtonePreference().getEntryValues().length; i++) {
            uris[i] = Uri.parse(getRingtonePreference().getEntryValues()[i].toString());
        }

        // Position of the current value among the entry URIs, or -1, leaving nothing checked, when
        // there is no current value or it is not found.
        int initialSelection =
                getRingtonePreference().currentValue != null ? Arrays.asList(uris).indexOf(Uri.parse(getRingtonePreference().currentValue)) : -1;

        DialogInterface.OnClickListener selectionListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopPreview();

                Uri selectedRingtone = uris[which];

                if (selectedRingtone != null) {
                    // An empty entry value is a silent choice: it is recorded but nothing
                    // previews.
                    if (selectedRingtone.toString().length() > 0) {
                        boolean preferAlarmStream = PreferenceManager.getDefaultSharedPreferences(getRingtonePreference().getContext())
                                .getBoolean(getRingtonePreference().getContext().getString(com.beldanex.teatime.R.string.pref_key_ringtone_alarm_volume),
                                        true);

                        stopPreview();
                        player = new AlarmSoundPlayer(getContext());
                        player.playSound(selectedRingtone.toString(), preferAlarmStream);
                    }
                    getRingtonePreference().currentValue = selectedRingtone.toString();
                } else {
                    getRingtonePreference().currentValue = null;
                }
            }
        };

        // show the entries as a single-choice list
        builder.setSingleChoiceItems(entries, initialSelection, selectionListener);
        // Passing this lets the base dialog fragment record which button closed the dialog, and
        // that becomes positiveResult in onDialogClosed.
        builder.setPositiveButton(com.beldanex.teatime.R.string.ok, this);
        builder.setNegativeButton(com.beldanex.teatime.R.string.cancel, this);
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // Ignores the key and always returns this dialog's own preference.
        return getPreference();
    }

    public final RingtonePreference getRingtonePreference() {
        return (RingtonePreference) getPreference();
    }

    public final void stopPreview() {
        if (player != null) {
            player.stopSound();
            player = null;
        }
    }
}
