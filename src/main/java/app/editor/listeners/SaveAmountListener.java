package app.editor.listeners;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

public class SaveAmountListener implements DialogInterface.OnClickListener
{
    public final TeaEditorActivity activity;
    public final NumberPicker amountPicker;
    public final NumberPicker unitPicker;
    public final NumberPicker volumePicker;

    public SaveAmountListener(
            TeaEditorActivity activity,
            NumberPicker amountPicker,
            NumberPicker unitPicker,
            NumberPicker volumePicker)
    {
        this.activity = activity;
        this.amountPicker = amountPicker;
        this.unitPicker = unitPicker;
        this.volumePicker = volumePicker;
    }

    /**
     * Copies the three picker values into hours, minutes and seconds, in that order.
     */
    public void onClick(
            DialogInterface dialog,
            int which)
    {
        // Index 0 is the tea's own time; any other index selects that infusion.
        if (activity.shownIndex == 0)
        {
            activity.tea.hours = amountPicker.getValue();
            activity.tea.minutes = unitPicker.getValue();
            activity.tea.seconds = volumePicker.getValue();
        } else
        {
            activity.tea.infusionAt(activity.shownIndex).setDuration(
                    amountPicker.getValue(),
                    unitPicker.getValue(),
                    volumePicker.getValue());
        }

        // Texts are refreshed first, then the editor is marked as having unsaved changes.
        activity.updateTimeTexts();

        activity.dirty = true;
    }
}
