/*
 * A read-only view of a feed: its topic, language and used flag, with lookups of its articles by
 * position, id, image URL or URL.
 */
package com.lanrelio.audionews.library.db;

import java.util.List;

public interface INewsFeed extends INewsItem {

	/**
	 * NewsFeed.isValidTopic accepts exactly these topic codes, so any new code must also be added
	 * to its switch.
	 */
	int TOPIC_HEADLINES = 0;
	int TOPIC_LOCAL = 1;
	int TOPIC_WORLD = 2;
	int TOPIC_BUSINESS = 3;
	int TOPIC_TECHNOLOGY = 4;
	int TOPIC_POLITICS = 5;
	int TOPIC_ENTERTAINMENT = 6;
	int TOPIC_SPORTS = 7;
	int TOPIC_HEALTH = 8;
	int TOPIC_USER_SEARCH = 9;
	int TOPIC_UNKNOWN = 10;
	
	int TOPIC_MOST_POPULAR = 20;
		
	int TOPIC_SOCIAL = 21;

	int TOPIC_FEEDLY = 101;
	int TOPIC_DIGG = 102;
	int TOPIC_NEWSBLUR = 103;
	
	int getTopic();	
	String getLang();	
	boolean isUsed();
	
	int getArticleCount();
	INewsArticle getArticle(int position);
	INewsArticle getArticle(long id);
	int indexOf(long id);
	INewsArticle getArticleByImgURL(String imgUrl);
	INewsArticle getArticleByURL(String url);
	List<INewsArticle> getArticles();
}
