package app.palette;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanex.teatime.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the palette views, texts and sizing defaults shared by the dialog and its listeners. The
 * activity and dialog are held weakly, so the controller does not keep them alive.
 */
public class ColorPickerController {

    // view references
    public View rootView;
    public RecyclerView paletteView;
    public LinearLayout buttonsLayout;
    public AppCompatButton positiveButton;
    public AppCompatButton negativeButton;

    // various variables
    public TypedArray styledAttributes;
    public WeakReference<Activity> activityRef;
    public WeakReference<ColorPickerDialog> dialogRef;
    public ColorPickerListener listener;
    public ColorPickerCallback callback;
    public PaletteAdapter adapter;

    public boolean dismissOnClick;
    public boolean cancelled;
    public boolean colorChanged;
    public String titleText;
    public String cancelText;
    public String okText;
    public int initialColor;
    public int itemSize;
    public int marginLeft, marginTop, marginRight, marginBottom;
    public int numColumns;
    public boolean roundButtons, fastChooser;
    public int buttonDrawable;
    public ArrayList<ColorItem> colors;

    /**
     * Create a new {@link app.palette.ColorPickerController}.
     *
     * @param activity Activity
     */
    public ColorPickerController(Activity activity) {
        // setup initial view and view references
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, so layout_* attributes on the root element are not applied
        // until the view is attached.
        rootView = inflater.inflate(R.layout.color_palette_layout, null, false);
        RelativeLayout rootLayout = rootView.findViewById(R.id.colorpicker_base);
        paletteView = rootView.findViewById(R.id.color_palette);
        buttonsLayout = rootView.findViewById(R.id.buttons_layout);
        positiveButton = rootView.findViewById(R.id.positive);
        negativeButton = rootView.findViewById(R.id.negative);

        // set holding activity
        activityRef = new WeakReference<Activity>(activity);

        // setup defaults variables
        dismissOnClick = true;
        // All margins and itemSize default to 5. Callers override these before the adapter is
        // built.
        marginLeft = marginTop = marginRight = marginBottom = 5;
        titleText = activity.getString(R.string.colorpicker_dialog_title);
        cancelText = activity.getString(R.string.cancel);
        okText = activity.getString(R.string.ok);
        initialColor = 0;
        itemSize = 5;
        numColumns = 5;
    }

    /**
     * Attempt to dismiss the dialog if it is currently showing
     */
    public void dismissDialog() {
        if (dialogRef == null)
            return;

        Dialog dialog = dialogRef.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // region listener types

    /**
     * The listener interface for consuming all color-picker events
     */
    public interface ColorPickerListener {
    }

    /**
     * The callback interface for Color Picker Dialog interactions
     */
    public interface ColorPickerCallback {

        /**
         * Called when color is selected from the dialog.
         * A selected color does not mean a confirmed color
         * but an {@link ColorPickerCallback#onConfirmed(int, int)} event will be called
         * once a selected color is confirmed via the 'OK' view or link
         *
         * @param position position of the color selected
         * @param color    color that was selected
         */
        void onColorSelected(int position, int color);

        /**
         * Called once a selected color is confirmed via the 'OK' view or 'link'
         *
         * @param position position of confirmed color
         * @param color    color that was confirmed
         */
        void onConfirmed(int position, int color);

        /**
         * Called once selection is cancelled via the 'Cancel' view or link
         */
        void onCancelled();
    }

    // endregion
}
