package com.dradetor.mobile.library.common;

/**
 * What the helpers call back on their owner. callBackFunctionReturn is the way back that an
 * alert with code 999 takes once it is confirmed.
 */
public interface CommonFunctionCallBack {
	public void callBackFunction(int requestCode);

	public void callBackFunction(int requestCode, String message);

	public void callBackFunctionReturn();
}
