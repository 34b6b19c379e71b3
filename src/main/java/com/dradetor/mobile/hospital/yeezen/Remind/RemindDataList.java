/*
 * Shows every saved clinic reminder as a list row, plus one trailing row that holds two add
 * buttons, and lets the user remove a reminder after confirming. The adapter reads each row's
 * content straight from share.remindHelper.getAllremind(), so addNewItem rebuilds the adapter
 * whenever the count changes, for example after the setup screen returns CommandPool.reloadData.
 * The shared gotoNextPage flag must be set to true before any in-app navigation or finish.
 * Otherwise onPause closes the shared state and onUserLeaveHint ends the screen with
 * closeAndReset.
 */
package com.dradetor.mobile.hospital.yeezen.Remind;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;

public class RemindDataList extends CommonFunctionCallBackActivity {

	private ListView base;
	private ApplicationShare share;
	/**
	 * Progress dialog of a running removal. It stays null until cancalRemindItem first runs, which
	 * is why addNewItem checks it before dismissing.
	 */
	public ProgressDialog statusShower = null;
	private int totalItmeCount;
	/**
	 * Row tapped last, read later by the confirm dialog's handler; it is -1 until a row is tapped.
	 */
	private int nowSelectIndex;
	
	final Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonview); // 切換view

		share = (ApplicationShare) getApplication();
		// false means leaving now is not an in-app move, so onPause will close the shared state
		// unless a later step sets it to true.
		share.setGotoNextPage(false);

		base = (ListView) this.findViewById(R.id.base);
		ArrayList<ClinicItem> list = share.remindHelper.getAllremind();
		totalItmeCount = list.size();
		nowSelectIndex = -1;
		base = (ListView) this.findViewById(R.id.base);
		base.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The index is kept in a field because the dialog's confirm button looks the item
				// up again only when it is pressed.
				nowSelectIndex = position;
				ClinicItem item = share.remindHelper.getAllremind().get(position);
				String message = String
						.format("確定要取消 %d月%d日 %s%s醫師 的門診預約掛號?\n請注意，本功能僅為取消提醒，並不會取消門診，若是要取消門診掛號，請至\"查詢掛號\"功能取消。",
								item.getMonth(), item.getDay(), item.getDeptName(),
								item.getDocName());
				ShowCancelConfirmDialog("取消提醒", message);
			}
		});
		addNewItem();
	}

	@Override
	protected void onResume() {
		share.cf.nslog("on resume");
		super.onResume();
		if (!share.isContinue())
			share.restart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		share.cf.nslog("pause");
		if (share.isGotoNextPage() == false) {
			share.close();
		}
	}

	public void returnToMenu(View view) {
		backToMenu();
	}

	private void backToMenu() {
		share.setGotoNextPage(true);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			share.setGotoNextPage(true);
			backToMenu();
			// Remapping the key keeps the superclass from running its default back handling after
			// this screen has already called finish.
			keyCode = KeyEvent.KEYCODE_0;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving by the home screen or another app, rather than by in-app navigation, stops the
		// shared session and reports closeAndReset to the caller.
		if (share.isGotoNextPage() == true) {
			return;
		} else {
			share.setContinue(false);
			share.removeHandle();
			setResult(CommandPool.closeAndReset);
			finish();
			share.cf.nslog("onUserLeaveHint");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen that ended with closeAndReset makes this screen finish as well.
		if (resultCode == CommandPool.closeAndReset) {
			share.setGotoNextPage(true);
			finish();
		}
		// RemindDataSetup sends this after adding a reminder; the store is reread and the adapter
		// rebuilt so the new row and the shifted add row appear.
		if (resultCode == CommandPool.reloadData) {
			share.remindHelper.remindListReader();
			ArrayList<ClinicItem> list = share.remindHelper.getAllremind();
			totalItmeCount = list.size();
			addNewItem();
		}
	}

	@Override
	public void callBackFunctionReturn() {
		super.callBackFunctionReturn();
		share.setGotoNextPage(true);
		backToMenu();
	}

	/**
	 * Runs when the user cancels the removal progress dialog, which has been assigned to
	 * statusShower by then.
	 */
	protected void cancel(boolean isCanceled) {
		statusShower.dismiss(); // 清除進度資訊
		backToMenu();
	}

	public void addNewItem() {
		if (statusShower != null && statusShower.isShowing())
			statusShower.dismiss(); // 清除進度資訊

		ArrayList<ClinicItem> list = share.remindHelper.getAllremind();
		totalItmeCount = list.size();
		// The array only sizes the adapter, and its entries stay null because getView reads each
		// row from the reminder store. The one extra slot holds the add buttons; for example, 3
		// reminders give 4 rows, with index 3 as the add row.
		String[] rows = new String[totalItmeCount + 1]; // 多一項
		MyCustomAdapter adapter = new MyCustomAdapter(this,
				R.layout.registerlistitem, rows);
		base.setAdapter(adapter);
	}

	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, so each row
			// starts with the layout's default visibility.
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.reminditem, parent, false);

			// The index equal to the reminder count is the extra row added in addNewItem.
			if (position == totalItmeCount) {
				LinearLayout l = (LinearLayout) row.findViewById(R.id.memoArea);
				l.setVisibility(LinearLayout.GONE);

				ImageButton b = (ImageButton) row.findViewById(R.id.addNewRemind);
				((View) b.getParent()).setVisibility(View.VISIBLE);

				b = (ImageButton) row.findViewById(R.id.addNewRemindFromBooking);
				((View) b.getParent()).setVisibility(View.VISIBLE);
			} else {
				ClinicItem item = share.remindHelper.getAllremind().get(position);
				TextView index = (TextView) row.findViewById(R.id.remindIndex);
				index.setText(String.format("%s 提醒 %d", CommandPool.UnitName[0],
						position + 1));

				TextView remindDate = (TextView) row.findViewById(R.id.dateString);
				int year = item.getYear();
				// Years below 1000 get 1911 added so they print as four digits; a stored 100
				// prints as 2011.
				if (year < 1000)
					year += 1911;

				remindDate.setText(String.format("%d年%d月%d日 %s", year,
						item.getMonth(), item.getDay(), item.getWeekDayName()));

				TextView remindTime = (TextView) row.findViewById(R.id.timeString);
				// getTime() is an index into CommandPool.timeList, not a clock value.
				remindTime.setText(CommandPool.timeList[item.getTime()]);

				TextView deptName = (TextView) row.findViewById(R.id.deptName);
				deptName.setText(item.getDeptName());

				TextView docName = (TextView) row.findViewById(R.id.docName);
				docName.setText(String.format("%s 醫師", item.getDocName()));

				TextView registerNo = (TextView) row.findViewById(R.id.registerNo);
				registerNo.setText(String.format("看診號碼: %d", item.getRegisterNo()));

				TextView remindNo = (TextView) row.findViewById(R.id.remindNo);
				remindNo.setText(String.format("提醒號: %d", item.getRemindNo()));
			}
			return row;
		}

	}

	public void addNerRemindItem(View view) {
		// Set before starting the child so this screen's onPause does not close the shared state.
		// onActivityResult checks only the result code, not this request code.
		share.setGotoNextPage(true);
		Intent intent = new Intent();
		intent.setClass(this, RemindDataSetup.class);
		this.startActivityForResult(intent, CommandPool.HospitalRegisterRemindListActivityID);
	}

	public void getListFromBooking(View view) {
		share.setGotoNextPage(true);
		Intent intent = new Intent();
		intent.setClass(RemindDataList.this, OnLineBookingReaderDataInput.class);
		intent.putExtra("type", "123");
		RemindDataList.this.startActivityForResult(intent, 0);
	}
	
	private void ShowCancelConfirmDialog(String title, String message) { // 顯示alert欄位
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// Reads nowSelectIndex at press time instead of capturing the item, so it removes the row
		// tapped last.
		DialogInterface.OnClickListener mOKListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ClinicItem item = share.remindHelper.getAllremind().get(nowSelectIndex);
				cancalRemindItem(item);
			}
		};
		// The positive button carries the dismiss label and does nothing; the neutral button is
		// the one that removes the reminder.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setNeutralButton("確定", mOKListener);
		builder.show();
	}
	
	private void cancalRemindItem(ClinicItem item) {
		// The dialog is indeterminate and cancelable; cancelling it runs cancel(true), which
		// dismisses it and returns to the menu, while this activity is handed to remindListRemove
		// as its context.
		statusShower = ProgressDialog.show(this, "刪除提醒",
				"刪除提醒作業進行中，請稍候", true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true); // 取消紀錄資訊
					}
				});
		share.remindHelper.remindListRemove(this, item);
	}
}
