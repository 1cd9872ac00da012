/*
 * Builds a Feed from RSS, RDF or Atom XML as a SAX handler, creating one FeedItem per item or
 * entry element. startElement reacts only to elements whose namespace is in Feed.NAMESPACES: it
 * starts a fresh text buffer, raises a flag for the element, and keeps link or enclosure
 * attributes. characters appends text while a flag is up. endElement reads the buffer and uses the
 * isItem and isFeed scope flags to decide whether a value belongs to the current item or to the
 * feed. Each item kept is added to the feed and handed to the optional listener.
 */
package com.lanrelio.audionews.library.utils.feed;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Xml;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class FeedSAXParser extends DefaultHandler {

	/**
	 * Parses the whole string synchronously through Xml.parse and returns the Feed created in
	 * startDocument. A null string throws NullPointerException before parsing. Passing
	 * Integer.MAX_VALUE as the limit means the item count check in endElement passes unless more
	 * than that many items are counted.
	 */
	public static Feed parseXml(String strXml, OnItemParsedListener listener) throws SAXException {

        if(strXml == null) {
            throw new NullPointerException("strXml cannot be null");
        }
		FeedSAXParser feedXmlParser = new FeedSAXParser(listener,Integer.MAX_VALUE);
		Xml.parse(strXml, feedXmlParser);

		return feedXmlParser.getFeed();
	}

    /**
     * Called from endElement on the parsing thread, once for each item that is kept, right after
     * it is added to the feed.
     */
    public static interface OnItemParsedListener {
        void onItemParsed(FeedItem item);
    }
	/**
	 * mFeed is created in startDocument; mItem is replaced at every item or entry start tag and
	 * filled until its end tag.
	 */
	private Feed mFeed = null;
	private FeedItem mItem = null;
	/**
	 * Replaced at each recognized start tag. Because isType stays true until the root element
	 * closes, text is appended nearly everywhere in the document, so an end tag reads the text
	 * gathered since the most recent recognized start tag.
	 */
	private StringBuffer mSb;
	private boolean isType = false;
	private boolean isFeed = false;
	private boolean isItem = false;
	private boolean isTitle = false;
	private boolean isLink = false;
	private boolean isPubdate = false;
	private boolean isLang = false;
	private boolean isGuid = false;
	private boolean isDescription = false;
	private boolean isContent = false;
	private boolean isSource = false;
	/**
	 * Attributes from the latest link or enclosure start tag, read when that element closes.
	 */
	private String mHrefAttribute;
	private String mMimeAttribute;
	private String mLangAttribute;
	private int maxItems = 0;
	/**
	 * Counts item and entry start tags, including any beyond the limit.
	 */
	private int mNbrItems = 0;
    private final OnItemParsedListener listener;

	private FeedSAXParser(OnItemParsedListener listener, int maxItems) {
	    this.listener = listener;
		this.maxItems = maxItems;
	}

	Feed getFeed() {
		return this.mFeed;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		mFeed = new Feed();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Elements outside these namespaces are ignored at both start and end, along with their
		// attributes.
		if (Feed.NAMESPACES.contains(uri)) {
			mSb = new StringBuffer();
			final String value = localName.trim();

			if (value.equalsIgnoreCase("rss") || value.equalsIgnoreCase("RDF")) {
				isType = true;
			} else if (value.equalsIgnoreCase("feed")) {
				isType = true;
				isFeed = true;
			} else if (value.equalsIgnoreCase("channel")) {
				isFeed = true;
			} else if (value.equalsIgnoreCase("item") || value.equalsIgnoreCase("entry")) {
				mItem = new FeedItem();
				isItem = true;
                // Counted at the start tag, so the limit check at the end tag compares against the
                // count including this item.
                mNbrItems++;
			} else if (value.equalsIgnoreCase("title")) {
				isTitle = true;
			} else if (value.equalsIgnoreCase("link")) {
				if (attributes != null) {
					// Enclosure and alternate links (a link without rel is an alternate one) take
					// their MIME type here; other links, such as self, clear it.
					String rel = attributes.getValue("rel");
					mMimeAttribute = (rel == null || rel.equalsIgnoreCase("enclosure") || rel.equalsIgnoreCase("alternate"))
							? attributes.getValue("type") : null;
					// Marking isLang also lets characters collect text while this link is open.
					if (attributes.getValue("hreflang")!=null) {
						mLangAttribute = attributes.getValue("hreflang");
						isLang = true;
					}
					mHrefAttribute = attributes.getValue("href");
				}
				isLink = true;
			} else if (value.equalsIgnoreCase("enclosure")) {
				if (attributes != null) {
					mMimeAttribute = attributes.getValue("type");
					mHrefAttribute = attributes.getValue("url");
				}
			} else if (value.equalsIgnoreCase("language")) {
				isLang = true;
			} else if (value.equalsIgnoreCase("pubDate") || value.equalsIgnoreCase("updated") || value.equalsIgnoreCase("published") || value.equalsIgnoreCase("date")) {
				isPubdate = true;
			} else if (value.equalsIgnoreCase("guid") || value.equalsIgnoreCase("id")){
				isGuid = true;
			} else if (value.equalsIgnoreCase("description") || value.equalsIgnoreCase("summary")){
				isDescription = true;
			} else if (value.equalsIgnoreCase("encoded") || value.equalsIgnoreCase("content")) {
				isContent = true;
			} else if (value.equalsIgnoreCase("source")) {
				isSource = true;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (Feed.NAMESPACES.contains(uri)) {

			final String value = localName.trim();

			// The feed type is set only when the root element closes.
			if (value.equalsIgnoreCase("rss")) {
				mFeed.setType(Feed.FeedType.RSS);
				isType = false;
			} else if (value.equalsIgnoreCase("feed")) {
				mFeed.setType(Feed.FeedType.ATOM);
				isType = false;
				isFeed = false;
			} else if (value.equalsIgnoreCase("RDF")) {
				mFeed.setType(Feed.FeedType.RDF);
				isType = false;
			} else if (value.equalsIgnoreCase("channel")) {
				isFeed = false;
			} else if (value.equalsIgnoreCase("item") || value.equalsIgnoreCase("entry")) {
                //Limit of number of nodes
                if(mNbrItems <= maxItems) {

                    // required field
                    if (mItem.getGuid() == null) {
                        mItem.setGuid(mItem.getLink());
                    }

                    mFeed.addItem(mItem);

                    if(listener!=null) {
                        listener.onItemParsed(mItem);
                    }
                }
				isItem = false;
			} else if (value.equalsIgnoreCase("title") && !isSource) {
				if(isItem) {
					mItem.setTitle(Html.fromHtml(mSb.toString().trim()).toString());
				} else if (isFeed){
					mFeed.setTitle(Html.fromHtml(mSb.toString().trim()).toString());
				}
				isTitle = false;
			} else if (value.equalsIgnoreCase("link") && !isSource) {
				// Text content wins. Otherwise an href whose type contains "html" becomes the
				// link, and one whose type contains "image" becomes the image. For example, <link
				// type="text/html" href="u"/> with no text sets the link to "u". A link with no
				// type does neither.
				if(isItem) {
					if (mSb != null && mSb.toString().length()>0) {
						mItem.setLink(mSb.toString().trim());
					} else if (mHrefAttribute!=null && mMimeAttribute!=null && mMimeAttribute.contains("html")) {
						mItem.setLink(mHrefAttribute);
					} else if (mHrefAttribute!=null && mMimeAttribute!=null && mMimeAttribute.contains("image")) {
						setItemImage(mItem, mHrefAttribute);
					}
					mMimeAttribute = null;
					// The first hreflang found on an item link sets the feed language if the feed
					// has none yet.
					if(mFeed.getLang()==null && mLangAttribute!=null) {
						mFeed.setLang(mLangAttribute);
					}
					mLangAttribute = null;
				} else if (isFeed){
					if (mSb != null && mSb.toString().length()>0) {
						mFeed.setLink(mSb.toString().trim());
					} else {
						if (mMimeAttribute!=null && mMimeAttribute.contains("html")) {
							mFeed.setLink(mHrefAttribute);
						}
					}
				}
				mHrefAttribute = null;
				isLink = false;
			} else if (value.equalsIgnoreCase("enclosure")) {
				// Uses the same rule as links: a type such as "image/jpeg" sets the item image,
				// and an audio enclosure sets nothing.
				if(isItem) {
					if (mHrefAttribute!=null && mMimeAttribute!=null && mMimeAttribute.contains("html")) {
						mItem.setLink(mHrefAttribute);
					} else if (mHrefAttribute!=null && mMimeAttribute!=null && mMimeAttribute.contains("image")) {
						setItemImage(mItem, mHrefAttribute);
					}
				}
			} else if (value.equalsIgnoreCase("language")) {
				// Only language elements in feed scope are used; an item has no language field.
				if(isFeed) {
					mFeed.setLang(mSb.toString().trim());
				}
				isLang = false;
			} else if (value.equalsIgnoreCase("pubDate") || value.equalsIgnoreCase("updated") 
					|| value.equalsIgnoreCase("published") || value.equalsIgnoreCase("date")) {
				// A date that cannot be parsed is stored as 0.
				Date date = FeedDateUtils.parse(mSb.toString().trim());
				long lDate = 0;
				if(date!=null) {
					lDate = date.getTime();
				}
				if (isItem) {
					mItem.setPubDate(lDate);
				} else if (isFeed) {
					mFeed.setPubDate(lDate);
				}
				isPubdate = false;
			} else if ((value.equalsIgnoreCase("guid") || value.equalsIgnoreCase("id")) && !isSource) {
				if (isItem) {
					mItem.setGuid(mSb.toString().trim());
				} else if (isFeed) {
					mFeed.setGuid(mSb.toString().trim());
				}
				isGuid = false;
			} else if (value.equalsIgnoreCase("description") || value.equalsIgnoreCase("summary")){
				// Description and content both go through extractContent, so whichever of them
				// closes last sets the item description.
				if (isItem) {
					extractContent(mSb.toString().trim());
				}
				isDescription = false;
			} else if (value.equalsIgnoreCase("encoded") || value.equalsIgnoreCase("content")) {
				if (isItem) {
					extractContent(mSb.toString().trim());
				}
				isContent = false;
			} else if (value.equalsIgnoreCase("source")) {
				isSource = false;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node into several calls, so chunks are appended rather than
		// assigned.
		if (isType || isTitle || isLink || isPubdate || isGuid || isLang || isDescription || isContent) {
			mSb.append(new String(ch, start, length));
		}
	}

	/**
	 * Converts HTML into spanned text, removes the images, and stores what remains as the
	 * description followed by the platform line separator. The first image becomes the item image
	 * only if the item has none yet, for example from an enclosure. The cast relies on
	 * Html.fromHtml returning a SpannableStringBuilder.
	 */
	private void extractContent(String strContent) {

		SpannableStringBuilder spannedStr = (SpannableStringBuilder)Html.fromHtml(strContent);

		ImageSpan img = null;
		Object[] spannedObjects = spannedStr.getSpans(0, spannedStr.length(), Object.class);

		for(Object spannedObject : spannedObjects) {
			if(spannedObject instanceof ImageSpan) {
				// Removing the span's covered range deletes the placeholder character the image
				// occupies.
				spannedStr.replace(spannedStr.getSpanStart(spannedObject),spannedStr.getSpanEnd(spannedObject),"");
				if(img == null && mItem.getImgURL()==null) {
					img = (ImageSpan)spannedObject;
					setItemImage(mItem, img.getSource());
				}
			}
		}
		mItem.setDescription(spannedStr+System.getProperty("line.separator"));
	}

	private void setItemImage(Item item, String strUrl) {
		if(strUrl!=null) {
			if(strUrl.startsWith("//")) {
				strUrl = "http:" + strUrl;
			}
			item.setImgURL(strUrl);
		}
	}
}
