/*
 * Drives the timer's NumberPicker through its increment button and its EditText while a listener
 * logs every change. The order matters: first the wrap from 59 to 0, then the same text typed with
 * interactive off and then on. Only the first and last of these may produce a change.
 */
package com.beldanex.teatime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The timer's hour/minute/second pickers: buttons wrap, typed text counts only while interactive. */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

    @Test
    public void buttonsWrapAndTypedTextIsTakenOnlyWhileInteractive() {
        NumberPicker picker = new NumberPicker(RuntimeEnvironment.getApplication(), null);
        picker.setFormatter(NumberPicker.SHARED_FORMATTER);
        picker.setRange(0, 59);
        picker.setCurrent(59);
        final List<int[]> changes = new ArrayList<>();
        picker.setOnChangeListener(new NumberPicker.OnChangeListener() {
            @Override
            public void onChange(NumberPicker p, int oldVal, int newVal) {
                changes.add(new int[]{oldVal, newVal});
            }
        });
        EditText input = picker.findViewById(R.id.timepicker_input);

        // Incrementing at the maximum wraps to the minimum. The shared formatter writes the value
        // back padded to two digits.
        picker.findViewById(R.id.increment).performClick();
        assertEquals(0, picker.getCurrent());
        assertEquals("00", input.getText().toString());

        // While not interactive, typed text leaves the value unchanged and fires no callback.
        picker.interactive = false;
        input.setText("7");
        assertEquals(0, picker.getCurrent());

        picker.interactive = true;
        input.setText("7");
        // Once interactive, the text is taken as the value and rewritten in the padded form.
        assertEquals(7, picker.getCurrent());
        assertEquals("07", input.getText().toString());

        // Exactly the wrap and the typed 7 were reported, each as an old and new value.
        assertEquals(2, changes.size());
        assertArrayEquals(new int[]{59, 0}, changes.get(0));
        assertArrayEquals(new int[]{0, 7}, changes.get(1));
    }
}
