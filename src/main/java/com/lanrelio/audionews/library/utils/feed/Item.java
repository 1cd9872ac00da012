/*
 * Holds the fields shared by parsed feed entries: title, guid, image URL, link, and a publication
 * date as a long that defaults to 0. Accessors store values as given with no checks. The
 * constructors are package-private, and toString leaves out the guid.
 */
package com.lanrelio.audionews.library.utils.feed;

public abstract class Item {

	private String title;
	private String guid;
	private String imgSrc;
	private long pubDate;
	private String link;

	Item() {}
	
	Item(String title, long pubDate, String imgURL, String url) {
		this.title = title;
		this.pubDate = pubDate;
		this.imgSrc = imgURL;
		this.link = url;
	}

	public String getTitle() {
		return title;
	}

	public String getGuid() {
		return guid;
	}

	public long getPubDate() {
		return pubDate;
	}

	public String getImgURL() {
		return imgSrc;
	}

	public String getLink() {
		return this.link;
	}

    public void setGuid(String id) {
	    this.guid = id;
    }

	public void setTitle(String titre) {
		this.title = titre;
	}

	public void setPubDate(long date) {
		this.pubDate = date;
	}

    public void setImgURL(String url) {
	    this.imgSrc = url;
    }

	public void setLink(String lien) {
		this.link = lien;
	}
	
	@Override
	public String toString() {
		return "Title:"+title+",Updated:"+pubDate+",Img src:"+imgSrc+",Link:"+link;
	}	
}
