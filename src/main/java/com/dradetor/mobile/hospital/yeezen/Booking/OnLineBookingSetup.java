/*
 * Drives a two-step online booking screen: the user picks a visit date, then a department, time
 * slot and doctor for that date, and confirms to request a booking. onCreate loads the saved
 * clinic timetable from shared preferences into a map keyed by day index, getDate validates the
 * chosen date and filters that day's bookable entries into clinicHourLists, and getDoctorType
 * offers those entries in a list dialog. Confirming calls the shared OnLineBookingHelper, whose
 * result arrives in callBackFunction and, on success, opens OnLineBookingSetupDataInput for a
 * result. The isReady flags tie the steps together, and the shared gotoNextPage flag tells the
 * lifecycle handlers whether leaving the screen should close the shared application state.
 */
package com.dradetor.mobile.hospital.yeezen.Booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.SubFunction.OnLineBookingHelper;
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
import java.util.HashMap;
import java.util.Locale;

public class OnLineBookingSetup  extends CommonFunctionCallBackActivity{
    /**
     * Last accepted date as year, zero-based month, day of month, and Calendar.DAY_OF_WEEK minus
     * one; a year above zero means a date was already chosen and is used to preset the picker.
     */
    int[] step1 = {0,0,0,0};
    /**
     * Step flags: index 0 is set once a valid date with clinics is chosen, index 1 once a clinic
     * entry is picked; confirming needs both, so their sum must be 2.
     */
    int[] isReady={0,0};
    private ClinicItem nowSelectItem;
    private int nowType;
    private ArrayList<ClinicItem> clinicHourLists;
    private String[] items;
    private ArrayList<String> doctorList;
    /**
     * Clinic entries from the stored timetable, grouped under the string form of each item's day
     * index.
     */
    private HashMap<String, ArrayList<ClinicItem>> nowShowClinicList;                                //目前顯示的陣列
    private String maxDate;
    private ApplicationShare share;
    final Context context = this;
    /**
     * Progress dialog shared by the initial load and the booking request; its dismissal is checked
     * again in reloadTimetable and callBackFunction.
     */
    public ProgressDialog statusShower=null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onlinebookingsetup);
        share=(ApplicationShare)getApplication();
        // Cleared on entry so that onPause closes the shared state unless a later step sets it to
        // true.
        share.setGotoNextPage(false);
        clinicHourLists=new ArrayList<>();
        nowShowClinicList=new HashMap<>();
        // Cancelable; cancelling it abandons the screen and returns to the menu.
        statusShower=ProgressDialog.show(this, "線上掛號", "等待最新可掛號時刻表", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        // All five buttons share one listener, which picks the action from each view's tag rather
        // than from its ID.
        int[] functionButtomIDList={R.id.step1,R.id.step2,R.id.ret,R.id.sure,R.id.cancel};                       //註冊按鈕
        for(int onebutton: functionButtomIDList){
            ImageButton button=(ImageButton)findViewById(onebutton);
            button.setOnClickListener(functionButtom);
        }
        // Reads preferences synchronously and dismisses the progress dialog just shown.
        reloadTimetable();
    }
    /**
     * The flag argument is not read; any cancel dismisses the dialog and leaves.
     */
    protected void cancel(boolean b) {
        statusShower.dismiss();
        backToMenu();
    }
    @Override
    protected void onResume() {                  //重新啟動要判斷是否繼續執行程式
        share.cf.nslog("on resume");
        super.onResume();
        // Restarts the shared state when an earlier leave marked it as not continuing.
        if(!share.isContinue()){
            share.restart();
        }
    }

    @Override
    protected void onPause() {                                //pause判斷是否要關閉執行緒，成功執行則繼續執行
        super.onPause();
        share.cf.nslog("pause");
        // Leaving for another screen of this flow sets gotoNextPage first, which keeps the shared
        // state open.
        if(!share.isGotoNextPage()){
            share.close();
        }
    }
    public void returnToMenu(View v){
        backToMenu();
    }
    private void backToMenu(){
        // Set before finish so the onPause that follows does not close the shared state.
        share.setGotoNextPage(true);
        finish();
    }                                //回到menu

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME){
            share.setGotoNextPage(true);
            backToMenu();
            // Replacing the key code keeps the superclass from also handling the key as Back after
            // the activity has already finished.
            keyCode= KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves by other means; unless moving on inside the flow, it stops the
        // shared state and reports closeAndReset to the caller before finishing.
        if(!share.isGotoNextPage()) {
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }

    private View.OnClickListener functionButtom=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Tags: 0 opens the date picker, 1 the clinic list, 4 confirms, 5 clears both steps;
            // any other tag returns to the menu.
            int id=Integer.valueOf(v.getTag().toString());
            int sum;
            switch (id){
                case 0:
                    getDate((ImageButton)v);
                    break;
                case 1:
                    // The clinic list depends on clinicHourLists, which is filled only after a
                    // valid date is set.
                    if(isReady[0]==1) {
                        getDoctorType((ImageButton) v);
                    }else{							//選擇日期錯誤
                        share.cf.showAlertDialog(context,"日期錯誤","請先選擇看診日期",0);
                    }
                    break;
                case 4:
                    sum=0;
                    for(int i=0;i<isReady.length;i++){
                        sum=sum+isReady[i];
                    }
                    if(sum==2){
                        statusShower=ProgressDialog.show(context, "線上掛號", "讀取目前最新就診號中，請稍候", true, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancel(true);
                            }
                        });
                        // The helper is created lazily and kept in the application object, so
                        // later screens reuse the same instance.
                        if(share.onLineBookingHelper==null){
                            share.onLineBookingHelper=new OnLineBookingHelper(context);
                        }
                        // The reply comes back asynchronously through callBackFunction, which
                        // dismisses the progress dialog.
                        share.onLineBookingHelper.getVideoCode(context, nowSelectItem);                                                      //要求取得回應代碼
                    }else{
                        showInputNullAlertDialog();
                    }


                    break;
                case 5:
                    TextView text1=(TextView)findViewById(R.id.step1Text);
                    TextView text2=(TextView)findViewById(R.id.step2Text);
                    text1.setText("");										//清除
                    text2.setText("");
                    ImageButton stepItemB1=(ImageButton)findViewById(R.id.step1);
                    ImageButton stepItemB2=(ImageButton)findViewById(R.id.step2);
                    // Restores both step buttons to their unselected images and clears both flags,
                    // so confirming needs a fresh date and entry.
                    stepItemB1.setBackgroundResource(R.drawable.set010100);
                    stepItemB2.setBackgroundResource(R.drawable.set020100);
                    for(int i=0;i<isReady.length;i++){
                        isReady[i]=0;
                    }
                    break;
                default:
                    backToMenu();
                    break;
            }
        }};                                                           //產生選單事件

    private void reloadTimetable() {
        // maxDate and doctorList come from the shared timetable object; the doctor names are
        // sorted in natural String order.
        maxDate=share.getClinicHourList.getMaxDateString();
        doctorList=share.getClinicHourList.getDoctorList();
        Collections.sort(doctorList, new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                return arg0.compareTo(arg1);
            }
        });
        SharedPreferences readSP=getSharedPreferences("booking", 0);
        // The stored timetable is newline-separated text with one clinic entry per line.
        String clinicHour=readSP.getString("clinic", "null");
        String[] linesInfo=clinicHour.split("\n");
        nowShowClinicList.clear();
        for(String line_info:linesInfo){
            // Lines of three characters or fewer, such as blank lines, are skipped.
            if(line_info.length()>3){
                ClinicItem item=new ClinicItem(line_info);
                String dayIndex=String.valueOf(item.getDayIndex());

                // The list returned by the map is the stored object itself, so adding to it
                // changes the map; put is needed only when a new list was created.
                ArrayList<ClinicItem> itemList=nowShowClinicList.get(dayIndex); //取出目前的先看回來 回來的是參考

                if(itemList==null){
                    itemList=new ArrayList<ClinicItem>();
                }
                itemList.add(item);
                nowShowClinicList.put(dayIndex, itemList);
            }
        }
        if(statusShower!=null){
            if(statusShower.isShowing()){
                statusShower.dismiss();
            }
        }
    }                                                               //重新讀取資料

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

    protected void getDate(final ImageButton button) {
        // today holds the moment the picker opened and is the base for the past and 60-day checks.
        final Calendar c=Calendar.getInstance(Locale.TAIWAN);
        final Calendar today=Calendar.getInstance(Locale.TAIWAN);
        final Date nowDate=new Date();
        today.setTime(nowDate);
        if(step1[0]>0){																						//如果有年整數則載入資料
            // step1[1] is zero-based, so one is added for the yyyy-MM-dd string; a parse failure
            // leaves c at the current time.
            String currentDate=step1[0]+"-"+(step1[1]+1)+"-"+step1[2];
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            try {
                c.setTime(sdf.parse(currentDate));										//格式化
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            c.setTime(nowDate);
        }
        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        int mMonth = c.get(Calendar.MONTH);// 获取当前月份
        int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码

        DatePickerDialog dpd=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // Setting only year, month and day keeps the current clock time, so choosing today
                // lands slightly after today and is accepted.
                Calendar selected=Calendar.getInstance();
                selected.set(year, monthOfYear, dayOfMonth);
                if(today.after(selected)){
                    share.cf.showAlertDialog(context,"日期錯誤","選擇時間已過，請重新選擇",0);
                }else{
                    // Integer division truncates to whole days; for example 60 days and 5 hours
                    // ahead gives 60 and is allowed, while 61 days is rejected.
                    long time=selected.getTimeInMillis()-today.getTimeInMillis();
                    time=time/1000/86400;
                    if(time>60){	//最多只能預約兩個月內
                        share.cf.showAlertDialog(context,"日期錯誤","選擇提示時間過久，請重新選擇",0);
                    }else{
                        button.setBackgroundResource(R.drawable.set010200);
                        TextView stepText1=(TextView)findViewById(R.id.step1Text);
                        stepText1.setTextColor(Color.WHITE);
                        // CommandPool.weekday is indexed directly by Calendar.DAY_OF_WEEK, which
                        // runs from 1 for Sunday to 7 for Saturday.
                        stepText1.setText(year+"年"+(monthOfYear+1)+"月"+dayOfMonth+"日"+CommandPool.weekday[selected.get(Calendar.DAY_OF_WEEK)]);
                        step1[0]=year;
                        step1[1]=monthOfYear;
                        step1[2]=dayOfMonth;
                        step1[3]=selected.get(Calendar.DAY_OF_WEEK);
                        step1[3]=step1[3]-1;
                        if(step1[3]<0){
                            step1[3]=7;
                        }
                        isReady[0]=1;											//選取完畢標記
                        if(nowShowClinicList==null){
                            reloadTimetable();
                            share.cf.showAlertDialog(context,"請稍候","目前尚未取得門診表，請稍候再試",0);
                        }else{
                            // Month is passed one-based here, matching the day index format used
                            // by getDayClinicHour.
                            getDayClinicHour(year, monthOfYear+1, dayOfMonth);
                        }
                    }
                }
            }


        }, mYear, mMonth, mDay);
        // Relabels the positive button; passing the dialog as its own listener keeps the date-set
        // callback firing when it is pressed.
        dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, "確定", dpd);
        dpd.show();
    }

    private void getDayClinicHour(int year,int month,int day) {
        clinicHourLists.clear();
        // Builds the day index with the year counted from 1911; for 2024-03-05 it is
        // 113*10000+3*100+5 = 1130305, which must match ClinicItem.getDayIndex for the lookup to
        // find the day.
        String dayIndex=String.valueOf((year-1911)*10000+month*100+day);
        ArrayList<ClinicItem> dayList=nowShowClinicList.get(dayIndex);
        if(dayList!=null){                                                     //該日無門診資料時視為空白
            for(int i=0;i<dayList.size();i++){
                ClinicItem item=dayList.get(i);
                // Entries that AboutTimeClass.canBooking rejects for their date and time slot are
                // dropped.
                if(!AboutTimeClass.canBooking(item.getYear(), item.getMonth(), item.getDay(), item.getTime())){
                    continue;
                }
                clinicHourLists.add(item);
            }
        }
        if(clinicHourLists.size()>0){
            Collections.sort(clinicHourLists, new Comparator<ClinicItem>(){
                @Override
                public int compare(ClinicItem item1, ClinicItem item2){
                    // Orders by department ID, then time slot, then doctor name, compared as one
                    // concatenated string, so the result is character by character rather than
                    // numeric.
                    String sortString1=String.format("%s%d%s", item1.getDeptID(),item1.getTime(),item1.getDocName());
                    String sortString2=String.format("%s%d%s", item2.getDeptID(),item2.getTime(),item2.getDocName());
                    return sortString1.compareTo(sortString2);
                }
            });
            ImageButton stepItemB2=(ImageButton)findViewById(R.id.step2);
            // A new date invalidates any earlier clinic choice, so step 2 is reset.
            stepItemB2.setBackgroundResource(R.drawable.set020100);
            TextView stepText2=(TextView)findViewById(R.id.step2Text);
            stepText2.setTextColor(Color.WHITE);
            stepText2.setText("");
            isReady[1]=0;

        }
        else{
            // A day with no bookable entries also undoes the date step, so the clinic list stays
            // blocked.
            isReady[0]=0;
            share.cf.showAlertDialog(context,"門診時間錯誤","該時段無醫生門診資訊，請重新填寫",0);
        }
    }  //先載入日期資料
    protected void getDoctorType(final ImageButton button) {
        int size=clinicHourLists.size();
        items=new String[size];
        for(int i=0;i<size;i++){
            ClinicItem item= clinicHourLists.get(i);
            int j=item.getTime();
            // getTime is used as an index into CommandPool.timeList to get the slot label.
            String timeString= CommandPool.timeList[j];
            String message=String.format("%s %s %s 醫師", item.getDeptName(),timeString,item.getDocName());
            items[i]=message;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("請選擇看診科別、時段與醫生");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                share.cf.nslog(String.valueOf(which));
                // List positions match clinicHourLists because items was built from it in the same
                // order.
                nowSelectItem=clinicHourLists.get(which);
                TextView stepText2=(TextView)findViewById(R.id.step2Text);
                String msg=String.format("%s%s%s醫師", CommandPool.timeList[nowSelectItem.getTime()],nowSelectItem.getDeptName(),nowSelectItem.getDocName());
                stepText2.setText(msg);
                // Department names longer than four characters get the smaller text size.
                if(nowSelectItem.getDeptName().length()>4){
                    stepText2.setTextSize(16);
                }else{
                    stepText2.setTextSize(18);
                }
                ImageButton stepItemB2=(ImageButton)findViewById(R.id.step2);
                stepItemB2.setBackgroundResource(R.drawable.set020200);
                isReady[1]=1;
            }});
        builder.create().show();
    }
    @Override
    public void callBackFunction(int callBackFunctionID) {
        super.callBackFunction(callBackFunctionID);
        // Dismissed before any branch, so both failures and success end the waiting state.
        if(statusShower.isShowing()){
            statusShower.dismiss();
        }
        switch (callBackFunctionID){
            case CommandPool.isGetRegisterClinicList_False:
            case CommandPool.isGetRegisterClinicList_UnKnow:
            case CommandPool.isGetStartOnlineBookingStep1_Error:
                share.cf.showAlertDialog(context,"日期錯誤","查無該科別的日期，可能是選擇錯誤，請重新選擇",0);
                break;
            case CommandPool.isGetStartOnlineBookingStep1_Finish:
                if(statusShower!=null){
                    if(statusShower.isShowing()){
                        statusShower.dismiss();
                    }
                }
                // Marks the move to the data input screen so onPause keeps the shared state open.
                share.setGotoNextPage(true);
                Intent intent=new Intent();
                intent.setClass(this, OnLineBookingSetupDataInput.class);
                startActivityForResult(intent, 0);
                break;

            // Only these listed IDs trigger a response here; any other callback only dismisses the
            // dialog.
            case CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate:
                share.cf.showAlertDialog(context,"掛號失敗","發生不明錯誤，請稍候再試",0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed booking closes this screen as part of the flow; closeAndReset from the next
        // screen just finishes without setting the flag.
        if(resultCode== Activity.RESULT_OK){
            share.setGotoNextPage(true);
            finish();
        }
        if(resultCode==CommandPool.closeAndReset){
            finish();
        }
    }
}
