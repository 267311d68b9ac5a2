/*
 * Base activity that installs the shared layout with its toolbar and bottom navigation, then
 * applies the day/night mode stored in default shared preferences. bottomNavigation stays null
 * until onCreate has looked it up, so it can only be used after that call. Of the ScreenCallbacks
 * methods shown, only setTitle acts, writing to the support action bar when one exists; navigation
 * selection and posted events are ignored.
 */
package app.base;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.beldanex.teatime.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.settings.ScreenCallbacks;

public class BaseTeaActivity
        extends AppCompatActivity
        implements ScreenCallbacks
{
    /**
     * Null until onCreate finds it in the layout.
     */
    public BottomNavigationView bottomNavigation = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.tea_time_activity);
        Toolbar toolbar = findViewById(R.id.compat_action_bar);
        setSupportActionBar(toolbar);
        bottomNavigation = findViewById(R.id.bottom_navigation);

        Context context = getBaseContext();
        // Follows the system by default, and the same value is the preference's default, so a
        // missing key also gives this mode.
        int styleDayNight = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        // Any failure, such as a stored string that is not an integer, is swallowed and keeps the
        // follow-system default.
        try
        {
            styleDayNight = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .getString(
                                    context.getString(R.string.pref_key_day_night),
                                    String.valueOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)));
        } catch (Exception e)
        { }

        // AppCompatDelegate applies this default night mode to all of the app's activities.
        AppCompatDelegate.setDefaultNightMode(styleDayNight);

    }

    /**
     * Navigation requests are ignored here.
     */
    @Override
    public void selectNavigationItem(int resourceId) { }

    @Override
    public void setTitle(String title)
    {
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar can return null, and the title is then dropped.
        if (bar != null)
        {
            bar.setTitle(title);
        }
    }

    @Override
    public void postEvent(ActivityResult resultData)
    { }
}
