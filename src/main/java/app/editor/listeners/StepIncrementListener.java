/*
 * Click listener that moves a NumberPicker by four times the given increment, kept within the
 * picker's range.
 */
package app.editor.listeners;

import android.view.View;
import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

public class StepIncrementListener implements View.OnClickListener
{
    public final NumberPicker picker;
    public final float increment;

    public StepIncrementListener(
            TeaEditorActivity activity,
            NumberPicker picker,
            float increment)
    {
        this.picker = picker;
        this.increment = increment;
    }

    @Override
    public void onClick(View v)
    {
        // From value 6, increment 0.5 gives 8; increment 0.1 gives (int)6.4 = 6, so nothing
        // changes; from 3, increment -2 gives -5, which is clamped to the minimum.
        picker.setValue(Math.min(
                picker.getMaxValue(),
                Math.max(
                        picker.getMinValue(),
                        (int)(picker.getValue() + increment*4))));
    }
}
