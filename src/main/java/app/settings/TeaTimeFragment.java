/*
 * Runs a single tea countdown screen whose state lives in teaTimer and is mirrored to the default
 * SharedPreferences by saveState() and setTimerState(), so lifecycle calls can rebuild it:
 * onCreate() and onStart() reload that state, reload the tea from TeaDatabase by id and call
 * checkRunningState() to decide whether a timer is still running. Starting schedules an
 * AlarmManager alarm and posts CountdownTask on handler once per second; the task scales the cup
 * by the remaining share and calls onTimerElapsed() at zero, which moves the state to
 * FinishedButNotConfirmed and starts OvertimeFlasher every 500 ms. finishSteeping() confirms a
 * finished brew, resets the timer, swaps in any queued tea and may close the activity. Wake locks,
 * keyguard flags and the steeping notification are switched in onStart(), onStop() and on elapse,
 * and onViewCreated() binds the views and migrates stored preferences once per stored version
 * code.
 */
package app.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.AutoSizeableTextView;

import app.editor.listeners.LayoutScaler;
import app.editor.listeners.ScreenWakeLock;
import app.editor.listeners.TimerStateStore;
import app.base.ActivityResult;
import app.base.Checkable;
import app.data.Infusion;
import app.data.Notice;
import app.data.Tea;
import app.data.TeaDatabase;
import app.data.TeaVolume;
import app.data.TimerState;
import app.dialog.InfusionIndexDialog;
import app.dialog.WaterAmountDialog;
import app.editor.listeners.InfusionListAdapter.OnInfusionClickListener;
import app.util.AlarmScheduler;

import com.beldanex.teatime.NumberPicker;
import com.beldanex.teatime.PropertyView;
import com.beldanex.teatime.R;
import com.beldanex.teatime.RingtonePreference;
import com.beldanex.teatime.TeaEditorActivity;
import com.beldanex.teatime.TeaTimeService;

import java.util.ArrayList;

/**
 * Tea timer fragment with clock, tea properties, comment and start button.
 */
public class TeaTimeFragment extends BaseSettingsFragment implements Checkable
{
    /* Controls */
    public NumberPicker hoursPicker;
    public NumberPicker minutesPicker;
    public NumberPicker secondsPicker;
    public Button startStopButton;
    public AppCompatTextView timerText;
    public TextView timerLabel;
    public ImageView cupImage;
    public ImageView cupBackground;
    public ImageView cupProgress;
    public ImageView cupProgressOverlay;
    public View actionPanel;
    public RelativeLayout teaTimeLayout;

    public View commentView;
    public View commentToggleView;
    public TextView commentText;
    public View additionalProperties;
    public PropertyView temperatureProperty;
    public PropertyView amountProperty;
    public PropertyView infusionProperty;

    /**
     * Posted on handler; each run shows the remaining time and posts itself again after 1000 ms
     * while timerRunning is true, so removing it from handler or clearing timerRunning ends the
     * loop.
     */
    public CountdownTask countdownTask;
    /**
     * Posted on handler every 500 ms for as long as the timer state stays FinishedButNotConfirmed;
     * it shows the overtime and flashes the cup.
     */
    public OvertimeFlasher overtimeTask;

    /**
     * Default text colors of timerText, read in onViewCreated() before any running or finished
     * color is applied, and put back whenever the timer returns to idle.
     */
    public ColorStateList timerTextColors;

    public View fragmentView;

    /**
     * A single Handler carries all three tasks, so removeCallbacks() on it is enough to cancel any
     * of them. Created without a Looper argument, it posts to the thread that constructs the
     * fragment.
     */
    public Handler handler = new Handler();
    /**
     * Posted by keepScreenAwake() with the configured screen-on delay after an elapse; it gives
     * back the keyguard without finishing the activity and drops the wake lock.
     */
    public Runnable releaseTask;

    public AlarmManager alarmManager;
    /**
     * Non-null while an alarm intent exists; checkRunningState() counts that as a running timer,
     * and scheduleAlarm(false) cancels it and sets it back to null.
     */
    public PendingIntent alarmIntent;
    public NotificationManager notificationManager;
    public SharedPreferences prefs;

    /**
     * The slide animation now running on actionPanel, set in its onAnimationStart() and cleared in
     * onAnimationEnd(); a new slide reads its start time to continue from the current offset.
     */
    public Animation panelAnimation;
    /**
     * Scales the cup body to a share between 0.0 and 1.0; every use in this class checks it for
     * null first.
     */
    public LayoutScaler cupScaler = null;

    public boolean commentMinimized = true; // Comment field is shrunk
    public boolean commentHidden = false; // Comment field is hidden
    public Notice currentNote = null;

    /**
     * SHOW or HIDE while a panel slide is running and NONE otherwise; isPanelHidden() relies on it
     * during a slide because the view's visibility changes only at the end.
     */
    public PanelState panelState = PanelState.NONE;

    public boolean keyguardWasLocked;
    /**
     * True only from the start of onStart() to its last line when the activity intent carried the
     * alarm_received extra; checkRunningState() also reads it to decide autoFinish.
     */
    public boolean launchedFromAlarm = false;
    /**
     * Set from several signals in checkRunningState(), which can only turn it on; it is turned off
     * by onStop(), setRunning(false) and onTimerElapsed(). CountdownTask reposts itself only while
     * it is true.
     */
    public boolean timerRunning;
    /**
     * Set by finishSteeping() when a queued tea replaced the finished one; while true,
     * releaseKeyguard(true) keeps the activity open for that tea.
     */
    public boolean switchedToQueuedTea = false;
    /**
     * Mirrors the timer_alarm_played preference: true once the timer has elapsed, false again on
     * each countdown tick with time left and on resetTimer().
     */
    public boolean alarmPlayed;

    /**
     * Elapsed-realtime stamp taken in onStop(). -1 until the first call.
     */
    public long lastStopTime = -1L;

    /* Contains the tea for the timer and the state of the timer */
    public TimerStateStore teaTimer = new TimerStateStore();

    public BroadcastReceiver finishReceiver;
    /**
     * When true, finishSteeping() closes the activity after confirming a finished brew unless a
     * queued tea was loaded; checkRunningState() recomputes it.
     */
    public boolean autoFinish = true;
    /**
     * True while the note shown in the comment view is the generated update info;
     * updateCommentView() then records it as shown so refreshUi() does not build it again.
     */
    public boolean showingUpdateInfo = false;
    /**
     * Guards the one-time sizing of timerText in the timer panel's global layout listener, which
     * on older platforms cannot remove itself.
     */
    public boolean layoutAdjusted = false;
    /**
     * Last size of the cup view seen by LayoutChangeListener.
     */
    public int lastHeight;
    public int lastWidth;

    /**
     * Null until onCreateOptionsMenu() runs; updateMenuItems() skips the menu loop while it is
     * null.
     */
    public Menu optionsMenu;
    public boolean menuVisible;

    public int layoutOffsetTop = 0;
    public int layoutOffsetBottom = 0;

    /**
     * Which way the action panel is currently sliding; NONE means no slide is in progress.
     */
    public enum PanelState
    {
        NONE,
        SHOW,
        HIDE;

        PanelState() {}
    }

    /* onCreate(), onCreateView() */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        // Releases the keyguard with andFinish false, so the activity stays open once the
        // screen-on time after an elapse has passed.
        releaseTask = new Runnable()
        {
            @Override
            public void run()
            {
                releaseKeyguard(false);
                releaseWakeLockInternal();
            }
        };
        countdownTask = new CountdownTask();
        overtimeTask = new OvertimeFlasher();
        // First estimate of the running flag; checkRunningState() at the end of onCreate() adds
        // the other signals once teaTimer is loaded.
        timerRunning = isServiceRunning(TeaTimeService.class);
        notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // prefs must be set before loadTimerState(), which reads the stored timer from it, and
        // checkRunningState() must follow the load because it reads teaTimer.state.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        loadTimerState();
        checkRunningState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tea_time_fragment, menu);
        optionsMenu = menu;
        // Menu items are shown only while no finished brew is waiting for confirmation.
        updateMenuItems(teaTimer.state != TimerState.FinishedButNotConfirmed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragmentView = inflater.inflate(R.layout.tea_time_fragment, container, false);
        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /* onStart(), onStop(), onActivityResult(), onClicks  */
    @Override
    public void onStart()
    {
        super.onStart();

        // Register receiver for finish (notification ready confirmed)
        if(finishReceiver != null)
        {
            getActivity().unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }

        // Any receiver left from an earlier start was unregistered just above, so the activity
        // holds one registration for the notification-deleted action at a time; onDestroy()
        // unregisters it.
        finishReceiver = new FinishReceiver(this);
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction(TeaTimeService.ACTION_NOTIFICATION_READY_DELETED);
        getActivity().registerReceiver(finishReceiver, finishFilter);

        // Check if called from alarm receiver
        Intent callingIntent = getActivity().getIntent();
        boolean alarmReceived;
        // The extra is removed so that a later onStart() with the same activity intent does not
        // count as an alarm launch again; a failure while removing it is ignored and the launch
        // still counts.
        if(callingIntent.hasExtra("alarm_received"))
        {
            try
            {
                callingIntent.removeExtra("alarm_received");
            }
            catch (Exception e)
            {
            }
            alarmReceived = true;
        }
        else
        {
            alarmReceived = false;
        }
        // Reset at the end of this method, so it describes only this start.
        launchedFromAlarm = alarmReceived;
        // This keeps a snapshot of whether the keyguard had been disabled by an elapse, for onStop() to
        // decide on releaseKeyguard.
        keyguardWasLocked = ScreenWakeLock.keyguardDisabled;

        // Read state of timer
        loadTimerState();

        // Load single tea to timer state
        long lastTeaId = teaTimer.tea.teaId;
        // loadTimerState() has just replaced teaTimer with the stored copy; a stored id above -1
        // is reloaded from the database so edits are picked up, while an unsaved tea keeps the
        // stored fields. Because both flags are false, nothing is started or queued.
        if(lastTeaId > -1)
        {
            loadTea(lastTeaId, false, false);
        }

        // Init view depending on timer state
        if (!launchedFromAlarm)
        {
            // After an alarm launch the view is left for onTimerElapsed() below, which sets the
            // finished look itself.
            refreshUi(true);
            lockPickers();
        }
        // Runs after loadTimerState() so the freshly stored state, the alarm intent and the
        // service all count toward timerRunning.
        checkRunningState();

        // Both an alarm launch and a stored finished state go straight into the finished view, and
        // the ready notification is shown again for the unconfirmed brew.
        if (launchedFromAlarm || teaTimer.state == TimerState.FinishedButNotConfirmed)
        {
            onTimerElapsed();
            TeaTimeService.showReadyNotification(getContext(), teaTimer);
        }
        else
        {
            // A running timer whose keyguard was not disabled by an elapse restarts the countdown
            // loop through updateRunningUi(true); otherwise the idle look is set by hand.
            if (timerRunning && !keyguardWasLocked)
            {
                updateRunningUi(true);
            }
            else
            {
                timerText.setTextColor(timerTextColors);
                timerText.setShadowLayer(0, 0, 0, 0);
                cupBackground.setImageResource(R.drawable.tea_cup_bg);
                showCupEmpty();
                startStopButton.setText(R.string.clock_button_start);
            }
        }
        // Picker visibility follows timerRunning as it stands after checkRunningState(): hidden
        // while running, shown when idle.
        updatePickerVisibility();
        hideActionPanelInstant();

        // A queued tea is swapped in only when nothing is running and no finished brew waits for
        // confirmation, so a brew in progress keeps its tea.
        if(!timerRunning &&
                (teaTimer.state != TimerState.FinishedButNotConfirmed))
        {
            switchToQueuedTea();
        }

        // Lock pickers
        lockPickers();

        // Acquire wake lock if the keyguard is not disabled
        if (!launchedFromAlarm && !ScreenWakeLock.keyguardDisabled)
        {
            // When the keyguard is not disabled and this is not an alarm launch, the screen is
            // kept on for a running or finished timer; an idle timer gives up any wake lock.
            if(timerRunning || teaTimer.state == TimerState.FinishedButNotConfirmed)
            {
                keepScreenAwake(false);
            }
            else
            {
                releaseWakeLockInternal();
            }
        }

        // Hide any running notification
        updateSteepingNotification(false);
        // Redraws after the queue switch and state checks above, so the labels, note and
        // properties match the final tea and state.
        refreshUi(true);

        // lockPickers() above leaves the pickers non-interactive; they are opened here as the last
        // step of the start.
        hoursPicker.interactive = true;
        minutesPicker.interactive = true;
        secondsPicker.interactive = true;
        // Cleared so later calls to checkRunningState() in this activity no longer count the alarm
        // launch.
        launchedFromAlarm = false;
    }

    @Override
    public void onStop()
    {
        // While the fragment is not visible, the steeping notification takes over the countdown
        // display; onStart() hides it again.
        updateSteepingNotification(timerRunning); // Show steeping notification while in background
        if(teaTimer.state == TimerState.FinishedButNotConfirmed) // Finished-state
        {
            TeaTimeService.showReadyNotification(getContext(), teaTimer); // Show notification in background
        }
        saveState();
        // checkRunningState() compares against this stamp: within one second of a stop it keeps
        // the previous autoFinish value.
        lastStopTime = SystemClock.elapsedRealtime();

        // Reset values
        timerRunning = false;
        // timerRunning is cleared so CountdownTask stops reposting, and the next onStart()
        // rebuilds the flag through checkRunningState(); the queued-tea switch is forgotten along
        // with it.
        switchedToQueuedTea = false;

        // Remove tasks
        handler.removeCallbacks(countdownTask);
        // No task may run while stopped: they touch views and prefs, and onStart() restarts
        // whichever one the state needs.
        handler.removeCallbacks(overtimeTask);
        handler.removeCallbacks(releaseTask);

        // The keyguard is re-enabled here only when it was disabled when onStart() ran.
        if(keyguardWasLocked)
        {
            // keyguardWasLocked is the onStart() snapshot, so this stop gives back only a keyguard
            // that was already disabled when the start ran, and may finish the activity.
            releaseKeyguard(true);
        }
        keyguardWasLocked = false;

        // The wake lock and keep-screen-on flag are dropped on every stop, whatever the timer
        // state.
        releaseWakeLockInternal();
        lockPickers();
        super.onStop();
        lockPickers();
        // Saves again after super.onStop(), with timerRunning now false, then clears the handler a
        // second time.
        saveState();
        if(timerRunning)
        {
            handler.removeCallbacks(countdownTask);
        }
        handler.removeCallbacks(overtimeTask);
        handler.removeCallbacks(releaseTask);
    }

    @Override
    public void onDestroy()
    {
        // Release screen lock
        releaseWakeLockInternal();

        // Unregister finishReceiver
        if(finishReceiver != null)
        {
            // Pairs with the registration in onStart(); the field is cleared so no stale receiver
            // is unregistered twice.
            getActivity().unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        timerRunning = timerRunning || isServiceRunning(TeaTimeService.class); // check again if service is running to prevent auto finish
        // Request code 1 with result 2 or 3 loads the returned tea id and treats its duration as
        // given; result 3 also asks for it to be started, or queued if a timer is busy.
        if(requestCode == 1)
        {
            if(resultCode == 2 || resultCode == 3)
            {
                loadTea(data.getExtras().getLong("id"), true, resultCode == 3);
            }
        }
        else if(requestCode == 4) // Tea editor
        {
            // Result 2 or 4 from the tea editor started by the edit menu item reloads the edited
            // tea without starting it.
            if(resultCode == 2 || resultCode == 4)
            {
                // id of tea to reload
                long id = data.getExtras().getLong("id");
                // An unsaved tea adopts the id it received in the editor, so applyTea() sees the
                // reload as the same tea and keeps a running duration instead of ignoring it.
                if (null != teaTimer && null != teaTimer.tea && teaTimer.tea.teaId == -1)
                {
                    teaTimer.tea.teaId = id;
                }
                loadTea(id, false, false);
            }
        }
    }

    @Override
    public boolean handleEvent(ActivityResult activityResult)
    {
        // Events arrive as ActivityResult objects; returning true marks one as handled by this
        // fragment, false passes it on.
        int requestCode = activityResult.requestCode;
        Intent data = activityResult.data;
        // 9 loads the tea with the given id; 10 loads it and asks to start it. Both treat the
        // tea's duration as already set.
        if(requestCode == 9 || requestCode == 10)
        {
            loadTea(data.getExtras().getLong("id"), true, requestCode == 10);
            return true;
        }
        else if(requestCode == 11)
        {
            // Request 11 decides whether to open the tea list at launch; it always reports the
            // event as handled, even when nothing is opened.
            TimerState state = TimerState.NotStarted;

            // Only open the tea list when the timer is idle and the app was not launched by a shortcut
            boolean startApp = false;
            if(prefs.getBoolean(getString(R.string.pref_key_start_app_with_chest), false))
            {
                // The state is read from prefs as a position index, the same form saveState() and
                // setTimerState() write, rather than from teaTimer.
                int timerStateIndex = prefs.getInt("_timer_state", state.position());
                state = TimerState.VALUES[timerStateIndex];
                if(!timerRunning && (state == TimerState.NotStarted))
                {
                    Intent callingIntent = getActivity().getIntent();
                    // A launch from a shortcut, marked by the shortcut extra or the
                    // START_TEA_OF_CHEST action, already names a tea, so the list is not opened
                    // for it.
                    boolean calledFromLauncher = callingIntent.hasExtra("shortcut")
                            || "com.beldanex.teatime.intent.action.START_TEA_OF_CHEST".equals(callingIntent.getAction());
                    if(!calledFromLauncher)
                    {
                        // Check if service is not running
                        if (!isServiceRunning(TeaTimeService.class))
                        {
                            startApp = true;
                        }
                    }
                }
            }
            if(startApp)
            {
                // Launch tea list fragment to select (and start) tea
                if (callbacks != null)
                {
                    callbacks.selectNavigationItem(R.id.tea_list_fragment);
                }
            }
            return true;
        }
        else if(requestCode == 15)
        {
            // Request 15 starts a tea only when its intent carries the START_TEA_OF_CHEST action;
            // request 16 passes any intent on, and startTeaFromIntent() ignores null.
            if(data != null && "com.beldanex.teatime.intent.action.START_TEA_OF_CHEST".equals(data.getAction()))
            {
                startTeaFromIntent(data);
            }
            return true;
        }
        else if(requestCode == 16)
        {
            startTeaFromIntent(data);
            return true;
        }
        return false;
    }

    /**
     * Starts a tea described by intent extras. The tea is rebuilt from the extras and looked up by
     * id; if the database has it, the stored copy is used and a differing name only causes a
     * warning, otherwise the intent's own data is used after a toast.
     */
    public final void startTeaFromIntent(Intent data)
    {
        if (data == null)
        {
            return;
        }

        Context context = getContext();

        // Check if tea exists
        Bundle extras = data.getExtras();
        Tea tea = new Tea();
        tea.restoreFromBundle(extras, context);

        // Load tea from database by id
        TeaDatabase db = new TeaDatabase(context);
        db.open();
        // A returned tea whose teaId is -1 is treated as not found in the database.
        Tea existingTea = db.getTea(tea.teaId);
        db.close();

        if(existingTea.teaId == -1L)
        {
            Toast.makeText(context, getResources().getString(R.string.toast_not_existing_tea_old_data), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (!tea.name.equals(existingTea.name))
            {
                Toast.makeText(context, getResources().getString(R.string.toast_tea_name_not_equal_to_shortcut), Toast.LENGTH_LONG).show();
            }
            tea = existingTea;
        }

        // hasDurationAlready looks only at the tea's own hours, minutes and seconds: 0:03:00 gives
        // true, 0:00:00 gives false, and then applyTea() does not start the timer even when
        // start-immediately is set.
        boolean startTimer = prefs.getBoolean(getString(R.string.pref_key_start_brewing_immediately), false);
        boolean hasDurationAlready = tea.hours > 0 || tea.minutes > 0 || tea.seconds > 0;
        applyTea(tea, hasDurationAlready, startTimer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_edit_tea:
            {
                Intent intent = new Intent(getContext(), TeaEditorActivity.class);

                Bundle bundle = new Bundle();
                // The tea editor gets the whole current tea; a tea with id -1 is opened as a new
                // tea.
                teaTimer.tea.saveToBundle(bundle);
                bundle.putBoolean("isNewTea", teaTimer.tea.teaId > -1 ? false : true);
                bundle.putBoolean("isDataFromTeaTimeActivity", true);

                intent.putExtras(bundle);
                // Request code 4 is answered in onActivityResult(), which reloads the edited tea.
                startActivityForResult(intent, 4);
                return true;
            }

            case R.id.menu_show_tea_notes:
            {
                Notice note = currentNote;
                // The note is shown only when its text is not blank after trimming; the title
                // depends on whether it is the tea comment or the update info.
                if(null != note && !TextUtils.isEmpty(note.text.toString().trim()))
                {
                    int titleId = currentNote.type == Notice.NoticeType.TeaNotes ?
                            R.string.caption_tea_comment :
                            R.string.caption_update_info;

                    new AlertDialog.Builder(getContext())
                            .setTitle(titleId)
                            .setMessage(note.text)
                            .setPositiveButton(R.string.ok, new UpdateInfoClickListener(this))
                            .show();
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void syncCallbacks() {
        // callbacks may be null while the fragment is not attached to a host; the title is then
        // left unchanged.
        if (callbacks != null)
        {
            callbacks.setTitle(getString(R.string.title));
        }
    }


    /**
     * Static helper for the comment click listeners: flips the minimized flag and redraws the
     * comment, which also stores the flag, then optionally confirms a finished brew.
     */
    public static void toggleCommentAndRefresh(TeaTimeFragment frg, boolean finish)
    {
        // Toggle minimized state
        frg.commentMinimized = !frg.commentMinimized;
        frg.updateCommentView();

        if(finish)
        {
            frg.finishSteeping(false);
        }
    }

    @Override
    public boolean handleBackPressed()
    {
        switchedToQueuedTea = false;
        // Returning false lets the activity handle back as usual. With the panel hidden, a running
        // or idle timer only drops the wake lock and lets back through; a finished brew is
        // confirmed and the press consumed. A visible panel is hidden and the press consumed.
        if(isPanelHidden())
        {
            if (timerRunning || teaTimer.state != TimerState.FinishedButNotConfirmed)
            {
                releaseWakeLockInternal();
                return false;
            }

            finishSteeping(false);
            releaseWakeLockInternal();
        }
        else
        {
            hideActionPanel();
        }
        return true;
    }

    /* Methods */
    public final void updateCommentLayout()
    {
        // Starts from wrap_content so a weighted layout from an earlier expanded state does not
        // carry over.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        commentView.setLayoutParams(params);

        int screenWidth;
        // Before the first layout the comment has no width yet, so the display width is used as
        // the measuring limit.
        if(0 < commentText.getWidth())
        {
            screenWidth = commentText.getWidth();
        }
        else
        {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measures the comment twice at the same width, with up to 100 lines and with 2 lines.
        // Equal heights mean the whole text fits in two lines, so there is nothing to expand and
        // the toggle is hidden.
        commentText.setMaxLines(100);
        commentText.measure(widthSpec, heightSpec);
        int maxHeight = commentText.getMeasuredHeight();
        commentText.setMaxLines(2);
        commentText.measure(widthSpec, heightSpec);
        int minHeight = commentText.getMeasuredHeight();

        if(null != commentToggleView)
        {
            if(maxHeight <= minHeight)
            {
                commentToggleView.setVisibility(View.GONE);
                teaTimeLayout.invalidate();
            }
            else
            {
                commentToggleView.setVisibility(View.VISIBLE);
            }
        }

        // Only text longer than two lines is cut: minimized shows 2 lines, expanded up to 100.
        if(maxHeight > minHeight)
        {
            if(commentMinimized)
            {
                commentText.setMaxLines(2);
            }
            else
            {
                commentText.setMaxLines(100);

                // Give the comment a weighted share of the remaining height when it is large
                int teaTimerViewHeight = fragmentView.findViewById(R.id.mainLayout).getHeight();
                // An expanded comment that takes at least a third of mainLayout gets height 0 and
                // weight 40, so it shares the space instead of pushing other views out. With
                // mainLayout 900 px, 320 px qualifies because 320 >= 297, while 280 px stays
                // wrap_content. A height of 0 before layout skips this.
                if(teaTimerViewHeight > 0 && maxHeight >= (0.33 * teaTimerViewHeight))
                {
                    LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            0, 40f);
                    commentView.setLayoutParams(weightedParams);
                }
            }
        }
    }

    public final void updateCommentView()
    {
        // The arrow points up while minimized and down while expanded; layouts without this image
        // get no arrow and do not store the flag.
        ImageView imageView = fragmentView.findViewById(R.id.imageViewToggleCommentSize);
        if(imageView != null)
        {
            Drawable imageDrawable = commentMinimized ?
                    getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp) :
                    getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp);
            imageView.setImageDrawable(imageDrawable);
        }

        updateCommentLayout();

        if(null != imageView) // Store only if the toggle image exists
        {
            prefs.edit()
                    .putBoolean(getString(R.string.pref_key_is_comment_minimized), commentMinimized)
                    .apply();
        }

        // Once update info has gone through this method, the preference records it as shown, so
        // refreshUi() no longer builds it.
        if(showingUpdateInfo)
        {
            // Set one-time comment
            prefs.edit().
                    putBoolean("pref_key_update_info_for_current_version_shown", true).
                    apply();
            showingUpdateInfo = false;
        }
    }

    /**
     * Replaces teaTimer with the stored state. The tea is reloaded from the database afterwards in
     * onStart().
     */
    public final void loadTimerState()
    {
        getActivity().getBaseContext();
        // teaTimer is replaced by a new object from TimerStateStore.load(), so any reference to
        // the old instance no longer reflects the timer.
        teaTimer = TimerStateStore.load(prefs);

        // Default false: without a stored flag the alarm counts as not yet played.
        alarmPlayed = prefs.getBoolean("timer_alarm_played", false);
    }

    public final void saveState()
    {
        // Writes the current tea, timer and queued tea under flat keys, the same keys
        // scheduleAlarm() and setTimerState() update singly. apply() writes in the background, so
        // a read right after sees the edit in memory.
        TimerStateStore state = teaTimer;
        Context context = getActivity().getBaseContext();
        SharedPreferences.Editor editor = prefs.edit();
        Tea tea = state.tea;
        if(tea != null)
        {
            editor.putInt("hours", tea.hours);
            editor.putInt("minutes", state.tea.minutes);
            editor.putInt("seconds", state.tea.seconds);
            editor.putFloat("temperature", (float)state.tea.temperature);
            editor.putFloat("amount", (float)state.tea.amountPerLiter);
            editor.putInt("amount_unit", state.tea.amountUnit.code);
            editor.putInt("volume_id", state.tea.volumeId);
            // The volume is resolved from its id so its litres and name are stored next to the id.
            TeaVolume volume = TeaVolume.getVolume(context, state.tea.volumeId);
            editor.putFloat("volume_liter", (float)volume.litres);
            editor.putString("volume_name", volume.name);
            editor.putFloat("selected_volume_liter", (float)state.tea.selectedWaterVolumeLiter);
            editor.putString("comment", state.tea.comment);
            editor.putString("name", state.tea.name);
            editor.putLong("id", state.tea.teaId);
            editor.putInt("color", state.tea.color);
            editor.putInt("timer_seconds", state.timerSeconds);
            editor.putLong("start_time", state.startTime);
            editor.putBoolean("tea_updated_while_running", state.teaUpdatedWhileRunning);
            // The timer state is stored as its position index, which is read back through
            // TimerState.VALUES.
            editor.putInt("_timer_state", state.state.position());
        }
        else
        {
            // Without a tea the stored timer is reset to idle with id -1, so a reload finds no tea
            // to fetch from the database.
            editor.putInt("timer_seconds", 0);
            editor.putLong("start_time", 0L);
            editor.putInt("_timer_state", TimerState.NotStarted.position());
            editor.putLong("id", -1L);
        }
        // The queued tea is stored under the next_tea_ prefix; without one, next_tea_is_set is
        // false and its id -1.
        if(state.nextTea != null)
        {
            editor.putBoolean("next_tea_is_set", true);
            editor.putInt("next_tea_hours", state.nextTea.hours);
            editor.putInt("next_tea_minutes", state.nextTea.minutes);
            editor.putInt("next_tea_seconds", state.nextTea.seconds);
            editor.putFloat("next_tea_temperature", (float)state.nextTea.temperature);
            editor.putFloat("next_tea_amount", (float)state.nextTea.amountPerLiter);
            editor.putInt("next_tea_amount_unit", state.nextTea.amountUnit.code);
            editor.putInt("next_tea_volume_id", state.nextTea.volumeId);
            TeaVolume volume = TeaVolume.getVolume(context, state.nextTea.volumeId);
            editor.putFloat("next_tea_volume_liter", (float)volume.litres);
            editor.putString("next_tea_volume_name", volume.name);
            editor.putString("next_tea_comment", state.nextTea.comment);
            editor.putString("next_tea_name", state.nextTea.name);
            editor.putLong("next_tea_id", state.nextTea.teaId);
            editor.putInt("next_tea_color", state.nextTea.color);
        }
        else
        {
            editor.putBoolean("next_tea_is_set", false);
            editor.putLong("next_tea_id", -1L);
        }
        editor.apply();
    }

    @Override
    public void onPause()
    {
        // The state is saved on each pause, so the stored copy is current before onStop() saves it
        // again.
        saveState();

        // Reset teas_changed flag
        if (prefs.getBoolean("teas_changed", false))
        {
            // teas_changed is cleared only when set, which avoids a write on every pause.
            prefs.edit().putBoolean("teas_changed", false).apply();
        }
        // The panel is hidden at once without a slide, so the fragment always comes back with the
        // panel closed.
        hideActionPanelInstant();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Nothing is written to the bundle; the timer is rebuilt from prefs in onCreate() and
     * onStart().
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    public final void checkRunningState()
    {
        // If an alarm intent exists, the timer is currently running.
        Activity activity = getActivity();
        if (activity != null)
        {
            // With no activity attached the previous alarmIntent value is kept.
            alarmIntent = AlarmScheduler.createAlarmIntent(activity.getApplicationContext(), false);
        }
        boolean alarmScheduled = alarmIntent != null;

        // Any one of these signals counts as running. A value that is already true is never
        // cleared here, only by onStop(), setRunning or onTimerElapsed.
        timerRunning = timerRunning || teaTimer.state == TimerState.Running || isServiceRunning(TeaTimeService.class) || alarmScheduled;

        // lastStopTime is stamped in onStop(). Within one second of that, autoFinish keeps its
        // previous value instead of being recomputed.
        if (SystemClock.elapsedRealtime() - lastStopTime > 1000L)
        {
            // Recomputed only outside the one-second window after onStop(): it becomes true only
            // for a finished brew that has an alarm intent or was opened by the alarm. The first
            // call sees lastStopTime -1, so the difference is large and it is always computed
            // then.
            autoFinish = (alarmScheduled || launchedFromAlarm) && teaTimer.state == TimerState.FinishedButNotConfirmed;
        }
    }

    public final void setRunning(boolean timerRunning)
    {
        // The field is set before setTimerState() and scheduleAlarm(), which the UI update at the
        // end depends on.
        this.timerRunning = timerRunning; // update timer running state
        setTimerState(timerRunning ? TimerState.Running : TimerState.NotStarted);

        // Stopping shows the empty cup at full body size, the idle picture.
        if(!timerRunning)
        {
            showCupEmpty();
            if(cupScaler != null)
            {
                cupScaler.resizeBody(1.0);
            }
        }
        updatePropertyVisibility();
        // scheduleAlarm(true) stamps startTime before updateRunningUi() runs CountdownTask, which
        // subtracts that stamp to get the remaining seconds.
        scheduleAlarm(timerRunning);

        updateRunningUi(timerRunning);
    }

    /**
     * Acts as a start/stop toggle. A running timer is stopped; an idle one starts only when the
     * selected duration is above 0 seconds, and each start counts a use and adds a statistics row.
     * The state is saved in every case.
     */
    public final void startTimer()
    {
        if(notificationManager != null)
        {
            notificationManager.cancel(10);
        }
        // Any timer the service keeps is reset before this fragment starts or stops its own.
        TeaTimeService.resetTimer(getContext());

        if (timerRunning)
        {
            releaseWakeLockInternal();
            setRunning(false);

            // A tea edited while the timer ran was held with the running duration; after stopping,
            // the stored copy is reloaded and the flag cleared.
            if(teaTimer.teaUpdatedWhileRunning)
            {
                loadTea(teaTimer.tea.teaId, false, false);
                teaTimer.teaUpdatedWhileRunning = false;
            }
        }
        else
        {
            // The duration comes from the selected infusion, so a tea whose selected infusion is
            // 0:00:00 does not start.
            teaTimer.timerSeconds = teaTimer.tea.getSelectedDurationSeconds();
            if(teaTimer.timerSeconds > 0)
            {
                setRunning(true);
                keepScreenAwake(false);

                // Update tea in db (last use and use count) and add statistics entry
                long nowMillis = System.currentTimeMillis();
                // The use is counted on the in-memory tea and on a fresh database copy, so the
                // update does not overwrite edits made in the database meanwhile.
                teaTimer.tea.lastUseDate = nowMillis;
                teaTimer.tea.countUses++;
                teaTimer.tea.lastUsedInfusionIdx = teaTimer.tea.selectedInfusionIdx;

                TeaDatabase db = new TeaDatabase(getContext());
                db.open();
                if(teaTimer.tea.teaId > -1)
                {
                    Tea updateTea = db.getTea(teaTimer.tea.teaId);
                    if(updateTea.teaId > -1)
                    {
                        updateTea.lastUseDate = nowMillis;
                        updateTea.countUses++;
                        updateTea.lastUsedInfusionIdx = teaTimer.tea.selectedInfusionIdx;
                        db.updateTea(updateTea);
                    }
                    else
                    {
                        // The tea is no longer in the database, so from here on it is treated as
                        // unsaved.
                        teaTimer.tea.teaId = -1L;
                    }
                }

                // Entry in statistics table
                int teaId = (int)teaTimer.tea.teaId;
                // The statistics row uses the id cast to int, so an unsaved tea is recorded with
                // tea_id -1.
                int teaSeconds = teaTimer.tea.getSelectedDurationSeconds();
                int teaInfusionIndex = teaTimer.tea.selectedInfusionIdx;

                ContentValues cv = new ContentValues();
                cv.put("start_time", nowMillis);
                cv.put("tea_id", teaId);
                cv.put("duration_seconds", teaSeconds);
                cv.put("infusion_index", teaInfusionIndex);
                db.database.insert("TEA_STATISTICS", null, cv);
                db.close();

                AlarmScheduler.notifyTeasChanged(getContext());
            }
        }
        saveState();
    }

    public final void resetTimer()
    {
        // Resets the state to NotStarted, clears the played flag, the notification and service
        // timer, drops the wake lock and restores the idle clock look.
        setTimerState(TimerState.NotStarted);

        alarmPlayed = false;
        prefs.edit()
                .putBoolean("timer_alarm_played", alarmPlayed)
                .apply();

        if(notificationManager != null)
        {
            notificationManager.cancel(10);
        }
        TeaTimeService.resetTimer(getContext());

        releaseWakeLockInternal();

        // Shows the selected duration, not zero, so the clock reads the next brew's time.
        timerText.setText(teaTimer.tea.formatSelectedDuration(true));
        timerText.setTextColor(timerTextColors);
        timerText.setShadowLayer(0, 0, 0, 0);

        cupBackground.setImageResource(R.drawable.tea_cup_bg);
    }

    /**
     * Switches to the finished view in a fixed order: panel and menu hidden, countdown stopped,
     * finished colors and full cup shown, overtime loop started, then screen and keyguard
     * handling.
     */
    public final void onTimerElapsed()
    {
        if(!isPanelHidden())
        {
            hideActionPanel();
        }

        updateMenuItems(false);
        // The title is taken before the state changes and put back on the label, which keeps the
        // tea name on screen.
        String oldTitle = getTeaTitle();

        timerText.setText(AlarmScheduler.formatDuration(0L, true));
        timerRunning = false;
        // The state must be FinishedButNotConfirmed before overtimeTask.run() below, since the
        // task returns at once in any other state.
        setTimerState(TimerState.FinishedButNotConfirmed);

        startStopButton.setText(R.string.clock_button_start);

        handler.removeCallbacks(countdownTask);
        handler.removeCallbacks(releaseTask);

        timerLabel.setText(oldTitle);

        timerText.setTextColor(getResources().getColor(R.color.timer_finished));
        // The glow radius is 7 dp converted to pixels, passed with 25 as the clamp value.
        timerText.setShadowLayer(AlarmScheduler.dpToPxClamped(7, getContext(), 25), 0, 0, getResources().getColor(R.color.timer_finished));
        cupBackground.setImageResource(R.drawable.tea_cup_bg_ready);

        if (cupScaler != null)
        {
            cupScaler.resizeBody(0.0);
            showProgressActive();
        }

        // Runs the first overtime tick now; it reposts itself every 500 ms while the brew stays
        // unconfirmed.
        overtimeTask.run();

        // Unlock keyguard
        if (!prefs.getString(getContext().getString(R.string.pref_key_activate_screen_notification), "-1").equals("0"))
        {
            // The application context is preferred for system services because it outlives the
            // activity.
            Context context = getContext();
            if (context != null && context.getApplicationContext() != null)
            {
                context = context.getApplicationContext();
            }

            // The keyguard objects are set up only when ScreenWakeLock.wakeLockHeld is false;
            // keyguardDisabled then records whether the keyguard is currently locked, which
            // decides the branch below and later releases.
            if(!ScreenWakeLock.wakeLockHeld)
            {
                ScreenWakeLock.keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                ScreenWakeLock.keyguardLock = ScreenWakeLock.keyguardManager.newKeyguardLock("TeaTimeActivity");
                ScreenWakeLock.keyguardDisabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
                    ScreenWakeLock.keyguardManager.inKeyguardRestrictedInputMode() :
                    ScreenWakeLock.keyguardManager.isKeyguardLocked();
                boolean keyguardSet = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? ScreenWakeLock.keyguardManager.inKeyguardRestrictedInputMode() : ScreenWakeLock.keyguardManager.isKeyguardSecure();
            }

            if (ScreenWakeLock.keyguardDisabled)
            {
                // Show above the keyguard on Jelly Bean and later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    // On Jelly Bean and later the window is shown over the lock screen and turns
                    // the screen on; before that, the keyguard is disabled once through the
                    // KeyguardLock.
                    Window window = getActivity().getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else if(!ScreenWakeLock.wakeLockHeld && null != ScreenWakeLock.keyguardLock)
                {
                    ScreenWakeLock.wakeLockHeld = true;
                    ScreenWakeLock.keyguardLock.disableKeyguard();
                }
            }
        }
        // Keeps the screen on after the elapse and may post releaseTask with the configured
        // screen-on time.
        keepScreenAwake(true);

        // Update alarm played flag
        if(!alarmPlayed)
        {
            // The preference is written only on the change to played, not on every elapse.
            alarmPlayed = true;
            prefs.edit()
                    .putBoolean("timer_alarm_played", alarmPlayed)
                    .apply();
        }
    }

    public final void releaseKeyguard(boolean andFinish)
    {
        // Acts only when the keyguard was disabled for an elapse: the window flags are cleared,
        // the keyguard re-enabled and the static ScreenWakeLock fields reset. With andFinish true
        // the activity also closes unless a queued tea was just loaded.
        ScreenWakeLock.releaseWakeLock();
        if(ScreenWakeLock.keyguardDisabled)
        {
            // Remove lock screen flags on Jelly Bean and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                Window window = getActivity().getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // reenableKeyguard() needs a lock object, so one is created when a previous release
            // already cleared it.
            if(null == ScreenWakeLock.keyguardLock)
            {
                ScreenWakeLock.keyguardLock = ScreenWakeLock.keyguardManager.newKeyguardLock("TeaTimeActivity");
            }

            ScreenWakeLock.keyguardLock.reenableKeyguard();
            ScreenWakeLock.keyguardDisabled = false;
            ScreenWakeLock.wakeLockHeld = false;
            ScreenWakeLock.keyguardLock = null;

            // switchedToQueuedTea is set by finishSteeping when a queued tea was loaded, so the screen stays
            // open for it.
            if(andFinish && !switchedToQueuedTea)
            {
                getActivity().finish();
            }
        }
    }

    public final void releaseWakeLockInternal() {
        // Clears only the keep-screen-on flag, unlike releaseKeyguard(), which also clears the
        // lock-screen flags.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScreenWakeLock.releaseWakeLock();
    }

    public final void scheduleAlarm(boolean startTimer)
    {
        // Start alarm
        if(startTimer)
        {
            // startTime is elapsed realtime, which CountdownTask and OvertimeFlasher subtract
            // from; it keeps counting across sleep but not across a reboot.
            teaTimer.startTime = SystemClock.elapsedRealtime();

            Context context = getContext();

            alarmIntent = AlarmScheduler.createAlarmIntent(context, true);

            int seconds = teaTimer.timerSeconds;
            // seconds * 1000 is int arithmetic; the largest picker value 23:59:59 is 86399 s, or
            // 86,399,000 ms, well within int range.
            long millis = SystemClock.elapsedRealtime() + seconds * 1000;
            // Lollipop and later use setAlarmClock() with a wall-clock trigger and the same intent
            // as its show intent; KitKat uses an exact elapsed-realtime alarm; older versions use
            // set(), which may be inexact there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                AlarmManager.AlarmClockInfo alarmClockInfo =
                            new AlarmManager.AlarmClockInfo(System.currentTimeMillis() +
                                seconds * 1000,
                            alarmIntent);
                alarmManager.setAlarmClock(alarmClockInfo, alarmIntent);
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, alarmIntent);
            }
            else
            {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, alarmIntent);
            }
        }
        else
        {
            // startTime 0 marks no running timer; the alarm is cancelled both in AlarmManager and
            // as a PendingIntent, and the field cleared.
            teaTimer.startTime = 0;

            // Stop alarm
            if(alarmIntent != null)
            {
                alarmManager.cancel(alarmIntent);
                alarmIntent.cancel();
                alarmIntent = null;
            }
        }

        // Persists the timer fields at once, separately from saveState().
        prefs.edit()
                .putInt("timer_seconds", teaTimer.timerSeconds)
                .putLong("start_time", teaTimer.startTime)
                .apply();
    }

    public class CountdownTask implements Runnable
    {
        @Override
        public void run()
        {
            // Remaining seconds are the full duration minus whole elapsed seconds. With
            // timerSeconds 180 and 45,600 ms elapsed, 45 s have passed and 135 remain.
            long seconds = teaTimer.timerSeconds - ((SystemClock.elapsedRealtime() - teaTimer.startTime) / 1000);
            timerText.setText(AlarmScheduler.formatDuration(seconds, true));

            // At zero or below the timer elapses here, which also covers a start time that lies
            // further back than the duration, such as after a long stop.
            if (seconds <= 0)
            {
                onTimerElapsed();
            }
            else
            {
                // Reset alarm flag
                alarmPlayed = false;
                prefs.edit()
                        .putBoolean("timer_alarm_played", alarmPlayed)
                        .apply();

                double timerRun = seconds;
                double timerFull = teaTimer.timerSeconds;

                // The cup shows the remaining share: 135 of 180 seconds gives 0.75.
                double timerRemain = timerRun / timerFull;

                // Show remaining share in the cup
                if (cupScaler != null)
                {
                    cupScaler.resizeBody(timerRemain);
                    showProgressActive();
                }

                // Count down another second
                if (timerRunning)
                {
                    // The task reposts itself only while timerRunning is set. onStop() clears that
                    // flag, so the loop stops when onStop() runs.
                    handler.postDelayed(this, 1000);
                }
            }
        }
    }

    public class OvertimeFlasher implements Runnable
    {
        /**
         * Toggled on each tick so the modes can alternate; a tick where startTime changed forces
         * it false.
         */
        public boolean flashOn;
        /**
         * Starts at -1 so the first tick after a new start counts as changed.
         */
        public long lastStartTime = -1L;

        @Override
        public void run()
        {
            if (teaTimer.state != TimerState.FinishedButNotConfirmed)
            {
                return;
            }

            boolean showOvertime = prefs.getBoolean(getString(R.string.pref_key_show_overtime), true);
            // The flash mode is a number stored as a string, default "1"; 0 turns flashing off, 1
            // to 3 pick a style.
            int flashMode = Integer.parseInt(prefs.getString(getString(R.string.pref_key_flash_when_ready), "1"));
            boolean timeChanged = lastStartTime != teaTimer.startTime;
            if (timeChanged)
            {
                lastStartTime = teaTimer.startTime;
            }

            if(SystemClock.elapsedRealtime() < teaTimer.startTime) // start time lies in the future (e.g. after reboot)
            {
                teaTimer.startTime = 0L;
                prefs.edit()
                        .putLong("start_time", teaTimer.startTime)
                        .apply();
            }
            // Overtime is elapsed seconds minus the duration: timerSeconds 180 with 200 s since
            // start gives 20. After startTime is reset to 0, it counts from elapsed realtime since
            // boot.
            long overtime = ((SystemClock.elapsedRealtime() - teaTimer.startTime) / 1000) - teaTimer.timerSeconds;

            if (showOvertime)
            {
                // Formats overtime as -h:mm:ss; 3725 s gives "-1:02:05".
                String overtimeCaption = "-" + String.format("%d:",
                                overtime / (60 * 60)) +
                        String.format("%02d:%02d",
                                (overtime / 60) % 60,
                                overtime % 60);
                timerText.setText(overtimeCaption);
            }

            // Flashing starts only once overtime is above zero, and a flash mode of 0 turns it
            // off.
            if (overtime > 0 && flashMode > 0)
            {
                View cupViews = fragmentView.findViewById(R.id.cupViews);

                flashOn = !(timeChanged) && !flashOn;
                if (flashMode == 1)
                {
                    // Mode 1 alternates on the second's parity: even seconds show the full cup,
                    // odd seconds the empty one. Ticks come every 500 ms, so each picture holds
                    // for about two ticks.
                    if ((overtime % 2) == 0)
                    {
                        if (cupScaler != null)
                        {
                            cupScaler.resizeBody(0.0);
                        }
                        showProgressActive();
                    }
                    else if ((overtime % 2) == 1)
                    {
                        if (cupScaler != null)
                        {
                            cupScaler.resizeBody(1.0);
                        }
                        showCupEmpty();
                    }
                }
                else if (flashMode == 2)
                {
                    // Mode 2 starts a fade on every other tick, so that each fade has run past
                    // its 500 ms start offset before the next call replaces it.
                    if (flashOn)
                        fadeView(cupViews, 1f, 0f, 500, false);
                }
                else if (flashMode == 3)
                {
                    // Mode 3 shows the full cup once per start and pulses its opacity between 1
                    // and 0.15 on alternate ticks.
                    if (timeChanged)
                    {
                        if (cupScaler != null)
                        {
                            cupScaler.resizeBody(0.0);
                        }

                        showProgressActive();
                    }
                    float alpha = flashOn ? 1f : 0.15f;
                    fadeView(cupViews, alpha, alpha, 500, false);
                }
            }

            // Reposts only while the brew waits for confirmation; finishSteeping() also removes
            // the task.
            if(teaTimer.state == TimerState.FinishedButNotConfirmed)
            {
                handler.postDelayed(this, 500);
            }
        }
    }

    /**
     * Handles both the start/stop button and taps on the background areas listed in
     * onViewCreated().
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.btnTimer) // Timer button clicked
            {
                // After the toggle, a tea queued while running is swapped in and the panel stays
                // open for it; otherwise the panel is hidden.
                startTimer();

                if(teaTimer.nextTea != null)
                {
                    switchToQueuedTea();
                    showActionPanel();
                }
                else
                {
                    hideActionPanel();
                }
            }
            else // Fragment clicked
            {
                // Any other tap toggles the panel, opening it for a finished brew only when a tea
                // is queued, and then confirms a finished brew through finishSteeping(false),
                // which does nothing while running.
                boolean isFinished = false;
                if(teaTimer.state == TimerState.FinishedButNotConfirmed)
                {
                    isFinished = true;
                }

                // Hide or show action panel
                if(isPanelHidden())
                {
                    // In finished state, reopen only when a queued tea exists
                    if(!isFinished || teaTimer.nextTea != null)
                    {
                        showActionPanel();
                    }
                }
                else
                {
                    hideActionPanel();
                }

                finishSteeping(false);
            }
        }
    };

    public NumberPicker.OnChangeListener timeChangeListener = new NumberPicker.OnChangeListener()
    {
        @Override
        public void onChange(NumberPicker numberPicker, int oldValue, int newValue)
        {
            // Update timer text when the picked time changes
            if (!timerRunning)
            {
                // Ignored while running. The picked time is written into the tea and the clock
                // text redrawn, so the picked time is what startTimer() uses.
                Tea tea = teaTimer.tea;
                // Index 0 is the tea's own time; any other index sets that infusion.
                if (tea.selectedInfusionIdx == 0)
                {
                    tea.hours = hoursPicker.getCurrent();
                    tea.minutes = minutesPicker.getCurrent();
                    tea.seconds = secondsPicker.getCurrent();
                } else
                {
                    tea.infusionAt(tea.selectedInfusionIdx).setDuration(hoursPicker.getCurrent(),
                            minutesPicker.getCurrent(), secondsPicker.getCurrent());
                }

                timerText.setText(tea.formatSelectedDuration(true));
            }
        }
    };

    public final void updateSteepingNotification(boolean startOrUpdate)
    {
        // With true, TeaTimeService is started with the tea and timer fields so it can show the
        // steeping notification; with false, a hide broadcast is sent and the service stopped.
        if (startOrUpdate)
        {
            Intent intent = new Intent(getContext(), TeaTimeService.class);
            intent.setAction("com.beldanex.teatime.intent.action.SHOW_NOTIFICATION_STEEPING");
            intent.putExtra("start_time", teaTimer.startTime);
            // The duration is sent as a long in seconds, taken from the selected infusion.
            intent.putExtra("duration",
                    (long)teaTimer.tea.getSelectedDurationSeconds());

            getActivity().getBaseContext();
            Tea tea = teaTimer.tea;
            TimerState timerState;
            if(tea != null)
            {
                tea.saveToIntent(intent);
                intent.putExtra("timer_seconds", teaTimer.timerSeconds);
                intent.putExtra("start_time", teaTimer.startTime);
                intent.putExtra("tea_updated_while_running", teaTimer.teaUpdatedWhileRunning);
                timerState = teaTimer.state;
            }
            else
            {
                // Without a tea the service gets idle values and id -1.
                intent.putExtra("id", -1);
                intent.putExtra("timer_seconds", 0);
                intent.putExtra("start_time", 0);
                intent.putExtra("tea_updated_while_running", false);
                timerState = TimerState.NotStarted;
            }
            // The state goes as its position index, like in saveState().
            intent.putExtra("_timer_state", timerState.position());
            getActivity().startService(intent);
        }
        else
        {
            getActivity().sendBroadcast(new Intent(TeaTimeService.ACTION_HIDE_NOTIFICATION));

            Intent intent = new Intent(getContext(), TeaTimeService.class);
            intent.setAction(TeaTimeService.ACTION_HIDE_NOTIFICATION);
            getActivity().stopService(intent);
        }
    }

    /**
     * Returns true and applies the tea when the database has it; otherwise the current tea is
     * marked unsaved with id -1 and false is returned.
     */
    public final boolean loadTea(long teaId, boolean hasDurationAlready, boolean startTimer)
    {
        TeaDatabase db = new TeaDatabase(getContext());
        db.open();
        Tea tea = db.getTea(teaId);

        db.close();
        if(tea.teaId > -1)
        {
            applyTea(tea, hasDurationAlready, startTimer);
            return true;
        }
        else
        {
            teaTimer.tea.teaId = -1;
        }
        return false;
    }

    public final void applyTea(Tea tea, boolean hasDurationAlready, boolean startTimer)
    {
        // Update tea when not yet started
        if(timerRunning ||
                (teaTimer.state == TimerState.Running) ||
                (teaTimer.state == TimerState.FinishedButNotConfirmed))
        {
            // Keep the running duration when the same tea was updated while running / finished
            if(tea.teaId == teaTimer.tea.teaId)
            {
                int hours = teaTimer.tea.hours;
                int minutes = teaTimer.tea.minutes;
                int seconds = teaTimer.tea.seconds;
                tea.hours = hours;
                tea.minutes = minutes;
                tea.seconds = seconds;
                teaTimer.tea = tea;
                // Tells startTimer() and finishSteeping() to reload the tea from the database once
                // the timer is stopped or confirmed.
                teaTimer.teaUpdatedWhileRunning = true;
                refreshUi(false);
            }
            if(startTimer)
            {
                teaTimer.nextTea = tea;
                Toast.makeText(getContext(), R.string.toast_stop_current_to_start_new, Toast.LENGTH_LONG).show();
            }
            // The state is saved before returning so the queued tea and flags survive a stop.
            saveState();
            return;
        }
        else
        {
            teaTimer.tea = tea;
        }

        refreshUi(true);

        // Starting needs both a given duration and startTimer. A tea with several infusions first
        // asks for the infusion; the timer starts from the dialog's callback.
        if(startTimer && hasDurationAlready)
        {
            if (tea.infusionCount() > 1)
            {
                OnInfusionClickListener listener = new OnInfusionClickListener()
                {
                    @Override
                    public void onInfusionClick(Tea tea, int selectedIndex)
                    {
                        startTimer();
                    }
                };

                showInfusionPicker(listener);
            }
            else
            {
                startTimer();
            }
        }

        saveState();
    }

    public final void refreshUi(boolean fromTeaLoaded)
    {
        boolean isTeaAvailable = (teaTimer != null && teaTimer.tea != null);

        // With fromTeaLoaded true the pickers are set to the current infusion's duration and
        // opened again; false keeps them as they are.
        if(fromTeaLoaded)
        {
            lockPickers();

            if (isTeaAvailable)
            {
                Infusion infusion = teaTimer.tea.currentInfusion();
                if (null != infusion)
                {
                    hoursPicker.setCurrent(infusion.duration.getHours());
                    minutesPicker.setCurrent(infusion.duration.getMinutes());
                    secondsPicker.setCurrent(infusion.duration.getSeconds());
                }
            }

            hoursPicker.interactive = true;
            minutesPicker.interactive = true;
            secondsPicker.interactive = true;
        }

        if(isTeaAvailable)
        {
            // The clock text is replaced only when idle, so the countdown or overtime text is not
            // overwritten.
            if(!timerRunning && (teaTimer.state != TimerState.FinishedButNotConfirmed))
            {
                timerText.setText(teaTimer.tea.formatSelectedDuration(true));
            }

            timerLabel.setText(teaTimer.tea.nameOrDefault(getContext()));
        }

        updatePropertyVisibility();

        // Set progress drawable
        if(cupProgress != null)
        {
            // Resets the progress image to inactive; the countdown and flashing set it active
            // again.
            cupProgress.setImageDrawable(getResources().getDrawable(R.drawable.tea_cup_progress_inactive));
        }

        // Set timer stroke border color
        getContext();
        Tea tea = teaTimer.tea;
        View txtClock = timerText;
        int strokeWidth = AlarmScheduler.dpToPx(2, getContext());
        // mutate() gives this view its own drawable, so changing the stroke does not affect other
        // views that share the background resource.
        GradientDrawable gd = ((GradientDrawable)txtClock.getBackground().mutate());
        gd.setStroke(strokeWidth, tea.color == 16777215 ? 0 : tea.color);

        // The note is rebuilt on each refresh: the tea comment when it has one, otherwise the
        // update info while it is not marked as shown.
        currentNote = null;
        if(isTeaAvailable
                && !TextUtils.isEmpty(teaTimer.tea.comment))
        {
            currentNote = new Notice(teaTimer.tea.comment, Notice.NoticeType.TeaNotes);
        }
        showingUpdateInfo = false;

        if ((!isTeaAvailable || null == currentNote)
                && !prefs.getBoolean("pref_key_update_info_for_current_version_shown", false))
        {
            // Generate update info from string resource array
            String[] updateInfoArray = getContext().getResources().getStringArray(R.array.update_info_array);
            ArrayList<String> updateInfoList = new ArrayList<String>();
            for(String updateInfoRaw : updateInfoArray)
            {
                // Each entry is "prefix|text"; an entry is kept when "1.45" starts with its
                // prefix. "1.4|item" is kept, "1.46|item" and "2|item" are not.
                String[] splitted = updateInfoRaw.split("\\|");
                if("1.45".startsWith(splitted[0]))
                {
                    updateInfoList.add(splitted[1]);
                }
            }
            SpannableString text;
            if(updateInfoList.isEmpty())
            {
                text = null;
            }
            else
            {
                // The heading is bold, the items italic, each on its own line after a dash; N and
                // later pass the legacy mode flag to fromHtml.
                String html = new StringBuilder("<b>").append(getString(R.string.caption_update_info))
                        .append(" (V").append("1.45").append("):</b><i>").toString();
                for(String note : updateInfoList)
                {
                    html = html + "<br/>- " + note;
                }
                html = html + "</i>";

                Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) :
                        Html.fromHtml(html);
                text = new SpannableString(spanned);
            }
            // An empty list gives null text, so no update note is set.
            if(!TextUtils.isEmpty(text))
            {
                currentNote = new Notice(text, Notice.NoticeType.UpdateInfo);
                showingUpdateInfo = true;
            }
        }

        Notice note = currentNote;
        // A blank note hides the comment view; a visible note is measured again with
        // updateCommentLayout().
        if(note != null && !TextUtils.isEmpty(note.text.toString().trim()))
        {
            commentText.setText(note.text);
            if (!commentHidden)
            {
                commentView.setVisibility(View.VISIBLE);
            }
            updateCommentLayout();
        }
        else
        {
            commentText.setText(null);
            commentView.setVisibility(View.GONE);
        }
        // commentHidden wins over any note, so the view stays gone.
        if(commentHidden)
        {
            commentView.setVisibility(View.GONE);
        }

        // A tea stored in the database is labelled bold, an unsaved one italic.
        if(isTeaAvailable && teaTimer.tea.teaId != -1L)
        {
            timerLabel.setTypeface(timerLabel.getTypeface(), Typeface.BOLD);
        }
        else
        {
            timerLabel.setTypeface(timerLabel.getTypeface(), Typeface.ITALIC);
        }
    }

    public final void updateRunningUi(boolean isRunning)
    {
        if (isRunning)
        {
            // Running: running colors and stop label, and the countdown loop restarted. Idle: the
            // timer reset and the tasks removed.
            timerText.setTextColor(getResources().getColor(R.color.timer_running));
            timerText.setShadowLayer(AlarmScheduler.dpToPxClamped(4, getContext(), 25), 0, 0, getResources().getColor(R.color.timer_running));
            startStopButton.setText(R.string.clock_button_stop);

            cupBackground.setImageResource(R.drawable.tea_cup_bg);

            // Removing first keeps a single countdown loop; the direct run() shows the time at
            // once and posts the next tick.
            handler.removeCallbacks(countdownTask);
            handler.removeCallbacks(releaseTask);

            countdownTask.run();
        } else
        {
            resetTimer();
            startStopButton.setText(R.string.clock_button_start);

            handler.removeCallbacks(countdownTask);
            handler.removeCallbacks(releaseTask);

            timerLabel.setText(getTeaTitle());
        }
    }

    public final void keepScreenAwake(boolean timerElapsed)
    {
        // The preference holds minutes as a string, turned into milliseconds: "2" gives 120000.
        // "0" means no screen activation after an elapse; the default "-1" gives a negative time,
        // which shows the screen but schedules no release.
        int screenOnTime = Integer.valueOf(prefs.getString(getContext().getString(R.string.pref_key_activate_screen_notification), "-1")) * 60 * 1000;
        // After an elapse the screen is woken unless the setting is 0; before an elapse it is kept
        // on only when keep-screen-on is set.
        boolean showAboveLockScreen = timerElapsed && (screenOnTime != 0);
        boolean keepScreenOn = !timerElapsed && prefs.getBoolean(getString(R.string.pref_key_keep_screen_on), true);

        if (showAboveLockScreen || keepScreenOn)
        {
            Context context = getContext();
            if (context != null && context.getApplicationContext() != null)
            {
                context = context.getApplicationContext();
            }

            // Release old wake lock
            if(null != ScreenWakeLock.wakeLock)
            {
                // Any earlier wake lock is released before the new one is stored, so the static
                // field holds one lock.
                ScreenWakeLock.wakeLock.release();
            }

            // New wake lock that turns the screen on
            int levelAndFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            // The lock turns the screen on when acquired and keeps it on a while after release; it
            // is acquired without a timeout.
            ScreenWakeLock.wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)
            ).newWakeLock(levelAndFlags, "TeaTimeActivity:wakelock");

            ScreenWakeLock.wakeLock.acquire();

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // After the timer elapsed, release the screen again after the configured time
            if ((ScreenWakeLock.keyguardDisabled || !keepScreenOn) && showAboveLockScreen && (screenOnTime > 0))
            {
                // Only after an elapse with a positive time is releaseTask posted, which gives
                // back the keyguard and wake lock after that delay.
                handler.postDelayed(releaseTask, screenOnTime);
            }
        }
    }

    public final void updatePickerVisibility()
    {
        if(timerRunning)
        {
            // INVISIBLE keeps the pickers' space, so the layout does not jump while running.
            hoursPicker.setVisibility(View.INVISIBLE);
            minutesPicker.setVisibility(View.INVISIBLE);
            secondsPicker.setVisibility(View.INVISIBLE);
        }
        else
        {
            hoursPicker.setVisibility(View.VISIBLE);
            minutesPicker.setVisibility(View.VISIBLE);
            secondsPicker.setVisibility(View.VISIBLE);
        }
    }

    public final void setTimerState(TimerState newState)
    {
        final TimerStateStore timer = this.teaTimer;
        final TimerState oldState = timer.state;
        // prefs are written only when the state changes.
        if (oldState != newState)
        {
            timer.state = newState;
            this.prefs
                    .edit()
                    .putInt("_timer_state", newState.position())
                    .apply();
        }
    }

    /**
     * The queued tea is re-read from the database by its id, so edits made since it was queued are
     * picked up. A tea that isn't stored, such as one from an old shortcut, keeps its own data.
     */
    public final boolean switchToQueuedTea()
    {
        if(teaTimer.nextTea != null){
            TeaDatabase db = new TeaDatabase(getContext());
            db.open();
            Tea loadedTea = db.getTea(teaTimer.nextTea.teaId);
            db.close();
            // The queued tea is cleared after the switch, and the state saved so the switch
            // survives a restart.
            teaTimer.tea = loadedTea.teaId > -1 ? loadedTea : teaTimer.nextTea;
            teaTimer.nextTea = null;
            refreshUi(true);
            saveState();
            return true;
        }
        return false;
    }

    public final void finishSteeping(boolean force)
    {
        // Cleared first; set again below only when a queued tea replaces the finished one.
        switchedToQueuedTea = false;

        // Nothing happens while running. A finished brew, or any idle state with force, cancels
        // the alarm, stops the flashing, restores the cup and resets the timer, then loads a
        // queued tea if there is one.
        if(!timerRunning) // Do not restore view while still running
        {
            if (force || (teaTimer.state == TimerState.FinishedButNotConfirmed))
            {
                scheduleAlarm(false);

                handler.removeCallbacks(overtimeTask);
                // clearAnimation() stops a running fade, and VISIBLE undoes any hiding.
                View cupView = fragmentView.findViewById(R.id.cupViews);
                cupView.clearAnimation();
                cupView.setVisibility(View.VISIBLE);
                showCupEmpty();
                cupBackground.setImageResource(R.drawable.tea_cup_bg);

                if (cupScaler != null) cupScaler.resizeBody(1.0);

                resetTimer();

                boolean startNextTeaAfterReset = switchToQueuedTea();

                // With autoFinish and nothing queued, the activity closes after giving back the
                // wake lock and keyguard.
                if (autoFinish && !startNextTeaAfterReset)
                {
                    // Close app
                    releaseWakeLockInternal();
                    releaseKeyguard(true);
                    getActivity().finish();
                }
                else
                {
                    // Without a queued tea, an edit made while running is reloaded and the view
                    // refreshed; the queued tea was already applied by switchToQueuedTea().
                    if(!startNextTeaAfterReset)
                    {
                        if(teaTimer.teaUpdatedWhileRunning)
                        {
                            loadTea(teaTimer.tea.teaId,false,false);
                            teaTimer.teaUpdatedWhileRunning = false;
                        }
                        refreshUi(true);
                    }
                    switchedToQueuedTea = startNextTeaAfterReset;

                    if(!startNextTeaAfterReset)
                    {
                        updateMenuItems(true);
                    }
                }
            }

            // When no queued tea was loaded, the wake lock and keyguard are given back;
            // releaseKeyguard(true) finishes the activity only when it had disabled the keyguard.
            if(!switchedToQueuedTea)
            {
                releaseWakeLockInternal();

                releaseKeyguard(true);

                updateMenuItems(true);
            }
        }
    }

    public final boolean isPanelHidden()
    {
        // During a slide panelState decides, because visibility changes only at the end of a hide;
        // without a slide the view's visibility decides.
        return (panelState == PanelState.NONE && actionPanel.getVisibility() == View.INVISIBLE) ||
                panelState == PanelState.HIDE;
    }

    public final void hideActionPanelInstant()
    {
        // No animation is used, so panelState and panelAnimation are left as they are.
        actionPanel.setVisibility(View.INVISIBLE);
        View catcher = fragmentView.findViewById(R.id.viewFocusCatcher);
    }

    public final void showActionPanel()
    {
        TranslateAnimation animationOld = (TranslateAnimation)panelAnimation;
        // If a slide is still running, the new one continues from its progress; 500 ms or more
        // counts as finished, so the slide starts fresh.
        long timenow = (animationOld != null) ? SystemClock.elapsedRealtime() : 0;
        long animationDuration = (animationOld != null) ? timenow - animationOld.getStartTime() : 0;
        if(animationDuration >= 500)
        {
            animationDuration = 0;
        }

        // Progress is taken as linear: a panel 200 px high whose previous slide started 150 ms ago
        // gives 60 px, so this slide starts 140 px down and lasts 350 ms. Math.max keeps the
        // duration at least 1 ms.
        float panelHeightRemaining = animationDuration > 0 ?
                (animationDuration / 500.0f) * actionPanel.getHeight() :
                0;

        final TranslateAnimation slideAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, actionPanel.getHeight() - panelHeightRemaining, Animation.ABSOLUTE, 0.0f);
        slideAnimation.setDuration(Math.max(1, 500 - animationDuration));
        slideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Controls are enabled only when the slide has ended.
                panelAnimation = null;
                panelState = PanelState.NONE;
                setControlsEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
                panelAnimation = slideAnimation;
                panelState = PanelState.SHOW;
            }
        });

        // The previous slide is cancelled and reset before the new one starts, so its end callback
        // does not run for the old slide.
        if(panelAnimation != null)
        {
            panelAnimation.cancel();
            panelAnimation.reset();
        }

        updatePickerVisibility();

        // Start animation before making the view visible
        actionPanel.startAnimation(slideAnimation);
        // Set visible after startAnimation(), so the panel appears already at the animation's
        // first offset.
        actionPanel.setVisibility(View.VISIBLE);
    }

    public final void lockPickers()
    {
        // Only the pickers' interactive flag changes; their visibility and enabled state are left
        // as they are.
        hoursPicker.interactive = false;
        minutesPicker.interactive = false;
        secondsPicker.interactive = false;
    }

    public final void setControlsEnabled(boolean enabled)
    {
        // Enables or disables the panel, the three pickers and the start/stop button together.
        actionPanel.setEnabled(enabled);
        hoursPicker.setEnabled(enabled);
        minutesPicker.setEnabled(enabled);
        secondsPicker.setEnabled(enabled);

        startStopButton.setEnabled(enabled);
    }

    public final void updatePropertyVisibility()
    {
        // Hide properties without tea, or while steeping if the preference says so
        boolean hidden = (teaTimer == null) || (teaTimer.tea == null)
                || ((timerRunning || teaTimer.state == TimerState.FinishedButNotConfirmed)
                && prefs.getBoolean(getString(R.string.pref_key_hide_props_while_steeping), true));
        // The tea is passed even when hidden is true; the helper decides what to show.
        AlarmScheduler.updateAdditionalProperties(getContext(), hidden, teaTimer.tea, additionalProperties, true);
    }

    public final void hideActionPanel()
    {
        // The soft keyboard is closed first so it does not stay over the sliding panel.
        View currentFocus = getActivity().getCurrentFocus();
        if(currentFocus != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputMethodManager != null)
            {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }

        // Controls are disabled at once, not at the end, so nothing in the panel reacts during the
        // slide.
        setControlsEnabled(false);

        TranslateAnimation animationOld = (TranslateAnimation)panelAnimation;
        long timenow = (animationOld != null) ? SystemClock.elapsedRealtime() : 0;
        long animationDuration = (animationOld != null) ? timenow - animationOld.getStartTime() : 0;
        if(animationDuration >= 500)
        {
            animationDuration = 0;
        }

        // Continues a running slide the same way as showActionPanel(), sliding down to the panel's
        // full height; at the end the panel is made invisible.
        float panelHeightRemaining = animationDuration > 0 ? (animationDuration / 500.0f) * actionPanel.getHeight() : 0;

        final TranslateAnimation slideAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, panelHeightRemaining, Animation.ABSOLUTE, actionPanel.getHeight());
        slideAnimation.setDuration(Math.max(1, 500 - animationDuration));
        slideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                panelAnimation = null;
                panelState = PanelState.NONE;
                updatePickerVisibility();
                hideActionPanelInstant();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
                panelAnimation = slideAnimation;
                panelState = PanelState.HIDE;
            }
        });


        if(panelAnimation != null)
        {
            panelAnimation.cancel();
            panelAnimation.reset();
        }

        fragmentView.findViewById(R.id.viewFocusCatcher);
        actionPanel.startAnimation(slideAnimation);
    }


    public static void fadeView(View view, float alphaStart, float alphaEnd, long duration, boolean hideAtEnd)
    {
        // The fade waits duration ms and then runs for duration ms; with 500 it starts after 500
        // ms and ends 1000 ms after the call.
        Animation anim = new AlphaAnimation(alphaStart, alphaEnd);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setStartOffset(duration);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // With hideAtEnd the view becomes INVISIBLE when the fade ends; otherwise its
                // visibility is left as it is.
                if (hideAtEnd)
                {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        view.startAnimation(anim);
    }

    public final boolean isServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names of the services the system reports as running; true on the first
        // match.
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if(serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
    }

    public final void showProgressActive()
    {
        // Active look: active progress image with the inactive image shown over it.
        cupProgress.setImageDrawable(getResources().getDrawable(R.drawable.tea_cup_progress_active));
        cupProgressOverlay.setImageDrawable(getResources().getDrawable(R.drawable.tea_cup_progress_inactive));
        cupProgressOverlay.setVisibility(View.VISIBLE);
    }

    public final void showCupEmpty()
    {
        // Empty look: inactive progress image and no overlay.
        cupProgress.setImageDrawable(getResources().getDrawable(R.drawable.tea_cup_progress_inactive));
        cupProgressOverlay.setVisibility(View.INVISIBLE);
    }

    public final String getTeaTitle()
    {
        Tea tea = teaTimer.tea;
        // Without a tea the default tea name from preferences is used, falling back to the string
        // resource.
        return tea == null
                ? prefs.getString(getString(R.string.pref_key_default_tea_name), getString(R.string.pref_default_tea_name))
                : tea.nameOrDefault(getContext());
    }

    public final void showInfusionPicker(OnInfusionClickListener listener)
    {
        // The panel is closed first so the dialog is not shown over a visible panel.
        if(!isPanelHidden())
        {
            hideActionPanel();
        }

        InfusionIndexDialog dialog = new InfusionIndexDialog(getContext(), teaTimer.tea);
        dialog.listener = new InfusionIndexDialog.OnInfusionSelectedListener()
        {
            @Override
            public void onInfusionSelected(Context dialogContext, Tea tea, int infusionIndex, int position)
            {
                // The chosen infusion is stored on the current tea and written to the database,
                // then the pickers are refreshed to its duration before the listener runs.
                teaTimer.tea.selectedInfusionIdx = infusionIndex;
                TeaDatabase db = new TeaDatabase(getContext());
                db.open();
                db.updateTea(teaTimer.tea);
                db.close();
                refreshUi(true);
                if (listener != null)
                {
                    listener.onInfusionClick(tea, infusionIndex);
                }
            }
        };
        dialog.show();
    }

    public final void updateMenuItems(boolean status)
    {
        if (optionsMenu != null)
        {
            // menuVisible records the requested state; the show-notes item is forced hidden and
            // disabled here whatever the status, while all other items follow status.
            menuVisible = status;

            for (int i = 0; i < optionsMenu.size(); i++)
            {
                MenuItem item = optionsMenu.getItem(i);
                if (item != null)
                {
                    int id = item.getItemId();
                    if (id == R.id.menu_show_tea_notes)
                    {
                        Menu menu = optionsMenu;
                        if (menu != null)
                        {
                            MenuItem menuItem = menu.findItem(id);
                            if (menuItem != null)
                            {
                                boolean visible = menuVisible;
                                if (menuItem.getItemId() == R.id.menu_show_tea_notes)
                                {
                                    visible = false;
                                }
                                menuItem.setEnabled(visible);
                                menuItem.setVisible(visible);
                            }
                        }
                    }
                    else
                    {
                        item.setEnabled(status);
                        item.setVisible(status);
                    }
                }
            }
        }
        // The visibility is also posted to callbacks as event 12 with a MenuItemsVisible extra,
        // even when no menu exists yet.
        callbacks.postEvent(new ActivityResult(12, new Intent().putExtra("MenuItemsVisible", status)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets the title and registers the options menu before the views are bound.
        syncCallbacks();

        setHasOptionsMenu(true);

        hoursPicker = fragmentView.findViewById(R.id.npHours);
        minutesPicker = fragmentView.findViewById(R.id.npMinutes);
        secondsPicker = fragmentView.findViewById(R.id.npSeconds);
        // Called as soon as the pickers are bound, before the other views exist.
        updatePickerVisibility();

        // Set format strings for clocks
        hoursPicker.setFormatter(NumberPicker.SHARED_FORMATTER);
        minutesPicker.setFormatter(NumberPicker.SHARED_FORMATTER);
        secondsPicker.setFormatter(NumberPicker.SHARED_FORMATTER);

        // Set range 0 to 23 hours, 0 to 59 minutes/seconds
        hoursPicker.setRange(0, 23);
        // Minutes and seconds run 0 to 59; together with 0 to 23 hours the longest time is
        // 23:59:59.
        minutesPicker.setRange(0, 59);
        secondsPicker.setRange(0, 59);

        // Set speed for hours, minutes and seconds pickers
        hoursPicker.setSpeed(50L);
        minutesPicker.setSpeed(50L);
        secondsPicker.setSpeed(50L);

        // All view fields are filled here, so methods that use them must run after
        // onViewCreated().
        teaTimeLayout = fragmentView.findViewById(R.id.tea_time_fragment);

        // Initialize references to controls
        startStopButton = fragmentView.findViewById(R.id.btnTimer);
        actionPanel = fragmentView.findViewById(R.id.actionPanel);
        timerText = fragmentView.findViewById(R.id.tvTimer);
        timerLabel = fragmentView.findViewById(R.id.tvTimer_label);

        cupImage = fragmentView.findViewById(R.id.imageViewCup);
        cupBackground = fragmentView.findViewById(R.id.imageViewCupBackground);
        cupProgress = fragmentView.findViewById(R.id.imageViewCupProgress);
        cupProgressOverlay = fragmentView.findViewById(R.id.imageViewCupProgressOverlay);
        // The cup starts empty until the state is known.
        showCupEmpty();

        commentView = fragmentView.findViewById(R.id.viewComment);
        commentText = fragmentView.findViewById(R.id.textComment);
        commentToggleView = fragmentView.findViewById(R.id.viewToggleCommentSize);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                 LinearLayout.LayoutParams.WRAP_CONTENT);
        // The comment starts with wrap_content height, as in updateCommentLayout().
        commentView.setLayoutParams(params);

        // Measure the comment with a fixed two-line text
        int screenWidth;
        // Without a laid-out width the display width is used, as in updateCommentLayout().
        if(0 < commentText.getWidth())
        {
            screenWidth = commentText.getWidth();
        }
        else
        {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        CharSequence originalText = commentText.getText();
        // A fixed two-line sample is measured with the two-line limit, and the original text is
        // put back afterwards.
        String commentInitText = "-" + "\r\n" + "-";
        commentText.setText(commentInitText);
        commentText.setMaxLines(2);
        commentText.measure(widthSpec, heightSpec);
        int minHeight = commentText.getMeasuredHeight();
        commentText.setText(originalText);

        // Read comment view size
        if(commentToggleView != null)
        {
            // Restores the stored minimized flag: when it differs it is inverted, so
            // commentMinimized ends equal to the stored value, and both branches redraw the
            // comment.
            boolean minimized = prefs.getBoolean(getString(R.string.pref_key_is_comment_minimized), true);
            if(commentMinimized != minimized)
            {
                commentMinimized = commentMinimized ? false : true; // Invert to the restored state
                updateCommentView();
            }
            else
            {
                updateCommentView();
            }

            commentText.setOnClickListener(new ShowOptionsClickListener(this));

            commentView.setOnClickListener(new ShowAdvancedClickListener(this));

            commentToggleView.setOnClickListener(new ShowDetailsClickListener(this));
        }
        else
        {
            // Without the toggle view the comment is always shown in full.
            commentMinimized = false;
        }

        float clockTextSize = timerLabel.getTextSize();

        // Initialize property views
        int smallIconSize = (int)(1.5f * clockTextSize);
        additionalProperties = fragmentView.findViewById(R.id.viewAdditionalProperties);
        temperatureProperty = fragmentView.findViewById(R.id.propTemperature);
        temperatureProperty.setTextSize(clockTextSize);
        temperatureProperty.setDrawableHeight(smallIconSize);
        amountProperty = fragmentView.findViewById(R.id.propAmount);
        amountProperty.setTextSize(clockTextSize);
        amountProperty.setDrawableHeight(smallIconSize);
        infusionProperty = fragmentView.findViewById(R.id.propInfusion);
        infusionProperty.setTextSize(clockTextSize);
        infusionProperty.setDrawableHeight(smallIconSize);

        LinearLayout timerPanel = fragmentView.findViewById(R.id.timer_panel);
        // Runs once after the first layout with real widths. The clock gets the larger of half the
        // fragment width and 90% of the timer panel width, and 30% of that as height: 1080 and
        // 1000 give 900 by 270. The text then auto-sizes between 50 and 1000 px in 3 px steps.
        timerPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // After layout is calculated
                if(!layoutAdjusted && teaTimeLayout.getWidth() > 0 && timerPanel.getWidth() > 0)
                {
                    layoutAdjusted = true;

                    // Removal is available only from Jelly Bean on; before that layoutAdjusted
                    // keeps the work to a single pass.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        timerPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timerText.getLayoutParams();
                    double maxWidth = Math.max(0.5 * (teaTimeLayout.getWidth()), 0.9 * timerPanel.getWidth());
                    int absoluteWidth = params.width = (int) maxWidth;
                    params.height = (int) (maxWidth * 0.3);
                    timerText.setLayoutParams(params);

                    AppCompatTextView clockText = timerText;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                    {
                        clockText.setAutoSizeTextTypeUniformWithConfiguration(50, 1000, 3, TypedValue.COMPLEX_UNIT_PX);
                    }
                    else if (clockText instanceof AutoSizeableTextView)
                    {
                        clockText.setAutoSizeTextTypeUniformWithConfiguration(50, 1000, 3, TypedValue.COMPLEX_UNIT_PX);
                    }

                    LinearLayout.LayoutParams propsParams = (LinearLayout.LayoutParams) additionalProperties.getLayoutParams();
                    // The properties row is made at least as wide as the clock.
                    propsParams.width = Math.max(additionalProperties.getWidth(), absoluteWidth);
                    additionalProperties.setLayoutParams(propsParams);
                }
            }});

        // Initialize controls and listeners
        setControlsEnabled(false);
        // The start/stop button and the background areas below share clickListener, which tells
        // them apart by view id.
        startStopButton.setOnClickListener(clickListener);
        int[] clickableIds = {
                R.id.scrollView1,
                R.id.timer_panel,
                R.id.mainLayout,
                R.id.viewAdditionalProperties,
                R.id.cupViews,
                R.id.tea_time_fragment
        };
        for(int id : clickableIds)
        {
            View v = teaTimeLayout.findViewById(id);
            v.setOnClickListener(clickListener); // Hide/show action panel
        }

        amountProperty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The water amount can only be changed while no timer runs or waits; otherwise a
                // toast explains this.
                if (teaTimer.state == TimerState.NotStarted)
                {
                    if(!isPanelHidden())
                    {
                        hideActionPanel();
                    }

                    WaterAmountDialog dlg = new WaterAmountDialog(getContext(), teaTimer.tea);
                    dlg.listener = new WaterAmountListener(TeaTimeFragment.this);
                    dlg.show();
                }
                else
                {
                    Toast.makeText(getContext(), R.string.only_available_before_start, Toast.LENGTH_LONG).show();
                }
            }
        });

        temperatureProperty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The temperature shows only a hint: one message before the start, another once
                // started.
                Toast.makeText(getContext(), teaTimer.state == TimerState.NotStarted ?
                        R.string.use_correct_temperature_water :
                        R.string.only_available_before_start, Toast.LENGTH_LONG).show();
            }
        });

        infusionProperty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening the infusion picker from here passes no listener, so picking one does
                // not start the timer.
                if (teaTimer.state == TimerState.NotStarted)
                {
                    showInfusionPicker(null);
                }
                else
                {
                    Toast.makeText(getContext(), R.string.only_available_before_start, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Captured here, before any color change, as the colors to restore when idle.
        timerTextColors = timerText.getTextColors();

        // The pickers start non-interactive; onStart() opens them.
        lockPickers();

        hoursPicker.setOnChangeListener(timeChangeListener);
        minutesPicker.setOnChangeListener(timeChangeListener);
        secondsPicker.setOnChangeListener(timeChangeListener);

        // Initialize progress listener once the cup has been laid out
        View cupView = cupImage;
        if(cupView != null)
        {
            // The listener is attached to the cup image and gets the fragment and the view.
            cupView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(this, cupView));
        }

        // Migrate preferences and data from older versions
        SharedPreferences exactVersionPrefs = getContext().getSharedPreferences("VersionCheckFile", Context.MODE_PRIVATE);
        // Last version code, or '-1' if not found.
        int savedVersionCode = exactVersionPrefs.getInt("version_code", -1);

        // Installations before the version check existed already have timer values stored
        if(savedVersionCode == -1 && prefs.contains("seconds"))
        {
            // Stored timer values with no version code are treated as code 1, so all migration
            // steps run.
            savedVersionCode = 1;
        }

        // Runs once for each stored code other than 232. Migration steps run only for a known code
        // below 232; a fresh install (-1) only calls onVersionUpgraded() and stores 232.
        if (232 != savedVersionCode)
        {
            if(savedVersionCode != -1 && 232 > savedVersionCode)
            {
                // The update info is marked not shown, so refreshUi() shows it once more.
                prefs.edit().putBoolean("pref_key_update_info_for_current_version_shown", false).apply();

                // Convert old ringtone preferences
                if (savedVersionCode < 20 &&
                        (prefs.contains("pref_notify_ringtone") || prefs.contains("pref_notify_own_ringtone")))
                {
                    // The two old flags become one ringtone string: default on with own off gives
                    // the bundled teahouse resource URI, default on with own on keeps
                    // pref_ringtone and sends the user to settings, default off gives an empty
                    // string.
                    boolean defaultRingtone = prefs.getBoolean("pref_notify_ringtone", true);

                    boolean useOwnRingtone = prefs.getBoolean("pref_notify_own_ringtone", false);
                    String ringtone;
                    if (defaultRingtone)
                    {
                        if (useOwnRingtone)
                        {
                            ringtone = prefs.getString("pref_ringtone", "content://settings/system/notification_sound");

                            Toast.makeText(getContext(), getString(R.string.toast_ringtones_changed), Toast.LENGTH_LONG).show();
                            if (callbacks != null)
                            {
                                // go to settings
                                callbacks.selectNavigationItem(R.id.tea_time_settings_fragment);
                            }
                        }
                        else
                        {
                            int defaultRingtoneId = getResources().getIdentifier("teahouse", "raw", getContext().getPackageName());
                            ringtone = Uri.parse(new StringBuilder("android.resource://").append(getContext().getPackageName())
                                    .append("/").append(defaultRingtoneId).toString()).toString();
                        }
                    }
                    else
                    {
                        ringtone = "";
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    // Remove old preference keys and insert new one
                    editor.putString(getString(R.string.pref_key_ringtone), ringtone);
                    // The old keys are removed in the same edit, so this step does not run again.
                    editor.remove("pref_notify_ringtone");
                    editor.remove("pref_notify_own_ringtone");
                    editor.apply();
                }

                if (savedVersionCode < 36)
                {
                    prefs.edit()
                            .putBoolean(getString(R.string.pref_key_ringtone_alarm_volume), false)
                            .apply();
                }

                // Notification channels exist only on O and later, so the old channel is deleted
                // only there.
                if (savedVersionCode < 63 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Delete old notification channel
                    ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                            .deleteNotificationChannel("TeaTimeChannelReady");
                }

                // Convert stored internal ringtone URIs to name based URIs
                if(savedVersionCode < 74)
                {
                    Context context = getContext();
                    String uriCommon = new StringBuilder("android.resource://")
                            .append(context.getPackageName())
                            .append("/")
                            .toString();
                    String defaultSoundUri = RingtonePreference.getDefaultValue(context);
                    String savedRingtone = prefs.getString(context.getString(R.string.pref_key_ringtone), defaultSoundUri);
                    // Only android.resource URIs of this package are converted. They are matched
                    // against the ringtone URIs for the three names, then against the exact stored
                    // URIs below; a match is stored as its resolved value.
                    if (savedRingtone.startsWith(uriCommon))
                    {
                        String ringtoneName = "";
                        CharSequence[] internalRingtones = {
                                "bell",
                                "big_ben",
                                "teahouse"
                        };
                        for(int i = 0; i < 3; i++)
                        {
                            CharSequence internalName = internalRingtones[i];
                            if (RingtonePreference.getRingtoneUri(context, internalName.toString()).toString().equals(savedRingtone))
                            {
                                ringtoneName = internalName.toString();
                                break;
                            }
                        }

                        // Fall back to old resource ids
                        if(ringtoneName.length() <= 0)
                        {
                            if (savedRingtone.equals(uriCommon + "2131230720"))
                            {
                                ringtoneName = internalRingtones[0].toString();
                            } else if (savedRingtone.equals(uriCommon + "2131230721"))
                            {
                                ringtoneName = internalRingtones[1].toString();
                            } else if (savedRingtone.equals(uriCommon + "2131230722"))
                            {
                                ringtoneName = internalRingtones[2].toString();
                            }
                        }

                        // Ringtone not found: default is stored and the user is informed
                        boolean ringtoneReset;
                        // When no name matched, the default value is stored and the user is sent
                        // to settings to choose again.
                        if (ringtoneName.length() > 0)
                        {
                            defaultSoundUri = RingtonePreference.resolveSavedValue(context,
                                    RingtonePreference.getRingtoneUri(context, ringtoneName).toString());
                            ringtoneReset = false;
                        }
                        else
                        {
                            ringtoneReset = true;
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.pref_key_ringtone), defaultSoundUri);
                        editor.apply();

                        if(ringtoneReset)
                        {
                            Toast.makeText(getContext(), getString(R.string.toast_ringtones_changed), Toast.LENGTH_LONG).show();
                            if (callbacks != null)
                            {
                                // go to settings
                                callbacks.selectNavigationItem(R.id.tea_time_settings_fragment);
                            }
                        }
                    }
                }

                // Initialize manual sort order by name
                if(savedVersionCode < 91)
                {
                    TeaDatabase db = new TeaDatabase(getContext());
                    db.open();

                    // Each tea gets a manual sort position 0, 1, 2 and so on, in the order the
                    // name query returns them.
                    Cursor cursor = db.queryTeas("name", true);
                    int manualIndex = 0;
                    while (cursor.moveToNext())
                    {
                        Tea tea = db.readTea(cursor);
                        tea.manualSortOrder = manualIndex;
                        db.updateTea(tea);
                        manualIndex++;
                    }
                    cursor.close();
                    db.close();
                }
            }
            AlarmScheduler.onVersionUpgraded(getContext());
            // The current code is stored last, so an interrupted migration runs again on the next
            // start.
            exactVersionPrefs.edit().putInt("version_code", 232).apply();
        }
    }
}
