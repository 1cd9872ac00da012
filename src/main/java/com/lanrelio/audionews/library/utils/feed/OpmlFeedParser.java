/*
 * Reads an OPML document through OpmlReader.readDocument and converts its elements into feeds
 * under the given topic with FeedUtils.convertOpmlElemToFeed. OpmlReaderTask closes the reader
 * once this returns.
 */
package com.lanrelio.audionews.library.utils.feed;

import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.utils.opml.OpmlElement;
import com.lanrelio.audionews.library.utils.opml.OpmlReader;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class OpmlFeedParser extends OpmlReader {
	
	public List<INewsFeed> readFeeds(Reader reader, int topic) throws XmlPullParserException, IOException {
		List<OpmlElement> list = readDocument(reader);
		return FeedUtils.convertOpmlElemToFeed(list,topic);
	}
}
