/*
 * NumberPicker formatter that shows "--" for the reserved value and otherwise the value as
 * quarters with two decimals.
 */
package app.editor.listeners;

import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

import java.text.DecimalFormat;

public class QuarterCupFormatter implements NumberPicker.Formatter
{
    public final int dashValue;

    public QuarterCupFormatter(
            TeaEditorActivity activity,
            int dashValue)
    {
        this.dashValue = dashValue;
    }

    @Override
    public String format(int value)
    {
        // Dividing by 4.0 makes each picker step a quarter, so 5 shows 1.25 and 2 shows 0.50.
        return (value == dashValue)
                ? "--"
                : new DecimalFormat("0.00")
                .format(value/4.0);
    }
}
