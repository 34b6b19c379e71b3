package com.dradetor.mobile.library.common;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dradetor.mobile.library.SubFunction.GetClinicHourList;
import com.dradetor.mobile.library.SubFunction.GetDrugsList;
import com.dradetor.mobile.library.SubFunction.GetFloorList;
import com.dradetor.mobile.library.SubFunction.GetHealthList;
import com.dradetor.mobile.library.SubFunction.GetMemoList;
import com.dradetor.mobile.library.SubFunction.GetNewsList;
import com.dradetor.mobile.library.SubFunction.GetRegisterTable;
import com.dradetor.mobile.library.SubFunction.OnLineBookingHelper;
import com.dradetor.mobile.library.SubFunction.RemindHelper;
import com.dradetor.mobile.library.data.UserInfo;

/**
 * The application: holds the helpers that the screens share and what runs while the app is in
 * front. restart sets the register table refreshing, close and removeHandle stop it.
 * gotoNextPage tells a pausing screen that the app moves to another of its screens, not away.
 */
public class ApplicationShare extends Application {
	static final long REGISTER_REFRESH_MILLIS = 30000;

	public CommonFunction cf;
	public UserInfo newUserInfo;
	public OnLineBookingHelper onLineBookingHelper;
	public RemindHelper remindHelper;
	public GetClinicHourList getClinicHourList;
	public GetMemoList getMemoList;
	public GetRegisterTable getRegisterTable;
	public GetNewsList getNewsList;
	public GetHealthList getHealthList;
	public GetDrugsList getDrugsList;
	public GetFloorList getFloorList;

	private boolean isContinue;
	private boolean isGotoNextPage;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable refreshRegister = new Runnable() {
		@Override
		public void run() {
			if (getRegisterTable != null) {
				getRegisterTable.startToGetRegisterData();
			}
			handler.postDelayed(this, REGISTER_REFRESH_MILLIS);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		cf = new CommonFunction(this);
		newUserInfo = cf.reloadUserInfo();
		remindHelper = new RemindHelper(null, this, "RemindPlst");
	}

	/**
	 * The start page names itself here; nothing in the app reads it back, so nothing is kept.
	 */
	public void changeParent(String name, Activity activity) {
	}

	public void restart() {
		removeHandle();
		isContinue = true;
		handler.postDelayed(refreshRegister, REGISTER_REFRESH_MILLIS);
	}

	public void close() {
		isContinue = false;
		removeHandle();
	}

	public void removeHandle() {
		handler.removeCallbacks(refreshRegister);
	}

	/**
	 * True until the first-run page has been finished once.
	 */
	public boolean isFirstTime() {
		return !getSharedPreferences("common", 0).contains("privacy");
	}

	public boolean isContinue() {
		return isContinue;
	}

	public void setContinue(boolean isContinue) {
		this.isContinue = isContinue;
	}

	public boolean isGotoNextPage() {
		return isGotoNextPage;
	}

	public void setGotoNextPage(boolean isGotoNextPage) {
		this.isGotoNextPage = isGotoNextPage;
	}
}
