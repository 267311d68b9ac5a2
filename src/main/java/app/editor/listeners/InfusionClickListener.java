/*
 * Forwards a click on one infusion row to the adapter's OnInfusionClickListener, passing the
 * adapter's tea and the row position fixed when the row was bound; a null listener makes clicks do
 * nothing.
 */
package app.editor.listeners;

import android.view.View;

public class InfusionClickListener implements View.OnClickListener {
    public final InfusionListAdapter adapter;
    public final int position;

    public InfusionClickListener(InfusionListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        InfusionListAdapter.OnInfusionClickListener listener = this.adapter.listener;
        if(listener != null)
            listener.onInfusionClick(this.adapter.tea, this.position);
    }
}
