/*
 * Deletes the tea at one stored list position when the user confirms, then refreshes the list.
 */
package app.settings;

import android.content.DialogInterface;

/**
 * Handles clicking of the "OK" button of delete tea popup.
 */
public class DeleteTeaClickListener implements DialogInterface.OnClickListener {
    public final TeaListFragment fragment;
    public final int position;

    public DeleteTeaClickListener(TeaListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The position is fixed when the listener is created, so it must still match the list when
        // OK is tapped.
        fragment.onTeaDeleted(position);
        fragment.refreshTeaList();
    }
}
