package com.lanrelio.audionews.library.utils;

import android.content.Context;
import android.util.Xml;

import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsFeed;
import com.lanrelio.audionews.library.utils.feed.FeedPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the Google Reader subscription list and turns each entry into a NewsFeed.
 */
class GoogleReaderHelper {
	/*** 
	 * Default URL of the Google Reader.
	 */
	private static final String _API_URL = "https://www.google.com/reader/api/0/";
	/**
	 * Google reader base URL.
	 */
	private static final String _READER_BASE_URL="http://www.google.com/reader/";
	/**
	 * URL Of the subscription listing. 
	 */
	private static final String _SUBSCRIPTION_LIST_URL = _API_URL+"subscription/list";
	/**
	 * Google Reader authentication scope.
	 */
	public static final String _AUTHSCOPE = "reader";
	/**
	 * Holds the parameter string that denoted OAuth authentication.
	 */
	public static final String _OAUTHPARAMS = "OAuth=";
	/**
	 * Holds the parameter string that denoted Google Style authentication.
	 */
	private static final String _AUTHPARAMS = "GoogleLogin auth=";
	/***
	 * Download helper.
	 */
	private final DownloadHelper dHelper;
	/**
	 * 
	 * @param ctx
	 */
	public GoogleReaderHelper(Context ctx) {
		dHelper = new DownloadHelper(ctx);
	}	
	/**
	 * Holds the XML parser for the Google Reader subscription-list file.
	 */
	private static class GoogleReaderParser {
		// Elements
		private static final String FEED_ITEM = "object";
		// Attributes
		private static final String FEED_ATTR_NAME = "name";
		
		// Sub items
		private static final String FEED_ITEM_TITLE = "title";
		private static final String FEED_ITEM_URL = "id";

		public List<NewsFeed> parse(InputStream in) throws XmlPullParserException, IOException {
			try {
				XmlPullParser parser = Xml.newPullParser();
				// Namespaces are off, so tags match by plain name such as "object" and "string".
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				parser.nextTag();
				return read(parser);
			} finally {
				in.close();
			}
		}

		private List<NewsFeed> read(XmlPullParser parser) throws XmlPullParserException, IOException {
			List<NewsFeed> feeds = new ArrayList<NewsFeed>();

			int event;
			String name;
			// Scans the whole document, so every "object" element counts as an entry, wherever it
			// sits.
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
					if (name.equalsIgnoreCase(FEED_ITEM)) {
						NewsFeed feed = readFeed(parser);
						// Entries missing either title or URL are dropped.
						if ((feed.getTitle() != null)&& (feed.getURL() != null)) {
							feeds.add(feed);
						}
					}
				}
			}
			return feeds;
		}

		private NewsFeed readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
			parser.require(XmlPullParser.START_TAG, null, FEED_ITEM);
			String title = null, url = null, name;
			// Placeholder values. Only the title and link are filled in from the XML.
			NewsFeed feed = new NewsFeed(-1,INewsFeed.TOPIC_UNKNOWN,null,null,-1,null,null,false);

			int event;
			// Stops at the first END_TAG at this level. This depends on readText or skip consuming
			// each child's closing tag.
			while ((event = parser.next()) != XmlPullParser.END_TAG) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
					if (name.equalsIgnoreCase("string")) {
						name = parser.getAttributeValue(null, FEED_ATTR_NAME);
						if ((name != null)&& (name.equalsIgnoreCase(FEED_ITEM_TITLE))) {
							title = readText(parser, "string");
							feed.setTitle(title);
						} else if ((name != null)&& (name.equalsIgnoreCase(FEED_ITEM_URL))) {
							url = readText(parser, "string");
							// Ids of the form "feed/X" become "X". replace removes every "feed/"
							// occurrence, not just a leading one. Ids without it leave the link
							// unset, so the entry is dropped in read.
							if ((url != null)&& (url.contains("feed/"))) {
								url = url.replace("feed/", "");
								feed.setLink(url);
							}
						} else {
							FeedPullParser.skip(parser);
						}
					}
					else{
						FeedPullParser.skip(parser);
					}
				}
			}
			return feed;
		}

		/**
		 * Reads the XmlPullParser in and returns only text data. 
		 * <code>skipTag</code> field specifies which tag to return the text from.
		 * @param parser The {@link XmlPullParser} object
		 * @param skipTag The tag to skip
		 * @return The tag value
		 * @throws XmlPullParserException 
		 * @throws IOException 
		 */
		private String readText(XmlPullParser parser, String skipTag) throws XmlPullParserException, IOException {
			// Requires the parser to sit on the opening tag before reading and on its matching
			// closing tag after. A mismatch throws XmlPullParserException.
			parser.require(XmlPullParser.START_TAG, null, skipTag);
			String value = readText(parser);
			parser.require(XmlPullParser.END_TAG, null, skipTag);
			return value;
		}

		/**
		 * Reads the XML for the text from the XML tag.
		 * @param parser The {@link XmlPullParser} object
		 * @return The text for the specified tag.
		 * @throws IOException 
		 * @throws XmlPullParserException 
		 */
		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			// An element with no text yields this value, not null, so it still passes the null
			// checks in read.
			String result = "";
			if (parser.next() == XmlPullParser.TEXT) {
				result = parser.getText();
				// Moves past the text onto the closing tag that the caller then requires.
				parser.nextTag();
			}
			return result;
		}
	}
	/**
	 * Gets the users subscription list for Google Reader.
	 * 
	 * @param appName - Not used
	 * @param token - Used as part of the aurthorisation key
	 *    
	 */
	public List<NewsFeed> getSubList(String appName, String token) throws IOException, XmlPullParserException {
		Map<String, String> headers = new HashMap<String, String>();
		// The header value is "GoogleLogin auth=" followed by the token.
		headers.put("Authorization", _AUTHPARAMS + token);
		InputStream is = null;
		GoogleReaderParser parser = new GoogleReaderParser();
		try {
			is = dHelper.downloadURL(_SUBSCRIPTION_LIST_URL, headers);
		    return parser.parse(is);
		} finally {
			if (is != null) {
			    is.close();
			}
		}
	}
}
