/*
 * RecyclerView holder base that reports its adapter position and shows the checked state as the
 * item view's activated flag.
 */
package app.checkable;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CheckableViewHolder extends RecyclerView.ViewHolder implements Checkable {
    public CheckableViewHolder(View itemView, CheckableManager manager) {
        super(itemView);

    }

    @Override
    public int getItemPosition() {
        // A holder that has no adapter position reports RecyclerView.NO_POSITION here.
        return getAdapterPosition();
    }

    @Override
    public void setItemChecked(boolean isItemChecked) {
        itemView.setActivated(isItemChecked);
    }
}
