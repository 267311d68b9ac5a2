/*
 * Looks up preparation volumes by row id and caches them. The first request for an id reads its
 * TEA_VOLUMES row and fixes the litre value. Each later request returns the cached object. All
 * lookups run under one shared lock, so concurrent first requests for the same id open the
 * database only once. getAbbreviation turns the two recognised volume keys into localized
 * abbreviations and returns any other name unchanged.
 */
package app.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldanex.teatime.R;

import app.util.AlarmScheduler;

import java.util.Hashtable;
import java.util.Map;

/**
 * Represents a tea preparation volume.
 *
 * Tea volumes are strings that have the format: \<%%..||[KEY]||..%%>
 * like "\<%%..||[CUP]||..%%>". Such a tea volume string will be translated
 * to the current locale if a matching resource string identifier is found for this key.
 * Else, the name is returned unchanged.
 *
 */
public class TeaVolume {
    /**
     * Guards the whole check, load and insert sequence in getVolume, so a volume is loaded at most
     * once per id.
     */
    public static final Object LOCK = new Object();
    /**
     * Holds one entry per requested id, including ids with no matching row.
     */
    public static final Map<Integer, TeaVolume> volumeCache = new Hashtable<>();

    public String name = "";
    public double litres;
    /**
     * Set from the constructor argument. getVolume passes the row id, so this equals the database
     * id and selects the litre rule.
     */
    public int type;

    /**
     * Returns the cached volume for volumeId, loading it on first use. The US-unit choice is
     * applied only at load time, so later lookups keep the litres computed then.
     */
    public static TeaVolume getVolume(Context context, int volumeId) {
        synchronized(LOCK) {
            if (!volumeCache.containsKey(volumeId))
            {
                // Add volume to local cache
                TeaDatabase.TeaDbHelper dbHelper = new TeaDatabase.TeaDbHelper(context, "DB_TEA");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Placeholder used when no row matches: type 0, empty name and 0 litres. It is
                // cached like a real result.
                TeaVolume v = new TeaVolume(0);

                Cursor teaVolumeCursor = db.query(
                        "TEA_VOLUMES",
                        Tea.VolumeColumns.columns,
                        "_id=?",
                        new String[]{String.valueOf(volumeId)},
                        null, null, null);

                if(teaVolumeCursor.moveToFirst()) {
                    int idx_id = teaVolumeCursor.getColumnIndex("_id");
                    int idx_volumeName = teaVolumeCursor.getColumnIndex("volume_name");
                    int idx_litres = teaVolumeCursor.getColumnIndex("volume_l");

                    int id = teaVolumeCursor.getInt(idx_id);
                    String volumeName = teaVolumeCursor.getString(idx_volumeName);
                    double volume_l = teaVolumeCursor.getDouble(idx_litres);

                    // The id read back from the row becomes the type, which the switch below
                    // tests.
                    v = new TeaVolume(id);
                    v.name = volumeName;

                    boolean usUnits = AlarmScheduler.useUsUnits(dbHelper.context);
                    // Ids 1 and 2 get fixed metric or US values, for example id 2 gives 0.25
                    // litres or 0.24 under US units. Every other id uses the stored volume_l.
                    switch (v.type)
                    {
                        case 1:
                            v.litres = usUnits ? 1.02 : 1.0;
                            break;
                        case 2:
                            v.litres = usUnits ? 0.24 : 0.25;
                            break;
                        default:
                            v.litres = volume_l;
                            break;
                    }
                }

                // close all resources
                teaVolumeCursor.close();
                // Any exception from closing the helper is swallowed, so the volume is still
                // cached and returned.
                try {
                    dbHelper.close();
                } catch (Exception ignored) {}

                volumeCache.put(volumeId, v); // add to local cache
            }

            return volumeCache.get(volumeId);
        }
    }

    public TeaVolume(int type) {
        this.type = type;
    }

    public String getAbbreviation(Context context) {
        // Only the exact key strings match. A plain name such as "Mug" is returned as is.
        switch (this.name)
        {
            case "<%%..||[LITER]||..%%>":
                return context.getResources().getString(R.string.abbr_liter);
            case "<%%..||[CUP]||..%%>":
                return context.getResources().getString(R.string.abbr_cup);
            default:
                return this.name;
        }
    }
}
