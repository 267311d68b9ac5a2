/*
 * Opens TeaEditorActivity with a Tea packed into a bundle, drives its dialogs by clicking buttons
 * and setting the platform NumberPickers, saves or deletes through the menu, and reads the outcome
 * back with StoredTeas. Each click helper idles the main looper, so the dialog or change posted by
 * the click exists before ShadowAlertDialog is asked for the latest dialog. Teas set up beforehand
 * are written with StoredTeas.insert, so each test compares what the editor stored with what was
 * there before. The class runs under en-rGB, so temperatures are in Celsius unless a test sets
 * another locale.
 */
package com.beldanex.teatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.data.AmountUnit;
import app.data.Infusion;
import app.data.StoredTeas;
import app.data.Tea;

/** The tea editor as the list and the timer start it, read back through TeaDatabase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class TeaEditorActivityTest {
    /**
     * Application context shared by the editor intent, the stored teas and the preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the editor with the extras TeaListFragment.openTeaEditor puts in its intent. */
    private TeaEditorActivity open(Tea tea, boolean isNewTea) {
        Intent intent = new Intent(context, TeaEditorActivity.class);
        Bundle bundle = new Bundle();
        tea.saveToBundle(bundle);
        bundle.putBoolean("isNewTea", isNewTea);
        intent.putExtras(bundle);
        return Robolectric.buildActivity(TeaEditorActivity.class, intent).setup().get();
    }

    /**
     * Runs every task queued on the main looper, including dialogs posted by clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest alert dialog. If the click opened none, this is an older dialog.
     */
    private static AlertDialog click(View view) {
        view.performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Sets the time of the infusion currently shown in the editor. The values only take effect
     * when OK is pressed.
     */
    private static void setTime(TeaEditorActivity editor, int minutes, int seconds) {
        AlertDialog dialog = click(editor.timeButton);
        ((NumberPicker) dialog.findViewById(R.id.npMinutes)).setValue(minutes);
        ((NumberPicker) dialog.findViewById(R.id.npSeconds)).setValue(seconds);
        ok(dialog);
    }

    private static void setTemperature(TeaEditorActivity editor, int degrees) {
        AlertDialog dialog = click(editor.temperatureButton);
        ((NumberPicker) dialog.findViewById(R.id.npTemperature)).setValue(degrees);
        ok(dialog);
    }

    /**
     * Stores a tea with a 2-minute first infusion at 353.15 K (80 °C). Each extra seconds value
     * adds an infusion of that length at 358.15 K (85 °C).
     */
    private long store(String name, int... moreInfusionSeconds) {
        Tea tea = new Tea();
        tea.name = name;
        tea.minutes = 2;
        tea.temperature = 353.15;
        for (int seconds : moreInfusionSeconds) {
            Infusion infusion = new Infusion();
            infusion.setDuration(0, 0, seconds);
            infusion.temperature = 358.15;
            tea.infusions.add(infusion);
        }
        return StoredTeas.insert(context, tea);
    }

    private Tea stored(long id) {
        return StoredTeas.read(context, id);
    }

    /**
     * The editor must finish with the expected result code. The id extra is returned, or -1 if it
     * is missing.
     */
    private static long save(TeaEditorActivity editor, int expectedResult) {
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(editor.isFinishing());
        assertEquals(expectedResult, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent().getLongExtra("id", -1);
    }

    @Test
    public void newTeaIsSavedWithAllItsValuesInFirstPlace() {
        // An older tea is stored first so the new tea's sort position can be checked against it.
        long older = store("Assam");
        TeaEditorActivity editor = open(new Tea(), true);

        editor.nameEdit.setText("Sencha");
        setTime(editor, 1, 0);
        setTemperature(editor, 80);
        // After adding an infusion the dialogs act on the new one: the asserts find 45 s and 85 °C
        // at index 1 and the first infusion unchanged.
        editor.addInfusionButton.performClick();
        idle();
        setTime(editor, 0, 45);
        setTemperature(editor, 85);
        // The picker positions are not the stored values. Amount position 8 is saved as 2.0 and
        // volume position 1 as volumeId 2, as asserted below.
        AlertDialog amount = click(editor.amountButton);
        ((NumberPicker) amount.findViewById(R.id.npAmountOfTea)).setValue(8);
        ((NumberPicker) amount.findViewById(R.id.npAmountOfTeaUnit)).setValue(AmountUnit.Teaspoons.code);
        ((NumberPicker) amount.findViewById(R.id.npTeaVolume)).setValue(1);
        ok(amount);
        AlertDialog note = click(editor.commentButton);
        ((EditText) note.findViewById(R.id.userInputNote)).setText("Grassy");
        ok(note);
        editor.colorImage.performClick();
        idle();
        RecyclerView palette = ShadowDialog.getLatestDialog().findViewById(R.id.color_palette);
        // The fifth swatch of the palette, matched against default_colors[4] below.
        palette.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.color).performClick();

        Tea tea = stored(save(editor, 4));
        assertEquals("Sencha", tea.name);
        assertEquals(60, (int) tea.infusionAt(0).duration.seconds);
        assertEquals(353.15, tea.temperature, 0.01);
        // infusions holds only the extra infusions. Index 0 of infusionAt comes from the tea's own
        // time and temperature.
        assertEquals(1, tea.infusions.size());
        assertEquals(45, (int) tea.infusionAt(1).duration.seconds);
        assertEquals(358.15, tea.infusionAt(1).temperature, 0.01);
        assertEquals(2.0, tea.amountPerLiter, 0.001);
        assertEquals(AmountUnit.Teaspoons, tea.amountUnit);
        assertEquals(2, tea.volumeId);
        assertEquals("Grassy", tea.comment);
        assertEquals(context.getResources().getIntArray(R.array.default_colors)[4], tea.color);
        // The new tea takes sort order 0 and the older tea moves to 1.
        assertEquals(0, tea.manualSortOrder);
        assertEquals(1, stored(older).manualSortOrder);
    }

    @Test
    public void editingNameAndSecondTimeIsSavedAndReturnsTheId() {
        long id = store("Sencha", 45);
        TeaEditorActivity editor = open(stored(id), false);

        editor.nameEdit.setText("Gyokuro");
        // Moving to the next infusion makes setTime change only the second one, so the first keeps
        // its stored 120 s.
        editor.nextInfusionButton.performClick();
        idle();
        setTime(editor, 0, 30);

        // Saving an existing tea gives result code 2 and returns that tea's id.
        assertEquals(id, save(editor, 2));
        Tea tea = stored(id);
        assertEquals("Gyokuro", tea.name);
        assertEquals(120, (int) tea.infusionAt(0).duration.seconds);
        assertEquals(30, (int) tea.infusionAt(1).duration.seconds);
    }

    /** Fahrenheit is set by the US locale (AlarmScheduler.usesFahrenheit). */
    @Test
    @Config(qualifiers = "en-rUS")
    public void fahrenheitIsShownEnteredAndStoredAsTheSameTemperature() {
        TeaEditorActivity editor = open(new Tea(), true);

        // The dialog labels its unit as Fahrenheit. 176 °F entered there is stored as 353.15 K,
        // the same as 80 °C.
        AlertDialog dialog = click(editor.temperatureButton);
        assertEquals(context.getString(R.string.abbr_deg_fahrenheit),
                ((TextView) dialog.findViewById(R.id.tvTemperatureUnit)).getText().toString());
        ((NumberPicker) dialog.findViewById(R.id.npTemperature)).setValue(176);
        ok(dialog);
        assertTrue(editor.temperatureButton.getText().toString().contains("176"));

        assertEquals(353.15, stored(save(editor, 4)).temperature, 0.01);
    }

    @Test
    public void leavingWithChangesAsksAndDiscardingKeepsTheOldValues() {
        long id = store("Sencha");
        TeaEditorActivity editor = open(stored(id), false);
        editor.nameEdit.setText("Bancha");

        // Back with an unsaved name change opens a dialog instead of finishing. OK in that dialog
        // discards the change.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(editor.isFinishing());
        ok(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // The stored row keeps its old name.
        assertEquals("Sencha", stored(id).name);
    }

    @Test
    public void deletingFromTheMenuAfterConfirmingRemovesTheTea() {
        long id = store("Sencha");
        TeaEditorActivity editor = open(stored(id), false);

        // Delete only takes effect after the confirmation dialog. The editor then finishes with
        // result code 3, and reading the id gives teaId -1.
        shadowOf(editor).clickMenuItem(R.id.menu_delete_tea);
        idle();
        ok(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(editor.isFinishing());
        assertEquals(3, shadowOf(editor).getResultCode());
        assertEquals(-1, stored(id).teaId);
    }

    @Test
    public void teaWithoutNameIsSavedUnderTheDefaultName() {
        // commit() writes synchronously, so the preference is in place before the editor reads it.
        // A new tea shows the default name and saves it as its name.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_default_tea_name), "House tea").commit();
        TeaEditorActivity editor = open(new Tea(), true);
        assertEquals("House tea", editor.nameView.getText().toString());

        assertEquals("House tea", stored(save(editor, 4)).name);
    }
}
