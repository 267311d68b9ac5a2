/*
 * Hosts the tea timer screens behind a bottom navigation bar and routes incoming intents and
 * posted events to the fragment that should handle them. Shortcut, notification and in-app events
 * become ActivityResult entries in pendingEvents, and the bar is switched to the target screen.
 * Lifecycle callbacks registered in onCreate call dispatchPendingEvents, which hands each entry to
 * the fragment and drops the ones it handled, so an event posted before its fragment exists waits
 * in the list. onNewIntent and onResume both pass intents to handleIntent, which strips the action
 * or extra it consumed.
 */
package com.beldanex.teatime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.editor.listeners.BottomNavListener;
import app.base.ActivityResult;
import app.base.BaseTeaActivity;
import app.base.Checkable;
import app.data.TimerState;
import app.settings.BaseSettingsFragment;
import app.settings.TeaHistoryFragment;
import app.settings.TeaTimeFragment;

import java.util.ArrayList;
import java.util.List;

public class TeaTimeActivity extends BaseTeaActivity {

    // Fragment selected in the menu.
    public Fragment currentFragment;
    // ID of the current fragment.
    public int selectedNavItemId;

    // Events waiting to be delivered to a fragment.
    public final List<ActivityResult> pendingEvents = new ArrayList<ActivityResult>();

    // Deliver the pending events to the fragment; events it handled are removed.
    public static void dispatchPendingEvents(TeaTimeActivity activity, Fragment fragment) {
        // Handled events are removed in place, and the i-- makes the next event, which shifts into
        // slot i, get checked instead of skipped. Example: with codes [9, 17] and a
        // TeaTimeFragment that handles 9, event 9 is removed, i returns to 0, and 17 is then
        // checked and left queued.
        for (int i = 0; i < activity.pendingEvents.size(); i++) {
            ActivityResult evt = activity.pendingEvents.get(i);
            boolean handled;
            // Null entries, and fragments that are not a BaseSettingsFragment, are never handled,
            // so their events stay queued.
            if (evt != null && fragment instanceof BaseSettingsFragment) {
                int code = evt.requestCode;
                // Codes 9, 10, 11, 15 and 16 all go to the timer fragment; if handleEvent returns
                // false, the event stays queued for a later dispatch.
                if ((code == 9 || code == 10) && fragment instanceof TeaTimeFragment
                        || code == 11 && fragment instanceof TeaTimeFragment
                        || (code == 15 || code == 16) && fragment instanceof TeaTimeFragment) {
                    handled = ((TeaTimeFragment) fragment).handleEvent(evt);
                } else if (code == 17 && fragment instanceof TeaHistoryFragment) {
                    TeaHistoryFragment historyFragment = (TeaHistoryFragment) fragment;
                    // If the tea_id_to_show extra is missing, the fragment keeps its current
                    // teaIdToShow; either way, the event counts as handled.
                    historyFragment.teaIdToShow = evt.data.getExtras().getLong("tea_id_to_show", historyFragment.teaIdToShow);
                    handled = true;
                } else {
                    handled = false;
                }
            } else {
                handled = false;
            }
            if (handled) {
                activity.pendingEvents.remove(i);
                i--;
            }
        }
    }

    /**
     * Only the first matching branch runs, in this order: chest-timer action, shortcut extra,
     * start-chest extra, settings extra. A null intent is ignored.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null)
            return;

        if (TeaTimeService.ACTION_START_TIMER_OF_CHEST.equals(intent.getAction())) {
            // The intent is cloned because its action is cleared below, so queued event 15 still
            // carries the original action and extras.
            pendingEvents.add(new ActivityResult(15, (Intent) intent.clone()));
            bottomNavigation.setSelectedItemId(R.id.tea_time_fragment);

            // Clearing the action stops a later call with this same intent object, as onResume
            // makes with getIntent(), from queuing the start again.
            intent.setAction(null);
        }
        // Normal shortcuts
        else if (intent.hasExtra(TeaTimeService.EXTRA_SHORTCUT)) {

            pendingEvents.add(new ActivityResult(16, (Intent) intent.clone()));
            bottomNavigation.setSelectedItemId(R.id.tea_time_fragment);

            intent.removeExtra(TeaTimeService.EXTRA_SHORTCUT);
        }
        // Dynamic shortcut "tea of the chest".
        else if (intent.hasExtra(TeaTimeService.EXTRA_START_CHEST)) {

            // The tea list is selected only when the extra is true; the extra is removed either
            // way.
            if (intent.getExtras().getBoolean(TeaTimeService.EXTRA_START_CHEST)) {
                bottomNavigation.setSelectedItemId(R.id.tea_list_fragment);
            }

            intent.removeExtra(TeaTimeService.EXTRA_START_CHEST);
        }
        // Preferences shortcut.
        else if (intent.hasExtra("show_settings_preference")) {

            intent.getStringExtra("show_settings_preference");
            intent.removeExtra("show_settings_preference");

            bottomNavigation.setSelectedItemId(R.id.tea_time_settings_fragment);
        }
    }

    @Override
    public void selectNavigationItem(@IdRes int menuItemId) {
        bottomNavigation.setSelectedItemId(menuItemId);
    }

    @Override
    public void setTitle(String text) {
        ActionBar bar = getSupportActionBar();

        if (bar != null)
            bar.setTitle(text);
    }

    // Post an event to the Fragment.
    // Could be delivered later if the fragment is not ready now.
    @Override
    public void postEvent(ActivityResult evt) {
        // Codes 9, 10 and 17 are queued before the navigation switch, so dispatchPendingEvents can
        // deliver them when the target fragment is created or started. Code 12 only toggles the
        // bottom bar, and any other code is dropped without queuing or navigating.
        boolean switchToView = true;
        int toView = R.id.tea_time_fragment;

        switch (evt.requestCode) {
            case 9:
            case 10:
                // Dispatch event.
                pendingEvents.add(evt);
                break;
            case 17:
                toView = R.id.tea_history_fragment;
                pendingEvents.add(evt);
                break;
            case 12:
                if (evt.data != null) {
                    // MenuItemsVisible defaults to true, so an event without it shows the bar;
                    // with null data, the visibility is left unchanged.
                    boolean showBottomMenu = evt.data.getBooleanExtra("MenuItemsVisible", true);

                    bottomNavigation.setVisibility(showBottomMenu ? View.VISIBLE : View.GONE);
                }
                switchToView = false;
                break;
            default:
                switchToView = false;
                break;
        }

        if (switchToView)
            bottomNavigation.setSelectedItemId(toView);
    }

    // ---------------------------------------------------------------------------------
    //             Init
    // ---------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attach the navigation listener.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavListener(this));

        // Register the callbacks with the fragment manager.
        FragmentManager.FragmentLifecycleCallbacks lifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            // The history takes its tea id (code 17) before it builds its view.
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof TeaHistoryFragment)
                    dispatchPendingEvents(TeaTimeActivity.this, f);
            }

            // The timer takes its events once started, after it has loaded its stored state.
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                dispatchPendingEvents(TeaTimeActivity.this, f);
            }
        };
        // With false, only fragments of this manager are tracked, not their child fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(lifecycleCallbacks, false);

        // Nothing to create when restoring from a saved state; the restored fragment is current.
        if (findViewById(R.id.main_fragment_container) != null && savedInstanceState != null) {
            // On restore, the fragment manager has already re-added the fragment, so only the
            // reference is recovered. No code 11 is queued, and the default selection below is
            // skipped.
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            return;
        }

        if (findViewById(R.id.main_fragment_container) != null) {

            // Create a new Fragment to be placed in the activity layout.
            if (savedInstanceState == null) {
                TeaTimeFragment newFragment = new TeaTimeFragment();

                // Pass the Intent's extras to the fragment as arguments.
                newFragment.setArguments(getIntent().getExtras());

                // Add the fragment to the 'main_fragment_container' FrameLayout
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.main_fragment_container, newFragment, null);
                transaction.commit();

                currentFragment = newFragment;
                selectedNavItemId = R.id.tea_time_fragment;

                // Queued after the commit, which runs asynchronously, so the new timer fragment
                // finds code 11 waiting when its start callback dispatches.
                pendingEvents.add(new ActivityResult(11, new Intent()));
            }
        }

        // selectedNavItemId is set only in the branch above, so this runs only when
        // main_fragment_container is absent from the layout.
        if (selectedNavItemId == 0) {
            bottomNavigation.setSelectedItemId(R.id.tea_time_fragment);
        }
    }

    // ---------------------------------------------------------------------------------
    //             Lifecycle
    // ---------------------------------------------------------------------------------

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);

        // Reset timer when the ready notification was dismissed.
        if (intent != null && TeaTimeService.ACTION_NOTIFICATION_READY_DELETED.equals(intent.getAction())) {
            // The state is reset before it is read below, so a dismissed ready notification does
            // not lead to the bar being hidden.
            TeaTimeService.resetTimer(getApplicationContext());
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored int indexes TimerState.VALUES; a missing key reads as the position of
        // NotStarted.
        int timerStateAsInt = sharedPreferences.getInt(TeaTimeService.SHARED_PREFS_KEY_TIMER_STATE, TimerState.NotStarted.position());
        TimerState currentTimerState = TimerState.VALUES[timerStateAsInt];
        // While an alarm has fired but is not confirmed, the timer screen is forced and the bottom
        // bar is removed from the layout.
        if (currentTimerState == TimerState.FinishedButNotConfirmed) {
            bottomNavigation.setSelectedItemId(R.id.tea_time_fragment);
            bottomNavigation.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The launch intent is re-read on every resume; on an earlier pass, handleIntent removed
        // what it consumed from this same object, so that part is not handled twice.
        handleIntent(getIntent());
    }

    @Override
    public void onBackPressed() {
        boolean exit;
        // Back finishes the activity only when the current fragment is not a Checkable that
        // handles the press itself; otherwise the press is consumed and super is not called.
        if (currentFragment != null && currentFragment instanceof Checkable) {
            Checkable checkable = (Checkable) currentFragment;

            exit = !checkable.handleBackPressed();
        } else {
            exit = true;
        }

        if (exit) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
