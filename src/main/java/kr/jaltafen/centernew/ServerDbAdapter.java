/*
 * Wraps a SQLite table of relay server entries, each holding a user id, password, address and two
 * ports, all stored as text under an autoincrement _id. open must be called first: it builds the
 * helper and the writable database that every insert, delete, query and update uses, and close
 * releases the helper. The activities also use the column name constants as intent extra keys.
 */
package kr.jaltafen.centernew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ServerDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ID = "Userid";
	public static final String KEY_PASS = "Password";
	public static final String KEY_ADDR = "Addr";
	public static final String KEY_PORT1 = "Port1";
	public static final String KEY_PORT2 = "Port2";
	     
	private static final String TAG = "ServerDbAdaper";
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	     
	private static final String DATABASE_NAME = "relsvr_db";
	private static final String DATABASE_TABLE = "relsvr_tb";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Both ports are text columns, so numbers come back as strings and callers convert them.
	 */
	private static final String DATABASE_CREATE =
	        "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, " +
	        KEY_ID + " text, " + KEY_PASS + " text, " +
	        KEY_ADDR + " text, " + KEY_PORT1 + " text, " +
	        KEY_PORT2 + " text);";
	     
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			 db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	            // Raising DATABASE_VERSION drops the table and recreates it empty, so every saved
	            // server is lost on upgrade.
	            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
	            onCreate(db);
		}
		
	}
	     
	public ServerDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	     
  	public ServerDbAdapter open() throws SQLException {
	        mDbHelper = new DatabaseHelper(mCtx);
	        // The database is created or upgraded here through the helper's onCreate or onUpgrade.
	        mDb = mDbHelper.getWritableDatabase();
	        return this;
	}
	     
	public void close() {
		mDbHelper.close();
	}
		
	public long insertToServerDb(String strID, String strPass, String strAddr, String strPort1, String strPort2) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, strID);
		initialValues.put(KEY_PASS, strPass);
		initialValues.put(KEY_ADDR, strAddr);
		initialValues.put(KEY_PORT1, strPort1);
		initialValues.put(KEY_PORT2, strPort2);
		// Returns the new row id, or -1 if the insert fails.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	    
	public long deleteAllFromServerDb() {
		return mDb.delete(DATABASE_TABLE, null, null);
	}
		
	public long deleteFromServerDb(long rowId) {
		// The where clause is built from the numeric id. Returns the number of rows removed, which
		// is 0 when none match.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null);
	}
	     
	/**
	 * Returns all rows with no filter; the caller owns the cursor and must close it.
	 */
	public Cursor fetchAllFromServerDb() {
	        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_ID, KEY_PASS,
	        		KEY_ADDR, KEY_PORT1, KEY_PORT2}, null, null, null, null, null);
	}
	     
	public Cursor fetchRowFromServerDb(long rowId) throws SQLException {
	        Cursor mCursor =

	                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_ID, KEY_PASS,
	        		KEY_ADDR, KEY_PORT1, KEY_PORT2 }, KEY_ROWID + "=" + rowId, null,
	                null, null, null, null);
	        if (mCursor != null) {
	            // The cursor is moved onto the match before it is returned; with no match it is
	            // empty.
	            mCursor.moveToFirst();
	        }
	        return mCursor;
	}
	
	public long updateServerDb(long rowId, String strID, String strPass, String strAddr, String strPort1,
			String strPort2) {
		ContentValues args = new ContentValues();
		args.put(KEY_ID, strID);
		args.put(KEY_PASS, strPass);
		args.put(KEY_ADDR, strAddr);
		args.put(KEY_PORT1, strPort1);
		args.put(KEY_PORT2, strPort2);
		// Rewrites all five value columns of the given row and returns how many rows changed.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
	}
}
