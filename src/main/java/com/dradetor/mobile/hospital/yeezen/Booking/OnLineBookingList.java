/*
 * Lists the patient's online bookings held by the shared booking helper, lets the user mark rows
 * for cancellation and sends the marked rows to the helper's cancel request. A row is marked by
 * setting its ClinicItem remind number to 9999 in selectItem. getView reads that mark for the
 * button state, and the cancel button and confirm dialog use it to gather rows. The helper reports
 * back through callBackFunction with a result code. Lifecycle methods share the application's
 * gotoNextPage and continue flags, so leaving for another app screen keeps the session while other
 * exits close or reset it.
 */
package com.dradetor.mobile.hospital.yeezen.Booking;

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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.SubFunction.OnLineBookingHelper;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;

public class OnLineBookingList  extends CommonFunctionCallBackActivity {
    private ApplicationShare share;
    private MyCustomAdapter mAdapter;
    private ListView base;
    /**
     * Taken from getBackResult in onCreate; adapter positions and the 1000-based button tags index
     * straight into this list, and cancellation marks live on its items.
     */
    private ArrayList<ClinicItem> sorceList;
    /**
     * Stays null until a cancellation is confirmed, which is why callBackFunction checks for null
     * before dismissing.
     */
    public ProgressDialog waitDialog = null;
    final Context context = this;
    /**
     * Push token read from the "RemindPlst" preferences, or the text "null" when absent; it is
     * stamped on each item a cancellation returns.
     */
    private String pushID ;
    /**
     * Finishes with RESULT_OK through returnSelectPage when attached to a view.
     */
    private final View.OnClickListener returnToLastPage = new View.OnClickListener() {
        public void onClick(View v) {
            OnLineBookingList.this.returnSelectPage();
        }
    };
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features before setContentView adds any content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.onlinebookingreaderlist);
        this.share = (ApplicationShare) this.getApplication();
        
        // Cleared on entry so that a pause not caused by in-app navigation closes the shared
        // session in onPause.
        this.share.setGotoNextPage(false);
        
        // The helper lives on the application object, so it is created only once and reused across
        // screens.
        if( this.share.onLineBookingHelper ==null)
            this.share.onLineBookingHelper = new OnLineBookingHelper( context );
        
        // Registers this activity so the helper's results arrive in callBackFunction and
        // callBackFunctionReturn.
        this.share.onLineBookingHelper.setParentFunction(this);

       
        sorceList = share.onLineBookingHelper.getBackResult();
        pushID = context.getSharedPreferences("RemindPlst", 0).getString("token", "null");
	    base = (ListView) this.findViewById(R.id.base);
        this.nowSelectIndex =-1;
        
        String title = this.share.onLineBookingHelper.getPtName();
        // The greeting header is filled in and made visible only when the helper has a non-empty
        // patient name.
        if( title.length()>0 ){
        	TextView ptNameLabel = (TextView) this.findViewById(R.id.ptName);
        	String finalTitle = String.format("%s 您好，以下是您的掛號列表", title);
        	ptNameLabel.setText(finalTitle);
        	ptNameLabel.setVisibility(View.VISIBLE);
            }
        addNewItem();
    }


    protected void onResume() {
        this.share.cf.nslog("on resume");
        super.onResume();
        // The continue flag is cleared in onUserLeaveHint, so returning after the user left the
        // app restarts the shared session.
        if (!this.share.isContinue()) {
            this.share.restart();
        }
    }

    protected void onPause() {
        super.onPause();
        this.share.cf.nslog("pause");
        if (!this.share.isGotoNextPage())
            this.share.close();
    }

    public void returnToMenu(View v) {
        this.backToMenu();
    }

    private void backToMenu() {
        // The flag must be set before finish so the onPause that follows does not close the shared
        // session.
        this.share.setGotoNextPage(true);
        this.finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home both finish the screen; the key code is swapped because the activity is
        // already finishing when the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            this.share.setGotoNextPage(true);
            backToMenu();
            // hand a neutral key code to the default handling
            keyCode = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);

    }

    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only an exit not marked as in-app navigation resets the session: the continue flag is
        // cleared, handles are removed and the caller gets closeAndReset.
        if (!this.share.isGotoNextPage()) {
            this.share.setContinue(false);
            this.share.removeHandle();
            this.setResult(CommandPool.closeAndReset);
            this.finish();
            this.share.cf.nslog("onUserLeaveHint");
        }
    }

    /**
     * Reached when the progress dialog is cancelled; it drops the wait and leaves the screen
     * without waiting for the cancel result.
     */
    protected void cancel(boolean mayInterruptIfRunning) {
        this.waitDialog.dismiss();
        this.returnSelectPage();
    }

    /**
     * Helper completion path: flag first so onPause keeps the session, then finish with RESULT_OK.
     */
    public void callBackFunctionReturn() {
        super.callBackFunctionReturn();
        this.share.setGotoNextPage(true);
        this.setResult(RESULT_OK);
        this.finish();

    }
    


    public void allFunctionkButtonlistener(View view) {
        // Tag 1014 is the cancel button, and any other tag leaves the screen. With two marked
        // bookings, the text gets two date/department/doctor lines and the confirm dialog opens.
        // With none marked, a hint alert is shown instead.
        int tag = Integer.parseInt(view.getTag().toString());
        if(tag != 1014 )
            this.returnSelectPage();
        else
        {
            //先檢查要掛哪幾個，再秀出alertDialog
            StringBuilder wantCancelList = new StringBuilder(share.onLineBookingHelper.getPtName());
            wantCancelList.append(" 您好，以下是您所要取消門診預約列表，請再次確認\n");
            boolean returnMyInfomation = false;
            for( ClinicItem item : sorceList ){
            	// 9999 is the mark selectItem sets; unmarked rows hold 0.
            	if( item.getRemindNo() == 9999 ){
            		Integer month = item.getMonth();
                    Integer day = item.getDay();
                    String deptName = item.getDeptName();
                    String docName = item.getDocName();
                    wantCancelList.append(String.format("%d月%d日 %s%s醫師\n", month, day, deptName, docName));
                    returnMyInfomation = true;
            	}
            }
            if( returnMyInfomation ){
                this.ShowCancelConfirmDialog("取消掛號確認", wantCancelList.toString());
            }
            else{
                this.share.cf.showAlertDialog(context, "取消掛號確認", "您目前沒有要按下要取消門診掛號的按鍵，如果需要取消掛號，請點選該掛號上方的綠色區域。", 0);
            }
        }
    }

    private void returnSelectPage( ) {
        this.setResult(RESULT_OK , new Intent() );
        this.finish();
    }


  
    private void addNewItem( ) {
        // The array holds only nulls; it just gives the adapter its row count, so 3 bookings give
        // 3 rows, and getView reads the real data from sorceList.
        String[] temp = new String[this.sorceList.size()];
      this.mAdapter = new MyCustomAdapter(this, R.layout.bookingreaderitem, temp);
      this.base.setAdapter(this.mAdapter);     
    }

    int nowSelectIndex;

    /**
     * Draws each booking row from sorceList by position rather than from the adapter's own items.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
           //繪製Layout
            LayoutInflater inflater = OnLineBookingList.this.getLayoutInflater();
            // A fresh row is inflated every call and convertView is ignored, so each row reflects
            // the item's current mark.
            View rowView = inflater.inflate(R.layout.bookingreaderitem, parent, false);
            ClinicItem item = sorceList.get(position);
            //年
            ((TextView) rowView.findViewWithTag("2001")).setText(String.format("%d年%d月%d日",item.getYear(),item.getMonth(),item.getDay()));  
            
            //時
            ((TextView) rowView.findViewWithTag("2002")).setText(CommandPool.timeList[item.getTime()]);
            
            //科別
            ((TextView) rowView.findViewWithTag("2003")).setText(item.getDeptName());
            
            //診間
            ((TextView) rowView.findViewWithTag("2004")).setText(item.getRoomName());
            
            //醫師
            ((TextView) rowView.findViewWithTag("2005")).setText(item.getDocName());
            
            //診號
            ((TextView) rowView.findViewWithTag("2006")).setText(String.valueOf(item.getRegisterNo()));
                       
            ImageButton cancalBTM = (ImageButton) rowView.findViewById(R.id.cancalBTM);
            // Row 2 gets tag 1002; selectItem subtracts 1000 to find the item again.
            cancalBTM.setTag(1000 + position);
            cancalBTM.setSelected(item.getRemindNo() == 9999);
            return rowView;
        }
    }
    
    /**
     * Dismisses any wait dialog first. The InternalError code shows the helper's alert message, or
     * a generic network text when that message is empty. Other codes except the finish code show
     * nothing. The finish code reports what the cancellation returned.
     */
    public void callBackFunction(int code) {
        super.callBackFunction(code);
        if (this.waitDialog != null && this.waitDialog.isShowing())
            this.waitDialog.dismiss();
       
        if (code != CommandPool.isGetStartOnlineBookingCancal_Finish) {
            if (code == CommandPool.isGetStartOnlineBookingCancal_InternalError) {
                    if( this.share.onLineBookingHelper.getAlertMessage().length()>0){
                        this.share.cf.showAlertDialog(context, "網路問題",this.share.onLineBookingHelper.getAlertMessage() , 999);
                    }
                    else{
                        String showString = "請檢查網路連線是否可以使用並離開程式重新再試!!";
                        this.share.cf.showAlertDialog(context, "網路問題",showString , 999);
                    }     
            } 
        }
        else {
            //取消過後的回覆
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
            // After a cancel the helper's result list holds the returned bookings; an empty list
            // gets the "no bookings remain" message.
            ArrayList<ClinicItem> backResult = this.share.onLineBookingHelper.getBackResult();
            if (backResult.size() == 0) {
                this.share.cf.showAlertDialog(context, "取消掛號回覆", "目前已經沒有掛號資訊，若有疑問還請再次查詢，謝謝", 999);
            }
            else {
                StringBuilder messageBuffer = new StringBuilder("取消門診回覆如下：\n");
                for (ClinicItem item : backResult ) {
                	// Each returned item is given this device's token before it is removed from
                	// the reminder list.
                	item.setTokenString(pushID);
                    int month = item.getMonth();
                    int day = item.getDay();
                    String docName = item.getDocName();
                    messageBuffer.append(String.format("%d月%d日 %s醫師\n", month, day, docName));

                    this.share.remindHelper.remindListRemove(item);
                }
                this.share.cf.showAlertDialog(context, "取消掛號回覆", messageBuffer.toString(), 999);
            }
            
            
         
        }
    }

 
    /**
     * Builds a one-button alert whose button only logs before the dialog closes.
     */
    private void ShowAlertDialog(String titleString, String messageString) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(titleString);
        alertBuilder.setMessage(messageString);
        alertBuilder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                share.cf.nslog("Cancal it");
            }
        });
        alertBuilder.show();

    }
    
    /**
     * The "離開" button only closes the dialog. "確定取消" shows a progress dialog, gathers every row
     * marked 9999 and starts the helper's cancel request. The result comes back through
     * callBackFunction.
     */
    private void ShowCancelConfirmDialog(String titleString, String messageString) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(titleString);
        alertBuilder.setMessage(messageString);
        DialogInterface.OnClickListener cancalListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                share.cf.nslog("Cancal it");
                OnLineBookingList.this.waitDialog = ProgressDialog.show(OnLineBookingList.this.context, "取消掛號",
                        "取消掛號作業進行中，請稍候", true, true, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                OnLineBookingList.this.cancel(true);
                            }
                        });
                // Touching outside does not dismiss, but the dialog stays cancelable, so Back
                // still triggers cancel().
                OnLineBookingList.this.waitDialog.setCanceledOnTouchOutside(false);
                //將需要取消的放到array中
                ArrayList<ClinicItem> mustRemoveList = new ArrayList<ClinicItem>();
                // Marks are collected when the confirmation is pressed, so the request uses the
                // state at that moment.
                for( ClinicItem item : sorceList ){
                    if( item.getRemindNo() == 9999 )
                    	 mustRemoveList.add(item);
                 }
                OnLineBookingList.this.share.onLineBookingHelper.startCancalBooking(OnLineBookingList.this.context, mustRemoveList);
                                
            }
        };
        alertBuilder.setPositiveButton("離開", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.setNeutralButton("確定取消", cancalListener);
        alertBuilder.show();

    }
    
    public void selectItem(View view) {
    	// Reverses getView's tagging: tag 1002 selects item 2. Each tap toggles both the button
    	// state and the item's mark between 9999 and 0.
    	int reIndex = Integer.parseInt(view.getTag().toString())-1000;
    	ClinicItem selectItem = sorceList.get(reIndex);
        ImageButton btm = (ImageButton) view;
        if( btm.isSelected()){
        	btm.setSelected(false);
        	selectItem.setRemindNo(0);
        }
        else{
        	btm.setSelected(true);
        	selectItem.setRemindNo(9999);
        }
    }
}
