package app.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Storage of teas: a tea with its infusions survives a round trip, deletion, old files. */
@RunWith(RobolectricTestRunner.class)
public class TeaDatabaseTest {
    private Context context;
    private TeaDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new TeaDatabase(context);
    }

    private long insert(Tea tea) {
        db.open();
        ContentValues values = new ContentValues();
        db.writeValues(tea, values);
        tea.teaId = db.database.insert("TEA", null, values);
        db.writeInfusions(tea);
        return tea.teaId;
    }

    @Test
    public void teaWithInfusionsRoundTrips() {
        Tea tea = new Tea();
        tea.name = "Sencha";
        tea.minutes = 2;
        tea.temperature = 353.15;
        tea.amountPerLiter = 1.5;
        tea.amountUnit = AmountUnit.Gram;
        tea.volumeId = 2;
        tea.color = 0xff336699;
        tea.comment = "  ";
        tea.selectedInfusionIdx = 5;
        Infusion second = new Infusion();
        second.duration = new Duration(3725.7);
        second.temperature = 363.15;
        tea.infusions.add(second);
        Infusion third = new Infusion();
        third.setDuration(0, 0, 45);
        tea.infusions.add(third);

        long id = insert(tea);
        Tea read = db.getTea(id);
        db.close();

        assertEquals(id, read.teaId);
        assertEquals("Sencha", read.name);
        assertEquals(120, read.infusionAt(0).duration.seconds, 0);
        assertEquals(353.15, read.temperature, 0.001);
        assertEquals(AmountUnit.Gram, read.amountUnit);
        assertEquals(2, read.volumeId);
        assertEquals(0xff336699, read.color);
        assertEquals(null, read.comment); // blank comments come back as null
        assertEquals(3, read.infusionCount());
        // Fractional seconds are dropped; the infusions keep their order.
        assertEquals(3725, read.infusionAt(1).duration.seconds, 0);
        assertEquals(363.15, read.infusionAt(1).temperature, 0.001);
        assertEquals(45, read.infusionAt(2).duration.seconds, 0);
        // A stored index beyond the infusions is clamped to the last one.
        assertEquals(2, read.selectedInfusionIdx);
        assertEquals(45, read.getSelectedDurationSeconds());
    }

    @Test
    public void deleteKeepsStatisticsDetached() {
        Tea tea = new Tea();
        tea.name = "Assam";
        tea.infusions.add(new Infusion());
        long id = insert(tea);
        ContentValues stat = new ContentValues();
        stat.put("start_time", 1000L);
        stat.put("tea_id", id);
        stat.put("duration_seconds", 300);
        stat.put("infusion_index", 0);
        db.database.insert("TEA_STATISTICS", null, stat);

        db.deleteTea(id);

        assertEquals(-1, db.getTea(id).teaId);
        Cursor infusions = db.database.query("TEA_ADDITIONAL_INFUSIONS", null, null, null, null, null, null);
        assertEquals(0, infusions.getCount());
        infusions.close();
        Cursor stats = db.queryStatistics();
        stats.moveToFirst();
        assertEquals(1, stats.getCount());
        assertEquals(-1, stats.getInt(stats.getColumnIndex("tea_id")));
        stats.close();
        db.close();
    }

    @Test
    public void version8FileIsUpgradedToUnitsAndVolumes() {
        // Old amount_unit codes: 1 tsp/l, 2 g/l, 3 tsp/cup, 4 g/cup.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("DB_TEA"), null);
        old.execSQL("CREATE TABLE TEA (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " hours INTEGER NOT NULL, minutes INTEGER NOT NULL, seconds INTEGER NOT NULL,"
                + " temperature DOUBLE, amount_per_liter DOUBLE, last_use_date LONG, count_uses LONG,"
                + " usage_weight DOUBLE, comment TEXT, manual_sort_order INTEGER, amount_unit INTEGER)");
        old.execSQL("CREATE TABLE TEA_STATISTICS (start_time LONG NOT NULL, tea_id INTEGER NOT NULL,"
                + " duration_seconds INTEGER NOT NULL)");
        old.execSQL("INSERT INTO TEA (name, hours, minutes, seconds, amount_per_liter, amount_unit) VALUES"
                + " ('a', 0, 3, 0, 2, 1), ('b', 0, 3, 0, 2, 2), ('c', 0, 3, 0, 2, 3), ('d', 0, 3, 0, 2, 4), ('e', 0, 3, 0, 0, 4)");
        old.execSQL("INSERT INTO TEA_STATISTICS VALUES (5000, 3, 180)");
        old.setVersion(8);
        old.close();

        db.open();
        Cursor c = db.queryTeas("name", true);
        int[][] expected = {{1, 1}, {2, 1}, {1, 2}, {2, 2}, {0, 0}};
        for (int[] unitAndVolume : expected) {
            c.moveToNext();
            Tea tea = db.readTea(c);
            assertEquals(tea.name, unitAndVolume[0], tea.amountUnit.code);
            assertEquals(tea.name, unitAndVolume[1], tea.volumeId);
            assertEquals(0xffffff, tea.color);
        }
        c.close();
        Cursor stats = db.queryStatistics();
        stats.moveToFirst();
        assertEquals(0, stats.getInt(stats.getColumnIndex("infusion_index")));
        stats.close();
        db.close();
    }
}
