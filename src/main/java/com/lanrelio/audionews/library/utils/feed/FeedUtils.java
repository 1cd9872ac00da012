/*
 * Turns feed search results from two JSON APIs, and OPML outline elements, into NewsFeed records,
 * dropping every entry without a feed URL. Each JSON parser collects matching keys, compared
 * without regard to case, into a temporary Feed and then copies title, link and, for Feedly,
 * language into a NewsFeed with id -1 and a fixed topic. One more method reads a Feedly access
 * token from a JSON reply.
 */
package com.lanrelio.audionews.library.utils.feed;

import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.db.NewsFeed;
import com.lanrelio.audionews.library.utils.opml.OpmlElement;
import com.lanrelio.library.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedUtils {
	
	/**
	 * Keys of the Google Feed API search response, read as responseData.entries[] objects with
	 * title and url.
	 */
	private static final String GOOGLE_FEED_API_RESP_DATA = "responseData";
	private static final String GOOGLE_FEED_API_ENTRIES = "entries";
	private static final String GOOGLE_FEED_API_TITLE = "title";
    private static final String GOOGLE_FEED_API_URL = "url";
    /**
     * Keys of a Feedly search response, read as results[] objects.
     */
    private static final String FEEDLY_FEED_SEARCH_API_ENTRIES = "results";
	private static final String FEEDLY_FEED_API_TITLE = "title";
    private static final String FEEDLY_FEED_API_URL = "feedId";
    private static final String FEEDLY_FEED_API_LANGUAGE = "language";
	private static final String FEEDLY_FEED_API_ACCESS_TOKEN = "access_token";	
	  
    /**
     * Throws JSONException if responseData or entries is missing or not of the expected type.
     * Entries without a url are skipped, and each kept record has no language and a publication
     * date of 0.
     */
    public static List<INewsFeed> parseGoogleFeedAPISearch(String jsonContent) throws JSONException {         
          
          List<INewsFeed> feeds = new ArrayList<INewsFeed>();  
          JSONObject json = new JSONObject(jsonContent);
          JSONObject jsonData = json.getJSONObject(GOOGLE_FEED_API_RESP_DATA);
          JSONArray array = jsonData.getJSONArray(GOOGLE_FEED_API_ENTRIES);
          final int size = array.length();

          for(int i=0; i<size;i++) {        	  
                JSONObject jsonFeed = array.getJSONObject(i);

                Feed feed = new Feed();
                
                for(Iterator<String> iter = jsonFeed.keys();iter.hasNext();) {
                    String key = iter.next();
                    if(key.equalsIgnoreCase(GOOGLE_FEED_API_TITLE)) {
                    	feed.setTitle(Utils.htmlToText(jsonFeed.getString(key)));
                    } else if(key.equalsIgnoreCase(GOOGLE_FEED_API_URL)) {
                    	feed.setLink(jsonFeed.getString(key));
                    }
                }
                // Entries that lack a feed URL cannot be subscribed to, so they are not returned.
                if(feed.getLink()!=null) {
	                INewsFeed newsFeed = new NewsFeed(
	                		//Id
	                		-1,
	                		//Topic id
	                		INewsFeed.TOPIC_USER_SEARCH,
	                		//Title
		                	feed.getTitle(), 
	                		//Lang
	                		null, 
	                		//Pub date
	                		0, 
	                		//Img url
	                		null, 
	                		//Xml.url
	                		feed.getLink(), 
	                		//Is from TTS
	                		false);
	                feeds.add(newsFeed);
                }
          }
         return feeds;
    }
    
    
    public static List<NewsFeed> parseFeedlyFeedSearch(String jsonContent) throws JSONException {         
        
        List<NewsFeed> feeds = new ArrayList<NewsFeed>();  
        JSONObject json = new JSONObject(jsonContent);
        JSONArray array = json.getJSONArray(FEEDLY_FEED_SEARCH_API_ENTRIES);
        final int size = array.length();

        for(int i=0; i<size;i++) {        	  
              JSONObject jsonFeed = array.getJSONObject(i);

              Feed feed = new Feed();
              
              for(Iterator<String> iter = jsonFeed.keys();iter.hasNext();) {
                  String key = iter.next();
                  if(key.equalsIgnoreCase(FEEDLY_FEED_API_TITLE)) {
                  	feed.setTitle(Utils.htmlToText(jsonFeed.getString(key)));
                  } else if(key.equalsIgnoreCase(FEEDLY_FEED_API_URL)) {
                	String strUrl = jsonFeed.getString(key);
                  	if(strUrl.startsWith("feed/")) {
                  		strUrl = strUrl.substring("feed/".length());
                  	}
                  	feed.setLink(strUrl);
                  } else if(key.equalsIgnoreCase(FEEDLY_FEED_API_LANGUAGE)) {
                  	feed.setLang(Utils.htmlToText(jsonFeed.getString(key)));
                  }
              }
              if(feed.getLink()!=null) {
	              NewsFeed newsFeed = new NewsFeed(
	              		//Id
	              		-1,
	              		//Topic id
	              		INewsFeed.TOPIC_FEEDLY,
	              		//Title
		                feed.getTitle(), 
	              		//Lang
		                feed.getLang(), 
	              		//Pub date
	              		0, 
	              		//Img url
	              		null, 
	              		//Xml.url
	              		feed.getLink(), 
	              		//Is from TTS
	              		false);
	              feeds.add(newsFeed);
	          }
        }
       return feeds;
    }

    /**
     * Throws JSONException when access_token is absent.
     */
    public static String parseFeedlyAccessToken(String jsonContent) throws JSONException {
        JSONObject json = new JSONObject(jsonContent);
        return json.getString(FEEDLY_FEED_API_ACCESS_TOKEN);
    }  
    
    /**
     * Elements with no XML URL are skipped. Unlike the JSON parsers, this one stores -1 as the
     * publication date and uses the topic passed in.
     */
    public static List<INewsFeed> convertOpmlElemToFeed(List<OpmlElement> elems,int topic) {
    	 List<INewsFeed> feeds = new ArrayList<INewsFeed>();
         for(OpmlElement elem : elems) {
        	 if(elem.getXmlUrl()!=null) {
	             INewsFeed newsFeed = new NewsFeed(
	            		 -1, //Id
	            		 topic, //Topic id
	            		 elem.getText(), // Title
	            		 null, //No lang
	            		 -1, // Pub date
	            		 null, //No image
	            		 elem.getXmlUrl(), //XML URL
	            		 false //News feed
	            );
	            feeds.add(newsFeed);
        	 }
         }
         return feeds;
    }
}
