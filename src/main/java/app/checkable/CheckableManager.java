package app.checkable;

import android.util.SparseBooleanArray;

import java.util.ArrayList;

public class CheckableManager {
    public CheckableRegistry registry;
    public boolean checked;
    public SparseBooleanArray checkedItems = new SparseBooleanArray();

    public CheckableManager() {
        registry = new CheckableRegistry();
    }

    /**
     * Live items are collected first and updated afterwards, because getItem removes stale entries
     * from the registry, which would shift the keyAt indices mid-loop.
     */
    public final void updateAll() {
        ArrayList<Checkable> arr = new ArrayList<>();
        for (int i = 0; i < registry.items.size(); i++) {
            Checkable item = registry.getItem(registry.items.keyAt(i));
            if (item != null)
                arr.add(item);
        }

        for (Checkable item: arr) {
            updateItem(item);
        }
    }

    /**
     * A null item is ignored. Positions never put into checkedItems read as false.
     */
    public final void updateItem(Checkable item) {
        if(item == null)
            return;
        item.setChecked(checked);
        boolean isItemChecked = checkedItems.get(item.e());
        item.d(isItemChecked);
    }

    public void setChecked(int position, boolean checked) {
        checkedItems.put(position, checked);
        updateItem(registry.getItem(position));
    }
}
