/*
 * NumberPicker formatter that pads values to at least two digits with a leading zero, so 5 shows
 * as "05".
 */
package app.editor.listeners;

import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

public class TwoDigitFormatter implements NumberPicker.Formatter
{
    public TwoDigitFormatter(TeaEditorActivity activity) { }

    @Override
    public String format(int value)
    {
        return String.format("%02d", value);
    }
}
