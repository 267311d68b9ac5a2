/*
 * Dialog click listener that deletes the edited tea from the database if it has been stored, tells
 * AlarmScheduler that the teas changed, and finishes the editor with result code 3.
 */
package app.editor.listeners;

import android.content.DialogInterface;

import com.beldanex.teatime.TeaEditorActivity;

import app.data.TeaDatabase;
import app.util.AlarmScheduler;

public class ResetAmountListener implements DialogInterface.OnClickListener {
    public final TeaEditorActivity activity;
    public final TeaDatabase store;

    public ResetAmountListener(TeaEditorActivity activity, TeaDatabase store) {
        this.activity = activity;
        this.store = store;
    }

    public void onClick(
            DialogInterface dialog,
            int which) {
        // teaId -1 marks a tea that was never saved, so nothing is deleted, yet the editor still
        // finishes.
        if (activity.tea.teaId != -1) {
            store.open();
            store.deleteTea(activity.tea.teaId);
            store.close();
            AlarmScheduler.notifyTeasChanged(activity.getApplicationContext());
            // dirty is cleared only when a delete actually ran.
            activity.dirty = false;
        }

        activity.finishWithResult(3);
    }
}
