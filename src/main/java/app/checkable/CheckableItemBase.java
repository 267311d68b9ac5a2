package app.checkable;

import b.b.p.a_2;

/**
 * Subclasses supply the per-item checked-state callback below.
 */
public abstract class CheckableItemBase implements a_2.a_3 {
    public CheckableItemBase(CheckableManager manager ) {

    }

    public abstract void onItemCheckedStateChanged(a_2 mode, int position, long id, boolean checked);


}
