/*
 * NumberPicker formatter that shows "--" for one reserved value and the plain number otherwise, so
 * with dashValue 0, 0 shows "--" and 12 shows "12".
 */
package app.editor.listeners;

import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

public class DashFormatter implements NumberPicker.Formatter
{
    public final int dashValue;

    public DashFormatter(
            TeaEditorActivity activity,
            int dashValue)
    {
        this.dashValue = dashValue;
    }

    @Override
    public String format(int value)
    {
        return (value == dashValue) ? "--" : (value + "");
    }
}
