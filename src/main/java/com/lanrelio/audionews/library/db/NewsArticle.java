/*
 * Holds an article on top of FeedItem's title, date, image and link, adding a database id, read
 * and play marks and a list of paragraphs that it owns. It is written to a Parcel by writeToParcel
 * and rebuilt by the private Parcel constructor through CREATOR, and the two must keep the same
 * field order. Equality and hashing look only at the id.
 */
package com.lanrelio.audionews.library.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanrelio.audionews.library.utils.feed.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class NewsArticle extends FeedItem implements INewsArticle {

	private final long id;
	private boolean markedAsRead;
	private boolean markedAsPlay;
	/**
	 * The list is never handed out directly: getParagraphs returns a copy, and only addParagraphs
	 * and clearParagraphs change it.
	 */
	private final List<String> paragraphs = new ArrayList<String>();

	public NewsArticle(
		long id, 
		String sArtTitle, 
		String sArtDescription,
		long   lArtPubDate,
		String sArtImportantImgURL, 
		String sArtLink, 	
		boolean markedAsRead,
		boolean markedAsPlay)
	{
		super(sArtTitle, lArtPubDate, sArtImportantImgURL, sArtLink);

		this.id = id;
		setDescription(sArtDescription);
		this.markedAsRead = markedAsRead;
		this.markedAsPlay = markedAsPlay;		
	}

	public NewsArticle(
		long id, 
		String sArtTitle,    
		String sArtDescription,
		long   lArtPubDate, 
		String sArtImportantImgURL, 
		String sArtLink, 
		List<String> listParagraphs,
		boolean markedAsRead,
		boolean markedAsPlay)
	{
		this(id, sArtTitle, sArtDescription, lArtPubDate, sArtImportantImgURL, sArtLink, 
				markedAsRead, markedAsPlay);
		// Paragraphs are appended after the main constructor has run; a null list makes addAll
		// throw a NullPointerException.
		addParagraphs(listParagraphs);
	}

	// recreating the object from a parcel
	private NewsArticle(Parcel in) {
		// Reads must follow the order writeToParcel uses (id, title, description, date, image URL,
		// link, read byte, play byte, paragraphs); changing one step misaligns every later read.
		this.id = in.readLong(); 
		setTitle(in.readString());
		setDescription(in.readString());
		setPubDate(in.readLong());
		setImgURL(in.readString());
		setLink(in.readString());
		// Any byte above zero means true; writeToParcel only ever writes 1 or 0.
		setReadMark(in.readByte() > 0);
		setPlayMark(in.readByte() > 0);
		in.readStringList(paragraphs);

	}

	@Override
	public long getId() {
		return id;
	}	
	
	@Override
	public String getURL() {
		// The article's URL is the FeedItem link, which the Parcel constructor restores with
		// setLink.
		return super.getLink(); 
	}
	
	@Override
	public boolean isMarkedAsRead() {
		return markedAsRead;
	}
	
	@Override
	public boolean isMarkedAsPlay() {
		return markedAsPlay;
	}
	
	@Override
	public boolean hasBody() {
		// The description does not count; the article has a body only after at least one paragraph
		// has been added.
		return !paragraphs.isEmpty();
	}

	@Override
	public List<String> getParagraphs() {
		//To avoid the enduser of this object modify out internal paragraphs we send a copy
		return new ArrayList<String>(paragraphs);
	}
	
	public void addParagraphs(List<String> listParagraphs) {
		paragraphs.addAll(listParagraphs);
	}
	
	public void clearParagraphs() {
		paragraphs.clear();
	}
	
	public void setReadMark(boolean isMarkedAsRead) {
		markedAsRead = isMarkedAsRead;
	}
	
	public void setPlayMark(boolean isMarkedAsPlay) {	
		markedAsPlay = isMarkedAsPlay;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.getTitle());
		dest.writeString(this.getDescription());
		dest.writeLong(this.getPubDate());
		dest.writeString(this.getImgURL());
		// Written from getURL, which returns the link, so the Parcel constructor reads it back
		// with setLink.
		dest.writeString(this.getURL());
		dest.writeByte((byte) (this.isMarkedAsRead() ? 1 : 0));
		dest.writeByte((byte) (this.isMarkedAsPlay() ? 1 : 0));
		dest.writeStringList(this.paragraphs);
	}

	/**
	 * This field is needed for Android to be able to create new objects, individually or as arrays.
	 * 
	 * Notice that this makes use of the 'NewsArticle(Parcel) constructor, so it is important that we implement this
	 * otherwise we will get run-time exceptions.
	 */
	public static final Parcelable.Creator<INewsArticle> CREATOR = 
		   new  Parcelable.Creator<INewsArticle>() {
				// The creator is typed as INewsArticle, so arrays it makes are INewsArticle
				// arrays, and each item is built by the private Parcel constructor.
				public INewsArticle createFromParcel(Parcel in) {
					return new NewsArticle(in);
				}
				public INewsArticle[] newArray(int size) {
					return new INewsArticle[size]; 
				}
			};

	@Override
	public boolean equals(Object obj) {
		boolean bEquals = false; 

		if (obj != null && obj instanceof NewsArticle) 
		{
			NewsArticle f = (NewsArticle) obj;
			// Two articles are equal when their ids match, whatever their titles, marks or
			// paragraphs; objects that are not NewsArticle are never equal.
			bEquals = this.id == f.getId();
		}

		return bEquals;
	}

	@Override
	public int hashCode() {
		int hash = 161;
		// The hash is 161 plus the id cut to an int, so id 5 gives 166; equal ids always give
		// equal hashes, as equals requires.
		hash += (int) this.id;				
		return hash; 
	}
	
	public String toString() {
		return "Id:" + id + super.toString() 
				+ "\nParagraphs:" + paragraphs.toString();
	}
}
