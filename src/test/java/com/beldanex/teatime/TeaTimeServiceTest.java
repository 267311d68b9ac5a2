/*
 * Robolectric tests cover two paths: the alarm at the end of a brew, which goes through
 * TeaTimeReceiver, and the steeping countdown, which starts TeaTimeService with an intent. Each
 * test checks the posted notifications, the timer state in default shared preferences, the static
 * TeaTimeService.alarmPlayer and the vibrator shadow. setUp registers the default ringtone with
 * the MediaPlayer shadow so the alarm can start playing. fireAlarm stores a running brew, delivers
 * the end broadcast and idles the main looper, so queued work has run before any assertion.
 */
package com.beldanex.teatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.data.Tea;
import app.data.TimerState;

/** The background timer: alarm end, dismissal of the ready notification, steeping progress. */
@RunWith(RobolectricTestRunner.class)
public class TeaTimeServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The default ringtone (raw/teahouse) as MediaPlayer will see it: one second of sound.
        String tone = RingtonePreference.resolveSavedValue(app, RingtonePreference.getDefaultValue(app));
        // ShadowMediaPlayer only plays data sources it has media info for, so the alarm player
        // needs this entry to reach STARTED; the MediaInfo sets a 1000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The alarm of a running brew goes off while the app is in the background. */
    private void fireAlarm() {
        // commit writes synchronously, so the receiver reads the tea name and the Running state
        // straight away.
        prefs.edit().putString("name", "Sencha").putInt("_timer_state", TimerState.Running.position()).commit();
        // The receiver is called directly with the end action, so no real alarm has to fire.
        new TeaTimeReceiver().onReceive(app, new Intent(TeaTimeService.ACTION_TIMER_ENDED));
        // Running queued main-looper tasks here means the notification, the player and the state
        // change all exist before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsReadyNotificationAndPlaysTheRingtone() {
        fireAlarm();

        Notification ready = shadowOf(notifications).getNotification(10);
        assertNotNull(ready);
        assertEquals("TeaTimeChannelReady_V2", ready.getChannelId());
        assertEquals("Sencha is ready.", ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The player is a static field on TeaTimeService, so the test can reach it without a
        // service instance.
        assertEquals(ShadowMediaPlayer.State.STARTED,
                shadowOf(TeaTimeService.alarmPlayer.mediaPlayer).getState());
        // The -1 default makes a missing key fail the check instead of matching any state.
        assertEquals(TimerState.FinishedButNotConfirmed.position(), prefs.getInt("_timer_state", -1));
        // This test never sets the vibrate preference, so vibration is expected when the
        // preference is unset.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void dismissingTheReadyNotificationResetsTheTimer() throws Exception {
        // Turning vibration off before the alarm shows the preference is read when the alarm
        // fires.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_vibrate), false).commit();
        fireAlarm();
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The delete intent is what the system sends when the user swipes the notification away,
        // so sending it here acts as a dismissal.
        shadowOf(notifications).getNotification(10).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TimerState.NotStarted.position(), prefs.getInt("_timer_state", -1));
        // Dismissal must clear the static player to null, not just stop it.
        assertNull(TeaTimeService.alarmPlayer);
    }

    @Test
    public void steepingNotificationCountsDown() {
        // 2 minutes 30 seconds is 150 seconds, which matches the duration and timer_seconds extras
        // below.
        Tea tea = new Tea(1);
        tea.name = "Assam";
        tea.minutes = 2;
        tea.seconds = 30;
        Intent intent = new Intent(app, TeaTimeService.class)
                .setAction("com.beldanex.teatime.intent.action.SHOW_NOTIFICATION_STEEPING")
                .putExtra("start_time", SystemClock.elapsedRealtime())
                .putExtra("duration", 150L)
                .putExtra("timer_seconds", 150)
                .putExtra("_timer_state", TimerState.Running.position());
        // The tea's fields go into the intent, and the service shows its name as the notification
        // title.
        tea.saveToIntent(intent);

        // Start flags 0 and start id 1 deliver the intent once, the same way a plain startService
        // call would.
        Robolectric.buildService(TeaTimeService.class, intent).create().startCommand(0, 1);
        assertEquals("2 minutes 30 seconds left", steepingText());

        // idleFor moves the shadow clock, which SystemClock.elapsedRealtime reads, forward by 10
        // seconds and runs tasks due in that time, so 150 seconds left becomes 140.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("2 minutes 20 seconds left", steepingText());
    }

    private String steepingText() {
        // The steeping notification has a different id from the ready notification, so both can be
        // read separately.
        Notification steeping = shadowOf(notifications).getNotification(98);
        assertEquals("Assam", steeping.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return steeping.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
