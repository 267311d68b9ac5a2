/*
 * Robolectric tests of the list tab on three stored teas: sorting, searching, adding through the
 * editor, swipes and drags, selection and deletion, and the per-row sheet. openList starts the
 * activity, stores the teas and switches tabs, in that order, so the fragment reads all three on
 * opening. Every read goes through rows, which runs the main looper and lays the RecyclerView out
 * again before reading its children. The other helpers call the fragment or its views directly,
 * and the tests then assert on the shown names or on the stored tea.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaEditorActivity;
import com.beldanex.teatime.TeaTimeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.AmountUnit;
import app.data.Infusion;
import app.data.StoredTeas;
import app.data.Tea;

/** The list tab of the running app on three stored teas, on a tall screen that shows all rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TeaListFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openList; tests read started intents and the current fragment from it.
     */
    private TeaTimeActivity activity;

    /** Stores a tea as the editor does: its values, then its further infusions. */
    private long storeTea(String name, int manualOrder, long lastUse, long uses, int infusions) {
        Tea tea = new Tea();
        tea.name = name;
        tea.minutes = 2;
        tea.manualSortOrder = manualOrder;
        tea.lastUseDate = lastUse;
        tea.countUses = uses;
        tea.amountPerLiter = 8;
        tea.amountUnit = AmountUnit.Gram;
        tea.selectedWaterVolumeLiter = 0.25;
        for (int i = 0; i < infusions; i++)
            tea.infusions.add(new Infusion());
        // StoredTeas.insert writes the values and infusions together and returns the new id.
        return StoredTeas.insert(context, tea);
    }

    private Tea readTea(long id) {
        return StoredTeas.read(context, id);
    }

    /** Starts the app, stores Sencha, Assam and Darjeeling and opens the list tab. */
    private TeaListFragment openList() {
        activity = Robolectric.buildActivity(TeaTimeActivity.class).setup().get();
        // Chosen so each sort differs: manual order Sencha, Assam, Darjeeling; last use Darjeeling
        // 3000, Sencha 2000, Assam 1000; uses Sencha 9, Darjeeling 5, Assam 1.
        storeTea("Sencha", 0, 2000, 9, 2);
        storeTea("Assam", 1, 1000, 1, 0);
        storeTea("Darjeeling", 2, 3000, 5, 0);
        activity.bottomNavigation.setSelectedItemId(R.id.tea_list_fragment);
        // Runs the tab switch so currentFragment is the list.
        ShadowLooper.idleMainLooper();
        return (TeaListFragment) activity.currentFragment;
    }

    /** Lays the list out again in its place, as the next frame would. */
    private void relayout(RecyclerView list) {
        // Same size as before; Robolectric draws no frames, so this is what binds rows changed
        // since the last layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The names of the shown rows, top to bottom. */
    private List<String> rows(TeaListFragment fragment) {
        // Pending adapter updates and dialog actions run first, or the names would be stale.
        ShadowLooper.idleMainLooper();
        RecyclerView list = fragment.recyclerView;
        relayout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    private View row(TeaListFragment fragment, String name) {
        List<String> names = rows(fragment);
        // A name that is not shown gives index -1, and getChildAt returns null for it.
        return fragment.recyclerView.getChildAt(names.indexOf(name));
    }

    private void menu(TeaListFragment fragment, int id) {
        // Calls the fragment's handler directly with a fake item instead of going through the
        // toolbar.
        fragment.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void sortBy(TeaListFragment fragment, int mode) {
        menu(fragment, R.id.menu_sort_order);
        AlertDialog dialog = latestDialog();
        // The item's position is the sort mode: 0 is manual order, 1 is by name, 2 is by last use,
        // 3 is by uses, as the first test shows.
        dialog.getListView().performItemClick(null, mode, mode);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the sheet of a row and taps one of its entries. */
    private void sheet(TeaListFragment fragment, String name, int entry) {
        // The row's menu button opens a dialog whose entries are found by id.
        row(fragment, name).findViewById(R.id.action_menu).performClick();
        latestDialog().findViewById(entry).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Puts a finger down on a view, moves it by (dx, dy) in steps and lifts it. */
    private void gesture(RecyclerView list, View downOn, float dx, float dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        downOn.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // dispatchTouchEvent on the list takes list-local coordinates, so the window positions are
        // subtracted and the view's centre is added.
        float x = at[0] - origin[0] + downOn.getWidth() / 2f;
        float y = at[1] - origin[1] + downOn.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart and each a tenth of the distance, so the drag and swipe handling
        // sees gradual motion; the list is laid out after each move so moved rows take their new
        // places.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            relayout(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Two seconds let the release animation and any action after it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void showsTheTeasInEachSortOrderAndFiltersByName() throws Exception {
        TeaListFragment fragment = openList();
        // The list opens sorted by name.
        assertEquals(Arrays.asList("Assam", "Darjeeling", "Sencha"), rows(fragment));
        sortBy(fragment, 0);
        assertEquals(Arrays.asList("Sencha", "Assam", "Darjeeling"), rows(fragment));
        sortBy(fragment, 2);
        assertEquals(Arrays.asList("Darjeeling", "Sencha", "Assam"), rows(fragment));
        sortBy(fragment, 3);
        assertEquals(Arrays.asList("Sencha", "Darjeeling", "Assam"), rows(fragment));
        sortBy(fragment, 1);
        assertEquals(Arrays.asList("Assam", "Darjeeling", "Sencha"), rows(fragment));

        assertNotNull(fragment.searchView);
        fragment.searchView.setIconified(false);
        fragment.searchView.setQuery("jee", false);
        // The filter result arrives only after real time has passed, so this sleeps and reads
        // again for up to about two seconds.
        for (int i = 0; i < 100 && rows(fragment).size() != 1; i++)
            Thread.sleep(20);
        assertEquals(Arrays.asList("Darjeeling"), rows(fragment));
    }

    @Test
    public void theButtonAddsATeaThroughTheEditor() {
        TeaListFragment fragment = openList();
        fragment.fab.performClick();
        // The button starts the editor for a result rather than adding a row itself.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TeaEditorActivity.class.getName(), started.intent.getComponent().getClassName());

        TeaEditorActivity editor = Robolectric.buildActivity(TeaEditorActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.editorEditName)).setText("Gyokuro");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // The editor's result is handed back to the list activity by hand; this is how the list
        // learns of the new tea.
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // Gyokuro takes its place in name order.
        assertEquals(Arrays.asList("Assam", "Darjeeling", "Gyokuro", "Sencha"), rows(fragment));
    }

    @Test
    public void swipesEditAndStartAndADraggedRowKeepsItsPlace() {
        TeaListFragment fragment = openList();
        // A 300 px swipe right on Assam opens the editor with that tea's name.
        gesture(fragment.recyclerView, row(fragment, "Assam"), 300, 0);
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TeaEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Assam", editor.getStringExtra("name"));

        sortBy(fragment, 0);
        View sencha = row(fragment, "Sencha");
        // In manual order Sencha is first; dragging its handle two row heights plus 10 px down
        // drops it last.
        gesture(fragment.recyclerView, sencha.findViewById(R.id.action_reorder_item), 0, 2 * sencha.getHeight() + 10);
        activity.bottomNavigation.setSelectedItemId(R.id.tea_time_fragment);
        ShadowLooper.idleMainLooper();
        // Leaving the tab and coming back makes the list read the teas again, so the order below
        // is the one the drop stored.
        activity.bottomNavigation.setSelectedItemId(R.id.tea_list_fragment);
        ShadowLooper.idleMainLooper();
        // The current fragment is read again instead of keeping the old reference.
        fragment = (TeaListFragment) activity.currentFragment;
        assertEquals(Arrays.asList("Assam", "Darjeeling", "Sencha"), rows(fragment));

        // A swipe left starts Darjeeling on the timer tab, with the button already reading stop.
        gesture(fragment.recyclerView, row(fragment, "Darjeeling"), -300, 0);
        TeaTimeFragment timer = (TeaTimeFragment) activity.currentFragment;
        assertEquals("Darjeeling", timer.teaTimer.tea.name);
        assertEquals(context.getString(R.string.clock_button_stop), timer.startStopButton.getText().toString());
    }

    @Test
    public void deletesSelectedTeasOneFromTheSheetAndAll() {
        TeaListFragment fragment = openList();
        // A long press starts the selection with Assam, and a tap adds Sencha.
        assertTrue(row(fragment, "Assam").performLongClick());
        row(fragment, "Sencha").performClick();
        assertEquals("2 selected", fragment.actionMode.getTitle().toString());
        fragment.multiSelectCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.menu_delete_tea));
        // Nothing is deleted until the confirm dialog's positive button is pressed.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Darjeeling"), rows(fragment));

        // Stored behind the fragment's back, so refreshTeaList is needed to show it.
        storeTea("Oolong", 3, 0, 0, 0);
        fragment.refreshTeaList();
        sheet(fragment, "Oolong", R.id.menu_delete);
        // The sheet's delete only asks first; both rows are still shown until the confirmation.
        assertEquals(2, rows(fragment).size());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Darjeeling"), rows(fragment));

        menu(fragment, R.id.menu_delete_all_teas);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, rows(fragment).size());
    }

    /** The long-pressed row counts under its own position, so a second tap unselects it. */
    @Test
    public void tappingTheLongPressedRowAgainEndsTheSelection() {
        TeaListFragment fragment = openList();
        row(fragment, "Assam").performLongClick();
        row(fragment, "Assam").performClick();
        // A null actionMode means the selection mode has ended.
        assertNull(fragment.actionMode);
    }

    @Test
    public void theSheetChangesWaterAmountAndInfusionOfATea() {
        TeaListFragment fragment = openList();
        sheet(fragment, "Sencha", R.id.menu_tea_amount_dialog);
        AlertDialog amount = latestDialog();
        ((SeekBar) amount.findViewById(R.id.seekBarAmount)).setProgress(10);
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        sheet(fragment, "Sencha", R.id.menu_tea_infusion_dialog);
        RecyclerView infusions = latestDialog().findViewById(R.id.listInfusions);
        // Position 2 is Sencha's third infusion, its base time plus the two added.
        infusions.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();

        // Reads the stored tea back through its id, taking fragment.teas in the same order as the
        // shown rows.
        Tea sencha = readTea(fragment.teas.get(rows(fragment).indexOf("Sencha")).teaId);
        assertEquals(0.6, sencha.selectedWaterVolumeLiter, 0.001);
        assertEquals(2, sencha.selectedInfusionIdx);
    }
}
