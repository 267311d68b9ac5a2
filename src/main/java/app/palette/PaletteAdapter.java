/*
 * Shows a list of ColorItem as buttons in a RecyclerView grid and tracks the user's pick.
 * Selection is stored twice: in each item's selected flag, which drives the check mark, and in
 * selectedPosition and selectedColor, which the click handler updates. A click clears the previous
 * item and marks the new one. If a picker listener is set, it also writes the colour into the
 * editor's tea and redraws the cup, then reports the pick to the selection listener. Size, margin
 * and background fields take effect only for holders created or bound after they are set.
 */
package app.palette;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.listeners.ActivityActionListener;

import com.beldanex.teatime.R;

import app.util.AlarmScheduler;

import java.util.ArrayList;

public class PaletteAdapter extends RecyclerView.Adapter<PaletteAdapter.ColorViewHolder> {

    public ArrayList<ColorItem> colors;
    /**
     * -1 means no item is selected yet.
     */
    public int selectedPosition = -1;
    public int selectedColor;
    /**
     * -1 means the check mark uses the contrasting colour computed in onBindViewHolder.
     */
    public int textColor = -1;

    public int marginLeft = 0;
    public int marginRight = 0;
    public int marginTop = 3;
    public int marginBottom = 3;

    public int itemMarginLeft;
    public int itemMarginTop;
    public int itemMarginRight;
    public int itemMarginBottom;

    /**
     * -1 keeps the layout's own width or height.
     */
    public int itemWidth = -1;
    public int itemHeight = -1;

    public int backgroundRes;

    public OnColorSelectedListener selectionListener;
    public ColorPickerController.ColorPickerListener pickerListener;

    /**
     * Create a new {@link app.palette.PaletteAdapter}
     */
    public PaletteAdapter(ArrayList<ColorItem> colors, ColorPickerController.ColorPickerListener pickerListener, OnColorSelectedListener selectionListener) {
        this.colors = colors;
        this.pickerListener = pickerListener;
        this.selectionListener = selectionListener;
    }

    /**
     * Create a new {@link app.palette.PaletteAdapter}
     */
    public PaletteAdapter(ArrayList<ColorItem> colors, OnColorSelectedListener selectionListener) {
        this.colors = colors;
        this.selectionListener = selectionListener;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.palette_item, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {

        // Colours are packed ARGB ints.
        final int color = colors.get(position).color;

        // select contrasting color for check mark
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;

        int checkColor = Color.BLACK;
        // Perceived brightness weights green most. Red (255,0,0) gives 255*299/1000 = 76, below
        // 192, so the mark is white. Yellow (255,255,0) gives 225, so the mark is black.
        if (brightness < 192) checkColor = Color.WHITE;

        if (colors.get(position).selected)
        {
            // Versions below M get a plain check-mark character; later versions parse an HTML
            // entity for one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                holder.colorButton.setText("\u2714");
            } else {
                holder.colorButton.setText(Html.fromHtml("&#x2713;"));
            }
        }
        else
            holder.colorButton.setText("");

        // A fixed textColor overrides the computed contrast colour.
        holder.colorButton.setTextColor((textColor != -1) ? textColor : checkColor);

        // set correct drawable
        if (backgroundRes != 0) {
            // A holder last bound to the transparent colour has the no-selection icon instead.
            holder.colorButton.setBackgroundResource(backgroundRes);
            // SRC_IN tints the drawable's opaque pixels with the item colour and keeps its shape.
            holder.colorButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            // Without a background resource, the button is filled with the colour directly.
            holder.colorButton.setBackgroundColor(color);
        }

        // save tag
        holder.colorButton.setTag(color);

        // Transparent indicator for none selection
        if (0 == (color >> 24))
            holder.colorButton.setBackgroundDrawable(holder.itemView.getContext().getResources()
                    .getDrawable(R.drawable.ic_no_selection_black_24dp));
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    /**
     * Listener interface for selecting colors
     */
    public interface OnColorSelectedListener {

        /**
         * Called when selecting a palette item
         *
         * @param position Position of the selected item
         * @param color    color of the selected item
         */
        void onColorSelected(int position, int color);
    }

    /**
     * Each holder uses the adapter's style fields as they are when the holder is created, and its
     * click handler changes the adapter's shared selection state.
     */
    public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public AppCompatButton colorButton;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorButton = itemView.findViewById(R.id.color);

            // set default view attributes
            colorButton.setTextColor(textColor);
            colorButton.setBackgroundResource(backgroundRes);
            colorButton.setOnClickListener(this);

            // set pre styled
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) colorButton.getLayoutParams();
            // These margins go on the button; the itemMargin fields below go on the grid cell
            // around it.
            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);

            if (itemWidth != -1) lp.width = itemWidth;
            if (itemHeight != -1) lp.height = itemHeight;

            LinearLayout itemLayout = itemView.findViewById(R.id.linearLayout);
            GridLayoutManager.LayoutParams rlp = (GridLayoutManager.LayoutParams) itemLayout.getLayoutParams();
            rlp.setMargins(itemMarginLeft, itemMarginTop, itemMarginRight, itemMarginBottom);
        }

        @Override
        public void onClick(View v) {

            // deselect previous item
            if (selectedPosition != -1 && selectedPosition != getLayoutPosition()) {
                colors.get(selectedPosition).selected = false;
                PaletteAdapter.this.notifyItemChanged(selectedPosition);
            }

            // select new item
            selectedPosition = getLayoutPosition();
            selectedColor = (int) v.getTag();
            colors.get(getLayoutPosition()).selected = true;
            // Rebinding draws the check mark on the new item.
            PaletteAdapter.this.notifyItemChanged(selectedPosition);

            // alert listeners
            if (pickerListener != null) {
                // The picker listener is expected to be an ActivityActionListener, whose editor
                // activity holds the tea being edited.
                ActivityActionListener editorListener = (ActivityActionListener) pickerListener;

                // An unchanged colour skips the redraw and leaves the dirty flag alone.
                if (editorListener.activity.tea.color != PaletteAdapter.this.selectedColor) {
                    editorListener.activity.tea.color = PaletteAdapter.this.selectedColor;

                    // Show the updated color
                    AlarmScheduler.showTeaCup(editorListener.activity.getApplicationContext(), editorListener.activity.tea, editorListener.activity.teaCupImage);
                    editorListener.activity.dirty = true;
                }
            }
            if (selectionListener != null) {
                // Called after the selection state is updated, so a listener that dismisses the
                // dialog sees the new values.
                selectionListener.onColorSelected(PaletteAdapter.this.selectedPosition, PaletteAdapter.this.selectedColor);
            }
        }
    }
}
