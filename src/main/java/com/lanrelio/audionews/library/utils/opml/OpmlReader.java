package com.lanrelio.audionews.library.utils.opml;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads every outline of an OPML document, those nested in folders too, in document order.
 */
public class OpmlReader {

	public List<OpmlElement> readDocument(Reader reader) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		List<OpmlElement> elements = new ArrayList<OpmlElement>();
		boolean isOpml = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			if (parser.getName().equalsIgnoreCase("opml")) {
				isOpml = true;
			} else if (parser.getName().equalsIgnoreCase("outline")) {
				String text = parser.getAttributeValue(null, "text");
				if (text == null)
					text = parser.getAttributeValue(null, "title");
				elements.add(new OpmlElement(text, parser.getAttributeValue(null, "xmlUrl")));
			}
		}
		if (!isOpml)
			throw new XmlPullParserException("Not an OPML document");
		return elements;
	}
}
