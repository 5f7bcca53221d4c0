/*
 * Keeps app data in SQLite and resets its schema on any version change. The subclass supplies
 * onCreate and onDropTable; onUpgrade drops then recreates, and onDowngrade reuses it, so rows are
 * lost either way. Each helper opens the database through SQLiteOpenHelper, which keeps one
 * connection open between calls.
 */
package velbetor.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** A database whose tables are dropped and made again when its version changes. */
public abstract class MySQLite extends SQLiteOpenHelper {

	public MySQLite(Context context, String name, int version) {
		super(context, name, null, version);
	}

	public abstract void onDropTable(SQLiteDatabase db);

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onDropTable(db);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	public boolean tableDataCheckExist(String table, String where) {
		// The limit of "1" stops at the first match; a null where checks whether the table has any
		// row at all.
		Cursor cursor = getReadableDatabase().query(table, null, where, null, null, null, null, "1");
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	public long tableDataInsert(String table, ContentValues values) {
		// Returns the new row id, or -1 when the insert fails.
		return getWritableDatabase().insert(table, null, values);
	}

	public int tableDataDelete(String table, String where) {
		// A null where deletes every row; the result is the number of rows removed.
		return getWritableDatabase().delete(table, where, null);
	}

	/** The cursor stands on its first row. */
	public Cursor tableDataSelect(String table, String[] columns, String selection,
			String[] selectionArgs, String orderBy, String limit) {
		Cursor cursor = getReadableDatabase().query(table, columns, selection, selectionArgs,
				null, null, orderBy, limit);
		// On an empty result moveToFirst returns false and there is no row, so callers should
		// check getCount; the caller must close the cursor.
		cursor.moveToFirst();
		return cursor;
	}
}
