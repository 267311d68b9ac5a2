/*
 * Dialog click listener that writes the three pickers' values into either the tea's main brewing
 * time or one infusion's duration, chosen by the activity's shownIndex. After writing, it
 * refreshes the activity's time texts and marks the edit dirty.
 */
package app.editor.listeners;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

public class SaveAmountListener implements DialogInterface.OnClickListener
{
    public final TeaEditorActivity activity;
    public final NumberPicker hoursPicker;
    public final NumberPicker minutesPicker;
    public final NumberPicker secondsPicker;

    public SaveAmountListener(
            TeaEditorActivity activity,
            NumberPicker hoursPicker,
            NumberPicker minutesPicker,
            NumberPicker secondsPicker)
    {
        this.activity = activity;
        this.hoursPicker = hoursPicker;
        this.minutesPicker = minutesPicker;
        this.secondsPicker = secondsPicker;
    }

    public void onClick(
            DialogInterface dialog,
            int which)
    {
        // shownIndex 0 edits the tea's own hours, minutes and seconds; any other index, such as 2,
        // goes to infusionAt(2).
        if (activity.shownIndex == 0)
        {
            activity.tea.hours = hoursPicker.getValue();
            activity.tea.minutes = minutesPicker.getValue();
            activity.tea.seconds = secondsPicker.getValue();
        } else
        {
            activity.tea.infusionAt(activity.shownIndex).setDuration(
                    hoursPicker.getValue(),
                    minutesPicker.getValue(),
                    secondsPicker.getValue());
        }

        // The refresh runs after both branches, so the shown texts match whichever target was
        // changed.
        activity.updateTimeTexts();

        activity.dirty = true;
    }
}
