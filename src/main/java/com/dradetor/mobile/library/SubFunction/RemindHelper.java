/*
 * Keeps the device's clinic booking reminders in SharedPreferences under "remindList" as
 * newline-separated item strings, and reads the "token" value into pushID. Each add or remove
 * updates the in-memory list allremind, rewrites the stored string, sets or cancels an
 * AlarmManager alarm that opens RemindNotification, and posts a matching addRemind or deleteRemind
 * request to a remote service through an AsyncTask. The constructor loads the list through
 * remindListReader. That method also drops past bookings and re-registers items whose stored token
 * differs from the current one. Network results are only logged and never change local state.
 */
package com.dradetor.mobile.library.SubFunction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.yeezen.Remind.RemindDataList;
import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RemindHelper {
    private final String sharePreferencesName;
    /**
     * Current push token. Every read replaces it with the stored "token" value, or "null" when
     * none is stored, so the value passed to the constructor is overwritten at once.
     */
    private String pushID;
    private final Context context;
    public AsyncTask<String, Void, Void> updatelRemoteNotification;
    public AsyncTask<String, Void,Void> cancalRemoteNotification;
    public AsyncTask<String, Void,Void> createRemoteNotification;
    private String newPushID;
    /**
     * Replaced by a new list on each read. The getter returns this same list, so callers' changes
     * reach it directly but are stored only on the next remindListWriter call.
     */
    private  ArrayList<ClinicItem> allremind;
    public RemindHelper(String pushID, Context context, String sharePreferencesName){
        this.context = context;
        this.pushID = pushID;
        this.sharePreferencesName = sharePreferencesName;
        remindListReader();
    }
    /**
     * Rebuilds allremind and pushID from preferences the same way remindListReader does. It does
     * not drop past items, fill weekdays, schedule alarms or contact the server.
     */
    public void  reloadRemindList(){
        allremind = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(sharePreferencesName, Context.MODE_PRIVATE);
        String remindListString = sp.getString("remindList", "null");
        pushID = sp.getString("token", "null");
        Log.d("sam","Read from file:"+remindListString);
        // The "null" default marks a missing list. Only lines containing "#" are parsed, so blank
        // lines are skipped.
        if (!remindListString.endsWith("null")) {
            String[] arrRemindListString = remindListString.split("\n");
            for (int i = 0; i < arrRemindListString.length; i++) {
                if (arrRemindListString[i].indexOf("#") > -1) {
                    allremind.add(new ClinicItem(arrRemindListString[i], true));
                }
            }
        }
    }

    public void remindListReader() {
        boolean localDBNeedsUpdate = false;
        allremind = new ArrayList<>();

        SharedPreferences sp = context.getSharedPreferences(sharePreferencesName, Context.MODE_PRIVATE);
        String remindListString = sp.getString("remindList", "null");
        pushID = sp.getString("token", "null");
        Log.d("sam","Read from file:"+remindListString);
        //把String切割成各個clinicItem
        if (!remindListString.endsWith("null")) {
            String[] arrRemindListString = remindListString.split("\n");
            for (int i = 0; i < arrRemindListString.length; i++) {
                if (arrRemindListString[i].indexOf("#") > -1) {
                    allremind.add(new ClinicItem(arrRemindListString[i], true));
                }
            }
        }
        //刪除已經過期的Item
        Calendar cal=  Calendar.getInstance(Locale.TAIWAN);
        // Packs the date into one number that can be compared: year Y, month 3, day 5 gives
        // Y*1000000+3005. Month and day each stay below 1000, so ordering by this number matches
        // date order.
        int todayInteger = cal.get(Calendar.YEAR)*1000000+(cal.get(Calendar.MONTH)+1)*1000+cal.get(Calendar.DAY_OF_MONTH);
        for(int i =0 ; i<allremind.size();i++){
            ClinicItem c = allremind.get(i);
            // A weekday of 0 means none is stored, so it is computed from the string
            // "year,month,day".
            if(c.getWeekday()==0){
                 int w = AboutTimeClass.getWeekOfDay(String.format("%d,%d,%d",c.getYear(),c.getMonth(),c.getDay()));
                 c.setWeekday(w);
            }
            // Only items with a positive register number are pruned or scheduled. All others are
            // kept unchanged.
            if(c.getRegisterNo()>0){
                //取得target，判斷是否是以前的，是的話就刪除掉
                int year = c.getYear();
                // Years below 1000 are shifted by 1911 before comparing, e.g. 100 becomes 2011.
                if(c.getYear()<1000){
                    year = year + 1911;
                }
                int targetInteger = year*1000000 +c.getMonth()*1000+ c.getDay();
                // An item dated before today is removed and the list is marked for saving. i steps
                // back so the element that slid into slot i is checked next.
                if(targetInteger<todayInteger){
                    allremind.remove(i);
                    i--;
                    localDBNeedsUpdate = true;
                }
                // Items for today and later get their alarms set again on every read. Setting an
                // equal PendingIntent replaces the earlier alarm rather than adding a second one.
                if(targetInteger>=todayInteger) {
                    this.localNotificationCreate(allremind.get(i));
                    // A stored token that is neither null nor "null" and differs from pushID means
                    // the token changed. The server entry is deleted, the token replaced, and the
                    // item posted again, before the list is saved.
                    if(c.getTokenString()!=null && !c.getTokenString().equals("null")&&!c.getTokenString().equals(pushID)){
                        Log.d("sam", "pushID is changed, old is "+c.getTokenString()+"new is "+pushID);
                        remoteRemindListRemove(c);
                        c.setTokenString(pushID);
                        remoteRemindListAdd(c);
                        localDBNeedsUpdate = true;
                    }
                }
            }
        }
        // Storage is rewritten only when an item was dropped or given the new token.
        if(localDBNeedsUpdate)  {
            remindListWriter();
        }
    }
    /**
     * Each item's remind string is followed by a newline, the format the readers split on, and
     * commit writes synchronously. An empty list stores an empty string, which reads back as no
     * items.
     */
    public void remindListWriter(){
        StringBuilder sb = new StringBuilder();
        for(int i= 0;i<allremind.size();i++){
            sb.append(allremind.get(i).toRemindString());
            sb.append("\n");
        }
        context.getSharedPreferences(sharePreferencesName, Context.MODE_PRIVATE).edit().putString("remindList", sb.toString()).commit();
    }
    /**
     * Stamps the item with the current token before saving. No duplicate check is made, and the
     * result is always true.
     */
    public boolean remindListAdd(ClinicItem c){
        c.setTokenString(pushID);
        allremind.add(c);
        this.remindListWriter();
        this.localNotificationCreate(c);
        this.remoteRemindListAdd(c);
        return true;
    }
    /**
     * The context argument is ignored and the helper's own context is used.
     */
    public boolean remindListAdd(Context context,ClinicItem c){
        return remindListAdd(c);
    }

    public void remoteRemindListAdd(ClinicItem item) {
        // The server key is year, zero-padded month and day, then the time slot: 2011, 3, 5 and
        // slot 1 give "201103051".
        Integer year = item.getYear();
        if(item.getYear()<1000){
             year = item.getYear()+1911;
        }
        Integer month  = item.getMonth();
        Integer day = item.getDay();
        Integer time = item.getTime();
        String key = String.format("%04d%02d%02d%d",year,month,day,time);
        CreateRemoteNotification c = new CreateRemoteNotification();
        // Arguments are the key, the item's remote string (sent as "token"), and the path segment
        // "yz" that is placed into the URL.
        c.execute(key,item.toRemoteString(),"yz");
    }
    /**
     * Posts an addRemind request on a background thread. The response code and message, or any
     * exception, are only logged.
     */
    public class CreateRemoteNotification extends  AsyncTask<String, Void, Void>{
        @Override
        public void onPreExecute(){

        }
        @Override
        protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
        }
        @Override
        protected Void doInBackground(String... params) {
            final String rootString = "https://remind-service.example/%s/getUserRemindList";
            String tmpUrlString = String.format(rootString,params[2]);
            TaskParams taskParams = new TaskParams();
            taskParams.setUrlString(tmpUrlString);
            taskParams.setTag(101);
            taskParams.getParams().put("key", params[0]);
            taskParams.getParams().put("method", "addRemind");
            taskParams.getParams().put("token",params[1]);
            try {
                TaskReturn taskReturn = NetworkHelper.post(taskParams);
                nslog(String.valueOf(taskReturn.getResponseCode()));
                if (taskReturn.getResponseCode() == 200) {
                    nslog(taskReturn.getResponseMessage());
                }
            }catch (Exception e){
                nslog(e.toString());
            }
            //使用初始化有題的Loop()
            if(Looper.myLooper()==null){
                Looper.prepare();
            }
            return null;
        }
    }
    /**
     * Drops every stored item whose check string equals the given one, stepping i back after each
     * removal. It then cancels the alarm, sends the server delete and saves. It returns true even
     * when nothing matched.
     */
    public boolean remindListRemove(ClinicItem c){
        for(int i=0;i<allremind.size();i++){
            if(c.toCheckString().equals(allremind.get(i).toCheckString())){
                allremind.remove(i);
                i--;
            }
        }
        localNotificationRemove(c);
        this.remoteRemindListRemove(c);
        this.remindListWriter();
        return true;
    }
    /**
     * Same steps as remindListRemove(ClinicItem).
     */
    public boolean remindListRemove(RemindDataList remindDataList, ClinicItem c){
        for(int i=0;i<allremind.size();i++){
            if(c.toCheckString().equals(allremind.get(i).toCheckString())){
                allremind.remove(i);
                i--;
            }
        }
        localNotificationRemove(c);
        this.remoteRemindListRemove(c);
        this.remindListWriter();
        // After the removal is saved, remindDataList is told to add a new item.
        remindDataList.addNewItem();
        return true;
    }
    /**
     * Builds the same key as remoteRemindListAdd so the server entry can be matched for deletion.
     */
    public void remoteRemindListRemove(ClinicItem item) {
        Integer year = item.getYear();
        if(item.getYear()<1000){
            year = item.getYear()+1911;
        }
        Integer month  = item.getMonth();
        Integer day = item.getDay();
        Integer time = item.getTime();
        String key = String.format("%04d%02d%02d%d",year,month,day,time);
        cancalRemoteNotification c = new cancalRemoteNotification();
        c.execute(key,item.toRemoteString(),"yz");
    }

    /**
     * Sends method deleteRemind to the same URL with the same parameters as
     * CreateRemoteNotification.
     */
    public class cancalRemoteNotification extends  AsyncTask<String, Void,Void>{

        @Override
        public void onPreExecute(){

        }
        @Override
        protected Void doInBackground(String... params) {
            final String rootString = "https://remind-service.example/%s/getUserRemindList";
            String tmpUrlString = String.format(rootString,params[2]);
            TaskParams taskParams = new TaskParams();
            taskParams.setUrlString(tmpUrlString);
            taskParams.setTag(101);
            taskParams.getParams().put("key", params[0]);
            taskParams.getParams().put("method", "deleteRemind");
            taskParams.getParams().put("token",params[1]);
            try {
                TaskReturn taskReturn = NetworkHelper.post(taskParams);
                nslog(String.valueOf(taskReturn.getResponseCode()));
                if (taskReturn.getResponseCode() == 200) {
                    nslog(taskReturn.getResponseMessage());
                }
            }catch (Exception e){
                nslog(e.toString());
            }
            //使用初始化有題的Loop()
            if(Looper.myLooper()==null){
                Looper.prepare();
            }
            return null;
        }
    }
    /**
     * Schedules one wake-up alarm at the item's date and slot hour in Asia/Taipei time, which
     * launches RemindNotification with the reminder text. Returns true even when nothing is
     * scheduled.
     */
    public boolean localNotificationCreate(ClinicItem c) {
        int year = c.getYear()<1000?c.getYear()+1911:c.getYear();
        // getTime is an index: 0, 1 and 2 map to 7, 12 and 17 o'clock. Any other value throws
        // ArrayIndexOutOfBoundsException.
        int[] hourArr = {7, 12, 17};
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
        cal.set(Calendar.YEAR, year);
        // Calendar months start at 0, so the stored month, which starts at 1, is reduced by one.
        cal.set(Calendar.MONTH, c.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, c.getDay());
        cal.set(Calendar.HOUR_OF_DAY, hourArr[c.getTime()]);//這時段的早上都是七點鐘提醒
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        String msg = String.format("提醒您今日(%d/%d)預約掛號的資訊為%s%s醫生，就診號為%d", c.getMonth(), c.getDay(), c.getDeptName(), c.getDocName(), c.getRegisterNo(),c.getRemindTime());
        Calendar tmpCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
        // Only future times are scheduled. A slot that has already passed today gets no alarm.
        if(cal.getTimeInMillis()>tmpCal.getTimeInMillis()){
            Intent i = new Intent(context,RemindNotification.class);
            i.putExtra(CommandPool.remindNotificationString,msg);
            PendingIntent pi;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                // The request code from toLocalRemindID keeps each item's PendingIntent apart,
                // because intents that differ only in extras count as equal.
                pi = PendingIntent.getActivity(context,c.toLocalRemindID(),i,PendingIntent.FLAG_MUTABLE);
            }else{
                pi = PendingIntent.getActivity(context,c.toLocalRemindID(),i,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
            }
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }
        return true;
    }
    public boolean localNotificationRemove(ClinicItem c){
        // Cancelling needs an equal PendingIntent, built with the same class, request code and
        // flags. Extras are not compared, so this message need not match the scheduled one.
        String msg = String.format("提醒您今日(%d/%d)預約掛號的資訊為%s%s醫生，就診號為%d", c.getMonth(), c.getDay(), c.getDeptName(), c.getDocName(), c.getRegisterNo());
        Intent myIntent = new Intent(context, RemindNotification.class);
        myIntent.putExtra(CommandPool.remindNotificationString,msg);
        PendingIntent pendingIntent;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getActivity(context,c.toLocalRemindID(),myIntent,PendingIntent.FLAG_MUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(context,c.toLocalRemindID(),myIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        return true;
    }
    public void nslog(String msg){
        if(msg==null)    Log.d(this.getClass().getSimpleName(),"Get null string");
        else   Log.d(this.getClass().getSimpleName(),msg);
    }
    public boolean onLIneBookingRemove(String key,int index){

        return true;
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public ArrayList<ClinicItem> getAllremind() {
        return allremind;
    }

    public void setAllremind(ArrayList<ClinicItem> allremind) {
        this.allremind = allremind;
    }

    /**
     * Adds each item from read whose remind string matches no stored item (isInList stays true
     * only then). Each addition is saved, scheduled and posted one at a time, and afterwards the
     * reader returns to its select page.
     */
    public void checkRemindList(OnLineBookingReaderDataInput readerDataInput, ArrayList<ClinicItem> read) {
        for(int i=0;i<read.size();i++){
            ClinicItem tmpClinicItem = read.get(i);
            boolean isInList= true;
            for(int j = 0; j<allremind.size(); j++){
                String tmpcheckString = allremind.get(j).toRemindString();
                String tcheckString = tmpClinicItem.toRemindString();
                if(tmpcheckString.equals(tcheckString)){
                    isInList= false;
                }
            }
            if(isInList){
                this.remindListAdd(tmpClinicItem);
            }
        }
        readerDataInput.returnSelectPage();
    }


}
