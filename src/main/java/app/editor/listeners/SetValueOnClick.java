/*
 * Click listener that moves a NumberPicker to a fixed value given at construction, such as a
 * preset on a shortcut button.
 */
package app.editor.listeners;

import android.view.View;
import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

public class SetValueOnClick implements View.OnClickListener
{
    public final NumberPicker picker;
    public final int value;

    public SetValueOnClick(
            TeaEditorActivity activity,
            NumberPicker picker,
            int value)
    {
        this.picker = picker;
        this.value = value;
    }

    @Override
    public void onClick(View v)
    {
        // NumberPicker brings a value outside its range back into range instead of failing.
        picker.setValue(value);
    }
}
