package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.beldanex.teatime.PropertyView;
import com.beldanex.teatime.R;
import com.beldanex.teatime.TeaTimeReceiver;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.data.AmountUnit;
import app.data.Duration;
import app.data.Tea;
import app.data.TeaVolume;

/**
 * Helpers shared by the screens: the timer alarm, notification channels, units and formatting.
 */
public class AlarmScheduler {
    /**
     * Litres of the cup that US units count in.
     */
    private static final double US_CUP_LITRES = 0.24;

    /**
     * Returns the PendingIntent that delivers TIMER_ENDED to TeaTimeReceiver. Without create it
     * returns only an existing one, or null when no alarm is pending.
     */
    public static PendingIntent createAlarmIntent(Context context, boolean create) {
        Intent intent = new Intent(context, TeaTimeReceiver.class);
        intent.setAction("com.beldanex.teatime.intent.action.TIMER_ENDED");
        return PendingIntent.getBroadcast(context, 0, intent,
                create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE);
    }

    /**
     * Creates the channels TeaTimeService posts to. The ready channel has no sound of its own,
     * because the app plays the alarm sound itself.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null)
                return;

            NotificationChannel ready = new NotificationChannel("TeaTimeChannelReady_V2",
                    context.getString(R.string.notification_channel_ready), NotificationManager.IMPORTANCE_HIGH);
            ready.setSound(null, null);
            manager.createNotificationChannel(ready);

            NotificationChannel steep = new NotificationChannel("TeaTimeChannelSteep",
                    context.getString(R.string.notification_channel_steep), NotificationManager.IMPORTANCE_LOW);
            steep.setSound(null, null);
            manager.createNotificationChannel(steep);
        }
    }

    /**
     * Marks the teas as changed; TeaTimeFragment clears the flag.
     */
    public static void notifyTeasChanged(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("teas_changed", true).apply();
    }

    /**
     * Writes the default values of the settings that are not stored yet.
     */
    public static void persistDefaults(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }

    /**
     * Runs once after an install or an update, when the stored version code differs.
     */
    public static void onVersionUpgraded(Context context) {
        persistDefaults(context);
        createNotificationChannels(context);
    }

    /**
     * Temperatures and volumes are shown in US units (Fahrenheit, cups) in the US locale.
     */
    public static boolean useUsUnits(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && "US".equals(locale.getCountry());
    }

    public static boolean usesFahrenheit(Context context) {
        return useUsUnits(context);
    }

    public static boolean isDarkMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The unit last chosen in the amount dialog, teaspoons if none was.
     */
    public static int readAmountUnitCode(SharedPreferences prefs) {
        return prefs.getInt("pref_key_amount_unit_last_used", AmountUnit.Teaspoons.code);
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPxClamped(int dp, Context context, int maxPx) {
        return Math.min(dpToPx(dp, context), maxPx);
    }

    /**
     * As time "05:00" or "1:05:30"; otherwise in words, like "5 min 30 s".
     */
    public static String formatDuration(long seconds, boolean asTime) {
        Duration duration = new Duration(seconds);
        int h = duration.getHours();
        int m = duration.getMinutes();
        int s = duration.getSeconds();
        if (asTime) {
            return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                    : String.format(Locale.US, "%02d:%02d", m, s);
        }
        StringBuilder text = new StringBuilder();
        if (h > 0)
            text.append(h).append(" h ");
        if (m > 0)
            text.append(m).append(" min ");
        if (s > 0 || text.length() == 0)
            text.append(s).append(" s");
        return text.toString().trim();
    }

    /**
     * Temperatures are stored in Kelvin; 0 means none and shows as "--". Without unit the result
     * is a bare integer.
     */
    public static String formatTemperature(Context context, double kelvin, boolean withUnit) {
        if (kelvin <= 0)
            return "--";
        boolean fahrenheit = usesFahrenheit(context);
        long value = Math.round(fahrenheit ? kelvin * 1.8 - 459.67 : kelvin - 273.15);
        if (!withUnit)
            return String.valueOf(value);
        return value + context.getString(fahrenheit ? R.string.abbr_deg_fahrenheit : R.string.abbr_deg_celsius);
    }

    public static String formatAmountUnit(Context context, AmountUnit unit, boolean longName) {
        return context.getResources().getStringArray(longName ? R.array.amount_units_long : R.array.amount_units)[unit.code];
    }

    /**
     * The tea's amount per its volume, like "1.5 tsp / cup"; "--" without an amount.
     */
    public static String formatAmount(Context context, Tea tea) {
        TeaVolume volume = TeaVolume.getVolume(context, tea.volumeId);
        return formatAmount(context, tea.amountPerLiter, tea.amountUnit, volume.litres, volume, true, "0.##", "0.##", true);
    }

    /**
     * An amount of tea for a volume of water. perVolume names the volume (the litre by its size),
     * otherwise the litres are shown, in cups with US units if localUnits.
     */
    public static String formatAmount(Context context, double amount, AmountUnit unit, double litres, TeaVolume volume,
                                      boolean perVolume, String amountPattern, String litresPattern, boolean localUnits) {
        if (amount <= 0 || unit == AmountUnit.Undefined)
            return "--";
        String volumeText;
        if (perVolume && volume.type == 1)
            volumeText = formatVolume(context, volume.litres, true, true, localUnits);
        else if (perVolume)
            volumeText = volume.getAbbreviation(context);
        else
            volumeText = formatVolume(context, litres, true, false, localUnits, litresPattern);
        return new DecimalFormat(amountPattern).format(amount) + " " + formatAmountUnit(context, unit, false) + " / " + volumeText;
    }

    /**
     * Litres, or cups with US units if localUnits. omitOne shows a volume of exactly one unit as
     * the unit alone ("l").
     */
    public static String formatVolume(Context context, double litres, boolean withUnit, boolean omitOne, boolean localUnits) {
        return formatVolume(context, litres, withUnit, omitOne, localUnits, "0.##");
    }

    private static String formatVolume(Context context, double litres, boolean withUnit, boolean omitOne, boolean localUnits,
                                       String pattern) {
        boolean cups = localUnits && useUsUnits(context);
        double value = cups ? litres / US_CUP_LITRES : litres;
        String unit = context.getString(cups ? R.string.abbr_cup : R.string.abbr_liter);
        if (omitOne && Math.abs(value - 1) < 0.001)
            return unit;
        String text = new DecimalFormat(pattern).format(value);
        return withUnit ? text + " " + unit : text;
    }

    /**
     * Midnight of the local day of the given time.
     */
    public static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Local days from the day of from to the day of to; negative if to lies before.
     */
    public static long daysBetween(long from, long to) {
        // Rounded, since days with a clock change are 23 or 25 hours long.
        return Math.round((startOfDay(to) - startOfDay(from)) / 86400000.0);
    }

    /**
     * The date, or "Today"/"Yesterday" if relativeDay; withTime adds the time of day.
     */
    public static String formatRelativeDate(Context context, long millis, boolean withTime, boolean relativeDay) {
        long daysAgo = daysBetween(millis, System.currentTimeMillis());
        String text;
        if (relativeDay && daysAgo == 0)
            text = context.getString(R.string.date_today);
        else if (relativeDay && daysAgo == 1)
            text = context.getString(R.string.date_yesterday);
        else
            text = DateFormat.getDateFormat(context).format(new Date(millis));
        if (withTime)
            text += " " + DateFormat.getTimeFormat(context).format(new Date(millis));
        return text;
    }

    /**
     * Shows the cup in the tea's colour; the default colour 0xFFFFFF leaves it untinted.
     */
    public static void showTeaCup(Context context, Tea tea, ImageView image) {
        image.setImageResource(R.drawable.tea_cup_bg);
        if (tea.color == 0xffffff)
            image.clearColorFilter();
        else
            image.setColorFilter(tea.color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Fills the temperature, amount and infusion PropertyViews inside view, each shown only when
     * the tea has a value for it. The timer (forTimer) shows the amount for the chosen water.
     */
    public static void updateAdditionalProperties(Context context, boolean hidden, Tea tea, View view, boolean forTimer) {
        if (hidden) {
            view.setVisibility(View.GONE);
            return;
        }
        PropertyView temperature = view.findViewById(R.id.propTemperature);
        PropertyView amount = view.findViewById(R.id.propAmount);
        PropertyView infusion = view.findViewById(R.id.propInfusion);

        double kelvin = tea.getSelectedTemperature();
        temperature.setShownText(formatTemperature(context, kelvin, true));
        temperature.setVisibility(kelvin > 0 ? View.VISIBLE : View.GONE);

        TeaVolume volume = TeaVolume.getVolume(context, tea.volumeId);
        if (forTimer && tea.selectedWaterVolumeLiter > 0 && volume.litres > 0)
            amount.setShownText(formatAmount(context, tea.selectedWaterVolumeLiter / volume.litres * tea.amountPerLiter,
                    tea.amountUnit, tea.selectedWaterVolumeLiter, volume, false, "0.#", "0.##", true));
        else
            amount.setShownText(formatAmount(context, tea));
        amount.setVisibility(tea.amountPerLiter > 0 && tea.amountUnit != AmountUnit.Undefined ? View.VISIBLE : View.GONE);

        infusion.setShownText((tea.selectedInfusionIdx + 1) + "/" + tea.infusionCount());
        infusion.setVisibility(tea.infusionCount() > 1 ? View.VISIBLE : View.GONE);

        view.setVisibility(View.VISIBLE);
    }
}
