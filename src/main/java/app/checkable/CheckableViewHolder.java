package app.checkable;

import android.view.View;

import b.b.q.l0;

/**
 * Base holder for checkable rows. The manager argument is not stored here.
 */
public abstract class CheckableViewHolder extends l0 implements Checkable {
    public CheckableViewHolder(View itemView, CheckableManager manager) {
        super(itemView);

    }
}
