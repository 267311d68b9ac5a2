package app.checkable;

/**
 * Rows whose checked state CheckableManager pushes through setChecked and d.
 */
public interface Checkable {
    // d and e are implemented by the base holder class
    int e();
    void setChecked(boolean checked);
    void d(boolean isItemChecked);

}
