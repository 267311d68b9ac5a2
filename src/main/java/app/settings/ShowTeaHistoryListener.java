/*
 * Posts an event asking the host to open the history of one tea. It does nothing if the fragment
 * has no callbacks.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.base.ActivityResult;

/**
 * Posts an event that opens the history of the given tea.
 */
public class ShowTeaHistoryListener implements DialogInterface.OnClickListener {
    public final TeaListFragment fragment;
    public final long teaId;

    public ShowTeaHistoryListener(TeaListFragment fragment, long teaId) {
        this.fragment = fragment;
        this.teaId = teaId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The tea id goes under the same key that TeaHistoryFragment reads from its activity
        // intent.
        bundle.putLong("tea_id_to_show", teaId);
        intent.putExtras(bundle);

        ScreenCallbacks callbacks = fragment.callbacks;
        // Callbacks may be null while the fragment is detached, and then the event is dropped.
        if (callbacks != null) {
            callbacks.postEvent(new ActivityResult(17, intent));
        }
    }

}
