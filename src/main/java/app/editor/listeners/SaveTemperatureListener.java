/*
 * Dialog click listener that converts the picked temperature to Kelvin, from Fahrenheit or Celsius
 * as AlarmScheduler.usesFahrenheit decides, and stores it on the tea or on the infusion chosen by
 * shownIndex. It then refreshes the temperature button and marks the edit dirty.
 */
package app.editor.listeners;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

import app.util.AlarmScheduler;

public class SaveTemperatureListener implements DialogInterface.OnClickListener
{
    public final TeaEditorActivity activity;
    public final NumberPicker picker;
    public final int dashValue;

    public SaveTemperatureListener(
            TeaEditorActivity activity,
            NumberPicker picker,
            int dashValue)
    {
        this.activity = activity;
        this.picker = picker;
        this.dashValue = dashValue;
    }

    public void onClick(
            DialogInterface dialog,
            int which)
    {
        // Stays 0.0 when the picker is on the dash value, so the "--" slot stores 0 rather than a
        // converted temperature.
        Double resultingTemperature = 0.0;
        int pickerValue = picker.getValue();

        // the picked value is converted to Kelvin
        if (pickerValue != dashValue)
        {
            // For Fahrenheit, 212 gives (212 + 459.67) × 5/9 = 373.15; for Celsius, 100 + 273.15
            // gives the same 373.15.
            if (AlarmScheduler.usesFahrenheit(activity.getApplicationContext()))
            { resultingTemperature =
                    (pickerValue + 459.67)*(5.0/9.0); }
            else
            { resultingTemperature =
                    pickerValue + 273.15; }
        }

        // Index 0 means the tea itself; any other index selects infusionAt(shownIndex), so both
        // targets hold Kelvin or 0.0.
        if (activity.shownIndex == 0)
        {
            activity.tea.temperature = resultingTemperature;
        } else
        {
            activity.tea.infusionAt(activity.shownIndex).temperature = resultingTemperature;
        }

        activity.updateTemperatureButton();

        activity.dirty = true;
    }
}
