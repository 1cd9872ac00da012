// Stand-in for the cwac-loaderex library (not served by any registry): written for this project
// from its callers; only what they use.
package com.commonsware.cwac.loaderex.acl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Loads the result of a raw SQL query. The insert, update and delete helpers change the database
 * on a background thread and then make this loader reload.
 *
 * <p>The database is taken from the open helper each time it is needed and never kept, because
 * the helper's owner may close it between calls.
 */
public class SQLiteCursorLoader extends AbstractCursorLoader {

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

	/** Deletes rows in the background, then reloads. */
	public void delete(String table, String whereClause, String[] whereArgs) {
		buildDeleteTask(this).execute(mHelper, table, whereClause, whereArgs);
	}

	/** Task run by {@link #insert}; params: helper, table, nullColumnHack, values. */
	protected ContentChangingTask buildInsertTask(SQLiteCursorLoader loader) {
		return new InsertTask(loader);
	}

	/** Task run by {@link #update}; params: helper, table, values, whereClause, whereArgs. */
	protected ContentChangingTask buildUpdateTask(SQLiteCursorLoader loader) {
		return new UpdateTask(loader);
	}

	/** Task run by {@link #delete}; params: helper, table, whereClause, whereArgs. */
	protected ContentChangingTask buildDeleteTask(SQLiteCursorLoader loader) {
		return new DeleteTask(loader);
	}

	private static class InsertTask extends ContentChangingTask {
		InsertTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
			helper.getWritableDatabase().insert((String) params[1], (String) params[2],
					(ContentValues) params[3]);
			return null;
		}
	}

	private static class UpdateTask extends ContentChangingTask {
		UpdateTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
			helper.getWritableDatabase().update((String) params[1], (ContentValues) params[2],
					(String) params[3], (String[]) params[4]);
			return null;
		}
	}

	private static class DeleteTask extends ContentChangingTask {
		DeleteTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
			helper.getWritableDatabase().delete((String) params[1], (String) params[2],
					(String[]) params[3]);
			return null;
		}
	}
}
