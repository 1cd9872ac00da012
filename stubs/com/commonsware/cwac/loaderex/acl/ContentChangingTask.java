// Stand-in for the cwac-loaderex library (not served by any registry): written for this project
// from its callers; only what they use.
package com.commonsware.cwac.loaderex.acl;

import android.os.AsyncTask;
import android.support.v4.content.Loader;

/**
 * A background task that changes the data behind a loader; when it is done, the loader is told
 * (on the main thread) that its content changed, so it reloads.
 */
public abstract class ContentChangingTask extends AsyncTask<Object, Void, Void> {

	private final Loader<?> mLoader;

	public ContentChangingTask(Loader<?> loader) {
		mLoader = loader;
	}

	@Override
	protected void onPostExecute(Void result) {
		mLoader.onContentChanged();
	}
}
