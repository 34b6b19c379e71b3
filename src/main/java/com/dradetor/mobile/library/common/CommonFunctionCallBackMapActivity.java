package com.dradetor.mobile.library.common;

import androidx.fragment.app.FragmentActivity;

/**
 * The same base for the map screen, which needs a fragment manager for its map fragment.
 */
public class CommonFunctionCallBackMapActivity extends FragmentActivity implements CommonFunctionCallBack {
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
