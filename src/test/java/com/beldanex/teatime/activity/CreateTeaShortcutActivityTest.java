/*
 * Robolectric tests cover two launcher shortcut screens. One lists stored teas and returns a
 * shortcut for the tea that is tapped; the other returns a tea-chest shortcut right after it
 * starts. Tests store teas through StoredTeas when they need them, build the activity and read its
 * result code and intent from the shadow. They then launch TeaTimeActivity with the returned
 * shortcut intent to check which tea or fragment it opens.
 */
package com.beldanex.teatime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.data.StoredTeas;
import app.data.Tea;
import app.settings.TeaListFragment;
import app.settings.TeaTimeFragment;

/** The launcher's "create shortcut" screens and the shortcuts they return. */
@RunWith(RobolectricTestRunner.class)
public class CreateTeaShortcutActivityTest {
    /**
     * Teas inserted through this context are what the picker lists, and the empty-list test
     * depends on storing none.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void storeTea(String name) {
        Tea tea = new Tea();
        // Only the name tells the stored teas apart; all of them get the same 3-minute time.
        tea.name = name;
        tea.minutes = 3;
        StoredTeas.insert(context, tea);
    }

    private RecyclerView teaList(Activity activity) {
        // Idling first lets any posted work that fills the list run before rows are counted.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.listViewTeas);
        // Measuring and laying out at the list's current bounds makes the RecyclerView bind its
        // rows as child views; getChildCount and getChildAt depend on this pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    @Test
    public void tappingATeaReturnsAShortcutThatLoadsIt() {
        storeTea("Assam");
        storeTea("Sencha");
        CreateTeaShortcutActivity activity = Robolectric.buildActivity(CreateTeaShortcutActivity.class).setup().get();
        RecyclerView list = teaList(activity);
        assertEquals(2, list.getChildCount());
        // Sencha, stored second, is expected in the second row.
        View sencha = list.getChildAt(1);
        assertEquals("Sencha", ((TextView) sencha.findViewById(R.id.name)).getText().toString());

        sencha.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Sencha", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Opening the main activity with the returned intent checks that the shortcut loads the
        // chosen tea, not just that it was built.
        TeaTimeActivity app = Robolectric.buildActivity(TeaTimeActivity.class, shortcut).setup().get();
        // Idling lets the fragment transaction finish before currentFragment is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Sencha", ((TeaTimeFragment) app.currentFragment).teaTimer.tea.name);
    }

    @Test
    public void cancelReturnsCanceledAndAnEmptyListSaysHowToAddATea() {
        CreateTeaShortcutActivity activity = Robolectric.buildActivity(CreateTeaShortcutActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With no teas stored, the info text tells the user to add a tea.
        assertEquals(context.getString(R.string.shortcut_toast_add_tea),
                ((TextView) activity.findViewById(R.id.tvInfoText)).getText().toString());

        activity.findViewById(R.id.textViewCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aTurnKeepsOnePicker() {
        // recreate acts like a configuration change such as rotation; a single fragment afterwards
        // shows the picker is not added a second time when the activity is restored.
        CreateTeaShortcutActivity activity = Robolectric.buildActivity(CreateTeaShortcutActivity.class).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void teaChestShortcutOpensTheTeaList() {
        CreateTeaChestShortcutActivity activity = Robolectric.buildActivity(CreateTeaChestShortcutActivity.class).setup().get();
        // No user action is needed; the result is already set once setup has run.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(context.getString(R.string.shortcut_title_tea_chest), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        TeaTimeActivity app = Robolectric.buildActivity(TeaTimeActivity.class, shortcut).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(app.currentFragment instanceof TeaListFragment);
    }
}
