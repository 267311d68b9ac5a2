/*
 * Describes one tea and its infusions. The first infusion lives in the hours, minutes, seconds and
 * temperature fields, and later ones sit in the infusions list. infusionAt merges both into one
 * index space where 0 is the first infusion, and selectedInfusionIdx points into that space for
 * the current duration and temperature. A tea moves between components as Bundle extras through a
 * matched pair of save and restore methods. The nested arrays fix the column lists TeaDatabase
 * queries with.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.util.AlarmScheduler;

import com.beldanex.teatime.R;

import java.util.ArrayList;
import java.util.List;

public class Tea
{
	public String name;

	public int hours, minutes, seconds;

	/**
	 * Temperature of the first infusion.
	 */
	public double temperature;

	/**
	 * Number of grams/teaspoons/bags per liter.
	 */
	public double amountPerLiter;
	/**
	 * Unit of {@link #amountPerLiter}.
	 */
	public AmountUnit amountUnit;

	public int volumeId;

	public long lastUseDate;

	public long countUses;

	public double usageWeight;

	public String comment;

	public int manualSortOrder;

	/**
	 * Index into infusionAt's space: 0 is the base infusion and n is infusions.get(n - 1);
	 * TeaDatabase.readTea clamps it to 0..infusions.size().
	 */
	public int selectedInfusionIdx;

	public double selectedWaterVolumeLiter;

	/**
	 * Defaults to 0xFFFFFF.
	 */
	public int color;
	
	public int lastUsedInfusionIdx;

	/**
	 * The base infusion is not in the list, so a tea with two extra infusions reports 3.
	 */
	public int infusionCount()
	{
		return infusions.size() + 1;
	}

	/**
	 * Truncates fractional seconds and clamps negative durations to 0 before formatting.
	 */
	public int getSelectedDurationSeconds()
	{
		return Math.max(0, (int) currentInfusion().duration.seconds);
	}

	public double getSelectedTemperature()
	{
		return currentInfusion().temperature;
	}

	public String formatSelectedDuration(boolean asTime)
	{
		return AlarmScheduler.formatDuration(getSelectedDurationSeconds(), asTime);
	}

	public String formatInfusionDuration(boolean asTime, int index)
	{
		return AlarmScheduler.formatDuration(Math.max(0, (int) infusionAt(index).duration.seconds), asTime);
	}

	public static class VolumeColumns
	{
		/**
		 * Column order follows the TEA_VOLUMES table created in TeaDbHelper.insertDefaultVolumes.
		 */
		public static String[] columns = new String[] {
			"_id",
			"volume_name",
			"volume_l"
		};
	}

	public static class TeaColumns
	{
		/**
		 * Passed as the projection for every TEA query in TeaDatabase, and readTea expects each of
		 * these columns to be present.
		 */
		public static String[] columns = new String[] {
			"_id",
			"name",
			"hours",
			"minutes",
			"seconds",
			"temperature",
			"amount_per_liter",
			"amount_unit",
			"volume_id",
			"last_use_date",
			"count_uses",
			"usage_weight",
			"comment",
			"manual_sort_order",
			"last_used_infusion_idx",
			"color",
			"selected_infusion_idx",
			"selected_water_volume_liter"
		};
	}

	public static class StatisticsColumns
	{
		public static String[] columns = new String[] {
			"start_time",
			"tea_id",
			"duration_seconds",
			"infusion_index"
		};
	}

	public static class InfusionColumns
	{
		public static String[] columns = new String[] {
			"tea_id",
			"infusion_idx",
			"hours",
			"minutes",
			"seconds",
			"temperature"
		};
	}

	/**
	 * -1 marks a tea with no stored row; resetDefaults sets it, restoreFromBundle uses it when the
	 * id key is absent, and TeaDatabase.getTea returns it when no row matches.
	 */
	public long teaId;

	/**
	 * Additional infusions after the first one;
	 * their time and temperature are absolute, independent of the
	 * previous infusion.
	 */
	public final List<Infusion> infusions = new ArrayList<Infusion>();

	public void saveToIntent(Intent intent)
	{
		// Reuses the intent's existing extras so that putExtras merges the tea's keys in without
		// dropping any other extras.
		Bundle b = intent.getExtras();
		if (b == null)
			b = new Bundle();
		saveToBundle(b);
		intent.putExtras(b);
	}

	public void saveToBundle(Bundle bundle)
	{
		bundle.putLong("id", teaId);
		bundle.putString("name", name);
		bundle.putInt("color", color);
		bundle.putInt("hours", hours);
		bundle.putInt("minutes", minutes);
		bundle.putInt("seconds", seconds);
		bundle.putDouble("temperature", temperature);
		bundle.putDouble("amount", amountPerLiter);
		bundle.putInt("amount_unit", amountUnit.code);
		bundle.putInt("volume_id", volumeId);
		bundle.putString("comment", comment);

		// Additional infusions are written under 1-based keys, the same indexes infusionAt uses,
		// so infusion i is stored as infusions.get(i - 1).
		final int numAdd = infusionCount() - 1;
		bundle.putInt("num_additional_infusions", numAdd);
		for (int i = 1; i <= numAdd; i++)
		{
			final Infusion inf = infusionAt(i);

			// The duration is stored as whole seconds; any fraction is dropped by the long cast.
			bundle.putLong("add_infusion_" + i + "_duration_s", (long) inf.duration.seconds);
			bundle.putDouble("add_infusion_" + i + "_temperature", inf.temperature);
		}
	}

	public void restoreFromBundle(Bundle bundle, Context context)
	{
		teaId = bundle.getLong("id", -1);
		name = bundle.getString("name");
		if (name == null) name = nameOrDefault(context);

		color = bundle.getInt("color", 0xffffff);
		hours = bundle.getInt("hours", 0);
		minutes = bundle.getInt("minutes", 0);
		seconds = bundle.getInt("seconds", 0);
		temperature = bundle.getDouble("temperature", 0);
		amountPerLiter = bundle.getDouble("amount", 0);
		// Falls back to the current unit's code, so amountUnit must already be non-null; both
		// constructors ensure that through resetDefaults.
		amountUnit = AmountUnit.fromCode(bundle.getInt("amount_unit", amountUnit.code));
		volumeId = bundle.getInt("volume_id", volumeId);
		comment = bundle.getString("comment");

		// -1 means the bundle carries no infusion data, and the existing list is then left as it
		// is instead of being cleared.
		final int numAdditionalInfusions = bundle.getInt("num_additional_infusions", -1);
		if (numAdditionalInfusions > -1)
		{
			infusions.clear();
			for (int i = 1; i <= numAdditionalInfusions; i++)
			{
				final Infusion inf = new Infusion();

				// Splits the stored seconds back into parts, for example 3725 s gives 1 h, 2 min
				// and 5 s.
				final Duration d = new Duration(bundle.getLong("add_infusion_" + i + "_duration_s", 0));
				inf.setDuration(d.getHours(), d.getMinutes(), d.getSeconds());
				// A missing temperature falls back to the first infusion's temperature, which was
				// read from the bundle a few lines above.
				inf.temperature = bundle.getDouble("add_infusion_" + i + "_temperature", temperature);

				infusions.add(inf);
			}
		}
	}

	public Tea()
	{
		resetDefaults();
	}

	public Tea(long teaId)
	{
		resetDefaults();
		this.teaId = teaId;
	}

	/**
	 * For index 0 this returns a freshly built Infusion, so writing to it does not change the
	 * tea's base fields.
	 */
	public Infusion currentInfusion()
	{
		return infusionAt(selectedInfusionIdx);
	}

	public String defaultName(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(context.getString(R.string.pref_key_default_tea_name),
			context.getString(R.string.pref_default_tea_name));
	}

	public String nameOrDefault(Context context)
	{
		return TextUtils.isEmpty(name) ? defaultName(context) : name;
	}

	/**
	 * Indexes of 0 or below build a new Infusion from the base fields; positive indexes return the
	 * live list element, and an index above infusions.size() throws.
	 */
	public Infusion infusionAt(int i)
	{
		if (i <= 0)
		{
			final Infusion inf = new Infusion();
			inf.setDuration(hours, minutes, seconds);
			inf.temperature = temperature;
			return inf;
		} else
		{
			return infusions.get(i - 1);
		}
	}

	/**
	 * Only the fields listed are reset; hours, seconds, temperature, the amount and the usage
	 * fields keep their current values.
	 */
	public final void resetDefaults()
	{
		teaId = -1;
		name = "";
		minutes = 5;
		amountUnit = AmountUnit.Undefined;
		volumeId = 0;
		color = 0xffffff;
	}
}
