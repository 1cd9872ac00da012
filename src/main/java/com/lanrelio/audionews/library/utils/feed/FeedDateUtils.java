package com.lanrelio.audionews.library.utils.feed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates of feeds: RFC 822 (RSS) and ISO 8601 / RFC 3339 (Atom, Dublin Core).
 */
public class FeedDateUtils {

	private static final String[] RFC822_FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
			"EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
			"EEE, d MMM yy HH:mm:ss Z", "EEE, d MMM yy HH:mm:ss z" };

	private static final String[] ISO8601_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * @return the date, or null when the text is empty or in none of the known formats. A date
	 * without a zone is taken as UTC.
	 */
	public static Date parse(String strDate) {
		if (strDate == null)
			return null;
		String text = strDate.trim();
		if (text.isEmpty())
			return null;
		boolean iso = Character.isDigit(text.charAt(0)) && text.indexOf('-') == 4;
		if (iso) {
			// Zone "Z" and fractions longer than milliseconds are brought to the pattern's form.
			text = text.replaceFirst("[zZ]$", "+00:00").replaceFirst("(\\.\\d{3})\\d+", "$1");
		}
		for (String format : iso ? ISO8601_FORMATS : RFC822_FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			parser.setLenient(false);
			try {
				return parser.parse(text);
			} catch (ParseException e) {
				// next format
			}
		}
		return null;
	}
}
