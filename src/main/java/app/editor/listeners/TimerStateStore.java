/*
 * Rebuilds timer state from SharedPreferences: the tea being timed, the timer's progress and run
 * state, and an optional queued next tea. load fills a fresh store from fixed keys with a default
 * for each missing key, so empty preferences give a NotStarted timer for an unnamed tea with id
 * -1, color 0xFFFFFF and no next tea.
 */
package app.editor.listeners;

import android.content.SharedPreferences;

import app.data.AmountUnit;
import app.data.Tea;
import app.data.TimerState;

public class TimerStateStore {

    public Tea tea = null;
    public Tea nextTea = null;
    public int timerSeconds = 0;
    public long startTime = 0;
    public boolean teaUpdatedWhileRunning = false;
    public TimerState state = TimerState.NotStarted;

    public static TimerStateStore load(SharedPreferences prefs) {
        TimerStateStore store = new TimerStateStore();
        AmountUnit unitDefault = AmountUnit.Teaspoons;

        store.tea = new Tea();
        store.tea.hours = prefs.getInt("hours", 0);
        store.tea.minutes = prefs.getInt("minutes", 0);
        store.tea.seconds = prefs.getInt("seconds", 0);
        store.tea.name = prefs.getString("name", "");
        store.tea.teaId = prefs.getLong("id", -1);
        store.tea.color = prefs.getInt("color", 0xFFFFFF);
        store.tea.temperature = prefs.getFloat("temperature", 0);
        store.tea.amountPerLiter = prefs.getFloat("amount", 0);
        // fall back to the last used unit
        store.tea.amountUnit = AmountUnit.fromCode( prefs.getInt("amount_unit", prefs.getInt("pref_key_amount_unit_last_used", unitDefault.code)) );
        store.tea.volumeId = prefs.getInt("volume_id", 1);
        store.tea.comment = prefs.getString("comment", null);
        store.tea.selectedWaterVolumeLiter = prefs.getFloat("selected_volume_liter", 0);

        store.timerSeconds = prefs.getInt("timer_seconds", 0);
        store.startTime = prefs.getLong("start_time", 0);
        store.teaUpdatedWhileRunning = prefs.getBoolean("tea_updated_while_running", false);
        // The state is stored as an index into TimerState.VALUES and must be a valid position
        // there.
        store.state = TimerState.VALUES[prefs.getInt("_timer_state", TimerState.NotStarted.position())];

        // The next tea is read only when its flag is set; its keys carry a next_tea_ prefix, and
        // unlike the current tea no selected water volume is read for it.
        if (prefs.getBoolean("next_tea_is_set", false)) {
            // load next tea from prefs
            Tea nextTea = new Tea();
            nextTea.hours = prefs.getInt("next_tea_hours", 0);
            nextTea.minutes = prefs.getInt("next_tea_minutes", 0);
            nextTea.seconds = prefs.getInt("next_tea_seconds", 0);
            nextTea.name = prefs.getString("next_tea_name", "");
            nextTea.teaId = prefs.getLong("next_tea_id", -1l);
            nextTea.color = prefs.getInt("next_tea_color", 0xFFFFFF);
            nextTea.temperature = prefs.getFloat("next_tea_temperature", 0);
            nextTea.amountPerLiter = prefs.getFloat("next_tea_amount", 0);
            nextTea.amountUnit = AmountUnit.fromCode( prefs.getInt("next_tea_amount_unit", prefs.getInt("pref_key_amount_unit_last_used", unitDefault.code)) );
            nextTea.volumeId = prefs.getInt("next_tea_volume_id", 1);
            nextTea.comment = prefs.getString("next_tea_comment", null);
            // only set as next tea if it has a timer
            if(nextTea.hours != 0 || nextTea.minutes != 0 || nextTea.seconds != 0) {
                store.nextTea = nextTea;
            }
        }
        return store;
    }
}
