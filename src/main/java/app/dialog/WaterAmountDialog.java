/*
 * Lets the user pick a water amount with a 21-position seek bar. The bar slides over a wider
 * range: offset and vMax mark the values shown at its ends. After each touch the thumb is
 * recentred by moving that window, clamped to 0 and the maximum. Each change recomputes the tea
 * amount in proportion to the tea's base volume and updates the labels. OK passes the last amount,
 * with the tea's previous selection, to the listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.data.Tea;
import app.data.TeaVolume;

import com.beldanex.teatime.R;

import app.util.AlarmScheduler;

public class WaterAmountDialog {
    public final Tea tea;
    public final Context context;
    public OnWaterAmountSelectedListener listener;
    public double waterAmount;

    public WaterAmountDialog(Context context, Tea tea){
        this.context = context;
        this.tea = tea;
    }

    /**
     * Displays the water amount selection dialog.
     */
    public void show() {
        float maxAmount;
        float stepSize;

        // US units use 0.06-litre steps up to 2.4, otherwise 0.05-litre steps up to 2.5.
        boolean alternativeUnits = AlarmScheduler.useUsUnits(context);
        if (alternativeUnits) {
            stepSize = 0.06f;
            maxAmount = 2.3999999F; // 40 * 0.06f
        } else {
            stepSize = 0.05f;
            maxAmount = 2.5F; // 50 * 0.05f = 2.5f
        }

        final float step = stepSize;
        final float max = maxAmount;

        TeaVolume volume = TeaVolume.getVolume(context, tea.volumeId);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.water_amount_selector, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setView(dialogView);

        final TextView tvCurrentAmount = dialogView.findViewById(R.id.tvCurrentAmount);

        final SeekBar seekBarAmount = dialogView.findViewById(R.id.seekBarAmount);
        final TextView tvSeekBarMinValue = dialogView.findViewById(R.id.tvSeekBarMinValue);
        final TextView tvSeekBarMedValue = dialogView.findViewById(R.id.tvSeekBarMedValue);
        final TextView tvSeekBarMaxValue = dialogView.findViewById(R.id.tvSeekBarMaxValue);

        seekBarAmount.setMax(20); // 20 * step (=0.06f) = 1.2f; 20 * step (=0.05f) = 1.0f;

        seekBarAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Value at progress 0. It starts at 0 and moves in whole steps as the window shifts.
            public float offset = 0;
            // Value at full progress. It is always offset plus 20 steps until clamped, for example
            // 1.0 with 0.05 steps.
            public float vMax = seekBarAmount.getMax() * step + offset;
            // Impossible start value, so the first progress change always runs adjust.
            public float historyOffset = -99.9f;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The real amount is the position inside the window plus the window start, for
                // example progress 5 × 0.05 + offset 0.4 = 0.65 litres.
                float offsetProgress = progress * step;

                double currentAmount = offsetProgress + offset;
                // Scales the tea amount by the ratio of chosen water to the volume's base litres.
                double teaAmount = currentAmount / volume.litres * tea.amountPerLiter;

                // Kept as the latest value seen. OK reads it instead of the bar position.
                waterAmount = currentAmount;

                // Runs adjust only after the window has moved. The setProgress call inside adjust
                // re-enters here with a new offset, and that second pass finds no further shift.
                if(historyOffset != offset){
                    adjust(seekBar);
                    historyOffset = offset;
                }

                tvCurrentAmount.setText(AlarmScheduler.formatAmount(context, teaAmount, tea.amountUnit,
                        currentAmount, TeaVolume.getVolume(context, 1), false, "0.00", "0.00", true));
                tvSeekBarMinValue.setText(AlarmScheduler.formatVolume(context, offset, true, false, true));
                // The middle label shows the value at half the bar, for example 0.4 + 10 × 0.05 =
                // 0.9.
                tvSeekBarMedValue.setText(AlarmScheduler.formatVolume(context, offset + ((double)seekBar.getMax() / 2) * step, true, false, true));
                tvSeekBarMaxValue.setText(AlarmScheduler.formatVolume(context, vMax, true, false, true));
            }

            /**
             * Moves the thumb back to the middle by shifting the underlying value range,
             * which is kept within 0 and the maximum amount.
             */
            public final void adjust(SeekBar bar){
                int progress = bar.getProgress();
                int halfWay = bar.getMax() / 2;
                int error = halfWay - progress;

                // Shifting the window by −error steps would put the thumb at the midpoint.
                float progressAdd = -error * step;
                float vMinNew = offset + progressAdd;
                float vMaxNew = vMax + progressAdd;

                int progressShift = error;
                int progressEnd = progress;

                // If the window would drop below 0, the shift is cut back by the overshoot in
                // whole steps. Near the bottom the thumb therefore stays off-centre.
                if(vMinNew < 0){
                    float errorTotal = 0 - vMinNew;
                    int errorProgress = Math.round(errorTotal / step);
                    progressShift -= errorProgress;

                }else if(vMaxNew > max){
                    float errorTotal = vMaxNew - max;
                    int errorProgress = Math.round(errorTotal / step);
                    progressShift += errorProgress;
                }

                progressEnd += progressShift;

                // The window moves opposite to the thumb by the same number of steps, so the
                // displayed amount does not change.
                offset -= progressShift * step;
                vMax -= progressShift * step;

                // Absorbs float rounding so the ends never pass 0 or the maximum.
                offset = Math.max(offset, 0);
                vMax = Math.min(vMax, max);

                // Skipped when nothing moved, which avoids an extra progress callback.
                if(progressShift != 0)
                    bar.setProgress(progressEnd);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Recentring also happens when a drag ends, not only when the window has moved.
                adjust(seekBar);
            }
        });

        // The listener is attached before this call, so the initial position runs through
        // onProgressChanged and the labels and waterAmount are set. Values beyond 20 steps are
        // limited by the bar's maximum.
        seekBarAmount.setProgress((int)Math.round(volume.litres / step));

        // OK button
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The previous selection is read from the tea at confirm time and passed along as
                // the old amount.
                double oldAmount = tea.selectedWaterVolumeLiter;
                double newAmount = waterAmount;

                // callback for tea preparation program
                if (listener != null)
                    listener.onWaterAmountSelected(context, tea, newAmount, oldAmount);
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    public interface OnWaterAmountSelectedListener {
        void onWaterAmountSelected(Context dialogContext, Tea tea, double amount, double oldAmount);
    }
}
