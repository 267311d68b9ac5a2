/*
 * Hosts ShortcutSelectFragment inside the shared tea activity frame so a shortcut can be chosen.
 * Bottom navigation is hidden and navigation selection does nothing. The activity defaults to a
 * cancelled result, and postEvent ends it when an ActivityResult arrives: request code 13 returns
 * its data as RESULT_OK, 14 returns RESULT_CANCELED.
 */
package com.beldanex.teatime.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.ActivityResult;
import app.base.BaseTeaActivity;
import app.settings.ShortcutSelectFragment;

import com.beldanex.teatime.R;

public class CreateTeaShortcutActivity extends BaseTeaActivity {

    @Override
    public void setTitle(String title) {
        /* override title */
        ActionBar actionBar = getSupportActionBar();
        // The title changes only when an action bar is present; otherwise the call does nothing.
        if (actionBar != null) actionBar.setTitle(title);
    }

    @Override
    public void selectNavigationItem(int resId) {
        /* intentionally empty */
    }

    @Override
    public void postEvent(ActivityResult event) {

        // Any request code other than 13 or 14 is ignored and leaves the activity open. For
        // example, an event with code 13 hands its data intent back as RESULT_OK.
        switch (event.requestCode) {
            case 13:
                setResult(RESULT_OK, event.data);
                finish();
                break;

            case 14:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.mipmap.ic_launcher_shortcut);

        /* hide bottom navigation */
        bottomNavigation.setVisibility(View.GONE);

        /* display shortcut select fragment; a restore has brought it back already */
        if (savedInstanceState == null) {
            // Added only on a fresh start, so a restored instance does not end up with two
            // fragments in the container.
            ShortcutSelectFragment fragment = new ShortcutSelectFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_fragment_container, fragment);
            transaction.commit();
        }

        /* set default result */
        setResult(RESULT_CANCELED);

    }

}
