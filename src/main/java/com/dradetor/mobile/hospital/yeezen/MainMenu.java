/*
 * Runs the app's menu screen and opens each function screen from a button press. onCreate builds
 * the shared helpers in ApplicationShare only while they are null, so they load once per process
 * and later menus reuse them. Three screens need a department, which openFunction asks the user to
 * pick first. open sets the share's gotoNextPage flag, which onPause reads to decide whether the
 * register refresh stops. onResume clears that flag and restarts the refresh if it was stopped.
 */
package com.dradetor.mobile.hospital.yeezen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingSetup;
import com.dradetor.mobile.hospital.yeezen.Remind.RemindDataList;
import com.dradetor.mobile.hospital.yeezen.function.Bus;
import com.dradetor.mobile.hospital.yeezen.function.Covid19;
import com.dradetor.mobile.hospital.yeezen.function.DrugsList;
import com.dradetor.mobile.hospital.yeezen.function.FansClub;
import com.dradetor.mobile.hospital.yeezen.function.FloorList;
import com.dradetor.mobile.hospital.yeezen.function.HealthList;
import com.dradetor.mobile.hospital.yeezen.function.Map;
import com.dradetor.mobile.hospital.yeezen.function.MedicalGuide;
import com.dradetor.mobile.hospital.yeezen.function.NewsList;
import com.dradetor.mobile.hospital.yeezen.function.OnLineClinicHourList;
import com.dradetor.mobile.hospital.yeezen.function.Team;
import com.dradetor.mobile.hospital.yeezen.function.info;
import com.dradetor.mobile.hospital.yeezen.live.Register;
import com.dradetor.mobile.library.SubFunction.GetClinicHourList;
import com.dradetor.mobile.library.SubFunction.GetMemoList;
import com.dradetor.mobile.library.SubFunction.GetRegisterTable;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.List;

/**
 * The main menu: one button per screen. It sets going what the screens read from share (memo and
 * team list, clinic table, register table). A screen that takes a department gets the one picked
 * from that screen's own data in the "type" extra.
 */
public class MainMenu extends CommonFunctionCallBackActivity {
	/**
	 * The order is the contract with the layout: a button tagged "2" opens OnLineClinicHourList,
	 * so reordering this array changes what every button opens.
	 */
	private static final Class<?>[] SCREENS = {
			NewsList.class, HealthList.class, OnLineClinicHourList.class, OnLineBookingSetup.class,
			OnLineBookingReaderDataInput.class, RemindDataList.class, Register.class, Team.class,
			DrugsList.class, FloorList.class, Map.class, Bus.class, MedicalGuide.class,
			FansClub.class, Covid19.class, info.class};
	private ApplicationShare share;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu);
		share = (ApplicationShare) getApplication();
		share.setGotoNextPage(false);
		if (share.getMemoList == null) {
			share.getMemoList = new GetMemoList(this);
			share.getMemoList.readMemoAndTeam();
			share.getMemoList.startToGetTeamList(true);
		}
		if (share.getClinicHourList == null) {
			share.getClinicHourList = new GetClinicHourList(this);
		}
		if (share.getRegisterTable == null) {
			// Built after the memo list because it takes the memo list's doctors; on a later
			// onCreate the memo list already exists from the first one.
			share.getRegisterTable = new GetRegisterTable(this, share.getMemoList.getDocList());
			share.getRegisterTable.startToGetRegisterData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		share.setGotoNextPage(false);
		// Passes this activity to the register table on every return to the menu, not only when
		// the table was built in onCreate.
		share.getRegisterTable.changeParent(this);
		// close leaves isContinue false, so coming back after leaving the app starts the refresh
		// again; coming back from one of the app's own screens, which never closed it, does not.
		if (!share.isContinue()) {
			share.restart();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!share.isGotoNextPage()) {
			share.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1002: the user left the app from a screen, so the menu closes too.
		if (resultCode == CommandPool.closeAndReset) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves the app from the menu, so the refresh stops here before the default
			// handling finishes the activity.
			share.close();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The buttons' tags are indexes into SCREENS.
	 */
	public void openFunction(View view) {
		final Class<?> screen = SCREENS[Integer.parseInt(view.getTag().toString())];
		List<String> departments = null;
		if (screen == OnLineClinicHourList.class) {
			departments = share.getClinicHourList.getDeptList();
		} else if (screen == Register.class) {
			// The register screen gets a list only once the table has read its data from the
			// internet; before that the list counts as not loaded.
			departments = share.getRegisterTable.isGetInternetData() ? share.getRegisterTable.getDeptList() : null;
		} else if (screen == Team.class) {
			departments = share.getMemoList.getDeptList();
		} else {
			open(screen, null);
			return;
		}
		// Nothing opens while a list is missing or empty; the alert uses code 0, so OK only closes
		// it.
		if (departments == null || departments.isEmpty()) {
			share.cf.showAlertDialog(this, "請稍候", "資料載入中，請稍候再試", 0);
			return;
		}
		final String[] items = departments.toArray(new String[0]);
		new AlertDialog.Builder(this)
				.setTitle("請選擇科別")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						open(screen, items[which]);
					}
				})
				.show();
	}

	private void open(Class<?> screen, String department) {
		// Set before the new screen starts, so that this menu's onPause, which follows, does not
		// stop the refresh.
		share.setGotoNextPage(true);
		Intent intent = new Intent(this, screen);
		if (department != null) {
			intent.putExtra(CommandPool.departSelectType, department);
		}
		startActivityForResult(intent, 0);
	}
}
