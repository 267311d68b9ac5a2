package app.checkable;

/**
 * Rows whose selection mode and checked state CheckableManager pushes through setSelectionMode and
 * setItemChecked.
 */
public interface Checkable {
    // setItemChecked and getItemPosition are implemented by the base holder class
    int getItemPosition();
    void setSelectionMode(boolean selectionMode);
    void setItemChecked(boolean isItemChecked);

}
