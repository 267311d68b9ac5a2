package app.checkable;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class CheckableRegistry {
    public SparseArray<WeakReference<Checkable>> items = new SparseArray<>();

    /**
     * Returns null and drops the entry when the reference was cleared or the item's e() no longer
     * equals id, so later lookups don't see it again.
     */
    public Checkable getItem(int id) {
        WeakReference<Checkable> weak = items.get(id);
        if(weak == null){
            return null;
        }

        Checkable item = weak.get();
        if(item != null && item.e() == id){
            return item;
        }

        else{
            items.remove(id);
            return null;
        }
    }
}
