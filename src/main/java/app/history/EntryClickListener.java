/*
 * Details-button click handler: the adapter's listener may claim the click through onExpandToggle;
 * otherwise the adapter flips expanded, reloads its rows for teaId and redraws.
 */
package app.history;

import android.view.View;

public class EntryClickListener implements View.OnClickListener{
    public final TeaHistoryAdapter.RoundedButtonHolder holder;
    public final long teaId;

    public EntryClickListener(TeaHistoryAdapter.RoundedButtonHolder holder, long teaId) {
        this.holder = holder;
        this.teaId = teaId;
    }

    @Override
    public void onClick(View view) {
        boolean handled = false;
        if(holder.adapter.listener != null)
            handled = holder.adapter.listener.onExpandToggle(holder.adapter.expanded);

        if(!handled) {
            holder.adapter.expanded = !holder.adapter.expanded;
            // Reloading also clears dayStates, so every day opens again after the toggle.
            holder.adapter.loadItems(holder.context, teaId);
            holder.adapter.notifyDataSetChanged();
        }
    }
}
