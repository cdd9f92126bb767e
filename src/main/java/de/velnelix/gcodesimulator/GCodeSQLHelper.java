/*
 * Stores parsed G-code lines in one SQLite table and rebuilds GCode objects from its rows. Each
 * constructor call records itself as the shared instance, and open() must run before any insert,
 * query, count or clear, because those all use the writable database it fetches. Rows are written
 * one at a time with createGCode or insertGCode, or in bulk by filling getContentValues() and then
 * calling insertContent(), with startTrans and stopTrans around a batch. Every read goes through
 * cursorToGC, which depends on the column order in allColumns.
 */
package de.velnelix.gcodesimulator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.velnelix.Constants;
import de.velnelix.gcodes.GCode;
import de.velnelix.gcodes.GCodeMemSave;

public class GCodeSQLHelper extends SQLiteOpenHelper {

	public static final String TABLE = "gcodetable";

	public static final String COL_IDX = "idx";

	public static final String COL_LINENR = "linenr";

	public static final String COL_GCODELINE = "gcodeline";

	public static final String COL_GCDEF = "gcdef";

	public static final String COL_X = "x";

	public static final String COL_Y = "y";

	public static final String COL_Z = "z";

	public static final String COL_E = "e";

	public static final String COL_F = "f";

	public static final String COL_CURX = "curx";

	public static final String COL_CURY = "cury";

	public static final String COL_DISTANCE = "distance";

	public static final String COL_TIME = "time";

	public static final String COL_FANSPEED = "fanspeed";

	public static final String COL_EXTRUSION = "extrusion";

	public static final String COL_TIMEACCL = "timeaccl";

	/**
	 * This order fixes the cursor indexes that cursorToGC reads: 2 is the line blob, 3 the
	 * definition id, and 4 to 8 are x, y, e, z and f.
	 */
	private String[] allColumns = { COL_IDX, COL_LINENR, COL_GCODELINE, COL_GCDEF, COL_X,
			COL_Y, COL_E, COL_Z, COL_F };

	/**
	 * Shared buffer for bulk inserts: getContentValues creates it lazily, and insertContent writes
	 * it and then drops it.
	 */
	ContentValues vals = null;

	/**
	 * Set by each constructor call, so getGCodeSQLHelper returns the most recently built helper,
	 * or null if none has been built.
	 */
	private static GCodeSQLHelper instance;

	/**
	 * Holds the last row that getGCode found; a failed lookup leaves it unchanged.
	 */
	private GCode lastgcode = null;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE + "(" + COL_IDX
			+ " integer primary key , " + COL_LINENR + " integer , " + COL_GCODELINE
			+ " blob not null , " + COL_GCDEF + " integer , " + COL_X + " double , " + COL_Y
			+ " double , " + COL_E + " double , " + COL_Z + " double , " + COL_F + " double );";

	public GCodeSQLHelper(Context context) {
		// Database name and schema version 4; a stored database with a different version goes
		// through onUpgrade.
		super(context, "GCODEDB", null, 4);
		instance = this;

	}

	public static GCodeSQLHelper getGCodeSQLHelper() {
		return instance;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(GCodeSQLHelper.class.getName(), "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		// Upgrading drops the table and recreates it empty, so every stored row is lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	// define db object
	SQLiteDatabase gcData;

	public void open() throws SQLException {
		gcData = this.getWritableDatabase();
	}

	public void close() {
		super.close();
	}

	public ContentValues getContentValues() {
		// Callers fill the returned shared values; they stay pooled across calls until
		// insertContent writes and clears them.
		if (vals == null)
			vals = new ContentValues();
		return vals;
	}

	/**
	 * The row is inserted with its line number; the follow-up query looks it up by the idx that
	 * insert gave it.
	 */
	public GCode createGCode(GCodeDB gcnew) {
		ContentValues values = new ContentValues();
		values.put(COL_LINENR, gcnew.getLineindex());
		values.put(COL_GCODELINE, gcnew.getData());
		values.put(COL_GCDEF, gcnew.getGcode().getId());
		values.put(COL_X, gcnew.getX());
		values.put(COL_Y, gcnew.getY());
		values.put(COL_E, gcnew.getE());
		values.put(COL_Z, gcnew.getZ());
		values.put(COL_F, gcnew.getF());
		// idx is an integer primary key, so SQLite uses it as the rowid, and the id returned by
		// insert is that idx.
		long id = gcData.insert(TABLE, null, values);

		// To show how to query
		Cursor cursor = gcData.query(TABLE, allColumns, COL_IDX + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		GCode newGC;
		try {
			cursor.moveToFirst();
			newGC = cursorToGC(cursor);
		} finally {
			cursor.close();
		}
		return newGC;
	}

	public long insertGCode(GCodeDB gcnew, int index) {
		ContentValues values = new ContentValues();
		// Unlike createGCode, the caller picks the idx here, so a duplicate index makes insert
		// fail and return -1 rather than replace the row.
		values.put(COL_IDX, index);
		values.put(COL_LINENR, gcnew.getLineindex());
		values.put(COL_GCODELINE, gcnew.getData());

		values.put(COL_GCDEF, gcnew.getGcode().getId());
		values.put(COL_X, gcnew.getX());
		values.put(COL_Y, gcnew.getY());
		values.put(COL_E, gcnew.getE());
		values.put(COL_Z, gcnew.getZ());
		values.put(COL_F, gcnew.getF());
		return gcData.insert(TABLE, null, values);
	}

	public void startTrans() {
		gcData.beginTransaction();
	}

	public void stopTrans() {
		// Success is marked unconditionally, so everything written since startTrans is committed
		// when the transaction ends.
		gcData.setTransactionSuccessful();
		gcData.endTransaction();

	}

	public void insertContent() {
		gcData.insert(TABLE, null, vals);
		// Resetting the buffer makes the next getContentValues start from empty values instead of
		// repeating this row's fields.
		vals = null;
	}

	/**
	 * Returns null when no row has this idx.
	 */
	public GCode getGCode(int idx) {
		Cursor cursor = gcData.query(TABLE, allColumns, COL_IDX + " = " + idx, null, null, null, null);
		if (cursor.moveToFirst()) {
			GCode gcd = cursorToGC(cursor);
			cursor.close();
			lastgcode = gcd;
			return gcd;
		} else {
			Log.d("SQL", "Cursor failed:" + idx);
			cursor.close();
			return null;
		}
	}

	public long getsize() {
		// Counts the table's rows with a COUNT query.
		return DatabaseUtils.queryNumEntries(gcData, TABLE);
	}

	public void clear() {
		Log.d("SQL", "Clear");
		// Deletes every row but keeps the table.
		gcData.delete(TABLE, null, null);
	}

	private GCode cursorToGC(Cursor cursor) {

		// The line is stored as a blob; new String decodes it with the platform default charset.
		byte[] val = cursor.getBlob(2);
		short gcdefId = cursor.getShort(3);

		Constants.GCDEF def = null;
		// If mapping the stored id fails for any reason, the row is still rebuilt, with the
		// UNKNOWN definition.
		try {
			def = Constants.GCDEF.getGCDEF(gcdefId);
		} catch (Exception e) {
			def = Constants.GCDEF.UNKNOWN;
		}
		GCode gc = new GCodeMemSave(new String(val), def);

		// Values are stored as doubles but read back as floats, so any precision beyond a float is
		// dropped.
		gc.setInitialized(GCode.X, cursor.getFloat(4));
		gc.setInitialized(GCode.Y, cursor.getFloat(5));
		gc.setInitialized(GCode.E, cursor.getFloat(6));
		gc.setInitialized(GCode.Z, cursor.getFloat(7));
		gc.setInitialized(GCode.F, cursor.getFloat(8));

		return gc;
	}

}
