/*
 * Holds a feed on top of Feed's name, language, date, image and link, adding a database id, a
 * topic code, a used flag and an ordered list of articles. Lookups scan that list from the start
 * and return the first match, or null or -1 if none matches. Articles can be appended, or replaced
 * in place by id, and equality and hashing look only at the id.
 */
package com.lanrelio.audionews.library.db;

import com.lanrelio.audionews.library.utils.feed.Feed;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class NewsFeed extends Feed implements INewsFeed {

	/**
	 * The second constructor stores the list it is given without copying it, so later changes by
	 * the caller or by addNewsArticle show up on both sides.
	 */
	private List<INewsArticle> listArticles = new ArrayList<INewsArticle>();
	private final long id;
	private final int topicId;
	private boolean isUsed;

	
	/**
	 * Returns true only for the TOPIC codes declared in INewsFeed; for example 20 is valid, but 11
	 * is not.
	 */
	public static boolean isValidTopic(int topicId) {
		
		boolean valid;
		
		switch (topicId) { 
			case TOPIC_HEADLINES:
		 	case TOPIC_LOCAL:
		 	case TOPIC_WORLD:
		 	case TOPIC_BUSINESS:
		 	case TOPIC_TECHNOLOGY:
		 	case TOPIC_POLITICS:
		 	case TOPIC_ENTERTAINMENT:
		 	case TOPIC_SPORTS:
		 	case TOPIC_HEALTH:
		 	case TOPIC_USER_SEARCH:
		 	case TOPIC_UNKNOWN:
		 	case TOPIC_MOST_POPULAR:
		 	case TOPIC_SOCIAL:	 		
		 	case TOPIC_FEEDLY:
		 	case TOPIC_DIGG:
		 	case TOPIC_NEWSBLUR:
		 
		 		valid = true;
		 		break;
		 	default:
		 		valid = false;
		 		break;		 
		}
		
	 	return valid;
	}
	 	
	public NewsFeed(
		long id,
		int topicId,
		String sFeedName, 
		String sFeedLang,   
		long lFeedPubDate,
		String sFeedImgURL,
		String sFeedURL, 
		boolean isUsed)
	{
		super(sFeedName, sFeedLang, lFeedPubDate, sFeedImgURL, sFeedURL);

		this.id = id;
		this.topicId = topicId;
		this.isUsed = isUsed;
	}

	public NewsFeed(
		long id,
		int topicId,
		String sFeedName, 
		String sFeedLang,  
		long lFeedPubDate, 
		String sFeedImgURL,
		String sFeedURL, 
		List<INewsArticle> listNewsArticles, 
		boolean isUsed)
	{
		this(id, topicId, sFeedName, sFeedLang, lFeedPubDate, sFeedImgURL, sFeedURL, isUsed);
		this.listArticles = listNewsArticles;
	}

	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public int getTopic() {		
		return topicId;
	}
	
	@Override
	public String getURL() {
		return super.getLink(); 
	}
	
	@Override
	public boolean isUsed() {
		return isUsed;
	}
		
	@Override
	public int getArticleCount() {
		return listArticles.size();
	}
	@Override
	public INewsArticle getArticle(int nPos) {
		// A position at or past the end of the list returns null instead of throwing.
		return nPos < listArticles.size() ? listArticles.get(nPos) : null;
	}
	
	@Override
	public INewsArticle getArticle(long id) {
		INewsArticle retNewsArt = null;
		
		// A linear scan that returns the first article with the id, or null when none has it.
		for (INewsArticle art : listArticles) {
			if (art.getId() == id) {
				retNewsArt = art;
				break;
			}
		}
		
		return retNewsArt;
	}
	
	@Override
	public int indexOf(long artId) {
		// Gives the position of the first article with the id, or -1, for example 1 for id 7 in a
		// list with ids 4, 7 and 9.
		int nRet = -1;
		
		int nLen = listArticles.size();
		for (int i = 0; i  < nLen; i++) {
			INewsArticle art = listArticles.get(i);
			if (art.getId() == artId) {
				nRet = i;
				break;
			}
		}
				
		return nRet;
	}
		
	@Override
	public INewsArticle getArticleByImgURL(String imgURL) {
		INewsArticle retNewsArt = null;
		
		for (INewsArticle art : listArticles) {
			// Articles without an image URL are skipped; a match needs compareTo to return 0, so
			// the strings must be equal.
			if (art.getImgURL() != null && art.getImgURL().compareTo(imgURL) == 0) {
				retNewsArt = art;
				break;
			}
		}
		
		return retNewsArt;
	}	
	
	@Override
	public INewsArticle getArticleByURL(String url) {
		INewsArticle retNewsArt = null;
		
		for (INewsArticle art : listArticles) {
			// Articles without a URL are skipped; only an exact string match counts.
			if (art.getURL() != null && art.getURL().compareTo(url) == 0) {
				retNewsArt = art;
				break;
			}
		}
		
		return retNewsArt;
	}	
	
	@Override
	public List<INewsArticle> getArticles() {
		// Returns a copy, so callers cannot add or remove articles through it, though the article
		// objects themselves are shared.
		return new ArrayList<INewsArticle>(listArticles);
	}

	
	@Override
	public boolean equals(Object obj) {
		boolean bEquals = false; 

		if (obj != null && obj instanceof NewsFeed) 
		{
			NewsFeed f = (NewsFeed) obj;
			// Feeds are equal when their ids match; any object that is not a NewsFeed is never
			// equal.
			bEquals = this.id == f.getId();
		}

		return bEquals;
	}

	@Override
	public int hashCode() {
		int hash = 161;
		// Uses the same scheme as NewsArticle: 161 plus the id cut to an int.
		hash += (int) this.id;		
		return hash; 
	}

	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}
	
	
	public void addNewsArticle(INewsArticle newsArticle) {
		listArticles.add(newsArticle);
	} 
	
	public void addNewsArticle(List<INewsArticle> newsArticle) {
		listArticles.addAll(newsArticle);
	}

	/**
	 * Swaps the first article with the same id in place: remove followed by add on the iterator
	 * puts the new one at the old index, so ids 4, 7 and 9 with 7 replaced keep their order.
	 * Returns false and leaves the list unchanged when no id matches.
	 */
	public boolean replaceNewsArticle(INewsArticle newsArticle) {
		boolean replaced = false;
		
		ListIterator<INewsArticle> iter = listArticles.listIterator();
		while (iter.hasNext()) {
			INewsArticle currentArt = iter.next();
			if (currentArt.getId() == newsArticle.getId()) {
				iter.remove();
				iter.add(newsArticle);
				replaced = true;
				break;
			}
		}
		
		return replaced;
	}

	public String toString() {
		// Puts the id and topic in front of the text that Feed's toString gives.
		return "Id:" + id + ",Topic:" + this.topicId + super.toString();
	}

}
