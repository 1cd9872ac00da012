package com.lanrelio.audionews.library.utils.feed;

/**
 * An entry of a feed: the item fields plus its description.
 */
public class FeedItem extends Item {

	private String description;

	public FeedItem() {}

	public FeedItem(String title, long pubDate, String imgURL, String url) {
		super(title, pubDate, imgURL, url);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return super.toString() + ",Description:" + description;
	}
}
