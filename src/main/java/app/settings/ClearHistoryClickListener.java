package app.settings;

import android.content.ContentValues;
import android.content.DialogInterface;

import app.data.TeaDatabase;

import app.util.AlarmScheduler;

/**
 * Handles clicking of the "OK" button of the popup that deletes all teas.
 * Deletes all teas and their additional infusions and detaches the statistics from them.
 */
public class ClearHistoryClickListener implements DialogInterface.OnClickListener {
    public final TeaListFragment fragment;
    public final TeaDatabase database;

    public ClearHistoryClickListener(TeaListFragment fragment, TeaDatabase database) {
        this.fragment = fragment;
        this.database = database;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        database.open();
        // Teas and their extra infusions are deleted. Statistics rows are kept but detached by
        // setting tea_id to -1.
        database.database.delete("TEA", null, null);
        database.database.delete("TEA_ADDITIONAL_INFUSIONS", null, null);

        ContentValues values = new ContentValues();
        values.put("tea_id", -1);
        database.database.update("TEA_STATISTICS", values, null, null);

        database.close();

        // The list and the alarm side are refreshed only after the database is closed again.
        fragment.refreshTeaList();
        AlarmScheduler.notifyTeasChanged(fragment.getContext());
    }
}
