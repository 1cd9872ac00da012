package com.lanrelio.library.utils.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads a bitmap into an {@link ImageView} in the background. Subclasses say how a bitmap is
 * made from the data in {@link #processBitmap(Object)}; results are kept in an
 * {@link ImageCache} under the string form of the data.
 */
public abstract class ImageWorker {
    protected Context mContext;

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private volatile boolean mExitTasksEarly = false;

    protected ImageWorker(Context context) {
        mContext = context;
    }

    /**
     * Load the image for the data into the ImageView. A bitmap in the memory cache is set at
     * once; otherwise the loading image is shown while {@link #processBitmap(Object)} runs in a
     * background task, and its result is cached and set on the ImageView.
     *
     * @param data The image to load, e.g. a URL
     * @param imageView The ImageView to bind the image to
     */
    public void loadImage(Object data, ImageView imageView) {
        final String key = String.valueOf(data);
        final Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;

        if (bitmap != null) {
            cancelWork(imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(key, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(data, key, imageView);
            imageView.setImageDrawable(
                    new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Set the bitmap shown while an image loads, or null for none.
     *
     * @param bitmap
     */
    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    /**
     * Set the cache used to keep the loaded bitmaps.
     *
     * @param imageCache
     */
    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    protected ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * When true, tasks not yet started skip their work and finished tasks no longer set their
     * bitmap, e.g. once the screen using this worker goes away.
     *
     * @param exitTasksEarly
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * Make a bitmap from the data. Runs on a background thread.
     *
     * @param data The data given to {@link #loadImage(Object, ImageView)}
     * @return the bitmap, or null if none could be made
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Cancel the task loading an image into the ImageView, if there is one.
     *
     * @param imageView
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cancel the task bound to the ImageView unless it already loads the same key.
     *
     * @return true if a new task has to be started
     */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (task.mKey.equals(key)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Makes, caches and sets the bitmap of one ImageView.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object mData;
        private final String mKey;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(Object data, String key, ImageView imageView) {
            mData = data;
            mKey = key;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (isCancelled() || mExitTasksEarly) {
                return null;
            }
            final Bitmap bitmap = processBitmap(mData);
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || mExitTasksEarly) {
                return;
            }
            final ImageView imageView = getAttachedImageView();
            // Without a bitmap the loading image stays.
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * @return the ImageView if it is still bound to this task, else null
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = mImageViewReference.get();
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    /**
     * The loading image, holding the task that works for its ImageView.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return mTaskReference.get();
        }
    }
}
