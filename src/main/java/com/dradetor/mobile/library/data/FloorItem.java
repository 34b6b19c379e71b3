package com.dradetor.mobile.library.data;

/**
 * A floor (type 0 once listed) or one of its rooms (types 3 and 4), read from "name#message"
 * lines.
 */
public class FloorItem {
	private int type;
	private String name, message;
	private boolean show;

	public String toShowString() {
		return name + "　" + message;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
