package app.editor.listeners;

import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

/**
 * Holds the activity and a picker as a TeaEditorActivity.ShownVolumes; it adds no behaviour of its
 * own.
 */
public class UnitPickerBinding implements TeaEditorActivity.ShownVolumes
{
    public final TeaEditorActivity activity;
    public final NumberPicker picker;

    public UnitPickerBinding(
            TeaEditorActivity activity,
            NumberPicker picker)
    {
        this.activity = activity;
        this.picker = picker;
    }
}
