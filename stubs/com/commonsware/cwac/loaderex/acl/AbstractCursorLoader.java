// Stand-in for the cwac-loaderex library (not served by any registry): written for this project
// from its callers; only what they use.
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that builds a {@link Cursor} on a background thread through {@link #buildCursor()},
 * keeps the last delivered cursor and closes it once it is replaced, canceled or reset.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

	/** The cursor last delivered; only touched on the main thread. */
	private Cursor mLastCursor;

	public AbstractCursorLoader(Context context) {
		super(context);
	}

	/** Builds the cursor to deliver; runs on a background thread. May return null. */
	protected abstract Cursor buildCursor();

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = buildCursor();
		if (cursor != null) {
			// Fills the cursor window here, off the main thread.
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			// Nobody will take this cursor any more.
			closeQuietly(cursor);
			return;
		}
		Cursor old = mLastCursor;
		mLastCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (old != cursor) {
			closeQuietly(old);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mLastCursor != null) {
			deliverResult(mLastCursor);
		}
		if (takeContentChanged() || mLastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		// A load that finished after being canceled: its cursor was never delivered.
		if (cursor != mLastCursor) {
			closeQuietly(cursor);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		closeQuietly(mLastCursor);
		mLastCursor = null;
	}

	private static void closeQuietly(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
