/*
 * A read-only view of an article: its item fields plus read and play marks, a description and a
 * paragraph body, made Parcelable.
 */
package com.lanrelio.audionews.library.db;

import android.os.Parcelable;

import java.util.List;

public interface INewsArticle extends INewsItem, Parcelable {
	boolean isMarkedAsRead();
	boolean isMarkedAsPlay();
	String getDescription();
	boolean hasBody();
	List<String> getParagraphs();	
}
