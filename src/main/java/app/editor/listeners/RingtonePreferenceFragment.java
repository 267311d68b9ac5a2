package app.editor.listeners;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertController;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.beldanex.teatime.RingtonePreference;

import java.util.Arrays;

/**
 * Fragment wrapper for ringtone preference.
 */
public class RingtonePreferenceFragment extends b.o.c_2
                                        implements DialogPreference.a_2 {
    public AlarmSoundPlayer player = null;

    @Override
    public void t0(boolean positiveResult) {
        super.t0(positiveResult);
        // Stops the preview first so no sound outlives the dialog.
        stopPreview();

        if (positiveResult && getRingtonePreference().a(getRingtonePreference().selectedUri)) {
            getRingtonePreference().D(
                    RingtonePreference.getRingtoneTitle(getRingtonePreference().ringtoneContext,
                            getRingtonePreference().selectedUri)
            );
            getRingtonePreference().m();
        }

        // reset the selection to the persisted value
        String persistedUri = getRingtonePreference()
                .g("");
        getRingtonePreference().selectedUri = RingtonePreference.resolveUri(getRingtonePreference().ringtoneContext,
                persistedUri);
    }

    @Override
    public void u0(b.b.k.i.a_2 builder) {
        super.u0(builder);

        // prepare choice list, comprising of ringtone names + their Uri (String) representation

        final CharSequence[] entries = getRingtonePreference().V;
        // Values are parsed to Uri so the current selection can be matched by equality. No match
        // gives -1, and no entry is checked.
        final Uri[] uris = new Uri[getRingtonePreference().W.length];
        for (int i = 0; i < getRingtonePreference().W.length; i++) {
            uris[i] = Uri.parse(getRingtonePreference().W[i].toString());
        }

        int initialSelection =
                getRingtonePreference().selectedUri != null ? Arrays.asList(uris).indexOf(Uri.parse(getRingtonePreference().selectedUri)) : -1;

        DialogInterface.OnClickListener selectionListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ends the previous preview before a new choice plays.
                stopPreview();

                // which indexes uris in the same order as entries.
                Uri selectedRingtone = uris[which];

                if (selectedRingtone != null) {
                    // An empty value is still recorded as the selection but plays no preview.
                    if (selectedRingtone.toString().length() > 0) {
                        boolean preferAlarmStream = ((b.o.j) null).a(getRingtonePreference().b_4)
                                .getBoolean(getRingtonePreference().b_4.getString(com.beldanex.teatime.R.string.pref_key_ringtone_alarm_volume),
                                        true);

                        stopPreview();
                        player = new AlarmSoundPlayer(n());
                        player.playSound(selectedRingtone.toString(), preferAlarmStream);
                    }
                    getRingtonePreference().selectedUri = selectedRingtone.toString();
                } else {
                    getRingtonePreference().selectedUri = null;
                }
            }
        };

        // show the entries as a single-choice list
        AlertController.b_2 params = builder.a;
        params.q = entries;
        params.s = selectionListener;
        params.z = initialSelection;
        params.y = true;
        builder.c(com.beldanex.teatime.R.string.ok, this);
        builder.b(com.beldanex.teatime.R.string.cancel, this);
    }

    @Override
    public Preference f(CharSequence key) {
        return q0();
    }

    public final RingtonePreference getRingtonePreference() {
        return (RingtonePreference) q0();
    }

    /**
     * Nulls the player after stopping, so repeated calls do nothing.
     */
    public final void stopPreview() {
        if (player != null) {
            player.stopSound();
            player = null;
        }
    }
}
