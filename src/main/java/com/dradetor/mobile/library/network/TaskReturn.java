package com.dradetor.mobile.library.network;

/**
 * The answer to a TaskParams: status, body (or, for a 302, its Location), the Set-Cookie value
 * and the request's tag.
 */
public class TaskReturn {
	private final int responseCode;
	private final String responseMessage;
	private final String cookieString;
	private final int tag;

	public TaskReturn(int responseCode, String responseMessage, String cookieString, int tag) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.cookieString = cookieString;
		this.tag = tag;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getCookieString() {
		return cookieString;
	}

	public int getTag() {
		return tag;
	}
}
