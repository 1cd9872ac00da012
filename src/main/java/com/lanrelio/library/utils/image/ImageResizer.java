package com.lanrelio.library.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * An {@link ImageWorker} for images sampled down to a target width and height. A width or height
 * of 0 or less means no downsampling.
 */
public abstract class ImageResizer extends ImageWorker {
    protected int mImageWidth;
    protected int mImageHeight;

    /**
     * Initialize providing a target image width and height.
     *
     * @param context
     * @param imageWidth
     * @param imageHeight
     */
    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /**
     * Initialize providing a single target image size (used for both width and height).
     *
     * @param context
     * @param imageSize
     */
    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    /**
     * Decode an image sampled down to the requested size. Two streams of the same image are
     * needed: the size is read from the first, the bitmap decoded from the second.
     *
     * @param is1 Stream read for the image bounds
     * @param is2 Stream the bitmap is decoded from
     * @param reqWidth
     * @param reqHeight
     * @return the bitmap, or null if it could not be decoded
     */
    protected static Bitmap decodeSampledBitmapFromStream(InputStream is1, InputStream is2,
            int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is1, null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(is2, null, options);
    }

    /**
     * The largest power of 2 that keeps both sides of the image at least as large as requested,
     * or 1 when a requested side is 0 or less.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        final int width = options.outWidth;
        final int height = options.outHeight;
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
