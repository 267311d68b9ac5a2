/*
 * Starts TeaTimeActivity through Robolectric and switches tabs by clicking bottom-navigation
 * items, checking the current fragment, the selected item id and the action bar title. Teas, each
 * with one history row, are written straight to the database before the start, and preferences are
 * committed before the activity reads them. Actions that lead from one screen to another, such as
 * tapping a tea or opening its history, are checked to leave pendingEvents empty once the target
 * screen has been shown. finishBrew runs a real five-second brew on the looper clock and fires the
 * scheduled alarm, so later tests can confirm it with back, also after the activity is recreated.
 */
package com.beldanex.teatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import app.data.StoredTeas;
import app.data.Tea;
import app.data.TeaDatabase;
import app.data.TimerState;
import app.settings.SettingsFragment;
import app.settings.TeaHistoryFragment;
import app.settings.TeaListFragment;
import app.settings.TeaTimeFragment;

import static org.robolectric.Shadows.shadowOf;

/** The four tabs of TeaTimeActivity and the events that the screens hand each other. */
@RunWith(RobolectricTestRunner.class)
public class TeaTimeActivityTest {
    /**
     * Application context used for the database, the preferences and the intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores a tea of the given seconds and one brew of it in the history. */
    private long storeTea(String name, int seconds) {
        // Only seconds are set, so the first infusion lasts exactly that many seconds.
        Tea tea = new Tea();
        tea.name = name;
        tea.minutes = 0;
        tea.seconds = seconds;
        long id = StoredTeas.insert(context, tea);
        // The brew row is inserted straight into TEA_STATISTICS with the current time and infusion
        // index 0. The database is closed again before the activity opens its own.
        TeaDatabase db = new TeaDatabase(context);
        db.open();
        ContentValues brew = new ContentValues();
        brew.put("start_time", System.currentTimeMillis());
        brew.put("tea_id", id);
        brew.put("duration_seconds", seconds);
        brew.put("infusion_index", 0);
        db.database.insert("TEA_STATISTICS", null, brew);
        db.close();
        return id;
    }

    /**
     * Idling after setup completes the fragment work posted while the activity was created.
     */
    private TeaTimeActivity start(Intent intent) {
        TeaTimeActivity activity = Robolectric.buildActivity(TeaTimeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Clicks the navigation item's view by its menu id, then idles so the tab switch has taken
     * place.
     */
    private void select(TeaTimeActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String title(TeaTimeActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The row of the list tab at the given position. */
    private View listRow(TeaTimeActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // this relies on the list having been drawn.
        RecyclerView list = activity.findViewById(R.id.listViewTeas);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eachTabOpensItsScreenWithItsTitleAndBackLeaves() {
        // A start without an intent opens the timer tab.
        TeaTimeActivity activity = start(null);
        assertEquals(context.getString(R.string.title), title(activity));

        select(activity, R.id.tea_list_fragment);
        assertTrue(activity.currentFragment instanceof TeaListFragment);
        assertEquals(context.getString(R.string.menu_list), title(activity));

        select(activity, R.id.tea_history_fragment);
        assertTrue(activity.currentFragment instanceof TeaHistoryFragment);
        assertEquals(context.getString(R.string.app_name) + " - " + context.getString(R.string.caption_tea_history), title(activity));

        select(activity, R.id.tea_time_settings_fragment);
        assertTrue(activity.currentFragment instanceof SettingsFragment);
        assertEquals(context.getString(R.string.title_activity_tea_time_settings), title(activity));

        select(activity, R.id.tea_time_fragment);
        assertTrue(activity.currentFragment instanceof TeaTimeFragment);
        assertEquals(context.getString(R.string.title), title(activity));
        assertEquals(R.id.tea_time_fragment, activity.selectedNavItemId);

        // Back on the timer tab, with nothing to confirm, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingATeaLoadsItInTheTimerAndStartsItWhenSet() {
        long id = storeTea("Sencha", 90);
        TeaTimeActivity activity = start(null);

        select(activity, R.id.tea_list_fragment);
        listRow(activity, 0).performClick();
        ShadowLooper.idleMainLooper();
        TeaTimeFragment timer = (TeaTimeFragment) activity.currentFragment;
        // Tapping a tea loads it into the timer but leaves it not started while the preference is
        // off.
        assertEquals(id, timer.teaTimer.tea.teaId);
        assertEquals(TimerState.NotStarted, timer.teaTimer.state);

        // With start-immediately committed, the same tap sets the timer running.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_start_brewing_immediately), true).commit();
        select(activity, R.id.tea_list_fragment);
        listRow(activity, 0).performClick();
        ShadowLooper.idleMainLooper();
        timer = (TeaTimeFragment) activity.currentFragment;
        assertEquals(TimerState.Running, timer.teaTimer.state);
        assertTrue(activity.pendingEvents.isEmpty());
    }

    @Test
    public void startWithTheListSettingOpensTheListAtLaunch() {
        // The start-with-list preference makes the list, not the timer, the first screen.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_start_app_with_chest), true).commit();

        TeaTimeActivity activity = start(null);

        assertTrue(activity.currentFragment instanceof TeaListFragment);
        assertEquals(R.id.tea_list_fragment, activity.selectedNavItemId);
        assertEquals(context.getString(R.string.menu_list), title(activity));
    }

    @Test
    public void historyOfATeaFromItsSheetShowsOnlyItsBrews() {
        storeTea("Assam", 60);
        long id = storeTea("Sencha", 90);
        TeaTimeActivity activity = start(null);
        select(activity, R.id.tea_list_fragment);

        // Rows are sorted by name: Sencha is the second.
        listRow(activity, 1).findViewById(R.id.action_menu).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.menu_show_history_of_tea).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        TeaHistoryFragment history = (TeaHistoryFragment) activity.currentFragment;
        assertEquals(id, history.teaIdToShow);
        assertEquals(R.id.tea_history_fragment, activity.selectedNavItemId);
        // The title begins with the tea's name.
        assertTrue(title(activity).startsWith("Sencha"));
        assertTrue(activity.pendingEvents.isEmpty());
    }

    /** A brew of 5 s, started from the list, has finished and waits to be confirmed. */
    private ActivityController<TeaTimeActivity> finishBrew() {
        storeTea("Sencha", 5);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_start_brewing_immediately), true).commit();
        // A device's uptime is past the timer's one-second window after the last resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The controller is returned rather than the activity so a caller can recreate the
        // activity.
        ActivityController<TeaTimeActivity> controller = Robolectric.buildActivity(TeaTimeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        select(controller.get(), R.id.tea_list_fragment);
        listRow(controller.get(), 0).performClick();
        ShadowLooper.idleMainLooper();
        // Six seconds on the looper clock pass the end of the five-second brew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The alarm clock goes off at the end, as a device fires it.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The earliest scheduled alarm is taken and its intent delivered.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void navigationHidesWhileAFinishedBrewIsUnconfirmed() {
        TeaTimeActivity activity = finishBrew().get();
        View navigation = activity.findViewById(R.id.bottom_navigation);
        // The navigation stays hidden until the finished brew is confirmed.
        assertEquals(View.GONE, navigation.getVisibility());

        // Back confirms the alarm and stays in the app.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, navigation.getVisibility());
    }

    @Test
    public void backAfterTheScreenTurnsStillConfirms() {
        // recreate() stands for a turned screen. Back on the new instance must still confirm the
        // brew and return the timer to NotStarted.
        TeaTimeActivity activity = finishBrew().recreate().get();
        ShadowLooper.idleMainLooper();

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertEquals(TimerState.NotStarted, ((TeaTimeFragment) activity.currentFragment).teaTimer.state);
    }

    @Test
    public void intentsOpenTheListOrTheSettings() {
        // The start_chest extra opens the list and is removed from the intent once handled.
        TeaTimeActivity list = start(new Intent(context, TeaTimeActivity.class).putExtra("start_chest", true));
        assertTrue(list.currentFragment instanceof TeaListFragment);
        assertFalse(list.getIntent().hasExtra("start_chest"));

        // A show_settings_preference extra carrying a preference key opens the settings tab.
        TeaTimeActivity settings = start(new Intent(context, TeaTimeActivity.class).putExtra("show_settings_preference", "pref_key_ringtone"));
        assertTrue(settings.currentFragment instanceof SettingsFragment);
        assertEquals(context.getString(R.string.title_activity_tea_time_settings), title(settings));
    }
}
