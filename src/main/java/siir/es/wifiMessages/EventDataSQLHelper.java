/*
 * Opens or creates events.db with a single events table. Its autoincrement _id follows insertion
 * order, which the tests read as the order messages arrived.
 */
package siir.es.wifiMessages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Base de datos de los mensajes recibidos: tabla events (_id, time, title, type)
public class EventDataSQLHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "events.db";
	private static final int DATABASE_VERSION = 1;

	public EventDataSQLHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, title TEXT, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change deletes every stored message and then recreates the empty table.
		db.execSQL("DROP TABLE IF EXISTS events");
		onCreate(db);
	}
}
