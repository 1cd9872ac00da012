package com.lanrelio.audionews.library.utils.feed;

import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.Xml;

import com.lanrelio.audionews.library.utils.feed.Feed.FeedType;
import com.lanrelio.library.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The FeedPullParser reads an RSS, ATOM or RDF Feed from a stream with an XmlPullParser and returns back a Feed object.
 *
 * When parsing the feed, the parser will parse the {@code <title>} of each entry, and in some occasions
 * the title will be bloated with publisher info appended after a dash, as an example see below
 *
 * Publisher Example
 * <title>Article - Publisher</title>
 *
 * The 'correctEntry' method removes the part of the title after the last "-", the dash included,
 * and strips the remaining HTML from the title and the description.
 */

public class FeedPullParser {

    private static final String LOG_TAG = "FeedPullParser";
    /*
    * Namespaces are not processed, so tags are required without a namespace.
    */
    private static final String ns = null;

    /**
     * Main method of the parser. Reads an XML file and returns back a Feed type object.

     * @param in Input stream for the parser
     * @param maxEntryPerFeed the maximum number of entries to be parsed. Will ignore the rest
     * @param minFeedUpdateDate if the feed's date is not newer than this, parsing stops early
     * @return Feed object that contains the entries of the feed and the announced publication date in a date long type
     * @throws XmlPullParserException if the parser could not parse the XML file
     * @throws IOException if reading the stream fails
     */
    public Feed parse(InputStream in, int maxEntryPerFeed, final long minFeedUpdateDate) throws XmlPullParserException, IOException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // Namespaces off keeps prefixes in tag names, which is what lets the "dc:", "media:"
            // and "content:" comparisons below match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the root start tag so readFeed can test its name; whitespace or a prolog
            // before the root is passed over.
            parser.nextTag();
            return readFeed(parser, maxEntryPerFeed, minFeedUpdateDate);
        } finally {
            // The stream is closed here on success and on any exception, so callers must not reuse
            // it.
            in.close();
        }
    }

    /**
     * Detects the type of the feed from its root tag and parses it accordingly
     *
     * @param parser XML parser
     * @param maxEntryPerFeed the maximum number of entries to be parsed. Will ignore the rest
     * @param minFeedDate if the feed's date is not newer than this, parsing stops early
     * @return the Feed parsed
     * @throws XmlPullParserException if the parser could not parse the XML file or the root tag is neither rss, feed nor rdf:RDF
     * @throws IOException if reading the stream fails
     */
    private Feed readFeed(final XmlPullParser parser, int maxEntryPerFeed, final long minFeedDate) throws XmlPullParserException, IOException {
        Feed.FeedType type = null;
        try {
            // require throws on a mismatch, so each format is tried in turn and the exception only
            // means "not this one".
            parser.require(XmlPullParser.START_TAG, ns, Feed.RSS_TYPE_TAG);
            type = FeedType.RSS;
        } catch (XmlPullParserException ex) {
            Log.d(LOG_TAG, "XML it ins't in the RSS format!");
            try {
                parser.require(XmlPullParser.START_TAG, ns, Feed.ATOM_TYPE_TAG);
                type = FeedType.ATOM;
            } catch (XmlPullParserException ex1) {
                Log.d(LOG_TAG, "XML it ins't in the ATOM format!");
                try {
                    parser.require(XmlPullParser.START_TAG, ns, Feed.RDF_TYPE_TAG);
                    type = FeedType.RDF;
                } catch (XmlPullParserException ex2) {
                    Log.d(LOG_TAG, "XML it ins't in the RDF format!");
                }
            }
        }
        // Reached only when none of the three root names matched.
        if (type == null)
            throw new XmlPullParserException("Invalid XML format! Neigher of rss or feed or rdf:RDF can be found!");
        return type == FeedType.ATOM ? readAtomFeed(parser, maxEntryPerFeed, minFeedDate) :
                type == FeedType.RSS ? readRSSFeed(parser, maxEntryPerFeed, minFeedDate) :
                        readRDFFeed(parser, maxEntryPerFeed, minFeedDate);
    }

    /**
     * Reads an ATOM Feed
     *
     * When the update date of the feed is read and it is not newer than the minimum feed date,
     * parsing is aborted since the feed still contains the same entries.
     *
     * @param parser XML parser
     * @param maxEntryPerFeed the maximum number of entries to be parsed. Will ignore the rest
     * @param minFeedDate if the feed's date is not newer than this, parsing stops early
     * @return the Feed parsed
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     * @throws IOException if reading the stream fails
     */
    private Feed readAtomFeed(final XmlPullParser parser, int maxEntryPerFeed, final long minFeedDate) throws XmlPullParserException, IOException {
        Feed feed = new Feed();
        feed.setType(FeedType.ATOM);
        // The loop ends at the first END_TAG at this level, the feed's own closing tag, because
        // every child is fully consumed by a reader or by skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equalsIgnoreCase(Feed.COMMON_TITLE_TAG))
                feed.setTitle(readText(parser));
            else if (name.equalsIgnoreCase(Feed.ATOM_IMAGE_ICON_TAG) || name.equalsIgnoreCase(Feed.ATOM_IMAGE_LOGO_TAG))
                feed.setImgURL(readText(parser));
            else if (name.equalsIgnoreCase(Feed.ATOM_ID_TAG))
                feed.setGuid(readText(parser, name));
            else if (name.equalsIgnoreCase(Feed.COMMON_LINK_TAG)) {
                Map<String, String> atomLinkParameter = readAtomLink(parser);
                // The first link sets the feed link; a later link replaces it only when rel is
                // "self".
                if (feed.getLink() == null)
                    feed.setLink(atomLinkParameter.get(Feed.ATOM_LINK_ATTR_HREF_TAG));
                else {
                    String rel = atomLinkParameter.get(Feed.ATOM_LINK_ATTR_REL_TAG);
                    if (rel != null && rel.equalsIgnoreCase("self"))
                        feed.setLink(atomLinkParameter.get(Feed.ATOM_LINK_ATTR_HREF_TAG));
                }
                // Every link overwrites the language, so the last link wins, even when it has no
                // hreflang and gives null.
                feed.setLang(atomLinkParameter.get(Feed.ATOM_LINK_ATTR_HREFLANG_TAG));
                // TODO we have type text/html and next type application/rss+xml so check type
            } else if (name.equalsIgnoreCase(Feed.ATOM_PUBDATE_TAG)) {
                feed.setPubDate(readUpdatedData(parser, name));
                // A zero date means it could not be parsed, so it never stops parsing. Stopping
                // leaves the parser mid-document and returns only the items read so far.
                if (feed.getPubDate() > 0 && feed.getPubDate() <= minFeedDate) {
                    Log.d(LOG_TAG, "Feed download will abort cause feed still valid (on date)!");
                    break;
                }
            } else if (name.equalsIgnoreCase(Feed.ATOM_ENTRY_TAG) && (maxEntryPerFeed < 0 || feed.getItems().size() < maxEntryPerFeed)) {
                final FeedItem entry = readAtomEntry(parser);
                correctEntry(entry);
                feed.addItem(entry);
            } else skip(parser);
        }

        return feed;
    }

    /**
     * Reads an ATOM Entry of a Feed
     *
     * It will parse all the information needed from the entry, which is title, description, imgURL and date.
     *
     * @param parser XML parser
     * @return the FeedItem entry of the current Feed
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     * @throws IOException if reading the stream fails
     */
    private FeedItem readAtomEntry(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, Feed.ATOM_ENTRY_TAG);

        FeedItem entry = new FeedItem();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equalsIgnoreCase(Feed.COMMON_TITLE_TAG))
                entry.setTitle(readText(parser));
            else if (name.equalsIgnoreCase(Feed.ATOM_ID_TAG))
                entry.setGuid(readText(parser, name));
            else if (name.equalsIgnoreCase(Feed.COMMON_LINK_TAG)) {
                Map<String, String> linkParams = readAtomLink(parser); // href, rel, hreflang, type
                final String href = linkParams.get(Feed.ATOM_LINK_ATTR_HREF_TAG);
                final String type = linkParams.get(Feed.ATOM_LINK_ATTR_TYPE_TAG);
                final String rel = linkParams.get(Feed.ATOM_LINK_ATTR_REL_TAG);
                // TODO Description: we have type text/html and next type application/rss+xml so check type

                if (Feed.isRelAlternate(rel) && Utils.isNewsContentType(type))
                    entry.setLink(href);
                // As a final result (absolutly necessary) if we have still no link then any link / accept if is not an RSS/Atom/Feed
                else if (entry.getLink() == null && (Utils.isNewsContentType(type) || !Utils.isFeedContentType(type)))
                    entry.setLink(href);
            } else if (name.equalsIgnoreCase(Feed.RSS_ENTRY_ENCLOSURE_TAG))
                entry.setImgURL(readRSSImageURLFromEnclosureTag(parser));
            else if (name.equalsIgnoreCase(Feed.ATOM_PUBDATE_TAG))
                entry.setPubDate(readUpdatedData(parser, name));
            else if (name.equalsIgnoreCase(Feed.ATOM_CONTENT_TAG))
                entry.setDescription(readText(parser, Feed.ATOM_CONTENT_TAG));
            else if (name.equalsIgnoreCase(Feed.ATOM_ENCODED_TAG)) {
                // The encoded body is used only when no content came first; content read later
                // still overwrites it.
                if (entry.getDescription() == null)
                    entry.setDescription(readText(parser, Feed.ATOM_ENCODED_TAG));
                else
                    skip(parser);
            } else skip(parser);
        }
        return entry;
    }

    /**
     * Reads Link info from an ATOM entry
     *
     * @param parser XML parser
     * @return Map of the link parameters
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private Map<String, String> readAtomLink(final XmlPullParser parser) throws IOException, XmlPullParserException {
        Map<String, String> linkParameters = new HashMap<>();
        String link = parser.getAttributeValue(null, Feed.ATOM_LINK_ATTR_HREF_TAG);// Link heading
        String relType = parser.getAttributeValue(null, Feed.ATOM_LINK_ATTR_REL_TAG);// The rel type
        String langType = parser.getAttributeValue(null, Feed.ATOM_LINK_ATTR_HREFLANG_TAG);// The hreflang type
        String contentType = parser.getAttributeValue(null, Feed.ATOM_LINK_ATTR_TYPE_TAG);// The content type
        linkParameters.put(Feed.ATOM_LINK_ATTR_HREF_TAG, link);
        linkParameters.put(Feed.ATOM_LINK_ATTR_REL_TAG, relType);
        linkParameters.put(Feed.ATOM_LINK_ATTR_HREFLANG_TAG, langType);
        linkParameters.put(Feed.ATOM_LINK_ATTR_TYPE_TAG, contentType);
        // TODO be done: we have type application/rss+xml and rel=self so take this
        parser.nextTag();
        return linkParameters;
    }

    /**
     * Reads an RSS Feed
     *
     * The main method of the RSS parser which will parse all the data needed from the Feed (which is a number of FeedItems).
     *
     * @param parser XML parser
     * @param maxEntryPerFeed the maximum number of entries to be parsed. Will ignore the rest
     * @param minFeedDate if the feed's date is not newer than this, parsing stops early
     * @return the Feed parsed
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     * @throws IOException if reading the stream fails
     */
    private Feed readRSSFeed(final XmlPullParser parser, int maxEntryPerFeed, final long minFeedDate) throws XmlPullParserException, IOException {
        Feed feed = new Feed();
        feed.setType(FeedType.RSS);
        // Goes into the channel section of the rss feed
        readFeed:
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equalsIgnoreCase(Feed.RSS_CHANNEL_TAG)) {
                // Channel holds the real data: the method recurses into it, and its result
                // replaces anything gathered at the rss level.
                feed = readRSSFeed(parser, maxEntryPerFeed, minFeedDate);
                break readFeed;
            } else if (name.equalsIgnoreCase(Feed.COMMON_TITLE_TAG))
                feed.setTitle(readText(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_IMAGE_TAG))
                feed.setImgURL(readRSSImageURL(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_ID_TAG))
                feed.setGuid(readText(parser, name));
            else if (name.equalsIgnoreCase(Feed.COMMON_LINK_TAG)) // "In RSS, the <link> tags refer to the parent site of the RSS channel" so one time is enough
                feed.setLink(readRSSLink(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_LANG_TAG))
                feed.setLang(readText(parser, name));
            else if (name.equalsIgnoreCase(Feed.RSS_PUBDATE_TAG)) {
                // Only the first pubDate is kept, and only while no date is set; lastBuildDate
                // below always overwrites.
                if (feed.getPubDate() <= 0)
                    feed.setPubDate(readUpdatedData(parser, name));
                else skip(parser);
            } else if (name.equalsIgnoreCase(Feed.RSS_LASTBUILDDATE_TAG)) {
                feed.setPubDate(readUpdatedData(parser, name));
                if (feed.getPubDate() > 0 && feed.getPubDate() <= minFeedDate) {
                    Log.d(LOG_TAG, "Feed download will abort cause feed still valid (on date)!");
                    break;
                }
            } else if (name.equalsIgnoreCase(Feed.RSS_ENTRY_TAG) && (maxEntryPerFeed < 0 || feed.getItems().size() < maxEntryPerFeed)) {
                FeedItem entry = readRSSEntry(parser);
                correctEntry(entry);
                feed.addItem(entry);
            } else skip(parser);
        }
        return feed;
    }

    /**
     * Reads an RSS Entry of a Feed
     *
     * It will parse all the information needed from the entry, which is title, description, imgURL and date.
     *
     * @param parser XML parser
     * @return the FeedItem entry of the current Feed
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     * @throws IOException if reading the stream fails
     */
    private FeedItem readRSSEntry(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, Feed.RSS_ENTRY_TAG);
        FeedItem entry = new FeedItem();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equalsIgnoreCase(Feed.COMMON_TITLE_TAG))
                entry.setTitle(readText(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_ID_TAG))
                entry.setGuid(readText(parser, name));
            else if (name.equalsIgnoreCase(Feed.COMMON_LINK_TAG)) {
                // The first link of an item wins; later ones are skipped.
                if (entry.getLink() == null)
                    entry.setLink(readRSSLink(parser));
                else skip(parser);
            } else if (name.equalsIgnoreCase(Feed.RSS_ENTRY_ENCLOSURE_TAG) && entry.getImgURL() == null)
                entry.setImgURL(readRSSImageURLFromEnclosureTag(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_MEDIA_CONTENT_TAG) && entry.getImgURL() == null)
                entry.setImgURL(readRSSImageURLFromMediaContentTag(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_MEDIA_THUMBNAIL_TAG))
                entry.setImgURL(readRSSImageURLFromMediaThumbnailTag(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_PUBDATE_TAG))
                entry.setPubDate(readUpdatedData(parser, name));
            else if (name.equalsIgnoreCase(Feed.RSS_DESCRIPTION_TAG))
                entry.setDescription(readText(parser, Feed.RSS_DESCRIPTION_TAG));
            else if (name.equalsIgnoreCase(Feed.RSS_DESCRIPTION_CONTENT_TAG))
                entry.setDescription(readText(parser, Feed.RSS_DESCRIPTION_CONTENT_TAG));
            else if (name.equalsIgnoreCase(Feed.RSS_MEDIA_TEXT_TAG)) {
                String mediaText = readText(parser, Feed.RSS_MEDIA_TEXT_TAG);
                // media:text replaces the description only when it is longer; an empty description
                // counts as length 0.
                if (entry.getDescription() == null ||
                        (mediaText != null && mediaText.length() > entry.getDescription().length())) {
                    entry.setDescription(mediaText);
                }
            } else if (name.equalsIgnoreCase(Feed.RSS_SUMMARY_TAG)) {
                if (entry.getDescription() == null)
                    entry.setDescription(readText(parser, Feed.RSS_SUMMARY_TAG));
                else skip(parser);
            } else
                skip(parser);
        }
        return entry;
    }

    /**
     * Mirrors readRSSFeed but also accepts "dc:" names and date variants, and rdf:resource on
     * image.
     */
    private Feed readRDFFeed(final XmlPullParser parser, int maxEntryPerFeed, final long minFeedDate) throws XmlPullParserException, IOException {
        Feed feed = new Feed();
        feed.setType(FeedType.RDF);

        // Goes into the channel section of the rss feed
        readRDFFeed:
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equalsIgnoreCase(Feed.RSS_CHANNEL_TAG)) {
                // Unlike the RSS reader, parsing goes on after the channel, because RDF items are
                // siblings of the channel and not children; items gathered earlier at this level
                // are dropped.
                feed = readRDFFeed(parser, maxEntryPerFeed, minFeedDate);
                if (feed.getPubDate() > 0 && feed.getPubDate() <= minFeedDate) {
                    Log.d(LOG_TAG, "Feed download will abort cause feed still valid (on date)!");
                    break readRDFFeed;
                }
            } else if (name.equalsIgnoreCase(Feed.COMMON_TITLE_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.COMMON_TITLE_TAG))
                feed.setTitle(readText(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_IMAGE_TAG)) {
                String checkHasResource = parser.getAttributeValue(null, Feed.RDF_IMAGE_RESOURCE_ATTR_TAG);
                // An image with an rdf:resource attribute carries its url there, so the element
                // body is skipped.
                if (checkHasResource != null) {
                    feed.setImgURL(checkHasResource);
                    skip(parser);
                } else feed.setImgURL(readRSSImageURL(parser));
            } else if (name.equalsIgnoreCase(Feed.COMMON_LINK_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.COMMON_LINK_TAG))
                feed.setLink(readRSSLink(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_LANG_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.RSS_LANG_TAG))
                feed.setLang(readText(parser, name));

            else if (name.equalsIgnoreCase(Feed.RSS_PUBDATE_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.RSS_PUBDATE_TAG) ||
                    name.equalsIgnoreCase("published") ||
                    name.equalsIgnoreCase("dc:published") ||
                    name.equalsIgnoreCase("date") ||
                    name.equalsIgnoreCase("dc:date")) {
                if (feed.getPubDate() <= 0)
                    feed.setPubDate(readUpdatedData(parser, name));
                else skip(parser);
            } else if (name.equalsIgnoreCase(Feed.RSS_LASTBUILDDATE_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.RSS_LASTBUILDDATE_TAG)) {
                feed.setPubDate(readUpdatedData(parser, name));
                if (feed.getPubDate() > 0 && feed.getPubDate() <= minFeedDate) {
                    Log.d(LOG_TAG, "Feed download will abort cause feed still valid (on date)!");
                    break;
                }
            } else if (name.equalsIgnoreCase(Feed.RSS_ENTRY_TAG) && (maxEntryPerFeed < 0 || feed.getItems().size() < maxEntryPerFeed)) {
                FeedItem entry = readRDFEntry(parser);
                correctEntry(entry);
                feed.addItem(entry);
            } else skip(parser);
        }
        return feed;
    }

    /**
     * Same as readRSSEntry but with "dc:" names; the first date tag wins and lastBuildDate always
     * overwrites.
     */
    private FeedItem readRDFEntry(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, Feed.RSS_ENTRY_TAG);
        FeedItem entry = new FeedItem();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equalsIgnoreCase(Feed.COMMON_TITLE_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.COMMON_TITLE_TAG))
                entry.setTitle(readText(parser));
            else if (name.equalsIgnoreCase(Feed.COMMON_LINK_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.COMMON_LINK_TAG))
                entry.setLink(readRSSLink(parser));
            else if (name.equalsIgnoreCase(Feed.RSS_PUBDATE_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.RSS_PUBDATE_TAG) ||
                    name.equalsIgnoreCase("published") ||
                    name.equalsIgnoreCase("dc:published") ||
                    name.equalsIgnoreCase("date") ||
                    name.equalsIgnoreCase("dc:date")) {
                if (entry.getPubDate() <= 0)
                    entry.setPubDate(readUpdatedData(parser, name));
                else skip(parser);
            } else if (name.equalsIgnoreCase(Feed.RSS_LASTBUILDDATE_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.RSS_LASTBUILDDATE_TAG))
                entry.setPubDate(readUpdatedData(parser, name));
            else if (name.equalsIgnoreCase(Feed.RSS_DESCRIPTION_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.RSS_DESCRIPTION_TAG))
                entry.setDescription(readText(parser, name));
            else if (name.equalsIgnoreCase(Feed.RSS_SUMMARY_TAG) ||
                    name.equalsIgnoreCase("dc:" + Feed.RSS_SUMMARY_TAG)) {
                if (entry.getDescription() == null)
                    entry.setDescription(readText(parser, name));
                else skip(parser);
            } else
                skip(parser);
        }
        return entry;
    }

    /**
     * Reads the url of an RSS {@code <image>} element
     *
     * Returns the text of its {@code <url>} child, or null if there is none.
     *
     * @param parser XML parser
     * @return a link which may or may not point to an image
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private String readRSSImageURL(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, Feed.RSS_IMAGE_TAG);
        String imageURL = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            // Case-sensitive here, unlike the other tag checks.
            if (parser.getName().equals(Feed.RSS_IMAGE_URL_TAG))
                imageURL = readText(parser);
            else skip(parser);
        }
        return imageURL;
    }

    /**
     * @param parser XML parser
     * @return a link which may or may not point to an image
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private String readRSSImageURLFromEnclosureTag(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, Feed.RSS_ENTRY_ENCLOSURE_TAG);
        String imageURL = parser.getAttributeValue(null, Feed.RSS_ENCLOSURE_ATTR_URL_TAG);
        String type = parser.getAttributeValue(null, Feed.RSS_ENCLOSURE_ATTR_TYPE_TAG);
        // Only enclosures whose type contains "image" give a url; a missing type gives null. skip
        // still consumes the element.
        if (!(type != null && type.contains("image"))) imageURL = null;
        skip(parser);
        return imageURL;
    }

    /**
     * @param parser XML parser
     * @return a link which may or may not point to an image
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private String readRSSImageURLFromMediaContentTag(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, Feed.RSS_MEDIA_CONTENT_TAG);
        String imageURL = parser.getAttributeValue(null, Feed.RSS_MEDIA_ATTR_URL_TAG);
        String type = parser.getAttributeValue(null, Feed.RSS_MEDIA_ATTR_TYPE_TAG);
        // Falls back to the type attribute when medium is missing, so either may mark the content
        // as an image.
        if (type == null)
            type = parser.getAttributeValue(null, Feed.RSS_ENCLOSURE_ATTR_TYPE_TAG);
        if (!(type != null && type.contains("image"))) imageURL = null;
        skip(parser);
        return imageURL;
    }

    /**
     * @param parser XML parser
     * @return a link which may or may not point to an image
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private String readRSSImageURLFromMediaThumbnailTag(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, Feed.RSS_MEDIA_THUMBNAIL_TAG);
        // The thumbnail is taken without a type check.
        String imageURL = parser.getAttributeValue(null, Feed.RSS_MEDIA_ATTR_URL_TAG);
        skip(parser);
        return imageURL;
    }

    /**
     * Reads an RSS link
     *
     * Used because that in RSS {@code <link>}contains raw info.
     *
     * @param parser XML parser
     * @return the string link
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private String readRSSLink(final XmlPullParser parser) throws IOException, XmlPullParserException {
        return readText(parser, Feed.COMMON_LINK_TAG);
    }

    /**
     * Reads a date tag of a Feed or an entry
     *
     * @param parser XML parser
     * @param name name of the tag
     * @return the long data format the feed was updated, or 0 if not found
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private long readUpdatedData(final XmlPullParser parser, final String name) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, name);
        String date = readText(parser);
        // Unparseable or empty text gives 0, which callers treat as "no date".
        Date inputDate = FeedDateUtils.parse(date);
        long inputDateLong = 0;
        if (inputDate != null)
            inputDateLong = inputDate.getTime();
        // Confirms readText ended on this tag's close; mixed content makes it throw.
        parser.require(XmlPullParser.END_TAG, ns, name);
        return inputDateLong;
    }

    /**
     * Used for getting the info from a start tag (only .getText)
     *
     * @param parser XML parser
     * @param name name of tag
     * @return String that contains the info requested
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private String readText(final XmlPullParser parser, final String name) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, name);
        String content = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, name);
        return content;
    }

    /**
     * Used to get the text content of the current tag
     *
     * @param parser XML parser
     * @return String data of the tag, or an empty string if it has none
     * @throws IOException if reading the stream fails
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     */
    private String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Only a text event directly after the start tag is read. An empty element returns "" with
        // the parser already on its end tag; a child element or CDATA/entity split returns only
        // the first text piece or "" and leaves the parser there.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips non required tags of the xml
     *
     * @param parser XML parser
     * @throws XmlPullParserException if the parser could not parse the XML file (due to the parser)
     * @throws IOException if reading the stream fails
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();
        // Counts nested tags so the whole subtree, including the matching end tag, is consumed; it
        // ends on the END_TAG.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private void correctEntry(final FeedItem entry) {
        // Title
        if (entry.getTitle() != null) {
            // Cuts at the last dash, so "A - B - Pub" becomes "A - B". A dash at index 0 is kept,
            // so "-Pub" stays as is.
            int indexOfPreDash = entry.getTitle().lastIndexOf("-");
            if (indexOfPreDash > 0)
                entry.setTitle(entry.getTitle().substring(0, indexOfPreDash).trim());
        }
        if (entry.getTitle() != null)
            entry.setTitle(Utils.htmlToText(entry.getTitle()));
        // Description - Image
        SpannableStringBuilder spannedStr = (SpannableStringBuilder) Html.fromHtml(
                entry.getDescription() != null ? entry.getDescription() : "");
        Object[] allSpans = spannedStr.getSpans(0, spannedStr.length(), Object.class);
        // Spans are scanned only when no image is set yet; the first ImageSpan supplies the image.
        if (entry.getImgURL() == null && allSpans != null) {
            for (Object span : allSpans) {
                if (span instanceof ImageSpan) {
                    if (entry.getImgURL() == null) {
                        ImageSpan imageSpan = (ImageSpan) span;
                        setItemImage(entry, imageSpan.getSource());
                    }
                }
                if (!(span instanceof SpannableString))
                    spannedStr.removeSpan(span);
            }
        }
        // Strip the remaining HTML from the description
        String strDesc = Utils.htmlToText(spannedStr.toString()).trim();
        // Always set, so a missing description becomes "" after this.
        entry.setDescription(strDesc);
    }

    // Protocol-relative image URLs get an http: scheme
    private void setItemImage(Item item, String urlString) {
        if (urlString != null)
            item.setImgURL(urlString.startsWith("//") ? "http:" + urlString : urlString);
    }
}
