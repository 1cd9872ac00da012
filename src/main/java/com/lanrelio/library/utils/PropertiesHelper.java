package com.lanrelio.library.utils;

import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesHelper {

	private static final String LOG_TAG = "PropertiesHelper";

	private static final Map<SoftReference<String>, SoftReference<String>> mapCache = new HashMap<SoftReference<String>, SoftReference<String>>();

	/**
	 * Get a property in int format. If a property could not be found the default value is returned.
	 *
	 * @param resources the resources
	 * @param rawResId the properties file resource id
	 * @param strProperty the property name
	 * @param defaultVal the default value
	 * @return the property value in int format
	 */
	public static int getIntProperty(Resources resources, int rawResId, String strProperty, int defaultVal) {
		// The default is passed in as a string so that a missing key or an unreadable file yields
		// it. A value that does not parse as an int also falls back to defaultVal, e.g. "12a"
		// gives defaultVal.
		String strVal = getStringProperty(resources, rawResId, strProperty, String.valueOf(defaultVal));
		if (Utils.isParsableToInt(strVal)) {
			return Integer.parseInt(strVal);
		}
		return defaultVal;
	}

	private static String getStringProperty(Resources resources, int rawResId, String strProperty, String defaultVal) {
		String strVal;
		// The cache is keyed by property name alone, not by rawResId. A hit whose soft referent
		// has been cleared falls through to reading the file.
		SoftReference<String> ref = mapCache.get(strProperty);
		if (ref != null) {
			strVal = ref.get();
			if (strVal != null) {
				return strVal;
			}
		}

		return getStringPropertyFromPropFile(resources, rawResId, strProperty, defaultVal);
	}

	/**
	 * Any failure while opening or parsing is logged and swallowed, so callers always get a value:
	 * the default on error or on a missing key.
	 */
	private static String getStringPropertyFromPropFile(Resources resources, int rawResId, String strProperty, String defaultVal) {
		String strVal = defaultVal;
		try {
			Properties properties = getProperties(resources, rawResId);
			strVal = properties.getProperty(strProperty, defaultVal);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Cannot Read Property (key=" + strProperty + ").", e);
		}
		return strVal;
	}

	/**
	 * The raw resource is opened and parsed again on every call.
	 */
	private static Properties getProperties(Resources resources, int rawResId) throws IOException {
		InputStream inputStream = resources.openRawResource(rawResId);
		try {
			Properties properties = new Properties();
			properties.load(inputStream);
			return properties;
		} finally {
			inputStream.close();
		}
	}
}
