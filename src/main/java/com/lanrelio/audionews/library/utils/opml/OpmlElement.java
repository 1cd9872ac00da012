package com.lanrelio.audionews.library.utils.opml;

/**
 * One outline of an OPML document; folders have no xmlUrl.
 */
public class OpmlElement {

	private final String text;
	private final String xmlUrl;

	public OpmlElement(String text, String xmlUrl) {
		this.text = text;
		this.xmlUrl = xmlUrl;
	}

	public String getText() {
		return text;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}
}
