package com.bravemex.flywheel.object;

import java.io.Serializable;

/**
 * A news item attached to a feed conversation or message. Serializable because it travels inside
 * them in intents.
 */
public class NewsFeed implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;
	private String imageURL;
	private String contentUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
}
