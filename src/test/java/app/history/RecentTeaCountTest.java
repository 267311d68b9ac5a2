package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** The first day of a count row's range, in local days. */
public class RecentTeaCountTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void rangesStartOnTheLocalDayAcrossAClockChange() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        RecentTeaCount all = new RecentTeaCount(at(2024, Calendar.MARCH, 12, 15), Long.MAX_VALUE);
        all.sinceDays = 2;
        assertEquals(at(2024, Calendar.MARCH, 11, 0), all.getSinceTime());
        // 31 March 2024 has 23 hours.
        assertEquals(at(2024, Calendar.MARCH, 26, 0), new RecentTeaCount(at(2024, Calendar.APRIL, 1, 8), 7).getSinceTime());
        assertTrue(new RecentTeaCount(at(2024, Calendar.APRIL, 1, 8), Long.MAX_VALUE).getSinceTime() <= 0);
    }
}
