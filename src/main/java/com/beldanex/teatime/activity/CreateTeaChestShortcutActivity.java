/*
 * Answers a launcher's shortcut-creation request at once, without showing any screen. It builds an
 * intent that opens TeaTimeActivity with a start_chest flag, wraps it with a name and icon in a
 * result intent, returns that as RESULT_OK and finishes.
 */
package com.beldanex.teatime.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeActivity;

public class CreateTeaChestShortcutActivity extends AppCompatActivity {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelled result is set first, so it only stands if the activity ends before the OK
        // result below replaces it.
        this.setResult(RESULT_CANCELED);

        /* build shortcut intent */
        Intent shortcutIntent;
        shortcutIntent = new Intent(this, TeaTimeActivity.class);
        // The same icon resource goes on both the launch intent and the result intent.
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher_shortcut);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortcutIntent.putExtra("start_chest", true);
        // CLEAR_TOP with SINGLE_TOP reuses a running TeaTimeActivity instead of stacking a new
        // one, and NEW_TASK lets the launcher start it from outside the app's task.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        /* build result intent */
        Intent result;
        result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.shortcut_title_tea_chest));
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,icon);

        /* send back result */
        setResult(RESULT_OK, result);
        finish();
    }

}
