package app.palette;

/**
 * A {@link PaletteAdapter.OnColorSelectedListener} which forwards selections of the dialog
 * to its {@link app.palette.ColorPickerController.ColorPickerCallback}
 */
public class SelectionForwarder implements PaletteAdapter.OnColorSelectedListener {

    public final ColorPickerController controller;

    public SelectionForwarder(ColorPickerController controller) {
        this.controller = controller;
    }

    /**
     * Selections are dropped when no callback is set. Otherwise position and color pass through
     * unchanged.
     */
    @Override
    public void onColorSelected(int position, int color) {
        if (controller.callback != null) {
            controller.callback.onColorSelected(position, color);
        }
    }
}
