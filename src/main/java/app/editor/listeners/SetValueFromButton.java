/*
 * Click listener that sets a NumberPicker to the integer written on a button.
 */
package app.editor.listeners;

import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

public class SetValueFromButton implements View.OnClickListener
{
    public final NumberPicker picker;
    public final Button button;

    public SetValueFromButton(
            TeaEditorActivity activity,
            NumberPicker picker,
            Button button)
    {
        this.picker = picker;
        this.button = button;
    }

    @Override
    public void onClick(View v)
    {
        // The button text must be a plain integer; anything else makes Integer.valueOf throw
        // NumberFormatException.
        picker.setValue(Integer.valueOf(button.getText().toString()));
    }
}
