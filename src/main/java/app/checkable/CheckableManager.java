package app.checkable;

import android.util.SparseBooleanArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CheckableManager {
    public CheckableRegistry registry;
    public boolean selectionMode;
    public SparseBooleanArray checkedItems = new SparseBooleanArray();

    public CheckableManager() {
        registry = new CheckableRegistry();
    }

    /**
     * Live items are collected first and updated afterwards. The registry is walked from its end,
     * because getItem removes stale entries, which shifts the keyAt indices of the entries after it.
     */
    public final void updateAll() {
        ArrayList<Checkable> liveItems = new ArrayList<>();
        for (int i = registry.items.size() - 1; i >= 0; i--) {
            Checkable item = registry.getItem(registry.items.keyAt(i));
            if (item != null)
                liveItems.add(item);
        }

        for (Checkable item: liveItems) {
            updateItem(item);
        }
    }

    /**
     * A null item is ignored. Positions never put into checkedItems read as false.
     */
    public final void updateItem(Checkable item) {
        if(item == null)
            return;
        item.setSelectionMode(selectionMode);
        boolean isItemChecked = checkedItems.get(item.getItemPosition());
        item.setItemChecked(isItemChecked);
    }

    /**
     * Registers a bound row under its position and shows its state.
     */
    public void bind(Checkable item, int position) {
        registry.items.put(position, new WeakReference<>(item));
        updateItem(item);
    }

    /**
     * While selecting, a click toggles the row and returns true; otherwise false.
     */
    public boolean click(Checkable item) {
        if (!selectionMode)
            return false;
        int position = item.getItemPosition();
        setChecked(position, !checkedItems.get(position));
        return true;
    }

    public boolean isChecked(int position) {
        return checkedItems.get(position);
    }

    public void setChecked(int position, boolean checked) {
        checkedItems.put(position, checked);
        updateItem(registry.getItem(position));
    }
}
