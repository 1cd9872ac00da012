/*
 * Extends the library's SQLite cursor loader so that feed inserts and updates stop at a
 * per-category limit of used feeds, and each successful write is copied into the feed FTS table.
 * The insert and update tasks built below receive the helper, table and values as positional
 * params. When the limit blocks a change, they show a toast in onPostExecute.
 */
package com.lanrelio.audionews.library.addfeed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.ContentChangingTask;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.ArticlesDB.DBFeed;
import com.lanrelio.audionews.library.db.NewsHelper;

public class SyncFeedsDBSQLiteCursorLoader extends SQLiteCursorLoader {

	public SyncFeedsDBSQLiteCursorLoader(Context context, SQLiteOpenHelper db,
			String rawQuery, String[] args) {
		super(context, db, rawQuery, args);
	}

	@Override
	public Cursor loadInBackground() {
		// Builds the cursor on the loader thread. A null or already closed cursor is delivered as
		// null.
		Cursor cursor = buildCursor();

		if (cursor != null && !cursor.isClosed()) {
			// Ensure the cursor window is filled
			cursor.getCount();
		} else {
			cursor = null;
		}

		return (cursor);
	}

	@Override
	protected ContentChangingTask buildInsertTask(SQLiteCursorLoader loader) {
		return new InsertSyncTask(loader);
	}

	@Override
	protected ContentChangingTask buildUpdateTask(SQLiteCursorLoader loader) {
		return new UpdateSyncTask(loader);
	}

	/*
	 * Task for asynchronously inserting into the database, triggering
	 * our loader to be refreshed
	 */
	protected static class InsertSyncTask extends ContentChangingTask {

		/**
		 * Volatile because it is set in doInBackground and read in onPostExecute on the main
		 * thread.
		 */
		private volatile boolean maxFeedsReached = false;
		private NewsHelper newsHelper;
		/**
		 * A value of 0 or less disables the limit.
		 */
		private int maxFeedsPerCat;

		InsertSyncTask(SQLiteCursorLoader loader) {
			super(loader);
			newsHelper = new NewsHelper(loader.getContext());
			maxFeedsPerCat = loader.getContext().getResources()
					.getInteger(R.integer.max_feeds_per_cat);
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The insert is skipped once the count of used feeds reaches the limit. For example,
			// with a limit of 10 and 10 used feeds, nothing is written and the toast reports 10.
			if (maxFeedsPerCat > 0
					&& newsHelper.getFeedsNrByUsedFlag(true) >= maxFeedsPerCat) {
				maxFeedsReached = true;
			} else {
				// Params arrive in the order helper, table, nullColumnHack, values.
				SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
				String table = (String) params[1];
				String nullColumnHack = (String) params[2];
				ContentValues values = (ContentValues) params[3];
				final long id = db.getWritableDatabase().insert(table,
						nullColumnHack, values);
				// An id of -1 means the insert failed, and then no FTS row is written.
				if (id > -1) {
					// We need to update the FTS table also
					values.put(DBFeed._ID, id);
					values.remove(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE);
					db.getWritableDatabase().insert(DBFeed.FTS_TABLE_NAME,
							nullColumnHack, values);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (maxFeedsReached) {
				Context ctx = newsHelper.getContext();
				String errorMsg = ctx.getString(
						R.string.on_rss_add_fail_max_reached, maxFeedsPerCat);
				Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected static class UpdateSyncTask extends ContentChangingTask {

		private volatile boolean maxFeedsReached = false;
		private NewsHelper newsHelper;
		private int maxFeedsPerCat;

		UpdateSyncTask(SQLiteCursorLoader loader) {
			super(loader);
			newsHelper = new NewsHelper(loader.getContext());
			maxFeedsPerCat = loader.getContext().getResources()
					.getInteger(R.integer.max_feeds_per_cat);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			ContentValues values = (ContentValues) params[2];
			String where = (String) params[3];
			String[] whereParams = (String[]) params[4];

			// Only updates that set the used flag to a non-zero value are checked against the
			// limit, so clearing the flag is never blocked.
			if (values.getAsByte(DBFeed.COLUMN_NAME_USED).byteValue() != 0 && maxFeedsPerCat > 0
					&& newsHelper.getFeedsNrByUsedFlag(true) >= maxFeedsPerCat) {
				maxFeedsReached = true;
			} else {
				final int nrOfRowAffected = db.getWritableDatabase()
						.update(table, values, where, whereParams);
				// The FTS table is touched only when the main update changed at least one row. A
				// where clause naming _ID is replaced by a rowId match that keeps the same
				// parameters; for example, an _ID clause with one argument becomes rowId = ? with
				// that argument.
				if (nrOfRowAffected > 0) {
					// We need to update the FTS table also
					if (where != null && where.contains(DBFeed._ID)) {
						where = "rowId = ? ";
					}

					// The used-flag-change column is dropped from values before the FTS update, so
					// that column is written only to the main table.
					values.remove(DBFeed.COLUMN_NAME_USED_FLAG_CHANGE);
					db.getWritableDatabase().update(
							DBFeed.FTS_TABLE_NAME, values,
							where, whereParams);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (maxFeedsReached) {
				Context ctx = newsHelper.getContext();
				String errorMsg = ctx.getString(
						R.string.on_rss_add_fail_max_reached, maxFeedsPerCat);
				Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
