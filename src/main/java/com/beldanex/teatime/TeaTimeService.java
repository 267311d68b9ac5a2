/*
 * Runs the steeping timer as a foreground service and builds its notifications: an ongoing
 * steeping notification with a countdown and progress bar, and a high-priority ready notification
 * with sound, vibration and a dismiss broadcast. onStartCommand reads the timer from the intent
 * extras on the steeping action and posts a TimerTicker to a Handler. The ready action leads to
 * finishTimer, which stores FinishedButNotConfirmed, plays the alarm and registers a
 * TeaTimeReceiver for the dismissal. resetTimer stores NotStarted, stops the sound and stops the
 * service. State is shared through static fields, some guarded by stateLock, and through the timer
 * state int in the default SharedPreferences.
 */
package com.beldanex.teatime;

import app.util.AlarmScheduler;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;

import app.editor.listeners.AlarmSoundPlayer;
import app.editor.listeners.TimerStateStore;
import app.editor.listeners.TimerTicker;
import app.data.Duration;
import app.data.Tea;
import app.data.TimerState;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class TeaTimeService extends Service {
    /**
     * Id of the steeping and foreground notification; the ready notification is posted under id
     * 10, so cancelling NOTIFY_ID leaves the ready notification showing.
     */
    public static final int NOTIFY_ID = 98;

    static final String CHANNEL_READY = "TeaTimeChannelReady_V2";
    private static final String CHANNEL_STEEP = "TeaTimeChannelSteep";


    // Actions.
    private static final String ACTION_SHOW_NOTIFICATION = "com.beldanex.teatime.intent.action.SHOW_NOTIFICATION";
    private static final String ACTION_SHOW_NOTIFICATION_STEEPING = ACTION_SHOW_NOTIFICATION + "_STEEPING";
    private static final String ACTION_SHOW_NOTIFICATION_READY = ACTION_SHOW_NOTIFICATION + "_READY";

    // "Public" actions.
    static final String ACTION_START_TIMER_OF_CHEST = "com.beldanex.teatime.intent.action.START_TEA_OF_CHEST";
    public static final String ACTION_HIDE_NOTIFICATION = "com.beldanex.teatime.intent.action.HIDE_NOTIFICATION";
    public static final String ACTION_NOTIFICATION_READY_DELETED = "com.beldanex.teatime.intent.action.NOTIFICATION_READY_DELETED";
    static final String ACTION_TIMER_ENDED = "com.beldanex.teatime.intent.action.TIMER_ENDED";

    // Fields.
    static final String EXTRA_START_CHEST = "start_chest";
    public static final String EXTRA_SHORTCUT = "shortcut";

    /**
     * Static; set true only by the steeping start command, and cleared by cancelSteepNotification,
     * finishTimer, and the ready and dismissal commands.
     */
    public static boolean steeping = false;
    public TimerStateStore currentTimer = null;

    /**
     * Static so resetTimer, which runs from the receiver or the activity without a service
     * instance, can stop the sound that playAlarm started.
     */
    public static AlarmSoundPlayer alarmPlayer;
    /**
     * Holds the receiver registered by the last finishTimer, so the next finish can unregister it
     * before registering a new one.
     */
    public static TeaTimeReceiver readyDeletedReceiver;
    /**
     * Only finishTimer and updateSteepNotification synchronise on this lock.
     */
    public static final Object stateLock = new Object();

    // Helpers.
    public static void hideNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        cancelSteepNotification(notificationManager);
    }

    public static void cancelSteepNotification(NotificationManagerCompat notificationManager) {
        steeping = false;
        notificationManager.cancel(NOTIFY_ID);
    }

    /**
     * Common base for the steeping and ready notifications. The title is the tea name, or a
     * default caption when there is no timer or tea. A tap opens TeaTimeActivity, and the launcher
     * icon, the given when time and no sound are set. Callers add the small icon, and the ready
     * variant overrides the title and text.
     */
    public static NotificationCompat.Builder buildSteepNotification(Context context, String channelId, long when, TimerStateStore timerState) {

        String title;
        if (timerState == null || timerState.tea == null)
            title = context.getString(R.string.notification_start_caption);
        else
            title = timerState.tea.nameOrDefault(context);

        String text = context.getString(R.string.notification_start_text);

        // Intent that opens the activity.
        Intent startIntent = new Intent(context, TeaTimeActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for an equal
        // intent and updates its extras rather than creating another one.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0,
                startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap hugeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_new);

        // Build the notification.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId);
        notification.setContentTitle(title);
        notification.setContentText(text);

        // Scale the large icon down to the maximum size on older versions.
        if (hugeIcon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Resources resources = context.getResources();
            int maxWidth = resources.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_width);
            int maxHeight = resources.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_height);
            if (hugeIcon.getWidth() > maxWidth || hugeIcon.getHeight() > maxHeight) {
                // The smaller ratio is used so both sides fit, and Math.max(1, ...) guards against
                // a zero side. Example: a 256x128 icon with a 64x64 limit gives ratios 0.25 and
                // 0.5, so the scale is 0.25 and the result is 64x32.
                double scale = Math.min((double) maxWidth / Math.max(1, hugeIcon.getWidth()),
                        (double) maxHeight / Math.max(1, hugeIcon.getHeight()));
                hugeIcon = Bitmap.createScaledBitmap(hugeIcon,
                        (int) Math.ceil(hugeIcon.getWidth() * scale),
                        (int) Math.ceil(hugeIcon.getHeight() * scale),
                        true);
            }
        }
        notification.setLargeIcon(hugeIcon);
        notification.setWhen(when);
        notification.setShowWhen(true);
        notification.setContentIntent(contentIntent);
        // Countdown updates re-post the same id, and with this set they do not sound or vibrate
        // again.
        notification.setOnlyAlertOnce(true);
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // No sound for this notification.
        notification.setSound(null);

        return notification;
    }

    // Builds the notification shown when the steeping is complete.
    public static NotificationCompat.Builder buildReadyNotification(Context context, TimerStateStore timerState) {
        // Get the notification text from the resources.
        Resources res = context.getResources();
        CharSequence notificationText;
        if (timerState == null) {
            notificationText = res.getString(R.string.notification_text);
        }
        else {
            // The tea name is HTML-escaped before being wrapped in strong tags, so markup
            // characters in the name show literally.
            notificationText = Html.fromHtml(String.format(res.getString(R.string.notification_text_named), "<strong>" + TextUtils.htmlEncode(timerState.tea.nameOrDefault(context)) + "</strong>"));
        }

        // Built on the ready channel with the current wall time as when; the steeping title and
        // text from the base are overwritten below.
        NotificationCompat.Builder readyNotification = buildSteepNotification(context, CHANNEL_READY, System.currentTimeMillis(), timerState);

        // Update the notification and set correct icon.
        readyNotification.setSmallIcon(R.drawable.ic_stat_tea_time);
        readyNotification.setContentTitle(context.getResources().getString(R.string.notification_caption));
        readyNotification.setContentText(notificationText);
        readyNotification.setTicker(context.getResources().getString(R.string.app_name));

        readyNotification.setPriority(NotificationCompat.PRIORITY_HIGH);

        readyNotification.setLights(Color.GREEN, 2000, 1000);

        // Register the dismiss (delete) intent to reset the app state.
        Intent delIntent = new Intent(ACTION_NOTIFICATION_READY_DELETED);
        // Dismissing the ready notification broadcasts ACTION_NOTIFICATION_READY_DELETED, which
        // the receiver registered in finishTimer turns into resetTimer.
        PendingIntent pendDelIntent = PendingIntent.getBroadcast(context, 0, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        readyNotification.setDeleteIntent(pendDelIntent);

        // Open the activity from the notification on Android 10 and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, apps in the background cannot start activities the way
            // finishTimer does on older versions, so a full-screen intent carrying the same
            // alarm_received extra opens the activity instead.
            Intent activityIntent = new Intent(context, TeaTimeActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION |
            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activityIntent.putExtra("alarm_received", true);

            readyNotification.setFullScreenIntent(PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }

        return readyNotification;
    }

    /**
     * Returns the app to idle: stores NotStarted, which also clears the alarm-played flag; stops
     * and drops any playing alarm; then stops the service if it is running. Stopping the service
     * leads to onDestroy, which cancels the steeping notification. It can be called with any
     * context, because all the state it touches is static or in preferences.
     */
    public static void resetTimer(Context context) {
        saveTimerState(context.getApplicationContext(), TimerState.NotStarted);

        if (alarmPlayer != null) {
            try {
                alarmPlayer.stopSound();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            alarmPlayer = null;
        }

        Intent cancelEvent = new Intent(context, TeaTimeService.class);
        cancelEvent.setAction(TeaTimeService.ACTION_HIDE_NOTIFICATION);
        context.stopService(cancelEvent);
    }

    /**
     * Called when the timer is finished.
     */
    public static void finishTimer(Context context) {

        // Both finish paths, the TIMER_ENDED broadcast and the ready start command, call this, and
        // the lock keeps their state writes and receiver swap from interleaving.
        synchronized (stateLock) {
            steeping = false;

            Context appContext = context;
            if (context != null)
                appContext = context.getApplicationContext();

            // The finished state is stored before the alarm plays; for this state, saveTimerState
            // leaves the alarm-played flag as it is.
            saveTimerState(appContext, TimerState.FinishedButNotConfirmed);

            playAlarm(appContext);

            // Listen for the dismissal of the ready notification. The receiver of an earlier
            // finish is replaced, unless that dismissal has unregistered it already.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NOTIFICATION_READY_DELETED);
            try {
                // A receiver that is no longer registered makes this throw
                // IllegalArgumentException; the exception is ignored so the new receiver is still
                // registered.
                appContext.unregisterReceiver(readyDeletedReceiver);
            } catch (IllegalArgumentException e) {
            }
            TeaTimeReceiver serviceReceiver = new TeaTimeReceiver();
            readyDeletedReceiver = serviceReceiver;
            appContext.registerReceiver(serviceReceiver, filter);

            // Start the activity directly on Android 9 and lower.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (context != null) {
                    Intent activityIntent = new Intent(appContext, TeaTimeActivity.class);
                    // NEW_TASK is needed to start from a non-activity context, and CLEAR_TASK
                    // replaces any existing task of the activity with a fresh one.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activityIntent.putExtra("alarm_received", true);
                    context.startActivity(activityIntent);
                }
            }
        }

        // Runs outside the lock. It removes the steeping notification and stops the service; the
        // ready notification that playAlarm posted under id 10 stays.
        hideNotification(context);

        Intent cancelEvent = new Intent(context, TeaTimeService.class);
        cancelEvent.setAction(TeaTimeService.ACTION_HIDE_NOTIFICATION);
        context.stopService(cancelEvent);
    }

    /**
     * Posts the ready notification under id 10 and removes the steeping one, without sound, a
     * state change or a receiver registration.
     */
    public static void showReadyNotification(Context context, TimerStateStore timerState) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Call a helper to build the 'ready' notification.
        notificationManager.notify(10, buildReadyNotification(context, timerState).build());

        hideNotification(context);
    }

    /**
     * Loads the stored timer to name the tea and posts the ready notification, with vibration if
     * enabled. It then replaces any running alarm sound with a new player for the chosen ringtone.
     */
    public static void playAlarm(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        TimerStateStore timerState = TimerStateStore.load(PreferenceManager.getDefaultSharedPreferences(context));
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder notificationBuilder = TeaTimeService.buildReadyNotification(context, timerState);

        // Vibrate the mobile phone.
        boolean vibrate = sharedPreferences.getBoolean(context.getString(R.string.pref_key_vibrate), true);
        if (vibrate) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            // From Android 8 on, the channel ignores the defaults, so the phone is vibrated here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(
                        VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
        }

        // Play sound + show notification
        String defaultTone = RingtonePreference.getDefaultValue(context);
        // The ringtone preference falls back to the default tone when unset, and is passed through
        // resolveSavedValue before it is played.
        String alarmSound = RingtonePreference.resolveSavedValue(context,
                sharedPreferences.getString(context.getString(R.string.pref_key_ringtone), defaultTone));

        boolean alarmVolume = sharedPreferences.getBoolean(context.getString(R.string.pref_key_ringtone_alarm_volume), true);

        notificationManager.notify(10, notificationBuilder.build());

        // A player left from an earlier alarm is stopped before the new one starts; a stop failure
        // is logged and the old player is dropped anyway.
        if (alarmPlayer != null) {
            try {
                alarmPlayer.stopSound();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            alarmPlayer = null;
        }
        alarmPlayer = new AlarmSoundPlayer(context);
        alarmPlayer.playSound(alarmSound, alarmVolume);
    }

    /**
     * Chooses units by size. Under 60 seconds, it shows seconds only; 60 to 600 shows minutes and
     * seconds; 601 to 3600 shows minutes only; above that, hours and minutes. Example: 45 uses the
     * one-unit seconds string, 600 still shows seconds because the check is <=, and 601 shows
     * minutes only. A unit is singular only when its count is exactly 1, so 0 and negative values
     * use the plural.
     */
    public final String formatTimeLeft(long secondsLeft) {

        String formatted;

        if (secondsLeft < 60) {
            // Show seconds.
            String s = getString(secondsLeft == 1 ? R.string.second_sing : R.string.second_plural);
            Object[] args = {secondsLeft, s};
            formatted = String.format(getString(R.string.notification_time_left_one_unit), args);
            return formatted;
        }


        Duration timeLeft = new Duration(secondsLeft);

        long secPart = timeLeft.getSeconds();
        long minPart = timeLeft.getMinutes();
        long hoursPart = timeLeft.getHours();

        if (secondsLeft <= 60 * 10) {

            // if only a few minutes are remaining, show the seconds too.
            String sec = getString(secPart == 1 ? R.string.second_sing : R.string.second_plural);
            String min = getString(minPart == 1 ? R.string.minute_sing : R.string.minute_plural);

            Object[] args = {minPart, min, secPart, sec};

            formatted = String.format(getString(R.string.notification_time_left_two_units), args);
        } else if (secondsLeft <= 60 * 60) {
            // Minutes only.

            String min = getString(minPart == 1 ? R.string.minute_sing : R.string.minute_plural);

            Object[] args = {minPart, min};

            formatted = String.format(getString(R.string.notification_time_left_one_unit), args);
        } else {
            // Hours and minutes.
            //noinspection PointlessArithmeticExpression
            String min = getString(minPart * 1 == 1 ? R.string.minute_sing : R.string.minute_plural);
            String hour = getString(hoursPart == 1 ? R.string.hour_sing : R.string.hour_plural);

            Object[] args = {hoursPart, hour, minPart * 1, min};

            formatted = String.format(getString(R.string.notification_time_left_two_units), args);
        }

        return formatted;
    }

    public NotificationCompat.Builder steepNotification;
    public final NotificationCompat.Builder updateSteepNotification(long startTime, long duration, TimerStateStore timerState) {
        synchronized (stateLock) {
            // startTime is on the elapsedRealtime clock, so wall-clock changes do not shift the
            // countdown; duration is in seconds, and passedTime in milliseconds is divided by
            // 1000. Example: duration 180 with 45500 ms elapsed gives timeLeft 180 - 45 = 135.
            long now = SystemClock.elapsedRealtime();
            long passedTime = (now - startTime);
            long timeLeft = duration - (passedTime / 1000);

            // The builder is created once per service instance and reused; later calls change only
            // text, progress and style, so the title, icon and when stay as first built.
            if (steepNotification == null) {
                // Converts the elapsedRealtime start into wall-clock millis by subtracting the
                // elapsed time from now, so the notification shows when steeping began.
                long when = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - startTime);
                steepNotification = buildSteepNotification(this, CHANNEL_STEEP, when, timerState);

                steepNotification.setSmallIcon(R.drawable.ic_stat_tea_steeping);

                steepNotification.setLights(0, 0, 0);
                steepNotification.setOngoing(true);
            }

            // The progress bar's maximum is the total seconds and its value the seconds passed;
            // with 135 of 180 seconds left, it shows 45 of 180.
            String msg = formatTimeLeft(timeLeft);
            steepNotification.setContentText(msg);

            // Show the progress bar.
            steepNotification
                    .setProgress((int) duration, (int) (duration - timeLeft), false);

            // Make text expandable.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msg);
            steepNotification.setStyle(bigTextStyle);
        }

        return steepNotification;
    }

    /**
     * Enters the foreground with a plain steeping notification built from currentTimer; a null
     * currentTimer gives the default caption. onCreate and every onStartCommand call it before any
     * action is handled.
     */
    public final void showSteepForeground() {
        long when = System.currentTimeMillis();

        NotificationCompat.Builder notification = buildSteepNotification(this, CHANNEL_STEEP, when, currentTimer);
        notification.setSmallIcon(R.drawable.ic_stat_tea_steeping);
        notification.setOngoing(true);

        startForeground(NOTIFY_ID, notification.build());
    }

    public NotificationManagerCompat notifier;

    public TeaTimeService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        notifier = NotificationManagerCompat.from(context);

        AlarmScheduler.createNotificationChannels(context);

        showSteepForeground();
    }

    @Override
    public void onDestroy() {
        // Reached when resetTimer or finishTimer stops the service; it removes the steeping
        // notification and clears steeping.
        cancelSteepNotification(notifier);
    }

    public Handler handler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showSteepForeground();

        // Each start command replaces the handler; it is bound to the thread running
        // onStartCommand, where the TimerTicker is posted.
        handler = new Handler();

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {

                if (action.equals(ACTION_SHOW_NOTIFICATION_STEEPING)) {

                    steeping = true;

                    // start_time is an elapsedRealtime value and duration a count of seconds,
                    // matching updateSteepNotification; missing extras read as 0.
                    long startTime = intent.getLongExtra("start_time", 0);
                    long duration = intent.getLongExtra("duration", 0);

                    Context ctxt = getApplicationContext();
                    TimerStateStore timerState = new TimerStateStore();
                    Bundle passedParams = intent.getExtras();

                    // Set tea.
                    Tea currentTea = new Tea();
                    // The tea is rebuilt from this intent's own extras bundle, so the starting
                    // intent has to carry the tea fields.
                    currentTea.restoreFromBundle(passedParams, ctxt);
                    timerState.tea = currentTea;

                    // Set duration.
                    timerState.timerSeconds = intent.getIntExtra("timer_seconds", 0);

                    // Set start time.
                    timerState.startTime = intent.getLongExtra("start_time", 0);

                    timerState.teaUpdatedWhileRunning = intent.getBooleanExtra("tea_updated_while_running", false);

                    // Load the state of the timer.
                    int timerStateAsInt = intent.getIntExtra(TeaTimeService.SHARED_PREFS_KEY_TIMER_STATE, TimerState.NotStarted.position());
                    // The state int indexes TimerState.VALUES, using the position of NotStarted
                    // when the extra is absent.
                    timerState.state = TimerState.VALUES[timerStateAsInt];

                    // Kept on the instance so the ready branch and showSteepForeground can reuse
                    // this timer.
                    currentTimer = timerState;

                    // Both calls post NOTIFY_ID, so they update one notification entry; the
                    // builder is created on the first call and reused on the second.
                    startForeground(NOTIFY_ID, updateSteepNotification(startTime, duration, timerState).build());
                    notifier.notify(NOTIFY_ID, updateSteepNotification(startTime, duration, timerState).build());
                    handler.post(new TimerTicker(this, duration, startTime, timerState));
                } else if (action.equals(ACTION_SHOW_NOTIFICATION_READY)) {
                    steeping = false;

                    Context context = getApplicationContext();

                    // An instance that never handled a steeping command has no currentTimer, so
                    // the timer is loaded from preferences.
                    if (currentTimer == null) {
                        currentTimer = TimerStateStore.load(PreferenceManager.getDefaultSharedPreferences(context));
                    }

                    // Enters the foreground with the ready notification under id 10, and
                    // stopForeground(true) removes it again; finishTimer then posts it with sound
                    // through playAlarm.
                    startForeground(10, buildReadyNotification(getApplicationContext(), currentTimer).build());

                    stopForeground(true);
                    finishTimer(this);
                }
                else if (action.equals(ACTION_NOTIFICATION_READY_DELETED)) {
                    steeping = false;

                    stopForeground(true);

                    // Reset steeping to idle state.
                    resetTimer(this);
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent, which the null check above handles.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Timer States.
    public static final String SHARED_PREFS_KEY_TIMER_STATE = "_timer_state";
    /**
     * saveTimerState resets this flag to false for every state except FinishedButNotConfirmed.
     */
    static final String SHARED_PREFS_KEY_TIMER_ALARM_PLAYED = "timer_alarm_played";

    /**
     * Stores the state as its position, the index TimerState.VALUES is read with. apply() writes
     * to disk asynchronously but updates the in-memory preferences at once, so a read right after
     * it sees the new state.
     */
    public static void saveTimerState(Context context, TimerState state) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SHARED_PREFS_KEY_TIMER_STATE, state.position());

            if (state != TimerState.FinishedButNotConfirmed)
                editor.putBoolean(SHARED_PREFS_KEY_TIMER_ALARM_PLAYED, false);

            editor.apply();
        }
    }
}
