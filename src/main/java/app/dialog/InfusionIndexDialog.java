/*
 * Shows a dialog listing a tea's infusions and reports which one the user tapped. Tapping closes
 * the dialog and then calls the listener with the tapped index and the selection the tea had when
 * the dialog opened. Cancel closes it without a callback.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.listeners.InfusionListAdapter;
import app.data.Tea;

import com.beldanex.teatime.R;

public class InfusionIndexDialog {
    public final Tea tea;
    public final Context context;
    /**
     * Optional. When it is null, tapping an infusion only dismisses the dialog.
     */
    public OnInfusionSelectedListener listener;

    public InfusionIndexDialog(Context context, Tea tea){
        this.context = context;
        this.tea = tea;
    }

    public void show() {
        final AlertDialog dialog;

        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogView = inflater.inflate(R.layout.select_infusion_index_dialog, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setView(dialogView);

        RecyclerView listView = dialogView.findViewById(R.id.listInfusions);
        listView.setLayoutManager(new LinearLayoutManager(context));

        alertDialog.setNegativeButton(R.string.cancel, null);

        dialog = alertDialog.create();

        // Captured before any click so the callback can report the previous index even if the tea
        // is updated in between.
        final int selected = tea.selectedInfusionIdx;
        InfusionListAdapter.OnInfusionClickListener clickListener = new InfusionListAdapter.OnInfusionClickListener() {
            @Override
            public void onInfusionClick(Tea clickedTea, int idx) {
                // The dialog is dismissed before the callback runs, so a listener that opens
                // another dialog does not stack it over this one.
                dialog.dismiss();

                if (listener != null)
                    listener.onInfusionSelected(context, tea, idx, selected); // callback for tea preperation program
            }
        };
        InfusionListAdapter adapter = new InfusionListAdapter(tea, clickListener);
        listView.setAdapter(adapter);

        dialog.show();
    }

    public interface OnInfusionSelectedListener {
        void onInfusionSelected(Context dialogContext, Tea tea, int idx, int oldSelection);
    }
}
