package app.checkable;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class CheckableRegistry {
    public SparseArray<WeakReference<Checkable>> items = new SparseArray<>();

    /**
     * Returns null and drops the entry when the reference was cleared or the item's
     * getItemPosition() no longer equals position, so later lookups don't see it again.
     */
    public Checkable getItem(int position) {
        WeakReference<Checkable> weak = items.get(position);
        if(weak == null){
            return null;
        }

        Checkable item = weak.get();
        if(item != null && item.getItemPosition() == position){
            return item;
        }

        else{
            items.remove(position);
            return null;
        }
    }
}
