package com.dradetor.mobile.library.network;

import java.util.HashMap;

/**
 * One request for NetworkHelper: address, extra headers, form parameters and a tag that comes
 * back in the TaskReturn.
 */
public class TaskParams {
	private String urlString;
	private int tag;
	private HashMap<String, String> header = new HashMap<>();
	private HashMap<String, String> params = new HashMap<>();

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public HashMap<String, String> getHeader() {
		return header;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}
}
