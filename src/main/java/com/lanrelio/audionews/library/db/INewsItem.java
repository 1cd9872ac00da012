/*
 * The fields that feeds and articles share: id, title, image URL, publication date and URL.
 */
package com.lanrelio.audionews.library.db;

public interface INewsItem {
	
	
	long getId();
	String getTitle();
	
	
	String getImgURL();
	long getPubDate();
	String getURL();
}
