/*
 * Stores the app's quotes in a SQLite table and returns one picked at random. An inner helper
 * builds the table and loads it from a string-array resource when the database is first created.
 * Callers must call open() before getQuote(), since the database field stays null until then.
 */
package rudy.android.yoyo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter { // the app's quotes database
	static final String TABLE_QUOTES = "quotes";
	static final String KEY_QUOTE = "quote";
	private final Context context;
	private final DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context ctx, String name, int version) {
		context = ctx;
		dbHelper = new DatabaseHelper(ctx, name, version);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx, String name, int version) {
			super(ctx, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) { // create and fill the table on first open
			db.execSQL("CREATE TABLE " + TABLE_QUOTES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_QUOTE + " TEXT NOT NULL)");
			for (String quote : context.getResources().getStringArray(R.array.quotes)) {
				ContentValues values = new ContentValues();
				values.put(KEY_QUOTE, quote);
				db.insert(TABLE_QUOTES, null, values);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored row and reloads the resource list.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUOTES);
			onCreate(db);
		}
	}

	public DBAdapter open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public Cursor getQuote() { // one quote chosen at random
		// Ordering by RANDOM() with a limit of 1 yields at most one row; an empty table gives an
		// empty cursor.
		return db.query(TABLE_QUOTES, new String[] {KEY_QUOTE}, null, null, null, null, "RANDOM()", "1");
	}
}
