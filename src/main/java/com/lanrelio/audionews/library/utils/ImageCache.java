/*
 * Gives a FragmentActivity image caches that survive configuration changes by storing them in the
 * retained RetainFragment. Each cache is stored under a string key. All public overloads lead to
 * the private lookup, which returns the stored cache or creates and stores a new one.
 */
package com.lanrelio.audionews.library.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

public class ImageCache extends com.lanrelio.library.utils.image.ImageCache {
	
	public ImageCache(Context context,ImageCacheParams cacheParams) {
		super(context, cacheParams);	
	}
	
	public static ImageCache findOrCreateCache(final FragmentActivity activity, String uniqueName) {
		// The cache name also serves as the storage key.
		return findOrCreateCache(activity, new ImageCacheParams(uniqueName), uniqueName);
	}
	
	/**
	 * A separate key lets a cache built from a given name be stored under a different key.
	 */
	public static ImageCache findOrCreateCache(final FragmentActivity activity, String uniqueName, String objKey) {
		return findOrCreateCache(activity, new ImageCacheParams(uniqueName), objKey);
	}
	
	public static ImageCache findOrCreateCache(final FragmentActivity activity, ImageCacheParams cacheParams) {
		return findOrCreateCache(activity, cacheParams, cacheParams.uniqueName);
	}
	
	/**
	 * The key must only ever hold an ImageCache, because the stored object is cast to that type.
	 */
	private static ImageCache findOrCreateCache(final FragmentActivity activity, ImageCacheParams cacheParams, String objKey) {
		// Search for, or create an instance of the non-UI RetainFragment
		final RetainFragment mRetainFragment = RetainFragment.findOrCreateRetainFragment(activity.getSupportFragmentManager());
		// The ImageCache object is retained.
		ImageCache imageCache = (ImageCache) mRetainFragment.getObject(objKey);

		// No existing ImageCache, create one and store it in the RetainFragment
		if (imageCache == null) {
			imageCache = new ImageCache(activity, cacheParams);
			// Storing the new cache makes later calls with the same key, including those after the
			// activity is recreated, return this same instance.
			mRetainFragment.addObject(objKey, imageCache);
		}
		return imageCache;
	}

}
