package com.lanrelio.library.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanrelio.library.utils.DownloadHelper;

import java.io.InputStream;

/**
 * A simple subclass of {@link ImageResizer} that fetches and resizes images fetched from a URL.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";
    private DownloadHelper downloadHelper;

    /**
     * Initialize providing a target image width and height.
     *
     * @param imageWidth
     * @param imageHeight
     */
    public ImageFetcher(int imageWidth, int imageHeight, DownloadHelper downloadHelper) {
        // downloadHelper must be non-null: its context is read for the superclass before the field
        // is set.
        super(downloadHelper.getContext(), imageWidth, imageHeight);
        init(downloadHelper);
    }

    /**
     * Initialize providing a single target image size (used for both
     * width and height);
     *
     * @param imageSize
     */
    public ImageFetcher(int imageSize, DownloadHelper downloadHelper) {
        super(downloadHelper.getContext(), imageSize);
        init(downloadHelper);
    }

    private void init(DownloadHelper downloadHelper) {
        this.downloadHelper = downloadHelper;
    }

    /**
     * Downloads and resizes the bitmap for the given URL.
     *
     * @param url The URL to fetch
     * @return The downloaded and resized bitmap
     */
    private Bitmap processBitmap(String url) {
        return downloadBitmap(mContext, url);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // String.valueOf turns any key into its string form, so a null key is looked up as the
        // text "null".
        return processBitmap(String.valueOf(data));
    }

    /**
     * Return a bitmap from the disk cache, or download and decode it from a URL.
     *
     * @param urlString The URL to fetch
     * @return the bitmap, or null if it could not be obtained
     */
    Bitmap downloadBitmap(Context context, String urlString) {

        final ImageCache cache = getImageCache();
        // A disk-cache hit returns at once with no network access. A bitmap downloaded below is
        // not written back to the cache here.
        Bitmap bitmap = cache.getBitmapFromDiskCache(urlString);
        if (bitmap == null) {
            InputStream is1 = null;
            InputStream is2 = null;
            try {
                // The same URL is requested twice so the decoder gets two independent streams.
                // Nothing is decoded unless both opened.
                is1 = downloadHelper.downloadImage(urlString, null);
                is2 = downloadHelper.downloadImage(urlString, null);

                if (is1 != null && is2 != null) {
                    bitmap = decodeSampledBitmapFromStream(is1, is2, mImageWidth, mImageHeight);
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so callers see only a null bitmap.
                Log.w(TAG, "Error in downloadBitmap - " + e);
            } finally {
                // Each stream is closed on its own, so a failed close of the first still lets the
                // second close.
                if (is1 != null) {
                    try {
                        is1.close();
                    } catch (Exception e) {
                    }
                }
                if (is2 != null) {
                    try {
                        is2.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return bitmap;
    }

}
