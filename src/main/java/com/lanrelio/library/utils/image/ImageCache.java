package com.lanrelio.library.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.lanrelio.library.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps bitmaps in a memory {@link LruCache} and as image files in a folder of the app cache
 * dir. The files are named by the MD5 hash of their key and are never evicted by this class.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    /**
     * Memory cache size, in bytes, used when the caller does not set one.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5;
    private static final int COMPRESS_QUALITY = 90;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    /**
     * Create a cache with the given parameters. The context is used only to find the cache dir
     * and is not kept.
     *
     * @param context
     * @param cacheParams
     */
    public ImageCache(Context context, ImageCacheParams cacheParams) {
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in bytes, like memCacheSize.
                return Utils.getBitmapSize(bitmap);
            }
        };
        mDiskCacheDir = new File(context.getCacheDir(), cacheParams.uniqueName);
    }

    /**
     * Create a cache with the default parameters.
     *
     * @param context
     * @param uniqueName Name of the folder of the disk cache
     */
    public ImageCache(Context context, String uniqueName) {
        this(context, new ImageCacheParams(uniqueName));
    }

    /**
     * Add a bitmap to the memory cache and, if no file is there yet for the key, to the disk
     * cache. The disk write blocks, so call this off the UI thread.
     */
    void addBitmapToCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);

        final File file = getDiskCacheFile(key);
        if (file.exists()) {
            return;
        }
        File tmp = null;
        OutputStream out = null;
        try {
            mDiskCacheDir.mkdirs();
            // Written to a temporary file first and renamed, so a reader never sees half a file.
            tmp = File.createTempFile("tmp", null, mDiskCacheDir);
            out = new FileOutputStream(tmp);
            // PNG keeps the transparency of icons, JPEG keeps photos small.
            final Bitmap.CompressFormat format = bitmap.hasAlpha()
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            if (bitmap.compress(format, COMPRESS_QUALITY, out)) {
                out.close();
                out = null;
                if (tmp.renameTo(file)) {
                    tmp = null;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Error writing " + key + " to the disk cache - " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    /**
     * @return the bitmap in the memory cache for the key, or null
     */
    Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Decode the bitmap stored on disk for the key. This reads a file, so it is better called off
     * the UI thread.
     *
     * @param key The key the bitmap was cached with, e.g. its URL
     * @return the bitmap, or null if it is not in the disk cache
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        final File file = getDiskCacheFile(key);
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    private File getDiskCacheFile(String key) {
        return new File(mDiskCacheDir, hashKeyForDisk(key));
    }

    /**
     * Turn a key, e.g. a URL, into a string that is safe as a file name.
     */
    private static String hashKeyForDisk(String key) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digest = md.digest(key.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Not expected: every Android device has MD5 and UTF-8.
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Parameters of an {@link ImageCache}.
     */
    public static class ImageCacheParams {
        /**
         * Name of the folder of the disk cache, inside the app cache dir.
         */
        public final String uniqueName;
        /**
         * Maximum size of the memory cache, in bytes. Must be greater than 0.
         */
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }
}
