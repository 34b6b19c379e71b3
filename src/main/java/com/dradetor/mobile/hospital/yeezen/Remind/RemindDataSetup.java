/*
 * Collects a reminder in three steps (date, clinic slot with doctor, and register/remind numbers)
 * and saves it through share.remindHelper. functionButtom routes each button by its tag, and the
 * isReady flags record which steps are done, gating step 2 and the final save. Picking a date
 * filters the booking list loaded in onCreate into clinicHourLists, which the step-2 dialog then
 * offers. The chosen ClinicItem gets the step-3 numbers and the push token before it is added. On
 * save the screen returns CommandPool.reloadData so the list screen rereads its reminders.
 */
package com.dradetor.mobile.hospital.yeezen.Remind;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class RemindDataSetup extends CommonFunctionCallBackActivity { 
	private RelativeLayout base;
	private ApplicationShare share;
	/**
	 * Chosen date as year, zero-based month, day of month and weekday counted from 0 for Sunday; a
	 * year of 0 means no date has been chosen yet.
	 */
	int[] step1={0,0,0,0};
	/**
	 * Register number and remind number from the number dialog, also used as its starting values
	 * when it reopens.
	 */
	int[] step3={0,0};
	/**
	 * One flag per step (date, clinic slot, numbers). The save runs only when all three are 1, and
	 * a fresh date resets the slot flag to 0.
	 */
	int[] isReady={0,0,0};
	
	String maxDate;
	private String[] items;
	
	private ArrayList<String> doctorList;
	/**
	 * Slots for the chosen date that pass the time cutoff, in the sorted order the step-2 dialog
	 * uses for its indexes.
	 */
	private ArrayList<ClinicItem> clinicHourLists;
	private ArrayList<ClinicItem> bookingList;
	/**
	 * Only the step-2 dialog sets this; the save relies on isReady[1] to know it has been set.
	 */
	private ClinicItem nowSelectItem;
	int id=0;
	int roomNO;
	String backDocName;
	String remindString;
	final Context context = this;
	public ProgressDialog statusShower = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remindsetup); // 切換view

		share = (ApplicationShare) getApplication();
		share.setGotoNextPage(false);
		base = (RelativeLayout) this.findViewById(R.id.baseLayout);
		clinicHourLists=new ArrayList<ClinicItem>();
		// Read once here. If it is still empty when a date is picked, the user is asked to retry
		// instead of the list being filtered.
		bookingList=share.getClinicHourList.getBookingList();
		int[] functionButtomIDList={R.id.step1,R.id.step2,R.id.step3,R.id.sure,R.id.cancel};
		for(int i=0;i<functionButtomIDList.length;i++){
			ImageButton step=(ImageButton) findViewById(functionButtomIDList[i]);
			step.setOnClickListener(functionButtom);
		}
	}
	private void showInputNullAlertDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("輸入錯誤");
		builder.setMessage("各選項都不可空白，不便之處還請見諒，謝謝");
		builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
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
			keyCode = KeyEvent.KEYCODE_0;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app without in-app navigation ends the session and returns closeAndReset,
		// which makes RemindDataList finish as well.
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
	public void callBackFunctionReturn() {
		super.callBackFunctionReturn();
		share.setGotoNextPage(true);
		backToMenu();
	}

	protected void cancel(boolean isCanceled) {
		statusShower.dismiss(); // 清除進度資訊
		backToMenu();
	}
	private View.OnClickListener functionButtom=new View.OnClickListener(){
		@Override
		public void onClick(View step) {
			// Each button's tag is stored as text and parsed to an int to choose its action.
			switch (Integer.valueOf(step.getTag().toString())){
				case 0:getDate((ImageButton) step);break;
				case 1:
					if(isReady[0]==1){
						getDoctorType((ImageButton) step);
					}else{
						share.cf.showAlertDialog(context,"順序錯誤","請先選擇看診日期",0);
					}
					break;
				case 2:getNO((ImageButton) step);break;
				case 4:
					int isAllOk=0;
					for(int i=0;i<isReady.length;i++)isAllOk+=isReady[i];
					// A sum of 3 means all three flags are set; for example, {1,1,0} sums to 2 and
					// shows the empty-input alert.
					if(isAllOk==3){
						
						nowSelectItem.setRegisterNo(step3[0]);
						nowSelectItem.setRemindNo(step3[1]);
						nowSelectItem.setTokenString(share.remindHelper.getPushID());
						share.remindHelper.remindListAdd(context, nowSelectItem);
						// reloadData tells the list screen to reread the reminders and rebuild its
						// rows.
						setResult(CommandPool.reloadData);
						backToMenu();
					}else{
						showInputNullAlertDialog();
					}
					break;
				// Any tag other than 0, 1, 2 or 4 abandons the form with RESULT_OK.
				default:
					setResult(RESULT_OK);
					backToMenu();
			}
			
		}
		
	};

	protected void getDate(final ImageButton step1) {
		Calendar today = Calendar.getInstance(Locale.TAIWAN);
		Calendar now = Calendar.getInstance(Locale.TAIWAN);
		Date nowDate = new Date();
		now.setTime(nowDate);
		// The parameter step1 is the button, so the field is reached as this.step1. An earlier
		// pick reopens the picker on that date: 1 is added to the stored zero-based month before
		// parsing, and a parse failure leaves today at the current time.
		if (this.step1[0] > 0) {
			String currentDate = this.step1[0] + "-" + (this.step1[1] + 1) + "-"
					+ this.step1[2];
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				today.setTime(sdf.parse(currentDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			today.setTime(nowDate);
		}

		int year = today.get(Calendar.YEAR);
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DATE);
		// 進行日期選擇
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker datePicker, int selectedYear,
							int monthOfYear, int dayOfMonth) {
						Calendar selected = Calendar.getInstance();
						selected.set(selectedYear, monthOfYear, dayOfMonth);
						// selected carries the current time of day, so today's date passes and only
						// earlier days are rejected.
						if (now.after(selected)) {
							share.cf.showAlertDialog(context,"日期錯誤","選擇時間已過，請重新選擇", 0);
						} else {
							// 確認操作的時間是否過時
							long days = (selected.getTimeInMillis() - now.getTimeInMillis()) / 1000 / 86400; // 看現在到那天有幾天，如果>60表示請提前
							// Integer division truncates, so a date 60 days and a few hours ahead
							// counts as 60 and is accepted, while 61 days is rejected.
							if (days > 60) {
								share.cf.showAlertDialog(context,"日期錯誤","選擇提示時間過久，請重新選擇", 0);
							} else {
								int week = selected.get(Calendar.DAY_OF_WEEK);
								step1.setBackgroundResource(R.drawable.set010200);
								TextView stepText1 = (TextView) findViewById(R.id.step1Text);
								stepText1.setTextColor(android.graphics.Color.WHITE);
								stepText1.setText(String.valueOf(selectedYear) + "年"
										+ String.valueOf(monthOfYear + 1) + "月"
										+ String.valueOf(dayOfMonth) + "日"
										+ CommandPool.weekday[week]);
								RemindDataSetup.this.step1[0] = selectedYear;
								RemindDataSetup.this.step1[1] = monthOfYear;
								RemindDataSetup.this.step1[2] = dayOfMonth;
								// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the stored weekday
								// runs from 0 to 6.
								RemindDataSetup.this.step1[3] = selected.get(Calendar.DAY_OF_WEEK) - 1;
								if (RemindDataSetup.this.step1[3] < 0) {
									RemindDataSetup.this.step1[3] = 7;
								}
								// The date counts as done before slots are checked;
								// getDayClinicHour clears this flag again if the day has no open
								// slots.
								isReady[0]=1;
								
							    if(bookingList.isEmpty()){
							    	share.cf.showAlertDialog(context, "請稍候","目前尚未取得門診表，請稍候再試", 999);
							    }else{
							    	// The month is passed one-based, matching how the booking
							    	// items' month is compared in getDayClinicHour.
							    	getDayClinicHour(selectedYear,monthOfYear+1,dayOfMonth);
							    }
							}
						}
					}
				}, year, month, day);
		datePickerDialog.show();
	}

	
	private void getDayClinicHour(int year,int month,int day){
		Boolean haveClinic= false;
		int remindNow=AboutTimeClass.getRemindNowDayTime(year,month,day);
		clinicHourLists.clear();
		for(int i=0;i<bookingList.size();i++){
			ClinicItem item=bookingList.get(i);
			// The picker year equals the booking year plus 1911, so a booking year of 100 matches
			// a picked 2011.
			if((item.getYear()+1911)==year&&item.getMonth()==month&&item.getDay()==day){
				if(item.getTime()>=remindNow){
					clinicHourLists.add(item);
					haveClinic=true;
				}
			}
		}
		
		if(haveClinic){
			// Each key joins dept ID, time index and doctor name and is compared as text, so slots
			// group by department first.
			Collections.sort(clinicHourLists,new Comparator<ClinicItem>(){
				@Override
				public int compare(ClinicItem arg0, ClinicItem arg1) {
					String s[] = {String.format("%s%d%s",arg0.getDeptID(),arg0.getTime(),arg0.getDocName()),String.format("%s%d%s",arg1.getDeptID(),arg1.getTime(),arg1.getDocName())};
					return s[0].compareTo(s[1]);
				}
				
			});
			
			ImageButton step2=(ImageButton) findViewById(R.id.step2);
			step2.setBackgroundResource(R.drawable.set020100);
			TextView stepText2 = (TextView) findViewById(R.id.step2Text);
			stepText2.setTextColor(android.graphics.Color.WHITE);
			stepText2.setText("");
			// A new date discards any earlier slot choice, since nowSelectItem may belong to
			// another day.
			isReady[1]=0;		
		}else{
			// Clearing the date flag blocks step 2 until a date with open slots is picked.
			isReady[0]=0;
			share.cf.showAlertDialog(context,"門診時間錯誤","該日期已經沒有可以設定提醒的門診資訊，請重新填寫",0);
		}
	}
	protected void getDoctorType(final ImageButton step2) {
		// Labels are built in clinicHourLists order, so the index the dialog returns picks the
		// matching item.
		items =new String[clinicHourLists.size()]; 
		for(int i=0;i<clinicHourLists.size();i++){
			ClinicItem item =clinicHourLists.get(i);
			String regTime=CommandPool.timeList[item.getTime()];
			items[i]=String.format("%s %s %s 醫師",item.getDeptName(),regTime,item.getDocName());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("請選擇看診科別、時段與醫生");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				nowSelectItem=clinicHourLists.get(index);
				TextView stepText2 = (TextView) findViewById(R.id.step2Text);
				String dateTime=String.format("%s%s%s醫師",CommandPool.timeList[nowSelectItem.getTime()],nowSelectItem.getDeptName(),nowSelectItem.getDocName());
				stepText2.setText(dateTime);
				// Department names longer than four characters get the smaller text size of 16
				// instead of 18.
				if(nowSelectItem.getDeptName().length()>4){
					stepText2.setTextSize(16);
				}else{
					stepText2.setTextSize(18);
				}
				
				ImageButton step2=(ImageButton) findViewById(R.id.step2);
				step2.setBackgroundResource(R.drawable.set020200);
				isReady[1]=1;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected void getNO(final ImageButton step3) {
		SelectNoDialog.OnSelectNoDialogListener selectNoListener=new SelectNoDialog.OnSelectNoDialogListener(){
			@Override
			public void backValue(int registNO, int remindNO) {
				step3.setBackgroundResource(R.drawable.set040200);
				int[] textIDs={R.id.step3regist,R.id.step3remind};
				RemindDataSetup.this.step3[0]=registNO;
				RemindDataSetup.this.step3[1]=remindNO;
				for(int i=0;i<textIDs.length;i++){
					TextView stepText = (TextView) findViewById(textIDs[i]);
					stepText.setTextColor(android.graphics.Color.WHITE);
					stepText.setText(String.valueOf(RemindDataSetup.this.step3[i]));				
				}
				isReady[2]=1;
			}
		};
		// The dialog opens on the numbers chosen last, 0 at first; its callback stores the new
		// pair and marks step 3 done.
		SelectNoDialog selectNoDialog= new SelectNoDialog(this,selectNoListener,this.step3[0],this.step3[1]);
		selectNoDialog.show();
	}
	
	
}
