package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import app.editor.listeners.RingtonePreferenceFragment;

import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/** The settings tab of the app, used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** The device's media store, holding one alarm sound. */
    public static class MediaStoreStandIn extends ContentProvider {
        static Cursor lastCursor;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "title_key"});
            cursor.addRow(new Object[]{7L, "Wake Up", "wake up"});
            return lastCursor = cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Starts the app and taps the settings tab. */
    static SettingsFragment openSettings(ActivityController<TeaTimeActivity> controller) {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        controller.setup();
        controller.get().findViewById(R.id.tea_time_settings_fragment).performClick();
        ShadowLooper.idleMainLooper();
        return (SettingsFragment) controller.get().currentFragment;
    }

    static <T extends Preference> T find(SettingsFragment settings, int key) {
        return settings.findPreference(settings.getString(key));
    }

    static void click(SettingsFragment settings, int key) {
        find(settings, key).performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the list item of the shown dialog that has the given text. */
    static void pick(String text) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no item " + text);
    }

    private final ActivityController<TeaTimeActivity> controller = Robolectric.buildActivity(TeaTimeActivity.class);

    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void screenShowsEveryEntryWithItsStoredValue() {
        prefs.edit().putString(context.getString(R.string.pref_key_ringtone), "com.beldanex.teatime:raw/bell")
                .putString(context.getString(R.string.pref_key_flash_when_ready), "3")
                .putString(context.getString(R.string.pref_key_activate_screen_notification), "5")
                .putBoolean(context.getString(R.string.pref_key_keep_screen_on), false).commit();

        SettingsFragment settings = openSettings(controller);

        int[] keys = {R.string.pref_key_ringtone, R.string.pref_key_ringtone_alarm_volume, R.string.pref_key_alarm_sound_duration,
                R.string.pref_key_vibrate, R.string.pref_key_silent_warning, R.string.pref_key_sound_settings,
                R.string.pref_key_notification_settings, R.string.pref_key_flash_when_ready, R.string.pref_key_show_overtime,
                R.string.pref_key_hide_props_while_steeping, R.string.pref_key_start_brewing_immediately,
                R.string.pref_key_start_app_with_chest, R.string.pref_key_default_tea_name,
                R.string.pref_key_activate_screen_notification, R.string.pref_key_keep_screen_on, R.string.pref_key_day_night,
                R.string.pref_key_export, R.string.pref_key_import, R.string.pref_key_transfer_info,
                R.string.pref_key_battery_optimization, R.string.pref_key_share};
        for (int key : keys)
            assertTrue(find(settings, key).isVisible());
        assertTrue(settings.getListView().getAdapter().getItemCount() > keys.length);

        assertEquals("Bell", find(settings, R.string.pref_key_ringtone).getSummary());
        assertEquals("Blink the cup", find(settings, R.string.pref_key_flash_when_ready).getSummary());
        assertEquals("Play once", find(settings, R.string.pref_key_alarm_sound_duration).getSummary());
        assertEquals("As the system", find(settings, R.string.pref_key_day_night).getSummary());
        assertEquals(context.getString(R.string.pref_default_tea_name), find(settings, R.string.pref_key_default_tea_name).getSummary());
        assertEquals("5 minutes\r\n\r\n" + context.getString(R.string.toast_active_duration_display, "5 minutes"),
                find(settings, R.string.pref_key_activate_screen_notification).getSummary());
        assertTrue(((CheckBoxPreference) find(settings, R.string.pref_key_vibrate)).isChecked());
        assertFalse(((CheckBoxPreference) find(settings, R.string.pref_key_keep_screen_on)).isChecked());
        assertTrue(MediaStoreStandIn.lastCursor.isClosed());
    }

    /** Opens the ringtone dialog, taps the sound (its preview starts) and confirms with OK. */
    private void chooseRingtone(SettingsFragment settings, String title) {
        click(settings, R.string.pref_key_ringtone);
        pick(title);
        RingtonePreferenceFragment dialogFragment = (RingtonePreferenceFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        assertEquals(title.equals("Silent"), dialogFragment.player == null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choosingARingtoneStoresItAndSwitchesTheSoundEntries() {
        SettingsFragment settings = openSettings(controller);
        Preference ringtone = find(settings, R.string.pref_key_ringtone);
        Preference volume = find(settings, R.string.pref_key_ringtone_alarm_volume);
        Preference duration = find(settings, R.string.pref_key_alarm_sound_duration);
        String key = context.getString(R.string.pref_key_ringtone);

        chooseRingtone(settings, "Wake Up");
        assertEquals("content://media/internal/audio/media/7", prefs.getString(key, null));
        assertEquals("Wake Up", ringtone.getSummary());

        chooseRingtone(settings, "Silent");
        assertEquals("", prefs.getString(key, null));
        assertEquals("Silent", ringtone.getSummary());
        assertFalse(volume.isEnabled());
        assertFalse(duration.isEnabled());

        chooseRingtone(settings, "Big Ben");
        assertEquals("com.beldanex.teatime:raw/big_ben", prefs.getString(key, null));
        assertEquals("Big Ben", ringtone.getSummary());
        assertTrue(volume.isEnabled());
        assertTrue(duration.isEnabled());
    }

    @Test
    public void dayNightChoiceIsStoredAndReopensTheSettings() {
        // Activities of earlier tests in this JVM are still started: AppCompat would recreate them too.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActiveDelegates")).clear();
        SettingsFragment settings = openSettings(controller);
        TeaTimeActivity before = controller.get();

        click(settings, R.string.pref_key_day_night);
        pick("Night");

        assertEquals("2", prefs.getString(context.getString(R.string.pref_key_day_night), null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(controller.get() != before);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SettingsFragment);
    }

    @Test
    public void screenActivationSummaryFollowsTheListAndTheKeepScreenOnBox() {
        SettingsFragment settings = openSettings(controller);
        Preference screen = find(settings, R.string.pref_key_activate_screen_notification);

        click(settings, R.string.pref_key_activate_screen_notification);
        pick("Off");
        assertEquals("Off\r\n\r\n" + context.getString(R.string.toast_inactive_display_off), screen.getSummary());

        click(settings, R.string.pref_key_keep_screen_on);
        assertEquals("Off\r\n\r\n" + context.getString(R.string.toast_inactive_display), screen.getSummary());
    }

    @Test
    public void helperEntriesStartTheirScreensAndDialogs() {
        SettingsFragment settings = openSettings(controller);
        ShadowActivity activity = shadowOf(controller.get());

        click(settings, R.string.pref_key_share);
        Intent send = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(context.getString(R.string.pref_share_content)));

        click(settings, R.string.pref_key_transfer_info);
        assertEquals(context.getString(R.string.info_transfer_data),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();

        click(settings, R.string.pref_key_battery_optimization);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, activity.getNextStartedActivity().getAction());

        click(settings, R.string.pref_key_notification_settings);
        Intent channel = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("TeaTimeChannelReady_V2", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        click(settings, R.string.pref_key_sound_settings);
        assertEquals(Settings.ACTION_SOUND_SETTINGS, activity.getNextStartedActivityForResult().intent.getAction());

        // With the alarm stream at zero, the silent warning tells so.
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        click(settings, R.string.pref_key_silent_warning);
        assertTrue(shows(controller.get().getWindow().getDecorView(), context.getString(R.string.toast_silent)));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
