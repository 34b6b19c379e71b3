package com.dradetor.mobile.library.common;

import android.app.Activity;

/**
 * Base of the screens: the helpers report to it by number, and the screens override what they
 * handle.
 */
public class CommonFunctionCallBackActivity extends Activity implements CommonFunctionCallBack {
	@Override
	public void callBackFunction(int requestCode) {
	}

	@Override
	public void callBackFunction(int requestCode, String message) {
	}

	@Override
	public void callBackFunctionReturn() {
	}
}
