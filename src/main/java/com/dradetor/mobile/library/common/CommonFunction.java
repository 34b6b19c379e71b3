package com.dradetor.mobile.library.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dradetor.mobile.library.data.UserInfo;

/**
 * Functions shared by every screen through ApplicationShare.cf.
 */
public class CommonFunction {
	private final Context context;

	public CommonFunction(Context context) {
		this.context = context;
	}

	public void nslog(String message) {
		if (message != null) {
			Log.d("CommonFunction", message);
		}
	}

	/**
	 * Analytics is not part of this build; the key is only logged.
	 */
	public void startLog(String apiKey) {
		nslog("startLog " + apiKey);
	}

	/**
	 * Shows an alert on the main thread, whichever thread calls. After OK, code 999 sends the
	 * screen back through its callBackFunctionReturn; code 0 only closes the alert.
	 */
	public void showAlertDialog(final Context context, final String title, final String message, final int code) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setNeutralButton("確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (code == 999 && context instanceof CommonFunctionCallBack) {
									((CommonFunctionCallBack) context).callBackFunctionReturn();
								}
							}
						})
						.show();
			}
		});
	}

	public UserInfo reloadUserInfo() {
		UserInfo userInfo = new UserInfo();
		userInfo.setContext(context);
		userInfo.readFromFile();
		return userInfo;
	}
}
