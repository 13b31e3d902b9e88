/*
 * Keeps one row per launcher app in a single SQLite table: its label, package name, PNG icon bytes
 * and a CHECKS flag that is either LIST or UNLIST. Each query, update, insert or delete opens the
 * writable database and stores the handle in a shared field, which close() then closes before the
 * helper itself. Callers finish a batch of work by closing any cursor first and then calling
 * close().
 */
package yong.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	
	private SQLiteDatabase database;
	/**
	 * Value of CHECKS for rows that belong to the check list; UNLIST (0) marks rows that belong to
	 * the uncheck list.
	 */
	public static final int LIST = 1;
	public static final int UNLIST = 0;
	
	public static final String DATABASE_NAME = "packagelist.db";
	static final String TABLE_NAME = "PACKAGELIST_TABLE";
	private final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "APPNAME TEXT NOT NULL, " 
			+ "PACKAGE_NAME TEXT NOT NULL, "
			+ "CHECKS INTEGER NOT NULL, "
			+ "ICON BLOB NOT NULL" + ")";
	
	public DBOpenHelper(Context context){
		// Schema version 1; because onUpgrade does nothing, raising this number would leave the
		// old table unchanged.
		super(context, DATABASE_NAME, null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Returns the rows whose CHECKS equals check, for example getList(LIST) for the check list.
	 * The cursor reads through the shared handle, so it must be closed before close() is called.
	 */
	public Cursor getList(int check) {
		database = getWritableDatabase();

		String[] columns = { "_ID", "APPNAME", "CHECKS", "ICON", "PACKAGE_NAME" };
		String[] whereArgs = { String.valueOf(check) };
		Cursor cr = database.query(TABLE_NAME, columns, "CHECKS = ?", whereArgs,null, null, null);
		
		return cr;
	}
	
	public Cursor getList() {
		database = getWritableDatabase();
		
		String[] columns = { "_ID", "APPNAME", "CHECKS", "ICON", "PACKAGE_NAME" };
		Cursor cr = database.query(TABLE_NAME, columns, null, null, null, null, null);
		
		return cr;
	}

	public boolean update(ContentValues values, String id) {
		database = getWritableDatabase();

		String[] whereArgs = { id };
		// Matches the row by _ID and returns true if at least one row changed.
		int count = database.update(TABLE_NAME, values, "_ID = ?", whereArgs);
		return (count > 0);
	}
	
	public boolean update(String packName, ContentValues values) {
		database = getWritableDatabase();

		String[] whereArgs = { packName };
		// Matches rows by package name instead of _ID, so every row with that name is changed.
		int count = database.update(TABLE_NAME, values, "PACKAGE_NAME = ?", whereArgs);
		return (count > 0);
	}
	
	public boolean delete(String packName) {
		database = getWritableDatabase();

		String[] whereArgs = { packName };
		int count = database.delete(TABLE_NAME, "PACKAGE_NAME = ?", whereArgs);
		return (count > 0);
	}

	public boolean insert(ContentValues addRowValue) {
		database = getWritableDatabase();

		long rowId = database.insert(TABLE_NAME, null, addRowValue);
		// SQLiteDatabase.insert returns -1 on failure, so any non-negative row id means the row
		// was added.
		return (rowId >= 0);
	}
	
	@Override
	public synchronized void close() {
		// Closes the handle saved by the most recent call, so one of the methods above must have
		// run before close().
		database.close();
		super.close();
	}
}
