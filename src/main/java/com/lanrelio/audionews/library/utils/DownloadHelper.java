/*
 * Extends the shared library's download helper and sets it up with cache size and connect and read
 * timeouts taken from AppPreferences. Each image download override checks the image-download
 * preference on every call. When that preference is off, the override logs and returns null
 * without calling the parent.
 */
package com.lanrelio.audionews.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanrelio.audionews.library.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class DownloadHelper extends com.lanrelio.library.utils.DownloadHelper  {
	/***
	 * Log tag.
	 */
	private static final String LOG_TAG="DownloadHelper";
	/***
	 * Application preferences.
	 */
	private final AppPreferences appPrefs;
	/**
	 * @param ctx
	 */
	public DownloadHelper(Context ctx) {
		// Creates preferences from the same context, so both constructors end in the same setup.
		this(ctx, new AppPreferences(ctx));		
	}
	/**
	 * @param ctx
	 * @param appPrefs
	 */
	public DownloadHelper(Context ctx, AppPreferences appPrefs){
		// Cache size and timeouts are read only once here. The image-download switch, by contrast,
		// is checked again on each download call.
		super(ctx, appPrefs.getHttpCacheSize(), appPrefs.getHttpConnectTimeout(), appPrefs.getHttpReadTimeout());
		this.appPrefs = appPrefs;
	}	
	/* (non-Javadoc)
	 * @see com.lanrelio.library.utils.DownloadHelper#downloadBitmap(java.lang.String, java.util.Map)
	 */
	@Override
	public Bitmap downloadBitmap(String strUrl, Map<String,String> headers) throws IllegalStateException, IOException {
		Bitmap bitmap;
		// A disabled preference gives null instead of an exception, so callers must treat null as
		// "not downloaded".
		if(!this.appPrefs.isToDownloadImages()){
			bitmap = null;
			Log.d(LOG_TAG,"DownloadHelper do not have permission to download.");
		}
		else{
			bitmap = super.downloadBitmap(strUrl, headers);
		}
		return bitmap;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrelio.library.utils.DownloadHelper#downloadBitmap(java.lang.String, java.io.File, java.util.Map)
	 */
	@Override
	public File downloadBitmap(String strUrl, File file, Map<String,String> headers) throws IllegalStateException, IOException{
		File bitmap;
		if(!this.appPrefs.isToDownloadImages()){
			bitmap = null;
			Log.d(LOG_TAG,"DownloadHelper do not have permission to download.");
		}
		else{
			bitmap = super.downloadBitmap(strUrl, file, headers);
		}
		return bitmap;
	}
	
	/**
	 * The same preference gate applies to the raw image stream; the parent is never contacted when
	 * downloads are off.
	 */
	@Override
	public InputStream downloadImage(String strUrl, Map<String,String> headers) throws IllegalStateException, IOException {
		InputStream bitmap;
		if(!this.appPrefs.isToDownloadImages()){
			bitmap = null;
			Log.d(LOG_TAG,"DownloadHelper do not have permission to download.");
		}
		else{
			bitmap = super.downloadImage(strUrl, headers);
		}
		return bitmap;
			
	}
}
