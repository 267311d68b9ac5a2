package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanex.teatime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.Infusion;
import app.data.Tea;
import app.util.AlarmScheduler;

/** The dialogs that change a brew before it starts. */
@RunWith(RobolectricTestRunner.class)
public class BrewDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void infusionDialogReportsTheTappedInfusion() {
        Tea tea = new Tea(1);
        for (int i = 0; i < 2; i++) {
            Infusion infusion = new Infusion();
            infusion.setDuration(0, 3 + i, 0);
            tea.infusions.add(infusion);
        }
        final int[] chosen = {-1, -1};
        InfusionIndexDialog dialog = new InfusionIndexDialog(activity, tea);
        dialog.listener = new InfusionIndexDialog.OnInfusionSelectedListener() {
            @Override
            public void onInfusionSelected(Context context, Tea t, int idx, int oldSelection) {
                chosen[0] = idx;
                chosen[1] = oldSelection;
            }
        };
        dialog.show();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView list = shown.findViewById(R.id.listInfusions);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        list.getChildAt(1).performClick();

        assertEquals(1, chosen[0]);
        assertEquals(0, chosen[1]);
        assertFalse(shown.isShowing());
    }

    @Test
    public void waterAmountDialogReportsTheChosenAmount() {
        Tea tea = new Tea(1);
        tea.volumeId = 2;
        tea.selectedWaterVolumeLiter = 0.25;
        final double[] chosen = {-1, -1};
        WaterAmountDialog dialog = new WaterAmountDialog(activity, tea);
        dialog.listener = new WaterAmountDialog.OnWaterAmountSelectedListener() {
            @Override
            public void onWaterAmountSelected(Context context, Tea t, double amount, double oldAmount) {
                chosen[0] = amount;
                chosen[1] = oldAmount;
            }
        };
        dialog.show2();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = shown.findViewById(R.id.seekBarAmount);

        // Five steps up from a cup (0.25 l, or 0.24 l in US units) with the thumb left of the middle.
        int steps = bar.getProgress() + 5;
        bar.setProgress(steps);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(steps * (AlarmScheduler.useUsUnits(activity) ? 0.06 : 0.05), chosen[0], 1e-6);
        assertEquals(0.25, chosen[1], 1e-6);
    }
}
