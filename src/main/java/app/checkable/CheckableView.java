/*
 * Row holder that adds selection-mode visuals to CheckableViewHolder. In selection mode the row
 * gets a background that shows the theme accent while activated and, from API 21, the raise
 * animator; leaving the mode puts back the background and animator the view was created with.
 * CheckableManager drives it through setSelectionMode and setItemChecked.
 */
package app.checkable;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;

import com.beldanex.teatime.R;

/**
 * Swaps the background and, from API 21, the state-list animator whenever selection mode is
 * switched on or off.
 */
public class CheckableView extends CheckableViewHolder implements Checkable {
    public Drawable checkedDrawable, defaultDrawable;
    public StateListAnimator raiseAnimator, defaultAnimator;
    public boolean selectionMode = false;

    public CheckableView(View itemView, CheckableManager manager) {
        super(itemView, manager);

        // State-list animators exist only from Lollipop, so on older versions both animator fields
        // stay null and the animator swap below is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context context = itemView.getContext();
            raiseAnimator = Build.VERSION.SDK_INT >= 21 ?
                    AnimatorInflater.loadStateListAnimator(context, R.drawable.raise) : null;
            // The view's own animator is kept so that it can be put back when selection mode ends.
            defaultAnimator = itemView.getStateListAnimator();
        }

        Context context = itemView.getContext();
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.data holds the resolved accent color, which is used
        // directly as the fill.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        Drawable color = new ColorDrawable(typedValue.data);
        StateListDrawable sld = new StateListDrawable();
        // Activated rows, which setItemChecked marks, show the accent; the wildcard state draws
        // nothing.
        sld.addState(new int[]{android.R.attr.state_activated}, color);
        sld.addState(StateSet.WILD_CARD, null);
        checkedDrawable = sld;
        if (selectionMode)
            itemView.setBackgroundDrawable(checkedDrawable);

        // The background the view came with is kept so that leaving selection mode can restore it.
        defaultDrawable = itemView.getBackground();
        if (!selectionMode)
            itemView.setBackgroundDrawable(defaultDrawable);
    }


    @Override
    public void setSelectionMode(boolean enabled) {

        // Only a real change swaps drawables, so repeated updateItem calls with the same mode
        // leave the row alone.
        boolean modeChanged = enabled != selectionMode;
        selectionMode = enabled;

        if (modeChanged) {
            Drawable drawable = selectionMode ? checkedDrawable : defaultDrawable;

            itemView.setBackgroundDrawable(drawable);

            if (drawable != null) {
                // Jumping to the current state skips the transition, so the new background shows
                // the row's activated state at once.
                drawable.jumpToCurrentState();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                StateListAnimator animator = selectionMode ? raiseAnimator : defaultAnimator;
                itemView.setStateListAnimator(animator);
                if (animator != null)
                    animator.jumpToCurrentState();
            }

        }
    }
}
