/*
 * Robolectric tests of the static AlarmScheduler helpers: the pending alarm intent, the
 * notification channels, local-day arithmetic, and the duration, temperature, amount and volume
 * formats, ending with the property row that puts these together. setUp records the default time
 * zone so the Berlin test can change it and tearDown can put it back, and it empties the volume
 * cache so each test's locale qualifier decides volumes afresh. Tests whose output depends on the
 * locale pin en-rGB or en-rUS with @Config. The helpers at and tea build local timestamps and
 * minimal Tea objects for the assertions.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

import app.data.AmountUnit;
import app.data.Tea;
import app.data.TeaVolume;

import com.beldanex.teatime.PropertyView;
import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeReceiver;

/** Alarm intent, day arithmetic of the history, and the units and formats the screens show. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    /**
     * Robolectric's application, passed as the Context to every helper under test.
     */
    private Application app;
    /**
     * Default zone captured before each test; without restoring it, tests that run later in the
     * same JVM would see Berlin time.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // Volume litres depend on the units at first lookup.
        TeaVolume.volumeCache.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds epoch milliseconds for a wall-clock time in the current default zone. clear() zeroes
     * the seconds and milliseconds that getInstance would carry over from now, so two calls for
     * the same minute give equal values. month is zero-based, like the Calendar constants.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Minimal Tea holding only the fields the amount formatting reads. volumeId picks the volume
     * after the slash: under en-rGB, 1 prints as l and 2 as cup.
     */
    private static Tea tea(double amount, AmountUnit unit, int volumeId) {
        Tea tea = new Tea();
        tea.amountPerLiter = amount;
        tea.amountUnit = unit;
        tea.volumeId = volumeId;
        return tea;
    }

    @Test
    public void alarmIntentExistsOnlyWhileScheduled() {
        // With false the call only looks up an existing alarm. It returns null before one exists,
        // non-null after the call with true has created it, and null again after cancel().
        assertNull(AlarmScheduler.createAlarmIntent(app, false));
        PendingIntent alarm = AlarmScheduler.createAlarmIntent(app, true);
        // Both the action and the target receiver class are read from the intent saved in the
        // PendingIntent.
        assertEquals("com.beldanex.teatime.intent.action.TIMER_ENDED", shadowOf(alarm).getSavedIntent().getAction());
        assertEquals(TeaTimeReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
        assertNotNull(AlarmScheduler.createAlarmIntent(app, false));
        alarm.cancel();
        assertNull(AlarmScheduler.createAlarmIntent(app, false));
    }

    @Test
    public void readyChannelHasNoSoundOfItsOwn() {
        AlarmScheduler.createNotificationChannels(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The ready channel must carry no sound and high importance. The steep channel only has to
        // exist.
        assertNull(manager.getNotificationChannel("TeaTimeChannelReady_V2").getSound());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("TeaTimeChannelReady_V2").getImportance());
        assertNotNull(manager.getNotificationChannel("TeaTimeChannelSteep"));
    }

    @Test
    public void daysAreCountedByLocalDayAcrossClockChanges() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // 31 March 2024 has 23 hours.
        long lateSaturday = at(2024, Calendar.MARCH, 30, 23, 30);
        // From 23:30 on 30 March to 00:10 on 1 April only 23 h 40 min pass. Dividing elapsed time
        // by 24 h would give 0, but counting local midnights gives 2.
        long earlyMonday = at(2024, Calendar.APRIL, 1, 0, 10);
        assertEquals(at(2024, Calendar.MARCH, 30, 0, 0), AlarmScheduler.startOfDay(lateSaturday));
        assertEquals(2, AlarmScheduler.daysBetween(lateSaturday, earlyMonday));
        // The sign follows argument order: an earlier second argument gives a negative count.
        assertEquals(-2, AlarmScheduler.daysBetween(earlyMonday, lateSaturday));
        // The first and last minute of the short day count as the same day.
        assertEquals(0, AlarmScheduler.daysBetween(at(2024, Calendar.MARCH, 31, 0, 0), at(2024, Calendar.MARCH, 31, 23, 59)));
    }

    @Test
    public void relativeDatesNameTodayAndYesterday() {
        // today is local midnight, so today - 1 is the last millisecond of yesterday.
        long today = AlarmScheduler.startOfDay(System.currentTimeMillis());
        // The fourth argument switches to the words Today or Yesterday. The third argument appends
        // the locale's time format after a space.
        assertEquals("Today", AlarmScheduler.formatRelativeDate(app, today, false, true));
        assertEquals("Yesterday", AlarmScheduler.formatRelativeDate(app, today - 1, false, true));
        String date = AlarmScheduler.formatRelativeDate(app, today, false, false);
        assertEquals(date + " " + android.text.format.DateFormat.getTimeFormat(app).format(today),
                AlarmScheduler.formatRelativeDate(app, today, true, false));
    }

    @Test
    public void durationsAsClockOrInWords() {
        // Clock form pads minutes and seconds to two digits and adds an unpadded hour only when it
        // is nonzero. The word form drops zero parts, except that zero itself is written as 0 s.
        assertEquals("05:00", AlarmScheduler.formatDuration(300, true));
        assertEquals("1:02:05", AlarmScheduler.formatDuration(3725, true));
        assertEquals("1 h 2 min 5 s", AlarmScheduler.formatDuration(3725, false));
        assertEquals("3 min", AlarmScheduler.formatDuration(180, false));
        assertEquals("0 s", AlarmScheduler.formatDuration(0, false));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void metricTemperatureAndAmounts() {
        // Temperatures are given in kelvin: 353.15 K is 80 °C.
        assertEquals("80°C", AlarmScheduler.formatTemperature(app, 353.15, true));
        // Without unit a bare integer, as the quick buttons of the temperature dialog need.
        assertEquals("80", AlarmScheduler.formatTemperature(app, 353.15, false));
        // Zero kelvin is shown as the placeholder --.
        assertEquals("--", AlarmScheduler.formatTemperature(app, 0, true));
        // Amounts keep a needed decimal, as in 1.5, and drop a zero one, as in 12.
        assertEquals("1.5 tsp / cup", AlarmScheduler.formatAmount(app, tea(1.5, AmountUnit.Teaspoons, 2)));
        assertEquals("12 g / l", AlarmScheduler.formatAmount(app, tea(12, AmountUnit.Gram, 1)));
        assertEquals("--", AlarmScheduler.formatAmount(app, tea(0, AmountUnit.Undefined, 0)));
        assertEquals("0.75 l", AlarmScheduler.formatVolume(app, 0.75, true, false, true));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void usTemperatureAndVolumesInFahrenheitAndCups() {
        // 373.15 K is 100 °C, which prints as 212 °F under the US locale.
        assertEquals("212°F", AlarmScheduler.formatTemperature(app, 373.15, true));
        assertEquals("2 g / 4.25 cup", AlarmScheduler.formatAmount(app, tea(2, AmountUnit.Gram, 1)));
        // 0.06 l is about 0.254 US cups and prints as 0.25.
        assertEquals("0.25 cup", AlarmScheduler.formatVolume(app, 0.06, true, false, true));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void timerPropertiesShowAmountForChosenWater() {
        // A real list-row layout is inflated so the property views are found by their ids.
        View row = LayoutInflater.from(app).inflate(R.layout.tea_item_in_list, null);
        View props = row.findViewById(R.id.viewAdditionalProperties);
        Tea tea = tea(2, AmountUnit.Teaspoons, 2);
        tea.selectedWaterVolumeLiter = 0.5;

        // With the last argument true, the amount is scaled to the chosen water: 2 tsp per the
        // tea's volume becomes 4 tsp for 0.5 l. The temperature and infusion rows stay hidden
        // here.
        AlarmScheduler.updateAdditionalProperties(app, false, tea, props, true);
        PropertyView amount = props.findViewById(R.id.propAmount);
        assertEquals("4 tsp / 0.5 l", amount.getShownText());
        assertEquals(View.GONE, props.findViewById(R.id.propTemperature).getVisibility());
        assertEquals(View.GONE, props.findViewById(R.id.propInfusion).getVisibility());

        // A list row shows the amount per the tea's volume.
        AlarmScheduler.updateAdditionalProperties(app, false, tea, props, false);
        assertEquals("2 tsp / cup", amount.getShownText());

        // The second argument set to true hides the whole properties view.
        AlarmScheduler.updateAdditionalProperties(app, true, tea, props, true);
        assertEquals(View.GONE, props.getVisibility());
    }
}
