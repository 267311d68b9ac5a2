/*
 * Pushes text typed into a number picker's field back to the picker through changeValue, but only
 * while the picker is interactive and not itself updating, so text the picker writes is not fed
 * back into it.
 */
package app.editor.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.beldanex.teatime.NumberPicker;

/**
 * Applies typed text as the picker's value.
 */
public class NumberPickerTextWatcher implements TextWatcher {

    public NumberPickerTextWatcher(NumberPicker picker) {
        this.picker = picker;
    }
    public final NumberPicker picker;

    /**
     * The current value.
     */
    public int value = 0;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if(!picker.updating && picker.interactive) {
            try {
                // Empty text counts as 0; text that fails to parse keeps the previous value, which
                // is still passed on, e.g. typing "12a" after "12" applies 12 again.
                value = editable.length() == 0 ? 0 : Integer.parseInt(editable.toString());
            } catch (Exception e) {
                // ignore non int values
            }
            picker.changeValue(value, true);
        }
    }
}
