// Stand-in for the cwac-loaderex library (not served by any registry): written for this project
// from its callers; only what they use.
package com.commonsware.cwac.loaderex.acl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Loads the result of a raw SQL query. The insert and update helpers run the tasks that a
 * subclass builds, which change the database on a background thread and then make this loader
 * reload.
 *
 * <p>The database is taken from the open helper each time it is needed and never kept, because
 * the helper's owner may close it between calls.
 */
public abstract class SQLiteCursorLoader extends AbstractCursorLoader {

	private final SQLiteOpenHelper mHelper;
	private final String mRawQuery;
	private final String[] mArgs;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery,
			String[] args) {
		super(context);
		mHelper = db;
		mRawQuery = rawQuery;
		mArgs = args;
	}

	@Override
	protected Cursor buildCursor() {
		return mHelper.getReadableDatabase().rawQuery(mRawQuery, mArgs);
	}

	/** Inserts a row in the background, then reloads. */
	public void insert(String table, String nullColumnHack, ContentValues values) {
		buildInsertTask(this).execute(mHelper, table, nullColumnHack, values);
	}

	/** Updates rows in the background, then reloads. */
	public void update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		buildUpdateTask(this).execute(mHelper, table, values, whereClause, whereArgs);
	}

	/**
	 * Task run by {@link #insert}; params: helper, table, nullColumnHack, values. The project's
	 * loader gives the task, so there is no default one.
	 */
	protected abstract ContentChangingTask buildInsertTask(SQLiteCursorLoader loader);

	/** Task run by {@link #update}; params: helper, table, values, whereClause, whereArgs. */
	protected abstract ContentChangingTask buildUpdateTask(SQLiteCursorLoader loader);
}
