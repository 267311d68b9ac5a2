/*
 * Records SQLite corruption by setting the first element of a flag array the caller supplies, so
 * the caller can check it after the database is opened.
 */
package app.data;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public final class CorruptionHandler implements DatabaseErrorHandler
{
	public final boolean[] corrupted;
	
	public CorruptionHandler(boolean[] corrupted)
	{
		this.corrupted = corrupted;
	}
	
	@Override
	public void onCorruption(SQLiteDatabase dbObj)
	{
		this.corrupted[0] = true;
	}
}
