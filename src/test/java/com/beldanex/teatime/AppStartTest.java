/*
 * Resolves the launcher activity from the manifest as a home screen would, starts it through
 * Robolectric, and checks that the timer fragment, the timer text and a visible four-item bottom
 * navigation are up. Native graphics mode then lets the decor view be drawn into a bitmap, which
 * is written as a PNG under target and its absolute path printed.
 */
package com.beldanex.teatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.settings.TeaTimeFragment;

/** Starts the app as a launcher does, checks the timer screen and writes a PNG of the window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherIntentStartsTheTimerScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Exactly one activity may answer the launcher intent.
        assertEquals(1, found.size());
        // The class is loaded by the name in the manifest, so the test starts whatever activity is
        // declared there. The cast on the next line fails if that is not TeaTimeActivity.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup() runs the activity through create, start, resume and visible, which gives the
        // window a measured size.
        TeaTimeActivity activity = (TeaTimeActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity.currentFragment instanceof TeaTimeFragment);
        assertNotNull(activity.findViewById(R.id.tvTimer));
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertEquals(4, navigation.getMenu().size());

        View window = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view still has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if target does
        // not exist.
        File png = new File("target/teatime-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the started app: " + png);
    }
}
