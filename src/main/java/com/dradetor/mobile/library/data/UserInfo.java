/*
 * Keeps the user's fields in memory and copies them to and from a private preferences file, one
 * key per field under the field's own name. setContext must be called before writeToFile or
 * readFromFile, since both open the file through it.
 */
package com.dradetor.mobile.library.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user saved on the first-run page: ID, ROC birthday and an optional password. It is kept in
 * the "userInfo" preferences file.
 */
public class UserInfo {
	private Context context;
	/**
	 * These defaults match the ones readFromFile uses for a missing key, so a new object and one
	 * read from an empty file hold the same values.
	 */
	private String userID = "";
	private String password = "";
	private boolean legal;
	private boolean havePassword;
	/**
	 * -1 in a birthday part means no birthday has been saved.
	 */
	private int birthday_Year = -1, birthday_Month = -1, birthday_Day = -1;

	public void writeToFile() {
		// All seven fields go in one edit; commit writes them before it returns, and its success
		// result is not checked.
		context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("userID", userID)
				.putString("password", password)
				.putBoolean("legal", legal)
				.putBoolean("havePassword", havePassword)
				.putInt("birthday_Year", birthday_Year)
				.putInt("birthday_Month", birthday_Month)
				.putInt("birthday_Day", birthday_Day)
				.commit();
	}

	public void readFromFile() {
		SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Every field is overwritten, so values set in memory but not yet written are lost.
		userID = sp.getString("userID", "");
		password = sp.getString("password", "");
		legal = sp.getBoolean("legal", false);
		havePassword = sp.getBoolean("havePassword", false);
		birthday_Year = sp.getInt("birthday_Year", -1);
		birthday_Month = sp.getInt("birthday_Month", -1);
		birthday_Day = sp.getInt("birthday_Day", -1);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLegal(boolean legal) {
		this.legal = legal;
	}

	public boolean isHavePassword() {
		return havePassword;
	}

	public void setHavePassword(boolean havePassword) {
		this.havePassword = havePassword;
	}

	public int getBirthday_Year() {
		return birthday_Year;
	}

	public void setBirthday_Year(int birthday_Year) {
		this.birthday_Year = birthday_Year;
	}

	public int getBirthday_Month() {
		return birthday_Month;
	}

	public void setBirthday_Month(int birthday_Month) {
		this.birthday_Month = birthday_Month;
	}

	public int getBirthday_Day() {
		return birthday_Day;
	}

	public void setBirthday_Day(int birthday_Day) {
		this.birthday_Day = birthday_Day;
	}
}
