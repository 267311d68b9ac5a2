package app.editor.listeners;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.settings.SettingsFragment;
import app.settings.TeaHistoryFragment;
import app.settings.TeaListFragment;
import app.settings.TeaTimeFragment;

import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Switches the tabs of the activity it was created for.
 */
public class BottomNavListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final TeaTimeActivity activity;

    public BottomNavListener(TeaTimeActivity activity) {
        this.activity = activity;
    }

    // Replaces the shown fragment with a new one of the selected tab; the activity's fragment
    // lifecycle callbacks hand it the pending events.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.tea_list_fragment:
                fragment = new TeaListFragment();
                break;
            case R.id.tea_history_fragment:
                fragment = new TeaHistoryFragment();
                break;
            case R.id.tea_time_settings_fragment:
                fragment = new SettingsFragment();
                break;
            default:
                fragment = new TeaTimeFragment();
                break;
        }

        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commit();

        activity.currentFragment = fragment;
        activity.selectedNavItemId = item.getItemId();
        return true;
    }
}
