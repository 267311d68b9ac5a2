/*
 * Robolectric tests of the history tab. Each test writes teas and TEA_STATISTICS rows straight
 * into the database, then opens TeaTimeActivity on that tab. It lays the RecyclerView out at a
 * fixed size and reads every visible row back as a "|"-joined string. Each test except the empty
 * case calls addBrews before the activity starts, so the fragment finds the rows on its first
 * load.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Infusion;
import app.data.Tea;
import app.data.TeaDatabase;
import app.util.AlarmScheduler;

import com.beldanex.teatime.PropertyView;
import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The history tab on brews written to TEA_STATISTICS as the timer writes them. */
@RunWith(RobolectricTestRunner.class)
public class TeaHistoryFragmentTest {

    /**
     * Built on the same application context the activity reads from, so rows written here are the
     * ones the tab shows.
     */
    private final TeaDatabase db = new TeaDatabase(RuntimeEnvironment.getApplication());
    /**
     * Kept so a test can open the history of Sencha alone.
     */
    private long sencha, assam;

    /** Two teas (Sencha with two infusions), brews today, yesterday, 10 days ago, one of a deleted tea. */
    private void addBrews() {
        // Opened only while writing and closed at the end, before any activity opens the database
        // itself.
        db.open();
        sencha = addTea("Sencha", true);
        assam = addTea("Assam", false);
        // Gets a brew and is then deleted, so one statistics row points at no tea; the test
        // expects it under the name of a blank Tea.
        long gone = addTea("Gone", false);
        // Infusion index 1 of a two-infusion tea is shown as "2/2"; the brew at index 0 yesterday
        // shows "1/2".
        addBrew(sencha, 0, 120, 1);
        addBrew(assam, 0, 240, 0);
        addBrew(gone, 0, 60, 0);
        addBrew(sencha, 1, 120, 0);
        // Ten days back makes the whole span "All - 11 days", counting today and that day.
        addBrew(assam, 10, 240, 0);
        db.deleteTea(gone);
        db.close();
    }

    private long addTea(String name, boolean twoInfusions) {
        Tea tea = new Tea();
        tea.name = name;
        tea.minutes = 2;
        // One extra Infusion makes the tea count as two infusions; teas without one show no
        // infusion text at all.
        if (twoInfusions)
            tea.infusions.add(new Infusion());
        ContentValues values = new ContentValues();
        db.writeValues(tea, values);
        // The insert's row id becomes teaId before writeInfusions, which is handed only the tea.
        tea.teaId = db.database.insert("TEA", null, values);
        db.writeInfusions(tea);
        return tea.teaId;
    }

    private void addBrew(long teaId, int daysAgo, int seconds, int infusionIndex) {
        Calendar start = Calendar.getInstance();
        // Calendar.add also moves month and year when the days cross them.
        start.add(Calendar.DAY_OF_YEAR, -daysAgo);
        ContentValues cv = new ContentValues();
        // One second before the computed time, so the brew lies in the past when the tab reads it.
        cv.put("start_time", start.getTimeInMillis() - 1000);
        cv.put("tea_id", teaId);
        cv.put("duration_seconds", seconds);
        cv.put("infusion_index", infusionIndex);
        db.database.insert("TEA_STATISTICS", null, cv);
    }

    private TeaTimeActivity openHistory() {
        TeaTimeActivity activity = Robolectric.buildActivity(TeaTimeActivity.class).setup().get();
        activity.bottomNavigation.setSelectedItemId(R.id.tea_history_fragment);
        // Runs the posted tab switch and load, then gives the list a size so it has rows.
        idle(activity);
        return activity;
    }

    private static void idle(TeaTimeActivity activity) {
        // The main looper is paused under Robolectric, so queued work runs only here.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.listViewHistory);
        // Robolectric draws no frames; an exact 1000 by 6000 measure and layout makes the list
        // bind enough children for all 13 rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 6000);
    }

    /** The texts of each shown row, top to bottom, joined with "|". */
    private static List<String> rows(TeaTimeActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listViewHistory);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Skips children that are laid out but not visible.
            if (row.getVisibility() != View.VISIBLE)
                continue;
            StringBuilder text = new StringBuilder();
            // Fixed order of fields; ids absent from a row's layout give null and are skipped.
            for (int id : new int[]{R.id.tvValue, R.id.tvCaption, R.id.tvValueInfo, R.id.name, R.id.propInfusion, R.id.propDuration}) {
                View v = row.findViewById(id);
                if (v != null && v.getVisibility() == View.VISIBLE)
                    text.append(v instanceof PropertyView ? ((PropertyView) v).getShownText() : ((TextView) v).getText()).append('|');
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    public void showsCountsDaysAndBrews() {
        addBrews();
        TeaTimeActivity activity = openHistory();

        // Expected durations come from the app's own formatter, so the strings match whatever
        // format it uses.
        String two = AlarmScheduler.formatDuration(120, false), four = AlarmScheduler.formatDuration(240, false);
        List<String> rows = rows(activity);
        // Rows: 0 heading, 1 to 4 period counts, 5 today's header, 6 to 8 today's three brews in
        // any order, 9 and 10 yesterday, 11 and 12 ten days ago.
        assertEquals(rows.toString(), 13, rows.size());
        assertEquals("teas made|", rows.get(0));
        // Today holds Sencha, Assam and the deleted tea; adding yesterday's Sencha gives 4; all
        // five brews give 5.
        assertEquals("3|Today|", rows.get(1));
        assertEquals("4|Last 2 days|", rows.get(2));
        assertEquals("4|Last 7 days|", rows.get(3));
        // 30, 180 and 365 days count as many as all days and are left out
        assertEquals("5|All - 11 days|", rows.get(4));
        assertEquals("3|teas made|", rows.get(5));
        assertTrue(rows.contains("Sencha|2/2|" + two + "|"));
        assertTrue(rows.contains("Assam|" + four + "|"));
        assertTrue(rows.contains(new Tea().nameOrDefault(activity) + "|" + AlarmScheduler.formatDuration(60, false) + "|"));
        assertEquals("1|tea made|", rows.get(9));
        assertEquals("Sencha|1/2|" + two + "|", rows.get(10));
        assertEquals("1|tea made|", rows.get(11));
        assertEquals("Assam|" + four + "|", rows.get(12));
    }

    @Test
    public void dayArrowCollapsesAndExpands() {
        addBrews();
        TeaTimeActivity activity = openHistory();
        RecyclerView list = activity.findViewById(R.id.listViewHistory);

        // Child 5 is today's header; tapping it hides its three brews, 13 down to 10, and a second
        // tap brings them back.
        list.getChildAt(5).performClick();
        idle(activity);
        assertEquals(10, rows(activity).size());

        list.getChildAt(5).performClick();
        idle(activity);
        assertEquals(13, rows(activity).size());
    }

    @Test
    public void historyOfOneTeaListsOnlyItsBrews() {
        addBrews();
        TeaTimeActivity activity = Robolectric.buildActivity(TeaTimeActivity.class).setup().get();
        // The list tab comes first because ShowTeaHistoryListener is built on the TeaListFragment.
        activity.bottomNavigation.setSelectedItemId(R.id.tea_list_fragment);
        shadowOf(Looper.getMainLooper()).idle();
        // the "show details" button of the tea's history dialog in the list
        new ShowTeaHistoryListener((TeaListFragment) activity.currentFragment, sencha).onClick(null, 0);
        idle(activity);

        assertTrue(activity.currentFragment instanceof TeaHistoryFragment);
        List<String> rows = rows(activity);
        // A single tea's history starts with its name instead of the count heading.
        assertEquals("Sencha|", rows.get(0));
        // Last 2 and last 7 days both count 2, as many as All, so they are dropped: name, Today,
        // All, then a header and a brew for each of two days.
        assertEquals(rows.toString(), 7, rows.size());
        assertEquals("1|Today|", rows.get(1));
        assertEquals("2|All - 2 days|", rows.get(2));
        assertEquals("Sencha|2/2|" + AlarmScheduler.formatDuration(120, false) + "|", rows.get(4));
        assertEquals("Sencha|1/2|" + AlarmScheduler.formatDuration(120, false) + "|", rows.get(6));
        assertEquals("Sencha - History", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void withoutBrewsShowsZeroCounts() {
        // No brews are written, so every count is zero.
        TeaTimeActivity activity = openHistory();

        List<String> rows = rows(activity);
        assertEquals(rows.toString(), 3, rows.size());
        assertEquals("0|Today|", rows.get(1));
        // Today and All stay even when both are zero, and All has no day span when there are no
        // brews.
        assertEquals("0|All|", rows.get(2));
    }
}
