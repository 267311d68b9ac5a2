/*
 * Robolectric tests of the timer tab on one stored Sencha of 2:30. storeTea writes the tea and
 * saves its id in preferences before startScreen builds the activity, so the timer opens on that
 * tea. Tests tap the screen to bring in the panel, press start or stop, and then run the paused
 * main looper forward in steps. Each step is checked against the shown text, the timer state, the
 * scheduled alarm or the statistics table.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeActivity;
import com.beldanex.teatime.TeaTimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.data.AmountUnit;
import app.data.Infusion;
import app.data.StoredTeas;
import app.data.Tea;
import app.data.TeaDatabase;
import app.data.TimerState;

/** The timer screen brewing a stored tea of 2:30, as the activity shows it. */
@RunWith(RobolectricTestRunner.class)
public class TeaTimeFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores a tea of 2:30 with further infusions (seconds) and makes it the timer's tea. */
    private long storeTea(int... moreInfusions) {
        Tea tea = new Tea();
        tea.name = "Sencha";
        tea.minutes = 2;
        tea.seconds = 30;
        tea.amountPerLiter = 8;
        tea.amountUnit = AmountUnit.Gram;
        tea.volumeId = 2;
        tea.selectedWaterVolumeLiter = 0.25;
        for (int seconds : moreInfusions) {
            Infusion infusion = new Infusion();
            // With zero in the first two places, 40 is shown as "00:40", so the last argument is
            // seconds.
            infusion.setDuration(0, 0, seconds);
            tea.infusions.add(infusion);
        }
        StoredTeas.insert(context, tea);
        // commit writes synchronously, so the id is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("id", tea.teaId).commit();
        return tea.teaId;
    }

    private TeaTimeFragment startScreen() {
        // A device has been up for longer than the one second that checkRunningState waits for.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TeaTimeActivity activity = Robolectric.buildActivity(TeaTimeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (TeaTimeFragment) activity.currentFragment;
    }

    /** Taps the screen so that the action panel with pickers and button slides in. */
    private void showPanel(TeaTimeFragment fragment) {
        fragment.fragmentView.performClick();
        // One second lets the panel's slide-in finish, so its buttons can be clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm clock is set on the wall clock, the span of the brew after the start. */
    private void assertAlarmIn(long millis, long before) {
        long trigger = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        // The start fell between before and now, so the trigger must lie between each of them plus
        // the brew length.
        assertTrue(trigger >= before + millis && trigger <= System.currentTimeMillis() + millis);
    }

    @Test
    public void startCountsDownWithAlarmAndStopResets() {
        storeTea();
        TeaTimeFragment fragment = startScreen();
        assertEquals("02:30", fragment.timerText.getText().toString());

        showPanel(fragment);
        long before = System.currentTimeMillis();
        fragment.startStopButton.performClick();
        // 150,000 ms is the 2:30 brew.
        assertAlarmIn(150_000, before);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_500));
        // After 10.5 s the shown time is ten whole seconds below 02:30.
        assertEquals("02:20", fragment.timerText.getText().toString());

        showPanel(fragment);
        fragment.startStopButton.performClick();
        // Stopping cancels the alarm and puts back the full time and the start label.
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("02:30", fragment.timerText.getText().toString());
        assertEquals(context.getString(R.string.clock_button_start), fragment.startStopButton.getText().toString());
    }

    @Test
    public void readyStateEndsWhenTheReadyNotificationIsDismissed() {
        storeTea();
        TeaTimeFragment fragment = startScreen();
        showPanel(fragment);
        fragment.startStopButton.performClick();

        // One second past the 150 s brew, the timer waits for confirmation and shows the finished
        // colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(151));
        assertEquals(TimerState.FinishedButNotConfirmed, fragment.teaTimer.state);
        assertEquals(context.getColor(R.color.timer_finished), fragment.timerText.getCurrentTextColor());

        // Dismissing the ready notification is delivered as this broadcast and resets the timer
        // without closing the activity.
        context.sendBroadcast(new Intent(TeaTimeService.ACTION_NOTIFICATION_READY_DELETED));
        ShadowLooper.idleMainLooper();
        assertEquals(TimerState.NotStarted, fragment.teaTimer.state);
        assertEquals("02:30", fragment.timerText.getText().toString());
        assertFalse(fragment.getActivity().isFinishing());
    }

    @Test
    public void cupFadesWhileReadyWhenSetToFade() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_flash_when_ready), "2").commit();
        storeTea();
        TeaTimeFragment fragment = startScreen();
        showPanel(fragment);
        fragment.startStopButton.performClick();
        // Runs past the end of the brew, into the ready state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(152));

        // The cup's alpha, as each frame of 50 ms over two seconds draws it, falls below one half.
        View cup = fragment.fragmentView.findViewById(R.id.cupViews);
        float lowest = 1f;
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Transformation drawn = new Transformation();
            cup.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), drawn);
            lowest = Math.min(lowest, drawn.getAlpha());
        }
        assertTrue(lowest < 0.5f);
    }

    @Test
    public void secondOfThreeInfusionsIsShownSetAndBrewed() {
        // Three infusions: 2:30, then 0:40 and 1:00.
        storeTea(40, 60);
        TeaTimeFragment fragment = startScreen();

        fragment.infusionProperty.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.findViewById(R.id.listInfusions);
        // Position 1 is the 0:40 infusion.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("00:40", fragment.timerText.getText().toString());

        // The minute picker sets the second infusion, and the first keeps its time.
        showPanel(fragment);
        fragment.minutesPicker.findViewById(R.id.increment).performClick();
        // One more minute turns 00:40 into 01:40.
        assertEquals("01:40", fragment.timerText.getText().toString());
        assertEquals(2, fragment.teaTimer.tea.minutes);
        long before = System.currentTimeMillis();
        fragment.startStopButton.performClick();
        // The alarm follows the edited time: 1:40 is 100,000 ms.
        assertAlarmIn(100_000, before);
    }

    @Test
    public void pickersSetTheTimeByHand() {
        storeTea();
        TeaTimeFragment fragment = startScreen();

        showPanel(fragment);
        fragment.minutesPicker.findViewById(R.id.increment).performClick();
        // One more minute turns 02:30 into 03:30, and the tea now holds 3 minutes.
        assertEquals("03:30", fragment.timerText.getText().toString());
        assertEquals(3, fragment.teaTimer.tea.minutes);
    }

    @Test
    public void waterAmountDialogChangesTheShownAmount() {
        storeTea();
        TeaTimeFragment fragment = startScreen();
        String before = fragment.amountProperty.getShownText();

        fragment.amountProperty.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBarAmount)).setProgress(10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's change reaches the fragment only after the looper runs.
        ShadowLooper.idleMainLooper();

        assertNotEquals(0.25, fragment.teaTimer.tea.selectedWaterVolumeLiter, 0.001);
        assertNotEquals(before, fragment.amountProperty.getShownText());
    }

    @Test
    public void startedBrewAddsOneStatisticsRow() {
        long teaId = storeTea();
        TeaTimeFragment fragment = startScreen();

        showPanel(fragment);
        // No time is run after the click, so the row below is written when the brew starts.
        fragment.startStopButton.performClick();

        TeaDatabase db = new TeaDatabase(context);
        db.open();
        Cursor rows = db.queryStatistics();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(teaId, rows.getLong(rows.getColumnIndex("tea_id")));
        // The row holds the full 2:30 as 150 seconds, and the tea's use count rises from 0 to 1.
        assertEquals(150, rows.getInt(rows.getColumnIndex("duration_seconds")));
        rows.close();
        assertEquals(1, db.getTea(teaId).countUses);
        db.close();
    }
}
