package com.dradetor.mobile.library.data;

/**
 * One row of the news or health list: title, date text and the site's key for its detail page.
 */
public class NewsItem {
	private String title, dateString, urlString, message;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getMessage() {
		return message;
	}
}
