package com.lanrelio.audionews.library.utils.feed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class Feed is a subclass of Item, representing a collection of FeedItems.
 */
public class Feed extends Item {

    /**
     * Namespace URIs this library handles; the empty string covers elements that have no namespace
     * at all.
     */
    public static final Set<String> NAMESPACES;
    // namespaces
    private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
    // root tags of the supported feed types
    public static final String RSS_TYPE_TAG = "rss";
    public static final String ATOM_TYPE_TAG = "feed";
    /**
     * Matched literally with its prefix, since the parser runs with namespace processing off and
     * reports names as "prefix:local".
     */
    public static final String RDF_TYPE_TAG = "rdf:RDF";
    public static final String ATOM_ENTRY_TAG = "entry";
    public static final String RSS_CHANNEL_TAG = "channel";
    // tags of fields in <rss><channel>
    public static final String RSS_LANG_TAG = "language";
    public static final String RSS_LASTBUILDDATE_TAG = "lastBuildDate";
    public static final String RSS_PUBDATE_TAG = "pubDate";
    public static final String RSS_IMAGE_TAG = "image";
    // tags of fields of in <rss><channel><item>
    public static final String RSS_ENTRY_TAG = "item";
    public static final String RSS_ENTRY_ENCLOSURE_TAG = "enclosure";
    /**
     * Prefixed names like this one are matched as raw text, so a feed that binds the same
     * namespace to another prefix will not match.
     */
    public static final String RSS_DESCRIPTION_CONTENT_TAG = "content:encoded";
    public static final String RSS_SUMMARY_TAG = "summary";
    public static final String RSS_DESCRIPTION_TAG = "description";
    public static final String RSS_SOURCE_TAG = "source";
    public static final String RSS_ID_TAG = "guid";
    // common tags that are tag same in <rss><channel><item> and <feed><entry>
    public static final String COMMON_TITLE_TAG = "title";
    public static final String COMMON_LINK_TAG = "link";
    // tags and attributes of image, media and enclosure elements
    public static final String RSS_IMAGE_URL_TAG = "url";
    public static final String RSS_MEDIA_CONTENT_TAG = "media:content";
    public static final String RSS_MEDIA_THUMBNAIL_TAG = "media:thumbnail";
    public static final String RSS_MEDIA_TEXT_TAG = "media:text";
    /**
     * The url and type attribute names are shared by media, enclosure and image elements; each
     * constant keeps its role apart so one can change without the others.
     */
    public static final String RSS_MEDIA_ATTR_URL_TAG = "url";
    public static final String RSS_MEDIA_ATTR_TYPE_TAG = "medium";
    public static final String RSS_ENCLOSURE_ATTR_URL_TAG = "url";
    public static final String RSS_ENCLOSURE_ATTR_TYPE_TAG = "type";
    // tags of fields of in <feed>
    public static final String ATOM_PUBDATE_TAG = "updated";
    public static final String ATOM_CONTENT_TAG = "content";
    public static final String ATOM_ENCODED_TAG = "encoded";
    public static final String ATOM_ID_TAG = "id";
    public static final String ATOM_LINK_ATTR_HREF_TAG = "href";
    public static final String ATOM_LINK_ATTR_REL_TAG = "rel";
    public static final String ATOM_LINK_ATTR_HREFLANG_TAG = "hreflang";
    public static final String ATOM_LINK_ATTR_TYPE_TAG = "type";
    public static final String ATOM_IMAGE_LOGO_TAG = "logo";
    public static final String ATOM_IMAGE_ICON_TAG = "icon";
    public static final String RDF_IMAGE_RESOURCE_ATTR_TAG = "rdf:resource";

    static {
        NAMESPACES = new HashSet<>(Arrays.asList("", "http://purl.org/rss/1.0/modules/content/",
                ATOM_NAMESPACE, "http://purl.org/rss/1.0/","http://purl.org/dc/elements/1.1/",
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#"));
    }

    /**
     * @param rel rel value of {@code <link>} tag
     * @return true if the rel is not null and equals "alternate" (ignoring case)
     */
    public static final boolean isRelAlternate(String rel) {
        // Case-insensitive, so "Alternate" and "ALTERNATE" also count; a null rel gives false
        // rather than throwing.
        return rel != null && rel.equalsIgnoreCase("alternate");
    }

    /**
     * Stays null until the parser calls setType; the no-argument constructor leaves it unset.
     */
    private FeedType type; // Contains the type of the feed (rss, atom or rdf)
    // Contains all the FeedItems of this Feed
    private final List<FeedItem> items = new ArrayList<>();
    // Contains the language of the feed, taken from the link hreflang attribute or the language tag
    private String lang;

    public Feed() {
    }

    protected Feed(String title, String lang, long updated, String img, String url) {
        super(title, updated, img, url);
        this.lang = lang;
    }

    // Generic methods
    public FeedType getType() {
        return type;
    }

    public List<FeedItem> getItems() {
        // Returns the live list, so callers that change it change this feed's items.
        return items;
    }

    public String getLang() {
        return lang;
    }

    public void setType(FeedType type) {
        this.type = type;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    // Stores the item in the items list
    public void addItem(final FeedItem mItem) {
        items.add(mItem);
    }

    /**
     * The enum FeedType represents the type of the Feed
     */
    public enum FeedType {
        RSS, ATOM, RDF;

        public String toString() {
            // Lowercase names used as text; RDF is the fallback, so a new constant would print
            // "rdf" until this is extended.
            return this == RSS ? "rss" : (this == ATOM ? "atom" : "rdf");
        }
    }

}
