package app.palette;

/**
 * A {@link PaletteAdapter.OnColorSelectedListener} which dismisses the dialog after selection
 */
public class DismissOnSelectListener implements PaletteAdapter.OnColorSelectedListener {

    public final ColorPickerController controller;

    public DismissOnSelectListener(ColorPickerController controller) {
        this.controller = controller;
    }

    /**
     * Position and color are ignored. Dismissal does nothing when no dialog is showing.
     */
    @Override
    public void onColorSelected(int position, int color) {
        controller.dismissDialog();
    }
}
