/*
 * Shows one department's clinic timetable as a row of date buttons above a list, and starts online
 * booking for the clinic the user picks. onCreate reads the department from the intent and calls
 * reloadTimetable, which parses the saved clinic lines, groups that department's items by day in
 * nowShowClinicList, and has showDateSelectItem build one button per day. Picking a day calls
 * showItemDetail, which fills nowShowListItemByType with the day's items plus time-slot headers
 * for MyCustomAdapter to draw. Tapping a bookable row opens askForSureBookingDialog; confirming
 * runs startAskBookingList, and callBackFunction opens OnLineBookingSetupDataInput when that step
 * finishes. The lifecycle methods share the application's gotoNextPage and continue flags with
 * other screens to decide whether leaving this screen closes the shared session.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingSetupDataInput;
import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.SubFunction.OnLineBookingHelper;
import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class OnLineClinicHourList extends CommonFunctionCallBackActivity {
    /**
     * Progress dialog of whichever load is running; startAskBookingList replaces it, and
     * reloadTimetable, callBackFunction or a cancel dismisses it.
     */
    private ProgressDialog statusShower;
    
    private int[] allItems;
    private int nowShowIndex;
    private ListView base;
    /**
     * Index into itemKeys of the day whose clinics are listed; that day's date button carries the
     * tag nowSelect+1000.
     */
    private int nowSelect;
    /**
     * Department name from the intent; only clinic lines whose getDeptName equals it are kept.
     */
    private String deptString;
    /**
     * Day keys of nowShowClinicList in sorted order, so a button's index maps to its day.
     */
    private ArrayList<String> itemKeys;
    private Context context;
    private final View.OnClickListener showPage=new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            int tmoveto=Integer.parseInt(view.getTag().toString());
            if(nowShowIndex!=tmoveto)
            {
                ((ImageButton)findViewById(allItems[nowShowIndex-1])).setSelected(false);
                nowShowIndex=Integer.parseInt(view.getTag().toString());
                ((ImageButton)view).setSelected(true);
                showItemDetail(nowSelect);
            } 
        }
    };
    private ApplicationShare share;
    /**
     * Clinic shown in the confirm dialog, read later by startAskBookingList.
     */
    private ClinicItem targetClinicItem;
    /**
     * Maps a day key (getDayIndex as a string) to that day's clinics for this department.
     */
    private HashMap<String,ArrayList<ClinicItem>> nowShowClinicList;
    /**
     * Rows of the list now shown: the day's clinics, each time slot's first clinic preceded by a
     * header item; the adapter adds one memo row after them.
     */
    private ArrayList<ClinicItem> nowShowListItemByType;
    private String nowShowDeptName;
   
     /**
      * Its string array only sets the row count: getView ignores it, builds every row from
      * nowShowListItemByType and inflates a new view each time instead of reusing convertView.
      */
     public class MyCustomAdapter  extends ArrayAdapter<String> {
  
        public MyCustomAdapter(Context context, int textViewResourceId,  String[] objects) {
        super(context, textViewResourceId, objects);
        }
       @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
          
         LayoutInflater inflater = getLayoutInflater();
         // The position one past the list is the memo row, which exists because showItemDetail
         // makes the array one element longer.
         if(pos==nowShowListItemByType.size())
         {
             View row=inflater.inflate(R.layout.onlineclinichourlistitem, parent, false);
             TextView memo=(TextView)row.findViewById(R.id.memo);
             memo.setText("看診說明:\n"+share.getMemoList.getMemo("timetable"));
             memo.setVisibility(View.VISIBLE);
             return row;
         }
         ClinicItem mItem=nowShowListItemByType.get(pos);
         // Times above 40 mark the header items that showItemDetail creates (41 to 43 for slots 0
         // to 2); real clinics use 0 to 2.
         if(mItem.getTime()>40)
         {

             View row=inflater.inflate(R.layout.onlineclinichourlistitem1, parent, false);
             ImageView mweekday=(ImageView)row.findViewById(R.id.weekday);           
             // Header image name from the slot, e.g. time 42 gives "timetable0402".
             String tn=String.format(Locale.getDefault(), "timetable04%02d", (mItem.getTime()-40));
             int resourceId=getResources().getIdentifier(tn, "mipmap", getPackageName());
             // getIdentifier returns 0 when no such image exists, and the row then keeps its
             // layout image.
             if(resourceId>0)  mweekday.setImageResource(resourceId);           
            return row;

         
         }
         else
         {
             View row=inflater.inflate(R.layout.onlineclinichourlistitem2, parent, false);
             TextView dname=(TextView)row.findViewById(R.id.docName);
             // The text "null" in place of a doctor name is shown as a blank name.
             if(!mItem.getDocName().equals("null"))
                 dname.setText(mItem.getDocName());
             else
                 dname.setText("");
             TextView mroom=(TextView)row.findViewById(R.id.memo);

             String roomString=String.format("%s %s診",mItem.getDeptName(),mItem.getRoomID());
             // A positive status adds 停診 to the room text; askForSureBookingDialog accepts only
             // status 0.
             if(mItem.getStatus()>0)
             {
                mroom.setText(roomString + " 停診");             
             }
             else
             {
                 mroom.setText(roomString);
             }
             
            return row;
         }
          
        }
    }
     
    /**
     * Runs when a progress dialog is cancelled: closes it and leaves with gotoNextPage set, so
     * onPause keeps the shared session open.
     */
    protected void cancel(boolean exitApp)
    {
        statusShower.dismiss();
        backToMenu();
    }
    /**
     * Restarts the shared session when an earlier leave cleared the continue flag.
     */
    protected void onResume()
    {
        share.cf.nslog("on resume");
        super.onResume();
        if(!share.isContinue())
        {
            share.restart();
        }       
    }

    /**
     * Closes the shared session unless this screen set gotoNextPage to mark a move to another
     * screen.
     */
    protected void onPause()
    {
        super.onPause();
        share.cf.nslog("pause");
        if(!share.isGotoNextPage())
            share.close();
    }
    public void returnToMenu(View view)
    {
        backToMenu();
    }
    private void backToMenu()
    {
        share.setGotoNextPage(true);        
        finish();
    }
    /**
     * Back and Home leave through backToMenu; the key code is then changed to 0 so the superclass
     * treats it as an ordinary key and does not act on Back a second time.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK 
                || keyCode == KeyEvent.KEYCODE_HOME) {
            share.setGotoNextPage(true);
            backToMenu();
            keyCode=KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }    
 /**
  * When the user leaves the app and no navigation is under way, clears continue, removes the
  * handle and finishes with closeAndReset; this class's own onActivityResult shows that a screen
  * getting closeAndReset finishes as well.
  */
 protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        if(!share.isGotoNextPage())
        {
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.onlinebookinglist);
        context=this;
        
        deptString=getIntent().getStringExtra(CommandPool.departSelectType);
        share=(ApplicationShare)this.getApplication();
        // Stays false until a navigation sets it, so leaving at this point closes the session in
        // onPause.
        share.setGotoNextPage(false);        
        
        nowShowClinicList=new HashMap<>();
        nowShowListItemByType=new ArrayList<>();
        itemKeys=new ArrayList<>();
        // Back can cancel this dialog, and cancelling leaves the screen;
        // setCanceledOnTouchOutside(false) stops outside touches from cancelling it.
        statusShower = ProgressDialog.show(this, 
                "更新門診資訊", "等待最新門診資訊", true,true,new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
                
            }            
        });
        statusShower.setCanceledOnTouchOutside(false);
        
        base=(ListView)findViewById(R.id.base);
        base.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> av, View view, int idx, long id) {
                // Cleared on each tap, so a pause before the next navigation closes the session.
                share.setGotoNextPage(false);
                // the trailing memo row has no clinic item behind it
                if(idx>=nowShowListItemByType.size())
                    return;
                ClinicItem mItem=(ClinicItem)nowShowListItemByType.get(idx);
                // Header rows are ClinicItems made with the no-argument constructor; only rows
                // with a non-null doctor name go on to the date check.
                if(mItem.getDocName()!=null)
                {
                    // If the check passes, the confirm dialog opens; if not, an alert says the
                    // slot no longer takes bookings.
                    if(AboutTimeClass.canBooking(mItem.getYear(), mItem.getMonth(), mItem.getDay(), mItem.getTime()))
                    {
                            askForSureBookingDialog(mItem);
                    }
                    else
                    {
                        share.cf.showAlertDialog(context, "日期錯誤","該時段已經不接受掛號，請重新選擇",0);
                    }
                }
            
            }            
        });
        // Reads the stored timetable at once; callBackFunction runs the same reload again on
        // getClinicHourListData.
        reloadTimetable();
    }
    protected void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult( requestCode, resultCode, data);
        // With RESULT_OK, gotoNextPage is set before finishing so onPause keeps the session open.
        if(resultCode==RESULT_OK)
        {        
            share.setGotoNextPage(true);
            finish();
        }
        if(resultCode==CommandPool.closeAndReset)
        {
            finish();
        }
    }
    @Override
    public void callBackFunctionReturn()
    {
        super.callBackFunctionReturn();
        share.setGotoNextPage(true);
        finish();
    }
 
    /**
     * Each stored line longer than 3 characters becomes a ClinicItem; items of other departments
     * are dropped and the rest are grouped by day key, after which the date bar is rebuilt and the
     * loading dialog is closed.
     */
    private void reloadTimetable()
    {
        // The timetable comes from the private "booking" preferences under the key "clinic", as
        // lines separated by newlines.
        SharedPreferences pref=getSharedPreferences("booking", MODE_PRIVATE);
        String clinicHour=(pref.getString("clinic", "null"));
       
        String[] items=clinicHour.split("\n");
        nowShowClinicList.clear();
        for(String line:items)if(line.length()>3)
        {
            ClinicItem item=new ClinicItem(line);
            if((item.getDeptName()).equals(deptString))
            {
                String timekey=String.valueOf(item.getDayIndex());
                ArrayList<ClinicItem> itemList=nowShowClinicList.get(timekey);
                // A day's list is created only with its first item, so every stored list holds at
                // least one item, which showDateSelectItem needs for get(0).
                if(itemList==null) itemList=new ArrayList<>();
                
                itemList.add(item);
                nowShowClinicList.put(timekey, itemList);
            }
        }
       
        showDateSelectItem();
        if(statusShower!=null && statusShower.isShowing())
            statusShower.dismiss();
    }
    @Override
    public void callBackFunction(final int iResult)
    {
        if(statusShower!=null && statusShower.isShowing())
            statusShower.dismiss();
        switch(iResult)
        {
             case CommandPool.getClinicHourListData:
                 reloadTimetable();
             break;
             case CommandPool.isGetStartOnlineBookingStep1_Finish:
                 if(statusShower!=null && statusShower.isShowing())
                     statusShower.dismiss();
                 // Set before the booking-input screen starts so onPause keeps the session open;
                 // that screen's outcome comes back through onActivityResult.
                 share.setGotoNextPage(true);    
                 Intent mIntent=new Intent();
                 mIntent.setClass(this, OnLineBookingSetupDataInput.class);
                 startActivityForResult(mIntent, 0);    
             break;
             // Failed or unknown results show a general error; result codes not listed here are
             // ignored.
             case CommandPool.isGetRegisterClinicList_False:
             case CommandPool.isGetRegisterClinicList_UnKnow:
             case CommandPool.isGetStartOnlineBookingStep1_Error:
                 share.cf.showAlertDialog(context, "日期錯誤","發生不明錯誤，請稍候再試",0);
             break;
             case CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate:
                 share.cf.showAlertDialog(context, "掛號失敗","查無該科別的日期，可能是預約時間已過，請重新選擇",0);
             break;
        }
 
        
    }

    /**
     * Rebuilds the date bar: one button per day key in sorted order, each overlaid with year,
     * month-day and weekday text from the day's first item and followed by a 4-pixel separator,
     * then lists the selected day.
     */
    private void showDateSelectItem()
    {
        
        boolean first=true;
        
        FrameLayout.LayoutParams  butP=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);                   
        butP.gravity=Gravity.CENTER;
        butP.setMargins(0,0,10,0);
       
        FrameLayout.LayoutParams  lineP=new FrameLayout.LayoutParams(4,ViewGroup.LayoutParams.WRAP_CONTENT);          
        lineP.gravity=Gravity.CENTER;

        // The text columns take the width of the selected button image so the text lines up over
        // each button.
        int linebuttonwidth=((BitmapDrawable)getResources().getDrawable(R.mipmap.timetable02)).getIntrinsicWidth();
        LinearLayout.LayoutParams ButtonParams=new LinearLayout.LayoutParams(linebuttonwidth,ViewGroup.LayoutParams.WRAP_CONTENT);
        ButtonParams.topMargin=2;
        ButtonParams.bottomMargin=2;
        ButtonParams.gravity=Gravity.CENTER;
        LinearLayout.LayoutParams TextParams=new LinearLayout.LayoutParams(linebuttonwidth,ViewGroup.LayoutParams.WRAP_CONTENT);
        TextParams.gravity=Gravity.CENTER;
        RelativeLayout.LayoutParams  listParams=new RelativeLayout.LayoutParams(linebuttonwidth,ViewGroup.LayoutParams.WRAP_CONTENT);                   
        listParams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
        LinearLayout functionLayout=(LinearLayout)findViewById(R.id.functionLayout);
        // A new timetable replaces the date buttons of the one before.
        functionLayout.removeAllViews();
        // Each button is tagged 1000 plus its index in itemKeys, and the click handler subtracts
        // 1000 to get nowSelect, e.g. the third button has tag 1002 and selects index 2.
        int tag=1000;
        itemKeys=new ArrayList<>(nowShowClinicList.keySet());
        // Keys are strings, so the order is lexicographic; each is a seven-digit date (getDayIndex),
        // so that is date order.
        Collections.sort(itemKeys);
        for(String key:itemKeys)
        {
            ClinicItem firstItem=nowShowClinicList.get(key).get(0);
            
        
            RelativeLayout rl=new RelativeLayout(this);
            rl.setLayoutParams(butP);
            functionLayout.addView(rl);
            
            ImageButton mButton=new ImageButton(this);
            // The first button starts selected (timetable02, the others timetable03) and nowSelect
            // is reset to 0, so a rebuilt bar always opens on its earliest day.
            if(first)
            {
                mButton.setBackgroundResource(R.mipmap.timetable02);
                nowSelect=0;
                first=false;
            }
            else
                mButton.setBackgroundResource(R.mipmap.timetable03);            
                
            rl.addView(mButton);
            mButton.setTag(tag);
            tag++;
            
            mButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    LinearLayout functionLayout=(LinearLayout)findViewById(R.id.functionLayout);
                    // Finds the previous selection by its tag and swaps the two background images
                    // before listing the new day.
                    ImageButton lastButton=(ImageButton)functionLayout.findViewWithTag(nowSelect+1000);
                    lastButton.setBackgroundResource(R.mipmap.timetable03);
                    nowSelect=Integer.parseInt(v.getTag().toString())-1000;
                    ImageButton nowButton=(ImageButton)functionLayout.findViewWithTag(nowSelect+1000);
                    nowButton.setBackgroundResource(R.mipmap.timetable02);
                    showItemDetail(nowSelect);
                }
            });
            
            LinearLayout ll=new LinearLayout(this);
            ll.setLayoutParams(listParams);   
            ll.setOrientation(LinearLayout.VERTICAL);
            rl.setPadding(0, 4, 4, 0);
            ll.setBackgroundColor(Color.TRANSPARENT);
            rl.addView(ll);

            TextView yearText=new TextView(this);
            yearText.setLayoutParams(TextParams);        
            yearText.setText(String.format("%d年", firstItem.getYear()));
            yearText.setTextColor(Color.WHITE);
            yearText.setGravity(Gravity.CENTER);
            yearText.setTextSize(14.0f);
            yearText.setBackgroundColor(Color.TRANSPARENT);
            ll.addView(yearText);
            
            TextView dateText=new TextView(this);
            dateText.setLayoutParams(ButtonParams);        
            dateText.setText(String.format("%d月%d日", firstItem.getMonth(),firstItem.getDay()));
            dateText.setGravity(Gravity.CENTER);
            dateText.setTextColor(Color.WHITE);
            dateText.setTextSize(14.0f);

            ll.addView(dateText);
            
            TextView weekdayText=new TextView(this);
            weekdayText.setLayoutParams(TextParams);        
            weekdayText.setText(firstItem.getWeekDayName());
            weekdayText.setTextColor(Color.WHITE);
            weekdayText.setTextSize(14.0f);
            weekdayText.setGravity(Gravity.CENTER);

            ll.addView(weekdayText);
            FrameLayout separator=new FrameLayout(this);
            separator.setLayoutParams(lineP);
            functionLayout.addView(separator);
        }
        // With no days for this department, showItemDetail is skipped because it indexes itemKeys.
        if(!itemKeys.isEmpty())
            showItemDetail(nowSelect);
    }
    private void showItemDetail(int typeIndex)
    {
        // The chosen day's list is sorted in place by toComparatorString, so the stored list keeps
        // that order.
        final ArrayList<ClinicItem> dayList=nowShowClinicList.get(itemKeys.get(typeIndex));
        Collections.sort(dayList,new Comparator<ClinicItem>() {

            @Override
            public int compare(ClinicItem lhs, ClinicItem rhs) {
                String lhsKey=lhs.toComparatorString();
                String rhsKey=rhs.toComparatorString();
                return lhsKey.compareTo(rhsKey);
            }
        });
        nowShowListItemByType.clear();
        // For time slots 0 to 2, calcView holds the slot's first position in the sorted list, and
        // 999 means the slot has no clinic; item times must lie in 0 to 2 to index it.
        int []calcView={999,999,999};
        int position=0;
        for(ClinicItem item:dayList)
        {
            // position only grows, so this holds only at the slot's first occurrence in the sorted
            // list.
            if(position<calcView[item.getTime()])
                calcView[item.getTime()]=position;
            position++;
        }
        // insert a session header item before the first clinic of each time slot
        int addIndex=0;
        // Headers are placed in slot order, each at its slot's first index, e.g. sorted times
        // 0,0,2 give calcView {0,999,2}: index 0 adds header 41, index 1 skips empty slot 1, index
        // 2 adds header 43, for header, clinic, clinic, header, clinic.
        for(int i=0;i<dayList.size();i++)
        {
            ClinicItem item=dayList.get(i);
            if(addIndex<3)
            {
                // Skips empty slots; addIndex reaching 3 means every header is placed.
                while(calcView[addIndex]==999)  
                {
                    if(++addIndex==3) break;
                }
                if(addIndex<3 && calcView[addIndex]==i)
                {
                    ClinicItem nav=new ClinicItem();
                    // Values 41 to 43 mark headers, which getView draws from images named by time
                    // minus 40.
                    nav.setTime(addIndex+41);
                    nowShowListItemByType.add(nav);
                    addIndex++;
                }

            }
            nowShowListItemByType.add(item);
        }
        // The array is one longer than the rows to make room for the trailing memo row; its null
        // strings are never read.
        if(nowShowListItemByType.size()>0)
            base.setAdapter(new MyCustomAdapter(this,R.layout.onlineclinichourlistitem1, new String[nowShowListItemByType.size()+1]));
    }
    private void askForSureBookingDialog(ClinicItem mItem)
    {
        // Only status 0 clinics get the confirm dialog; a tap on any other clinic does nothing.
        if(mItem.getStatus()==0)
        {
            targetClinicItem=mItem;
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("掛號確認");
            builder.setMessage(mItem.toAskBookingString());
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This listener is set only on the positive button, so which is
                    // BUTTON_POSITIVE whenever it runs.
                    if(which==DialogInterface.BUTTON_POSITIVE)
                    {
                       startAskBookingList();
                    }
                }            
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        }
        
    }
    /**
     * Shows a cancelable wait dialog and asks the shared booking helper about targetClinicItem;
     * the answer arrives in callBackFunction.
     */
    private void startAskBookingList()
    {
        statusShower = ProgressDialog.show(this, 
                "讀取中", "等待該門診掛號資訊 \n有時會因為主機回應過慢，可能需要耗時1~2分鐘，請耐心等候。", true,true,new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
                
            }            
        });
        statusShower.setCanceledOnTouchOutside(false);
        
        // The helper is kept on the application object, created on first use and reused by later
        // calls.
        if(share.onLineBookingHelper==null) 
            share.onLineBookingHelper=new OnLineBookingHelper(this);
        share.onLineBookingHelper.getVideoCode(this.context,targetClinicItem);

    }

}
