/*
 * Dialog click listener that saves an amount per liter, its unit and a volume choice onto the
 * edited tea. The amount picker counts quarters, the unit picker holds an AmountUnit code, and the
 * volume picker indexes ShownVolumes.volumes. The chosen unit code and volume id are also stored
 * in default shared preferences as the last used ones. After the tea changes, the activity's
 * property texts and amount button are refreshed and the edit is marked dirty.
 */
package app.editor.listeners;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import com.beldanex.teatime.TeaEditorActivity;

import app.data.AmountUnit;
import app.util.AlarmScheduler;

public class SaveVolumeListener implements DialogInterface.OnClickListener
{
    public final TeaEditorActivity activity;
    public final NumberPicker amountPicker;
    public final NumberPicker unitPicker;
    public final TeaEditorActivity.ShownVolumes volumeType;
    public final NumberPicker volumePicker;

    public SaveVolumeListener(
            TeaEditorActivity activity,
            NumberPicker amountPicker,
            NumberPicker unitPicker,
            TeaEditorActivity.ShownVolumes volumeType,
            NumberPicker volumePicker)
    {
        this.activity = activity;
        this.amountPicker = amountPicker;
        this.unitPicker = unitPicker;
        this.volumeType = volumeType;
        this.volumePicker = volumePicker;
    }

    public void onClick(
            DialogInterface dialog,
            int which)
    {
        double quarters = amountPicker.getValue();
        // A picker value of 6 quarters gives 1.5.
        double value = quarters / 4.0;
        int unitCode = unitPicker.getValue();

        // The volume picker's value is used as an index into ShownVolumes.volumes, so the picker
        // range must match that list.
        int volumeId = TeaEditorActivity.ShownVolumes.volumes
                .get(volumePicker.getValue()).type;

        // The last-used unit and volume are saved even when the amount is zero, before the tea
        // itself is touched.
        PreferenceManager.getDefaultSharedPreferences(
                activity.getApplicationContext())
                .edit()
                .putInt("pref_key_amount_unit_last_used",
                        unitCode)
                .putInt("pref_key_volume_id_last_used",
                        volumeId)
                .apply();

        activity.tea.amountPerLiter = value;

        // A zero amount resets the unit to Undefined and volumeId to 0, so the picked unit and
        // volume never reach the tea.
        if (value == 0.0d)
        {
            activity.tea.amountUnit = AmountUnit.Undefined;
            activity.tea.volumeId = 0;
        } else
        {
            activity.tea.amountUnit = AmountUnit.fromCode(unitCode);
            activity.tea.volumeId = volumeId;
        }

        activity.refreshPropertyTexts();

        // The text is formatted from the tea after its fields are set, so it also reflects the
        // Undefined case.
        activity.amountButton.setText(
                AlarmScheduler.formatAmount(
                        activity.getApplicationContext(),
                        activity.tea));

        activity.dirty = true;
    }
}
