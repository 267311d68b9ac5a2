/*
 * Stores teas, their additional infusions, brew statistics and volumes in an SQLite database.
 * Callers construct it, call open to obtain the writable database, then use the read, query,
 * update and delete methods, and finally call close. readTea and writeInfusions share the database
 * field to keep TEA_ADDITIONAL_INFUSIONS in step with each TEA row. The nested helper creates the
 * schema at version 18 on first use and upgrades older stored databases step by step.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TeaDatabase
{
	public final TeaDbHelper helper;
	/**
	 * Null until open is called and set back to null by close; every query and write method
	 * dereferences it directly.
	 */
	public SQLiteDatabase database;
	
	public TeaDatabase(Context context)
	{
		helper = new TeaDbHelper(context, "DB_TEA");
	}
	
	/**
	 * Expects the cursor on a row projected with Tea.TeaColumns.columns, and also queries the
	 * database for the tea's additional infusions, so open must have been called.
	 */
	public Tea readTea(Cursor c)
	{		
		long teaId = c.getLong(c.getColumnIndex("_id"));
		Tea teaDto = new Tea(teaId);
		String name = c.getString(c.getColumnIndex("name"));
		int hours = c.getInt(c.getColumnIndex("hours"));
		int minutes = c.getInt(c.getColumnIndex("minutes"));
		int seconds = c.getInt(c.getColumnIndex("seconds"));
		double temperature = c.getDouble(c.getColumnIndex("temperature"));
		double amountPerLiter = c.getDouble(c.getColumnIndex("amount_per_liter"));
		long lastUseDate = c.getLong(c.getColumnIndex("last_use_date"));
		long countUses = c.getLong(c.getColumnIndex("count_uses"));
		double usageWeight = c.getDouble(c.getColumnIndex("usage_weight"));
		String comment = c.getString(c.getColumnIndex("comment"));
		// Blank or whitespace-only comments are stored on the tea as null.
		if (comment != null && comment.trim().length() <= 0)
			comment = null;
		int manualSortOrder = c.getInt(c.getColumnIndex("manual_sort_order"));
		
		AmountUnit unit = AmountUnit.fromCode(c.getInt(c.getColumnIndex("amount_unit")));
		int volumeId = c.getInt(c.getColumnIndex("volume_id"));
		
		int lastUsedInfusionIdx = c.getInt(c.getColumnIndex("last_used_infusion_idx"));
		
		int color = c.getInt(c.getColumnIndex("color"));
		
		int selectedInfusionIdx = c.getInt(c.getColumnIndex("selected_infusion_idx"));
		

		double selectedWaterVolumeLiter = c.getDouble(c.getColumnIndex("selected_water_volume_liter"));
		
		teaDto.name = name;
		teaDto.hours = hours;
		teaDto.minutes = minutes;
		teaDto.seconds = seconds;
		teaDto.temperature = temperature;
		teaDto.amountPerLiter = amountPerLiter;
		teaDto.lastUseDate = lastUseDate;
		teaDto.countUses = countUses;
		teaDto.usageWeight = usageWeight;
		teaDto.comment = comment;
		teaDto.manualSortOrder = manualSortOrder;
		teaDto.amountUnit = unit;
		teaDto.volumeId = volumeId;
		teaDto.selectedInfusionIdx = selectedInfusionIdx;
		teaDto.color = color;
		teaDto.lastUsedInfusionIdx = lastUsedInfusionIdx;
		
		teaDto.selectedWaterVolumeLiter = selectedWaterVolumeLiter;
		
		// Load the additional infusions (if any)
		teaDto.infusions.clear();
		{
			final String constraints = "tea_id=?";
			final String[] args = { String.valueOf(teaDto.teaId) };
			// Sorting by infusion_idx makes list position match the stored index, and infusionAt
			// relies on that order.
			final String orderBy = "infusion_idx ASC";
			final Cursor inf_c = database.query("TEA_ADDITIONAL_INFUSIONS", Tea.InfusionColumns.columns,
				constraints, args, null, null, orderBy);
			while (inf_c.moveToNext())
			{
				final long infusionTeaId = inf_c.getLong(inf_c.getColumnIndex(Tea.InfusionColumns.columns[0]));
				final Infusion inf = new Infusion();
				final int inf_hours = inf_c.getInt(inf_c.getColumnIndex(Tea.InfusionColumns.columns[2]));
				final int inf_minutes = inf_c.getInt(inf_c.getColumnIndex(Tea.InfusionColumns.columns[3]));
				final int inf_seconds = inf_c.getInt(inf_c.getColumnIndex(Tea.InfusionColumns.columns[4]));
				final double inf_temperature = inf_c.getDouble(inf_c.getColumnIndex(Tea.InfusionColumns.columns[5]));
				
				inf.setDuration(inf_hours, inf_minutes, inf_seconds);
				inf.temperature = inf_temperature;
				teaDto.infusions.add(inf);
			}
			inf_c.close();
		}
		
		// Keeps the selection inside 0..infusions.size(), where 0 is the base infusion; for
		// example a stored 5 with two extra infusions becomes 2, and -3 becomes 0.
		if (teaDto.selectedInfusionIdx < 0)
		{
			teaDto.selectedInfusionIdx = 0;
		} else
		{
			if (teaDto.selectedInfusionIdx >= teaDto.infusions.size())
			{
				teaDto.selectedInfusionIdx = teaDto.infusions.size();
			}
		}
		
		return teaDto;
	}
	
	/**
	 * Writes no _id, so the same values serve both insert and update; a null amountUnit is stored
	 * as the Teaspoons code.
	 */
	public final void writeValues(Tea dto, ContentValues putValues)
	{
		putValues.put("name", dto.name);
		putValues.put("hours", dto.hours);
		putValues.put("minutes", dto.minutes);
		putValues.put("seconds", dto.seconds);
		putValues.put("temperature", dto.temperature);
		putValues.put("amount_per_liter", dto.amountPerLiter);
		putValues.put("last_use_date", dto.lastUseDate);
		putValues.put("count_uses", dto.countUses);
		putValues.put("usage_weight", dto.usageWeight);
		putValues.put("comment", dto.comment);
		putValues.put("manual_sort_order", dto.manualSortOrder);
		putValues.put("amount_unit", dto.amountUnit == null ?
			AmountUnit.Teaspoons.code : dto.amountUnit.code);
		putValues.put("volume_id", dto.volumeId);
		putValues.put("last_used_infusion_idx", dto.lastUsedInfusionIdx);
		putValues.put("color", dto.color);
		putValues.put("selected_infusion_idx", dto.selectedInfusionIdx);
		putValues.put("selected_water_volume_liter", dto.selectedWaterVolumeLiter);
	}
	
	/**
	 * Replaces all infusion rows of the tea by deleting them and inserting the list again; stored
	 * infusion_idx values are 0-based list positions, so readTea's ascending sort restores the
	 * same order.
	 */
	public final void writeInfusions(Tea dto)
	{
		this.database.delete("TEA_ADDITIONAL_INFUSIONS", "tea_id=?", new String[] {
			String.valueOf(dto.teaId)
		});
		int i = 0;
		for (Infusion inf : dto.infusions)
		{
			ContentValues values = new ContentValues();
			values.put("tea_id", dto.teaId);
			values.put("infusion_idx", i++);
			// Duration is stored split into parts through Duration's getters, so any fractional
			// seconds are dropped.
			values.put("hours", inf.duration.getHours());
			values.put("minutes", inf.duration.getMinutes());
			values.put("seconds", inf.duration.getSeconds());
			values.put("temperature", inf.temperature);
			this.database.insert("TEA_ADDITIONAL_INFUSIONS", null, values);
		}
	}
	
	/**
	 * Any exception from closing the helper is swallowed, and the database reference is cleared
	 * either way, so open must be called again before further use.
	 */
	public void close()
	{
		try
		{
			helper.close();
		} catch (Exception ex)
		{
		}
		this.database = null;
	}
	
	public Cursor queryTeas(String column, boolean asc)
	{
		// The column name is appended verbatim to the ORDER BY clause, so it must be a real TEA
		// column such as one listed in Tea.TeaColumns.
		return this.database.query("TEA", Tea.TeaColumns.columns, null, null,
				null, null, column + (asc ? " ASC" : " DESC"));
	}
	
	public Cursor queryTeasOrdered(String column, boolean asc, String secondColumn, boolean secondAsc)
	{
		// For example ("name", true, "_id", false) orders by "name ASC,_id DESC".
		return this.database.query("TEA", Tea.TeaColumns.columns, null, null,
				null, null, column + (asc ? " ASC" : " DESC") + "," + secondColumn + (secondAsc ? " ASC" : " DESC"));
	}
	
	public Cursor queryStatistics()
	{
		// Newest session first.
		return this.database.query("TEA_STATISTICS", Tea.StatisticsColumns.columns,
			null, null, null, null, "start_time DESC");
	}
	
	/**
	 * Never returns null: when no row matches, the result is a default Tea whose teaId is -1,
	 * which callers can test for.
	 */
	public Tea getTea(long id)
	{
		Tea teaDto = new Tea();
		Cursor c = this.database.query("TEA", Tea.TeaColumns.columns, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		if (c.moveToFirst())
			teaDto = readTea(c);
		else
			teaDto.teaId = -1;
		c.close();
		
		return teaDto;
	}
	
	public void updateTea(Tea teaForEdit)
	{
		ContentValues values = new ContentValues();
		writeValues(teaForEdit, values);
		// The WHERE clause is built from the numeric id, and the infusion table is then rewritten
		// so it matches the tea's current list.
		this.database.update("TEA", values, "_id=" +
			String.valueOf(teaForEdit.teaId), null);
		writeInfusions(teaForEdit);
	}
	

	
	public void open()
	{
		// On first use or after a version change this call runs the helper's onCreate or onUpgrade
		// before returning.
		this.database = helper.getWritableDatabase();
	}
	
	/**
	 * Deletes Tea and Infusions with the given ID.
	 */
	public void deleteTea(long teaId)
	{
		this.database.delete("TEA", "_id=?",
				new String[] { String.valueOf(teaId) });
		this.database.delete("TEA_ADDITIONAL_INFUSIONS", "tea_id=?",
				new String[] { String.valueOf(teaId) });
		
		// Statistics rows are kept but detached by setting tea_id to -1, the same id getTea uses
		// for a tea that does not exist.
		ContentValues contentValues = new ContentValues();
		contentValues.put("tea_id", -1);
		this.database.update("TEA_STATISTICS", contentValues, "tea_id=?",
				new String[] { String.valueOf(teaId) });
	}
	
	/**
	 * Schema version 18 is passed to both constructors; raising it needs a matching block at the
	 * end of onUpgrade and the same change in onCreate.
	 */
	public static class TeaDbHelper extends SQLiteOpenHelper
	{
		public final Context context;
		
		public TeaDbHelper(Context context, String name)
		{
			super(context, name, null, 18);
			this.context = context;
		}
		
		public TeaDbHelper(Context context, String name,
				DatabaseErrorHandler errorHandler)
		{
			// Lets a caller pass a handler such as CorruptionHandler, which is notified when
			// SQLite detects corruption.
			super(context, name, null, 18, errorHandler);
			this.context = context;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Builds the full version-18 schema directly, so onUpgrade never runs on a fresh
			// install; the TEA columns match Tea.TeaColumns.columns.
			db.execSQL("CREATE TABLE IF NOT EXISTS TEA ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "name TEXT NOT NULL,"//1
					+ "hours INTEGER NOT NULL,"//2
					+ "minutes INTEGER NOT NULL,"//3
					+ "seconds INTEGER NOT NULL,"//4
					+ "temperature DOUBLE NOT NULL,"//5
					+ "amount_per_liter DOUBLE NOT NULL,"//6
					+ "last_use_date LONG NOT NULL,"//7
					+ "count_uses LONG NOT NULL,"//8
					+ "usage_weight DOUBLE NOT NULL,"//9
					+ "comment TEXT,"//10
					+ "manual_sort_order INTEGER NOT NULL,"//11
					+ "amount_unit INTEGER NOT NULL,"//12
					+ "volume_id INTEGER NOT NULL,"//13
					+ "last_used_infusion_idx INTEGER NOT NULL,"//14
					+ "color INTEGER NOT NULL,"//15
					+ "selected_infusion_idx INTEGER NOT NULL,"//16
					+ "selected_water_volume_liter DOUBLE NOT NULL"//17
					+ ")");
			db.execSQL("CREATE TABLE IF NOT EXISTS TEA_STATISTICS ("
					+ "start_time LONG NOT NULL,"
					+ "tea_id INTEGER NOT NULL,"
					+ "duration_seconds INTEGER NOT NULL,"
					+ "infusion_index INTEGER NOT NULL"
					+ ")");
			// Also creates TEA_VOLUMES, which has no CREATE statement elsewhere in onCreate.
			insertDefaultVolumes(db);
			db.execSQL("CREATE TABLE IF NOT EXISTS TEA_ADDITIONAL_INFUSIONS ("
				+ "tea_id INTEGER NOT NULL,"
				+ "infusion_idx INTEGER NOT NULL,"
				+ "hours INTEGER NOT NULL,"
				+ "minutes INTEGER NOT NULL,"
				+ "seconds INTEGER NOT NULL,"
				+ "temperature DOUBLE NOT NULL" + ")");
		}
		
		/**
		 * Creates TEA_VOLUMES if it is missing, deletes every existing row, then inserts two fixed
		 * entries with ids 1 and 2 holding 1.0 and 0.2 litres; calling it again restores exactly
		 * those two rows.
		 */
		public final void insertDefaultVolumes(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS TEA_VOLUMES ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "volume_name TEXT NOT NULL,"
				+ "volume_l DOUBLE NOT NULL)");
			
			db.delete("TEA_VOLUMES", null, null);
			
			TeaVolume v1 = new TeaVolume(1);
			v1.name = "<%%..||[LITER]||..%%>";
			v1.litres = 1.0;
			TeaVolume v2 = new TeaVolume(2);
			v2.name = "<%%..||[CUP]||..%%>";
			v2.litres = 0.2;
			
			for (TeaVolume teaVolume : new TeaVolume[] { v1, v2 })
			{
				ContentValues put = new ContentValues();
				int vId = teaVolume.type;
				// Both entries here carry positive ids, so this lookup branch is not taken for
				// them.
				if (vId <= 0)
				{
					// automatically determine the next ID
					final Cursor c = db.query("TEA_VOLUMES", null, "maxId=(SELECT(MAX(_id) FROM TEA_VOLUMES)", null, null, null, null);
					if (c.moveToFirst())
						vId = c.getInt(0) + 1;
					c.close();
				}
				
				put.put("_id", vId);
				put.put("volume_name", teaVolume.name);
				put.put("volume_l", teaVolume.litres);
				
				db.insert("TEA_VOLUMES", null, put);
				
				// Clears the shared volume cache under its lock so cached entries are reloaded
				// from the rewritten table.
				synchronized (TeaVolume.LOCK)
				{
					TeaVolume.volumeCache.clear();
				}
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d("TeaDatabase.onUpgrade", "old:" + oldVersion + " new:" + newVersion);
			
			// Upgrade steps are chosen from the version stored in the database; each block whose
			// threshold exceeds it runs in order, so a database at version 3 runs every block from
			// the version 4 step onward.
			final int currentVersion = db.getVersion();
			
			if (currentVersion < 2)
			{
				db.execSQL("ALTER TABLE TEA ADD COLUMN temperature DOUBLE DEFAULT 0");
				db.execSQL("ALTER TABLE TEA ADD COLUMN amount_per_liter DOUBLE DEFAULT 0");
			}
			if (currentVersion < 3)
			{
				db.execSQL("ALTER TABLE TEA ADD COLUMN last_use_date LONG DEFAULT 0");
				db.execSQL("ALTER TABLE TEA ADD COLUMN count_uses LONG DEFAULT 0");
				db.execSQL("ALTER TABLE TEA ADD COLUMN usage_weight DOUBLE DEFAULT 0");
			}
			if (currentVersion < 4)
			{
				db.execSQL("ALTER TABLE TEA ADD COLUMN comment TEXT");
			}
			// The statistics table is created here already holding infusion_index, which is why
			// the version 15 step adds that column only for databases at version 5 or later.
			if (currentVersion < 5)
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS TEA_STATISTICS ("
					+ "start_time LONG NOT NULL,"
					+ "tea_id INTEGER NOT NULL,"
					+ "duration_seconds INTEGER NOT NULL,"
					+ "infusion_index INTEGER NOT NULL" + ")");
			}
			if (currentVersion < 6)
			{
				db.execSQL("ALTER TABLE TEA ADD COLUMN manual_sort_order INTEGER DEFAULT 0");
			}
			if (currentVersion < 8)
			{
				db.execSQL("ALTER TABLE TEA ADD COLUMN amount_unit INTEGER DEFAULT "
					+ AmountUnit.Teaspoons.code);
			}
			// Order matters: volumes are assigned while the old unit codes are still present, so
			// rows with code 3 or 4 get volume 2 and all others volume 1; then code 3 becomes
			// Teaspoons (1) and code 4 becomes Gram (2), while codes 1 and 2 keep their values.
			if (currentVersion < 9)
			{
				insertDefaultVolumes(db);
				
				db.execSQL("ALTER TABLE TEA ADD COLUMN volume_id INTEGER DEFAULT 1");
				
				ContentValues sets = new ContentValues();
				sets.clear();
				sets.put("volume_id", 1);
				db.update("TEA", sets, null, null);
				
				sets.put("volume_id", 2);
				db.update("TEA", sets, "amount_unit=?", new String[] { "" + AmountUnit.Bags.code });
				db.update("TEA", sets, "amount_unit=?", new String[] { "" + (AmountUnit.Bags.code + 1) });
				
				sets.clear();
				sets.put("amount_unit", AmountUnit.Teaspoons.code);
				db.update("TEA", sets, "amount_unit=?", new String[] { "" + AmountUnit.Teaspoons.code });
				db.update("TEA", sets, "amount_unit=?", new String[] { "" + AmountUnit.Bags.code });
				
				sets.put("amount_unit", AmountUnit.Gram.code);
				db.update("TEA", sets, "amount_unit=?", new String[] { "" + (AmountUnit.Teaspoons.code + 1) });
				db.update("TEA", sets, "amount_unit=?", new String[] { "" + (AmountUnit.Bags.code + 1) });
			}
			// Teas with an amount of 0 get volume 0 and the Undefined unit; this needs the columns
			// added by the version 8 and 9 steps.
			if (currentVersion < 10)
			{
				// Reset units
				ContentValues sets = new ContentValues();
				sets.put("volume_id", 0);
				sets.put("amount_unit", AmountUnit.Undefined.code);
				db.update("TEA", sets, "amount_per_liter=?", new String[] { "" + 0 });
			}
			if (currentVersion < 12)
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS TEA_ADDITIONAL_INFUSIONS ("
					+ "tea_id INTEGER NOT NULL,"
					+ "infusion_idx INTEGER NOT NULL,"
					+ "hours INTEGER NOT NULL,"
					+ "minutes INTEGER NOT NULL,"
					+ "seconds INTEGER NOT NULL,"
					+ "temperature DOUBLE NOT NULL" + ")");
			}
			if (currentVersion < 14)
			{
				db.execSQL("ALTER TABLE TEA ADD COLUMN last_used_infusion_idx INTEGER DEFAULT 0");
			}
			if (currentVersion < 15)
			{
				if (currentVersion >= 5)
					db.execSQL("ALTER TABLE TEA_STATISTICS ADD COLUMN infusion_index INTEGER DEFAULT 0");
			}
			if (currentVersion < 16)
			{
				// Same default color that Tea.resetDefaults assigns.
				db.execSQL("ALTER TABLE TEA ADD COLUMN color INTEGER DEFAULT " + 0xffffff);
			}
			// Copies last_used_infusion_idx, added by the version 14 step, into the new
			// selected_infusion_idx before that source column is overwritten below.
			if (currentVersion < 17)
			{
				db.execSQL("ALTER TABLE TEA ADD COLUMN selected_infusion_idx INTEGER DEFAULT 0");
				
				// Initialize selected_infusion_idx with last_used_infusion_idx
				db.execSQL("UPDATE TEA SET selected_infusion_idx=last_used_infusion_idx");
				// Then try to determine last used infusion index from statistics table
				final Cursor c = db.rawQuery("SELECT tea_id, infusion_index FROM TEA_STATISTICS GROUP BY tea_id HAVING start_time = MAX (start_time)", null);
				// Each row returned by the statistics query overwrites last_used_infusion_idx of
				// the matching tea; teas with no returned row keep their earlier value.
				while (c.moveToNext())
				{
					int teaId = c.getInt(c.getColumnIndex("tea_id"));
					int infuIdx = c.getInt(c.getColumnIndex("infusion_index"));
					
					ContentValues sets = new ContentValues();
					sets.clear();
					sets.put("last_used_infusion_idx", infuIdx);
					db.update("TEA", sets, "_id=?", new String[] { "" + teaId });
				}
				c.close();
			}
			if (currentVersion < 18)
			{
				// Last step, matching schema version 18; a later schema version needs another
				// block after this one.
				db.execSQL("ALTER TABLE TEA ADD COLUMN selected_water_volume_liter DOUBLE DEFAULT 0");
			}
		}
	}
}
