/*
 * Collects a patient ID, a birthday and a verification code, then asks the shared online-booking
 * helper to look up the patient's registrations. On start it shows a progress dialog and has the
 * helper prepare the code image; the image is then downloaded on a worker thread together with the
 * session cookie that the lookup must reuse. Results come back through callBackFunction, which
 * opens the booking list, starts a reminder check or shows an error dialog. The shared application
 * object's gotoNextPage flag must be set before any deliberate navigation, because onPause and
 * onUserLeaveHint treat an unset flag as the user leaving the app and close or reset the shared
 * state.
 */
package com.dradetor.mobile.hospital.yeezen.Booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.SubFunction.OnLineBookingHelper;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.InputHelper;
import com.dradetor.mobile.library.data.UserInfo;
import com.dradetor.mobile.library.data.CommandPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OnLineBookingReaderDataInput extends CommonFunctionCallBackActivity {
    private ArrayList<String> inputParamenter;
    /**
     * Kept as a Context so anonymous listeners and dialogs can refer to the activity without
     * OnLineBookingReaderDataInput.this.
     */
    final Context     context = this;
    private RelativeLayout base;
    public ProgressDialog statusShower = null;
    private ApplicationShare share;
    /**
     * Per-input "filled" flags indexed by button tag minus 1001; set to 1 by the input dialog only
     * for non-blank text and reset to 0 by the clear button.
     */
    int[] allInput = { 0, 0, 0, 0, 0 };
    /**
     * Birthday as year, month and day; -1 in every slot means no birthday has been chosen, which
     * is why the query checks for a negative sum.
     */
    private final int [] birthdayIndex={-1,-1,-1};
    /**
     * Last Set-Cookie value from the code-image response, passed with the lookup so the query uses
     * the same server session that issued the code.
     */
    private String sessionKey;
    private String password;
    private boolean isFromRemind;
    private UserInfo newUserInfo;

    /**
     * The title feature has to be requested before setContentView, or the window request fails.
     * The helper's parent is reassigned on each create so its callbacks reach this instance rather
     * than an earlier screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onlinebookingreaderdatainput);
        Intent intent=getIntent();
        // Any "type" extra, whatever its value, marks the screen as opened for adding a reminder,
        // which changes what happens when the lookup finishes.
        isFromRemind=(intent.getStringExtra("type")!=null);
        share = (ApplicationShare) getApplication();

        // 第一次進入此 Activity 的時候不進行動作
        share.setGotoNextPage(false);
        newUserInfo=share.cf.reloadUserInfo();
        if(newUserInfo.isHavePassword()){
            password=newUserInfo.getPassword();
        }
        if (share.onLineBookingHelper == null) {
            share.onLineBookingHelper = new OnLineBookingHelper(context);
        }
        // 指定 callback 的目標
        share.onLineBookingHelper.setParentFunction(OnLineBookingReaderDataInput.this);
        inputParamenter = new ArrayList<String>();
        base = (RelativeLayout) findViewById(R.id.base);
        getVideoCode();
    }

    /**
     * Restarts the shared state if an earlier leave-hint or pause marked the session as not
     * continuing.
     */
    @Override
    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
        if (!share.isContinue()) {
            share.restart();
        }
    }

    /**
     * A pause without the gotoNextPage flag is treated as leaving the app, so the shared state is
     * closed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");
        if (!share.isGotoNextPage()) {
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

    /**
     * Back and Home both finish the screen with the navigation flag set. The key code is then
     * replaced by KEYCODE_0 so that the superclass does not also run its own back handling on the
     * already finishing activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // 捕捉手機上返回按鈕被按下的事件
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_HOME: {

            share.setGotoNextPage(true);
            backToMenu();

            keyCode=KeyEvent.KEYCODE_0;
            break;
        }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs when the user sends the app to the background; unless an internal page change is under
     * way, it stops the session, removes the shared handler and reports closeAndReset to the
     * caller.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!share.isGotoNextPage()) {
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }

    /**
     * Both RESULT_OK and closeAndReset from the list screen are passed upward as closeAndReset, so
     * the whole chain of screens closes; any other result keeps this screen open for a new query.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            share.setGotoNextPage(true);
            setResult(CommandPool.closeAndReset);
            finish();
        } else if (resultCode == CommandPool.closeAndReset) {
            share.setGotoNextPage(true);
            setResult(CommandPool.closeAndReset);
            finish();
        }

    }

    @Override
    public void callBackFunctionReturn() {
        super.callBackFunctionReturn();
        share.setGotoNextPage(true);
        backToMenu();
    }

    /**
     * Reports reloadData to the caller so the previous screen refreshes after this one closes.
     */
    public void returnSelectPage() {
        share.setGotoNextPage(true);
        setResult(CommandPool.reloadData);
        finish();
    }

    /**
     * One handler for the buttons, chosen by their tag: 1 validates and sends the query, 2 clears
     * the inputs, and any other tag returns to the selection page.
     */
    public void allFunctionkButtonlistener(View view) {

        switch (Integer.parseInt(view.getTag().toString())) {
        case 1:
            inputParamenter.clear();
            Button inputID = (Button) base.findViewWithTag("1001");

            String alertMessage = "";
            HashMap<String, String> mPostData=new HashMap<>();
            // The input dialog already limits the ID to 10 characters, so this check only catches
            // text that reached the button some other way.
            if (inputID.getText().length() > 10) {
                alertMessage = "病歷號/身分證號不正確，請再確認一次";
            } else {
                mPostData.put("ID_NO",inputID.getText().toString());
                Button inputYear = (Button) base.findViewWithTag("1002");
                // All three slots are filled together by getDate or from the saved user, so a
                // negative sum means no birthday was chosen (-1 + -1 + -1 = -3).
                if(birthdayIndex[0]+birthdayIndex[1]+birthdayIndex[2]<0){
                    alertMessage = "生日必須要填";
                }else {
                    // Brings the year to the Western calendar before sending the era year, so
                    // either form works: a stored 75 becomes 1986 and is sent as "75", while a
                    // stored 1986 is left as it is and also sent as "75". The array keeps the
                    // Western year afterwards, so a second press sends the same value.
                    if (birthdayIndex[0] < 1000) {
                        birthdayIndex[0] += 1911;
                    }
                    mPostData.put("BIRTH_YEAR",String.valueOf(birthdayIndex[0]-1911));
                    mPostData.put("BIRTH_MONTH",String.valueOf(birthdayIndex[1]));
                    mPostData.put("BIRTH_DAY",String.valueOf(birthdayIndex[2]));

                    Button securityCode = (Button) base.findViewWithTag("1003");
                    if (securityCode.getText().toString().length() ==0) {
                        alertMessage = "驗證碼不可空白";
                    } else {
                        mPostData.put("LOGIN_CODE", securityCode.getText().toString());
                    }
                }
            }

            if (alertMessage.length() > 0) {
                ShowAlertDialog("驗證錯誤", alertMessage);

            } else {
                // Cancelling the progress dialog with Back calls cancel, which leaves this screen
                // instead of only stopping the wait.
                statusShower = ProgressDialog.show(this, "查詢掛號", "掛號查詢進行中，請稍候", true, true,
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                cancel(true);
                            }
                        });
                statusShower.setCanceledOnTouchOutside(false);
                // Fixed form fields sent with every query; B_OK.x and B_OK.y are the click
                // coordinates an HTML image submit button posts.
                mPostData.put("BIRTH_YEAR_TYPE","1");
                mPostData.put("B_OK.x","50");
                mPostData.put("B_OK.y", "23");
                share.onLineBookingHelper.startGetBookingList(context,mPostData,sessionKey,share.remindHelper.getPushID());

            }
            break;
        case 2:// 清除
            // Only the three inputs, tags 1001 to 1003, are cleared; the birthday array is reset
            // separately so the query sees it as empty again.
            for (int ii = 0; ii < 3; ii++) {
                Button button = (Button) base.findViewWithTag(String.valueOf(ii + 1001));
                button.setText("");
                allInput[ii] = 0;
            }
            Arrays.fill(birthdayIndex, -1);
            break;

        default:
            returnSelectPage();
            break;
        }
    }

    /**
     * Opens a text prompt for the button that was tapped, setting the prompt text and length limit
     * from the button's tag: 1001 is the ID (10 characters) and 1003 is the verification code (6
     * characters, numeric keypad). Other tags get the dialog without this setup.
     */
    public void inputDataDialog(final View button) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.datainputdialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        final TextView messageTextView = (TextView) promptsView.findViewById(R.id.textView1);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

        int index = Integer.parseInt(button.getTag().toString())
                - 1001;
        switch (index) {
        case 0:
            // 病號輸入
            messageTextView.setText("請輸入病歷號/身分證號/居留證號");
            userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

            break;
        case 2:
            // 驗證碼輸入
            userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
            userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
            messageTextView.setText("請輸入驗證碼");
            break;
        }
        alertDialogBuilder.setCancelable(false).setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((Button) button).setText(userInput.getText());
                        if(!userInput.getText().toString().trim().equals("")){
                            allInput[Integer.parseInt(button.getTag().toString())
                                    - 1001] = 1;
                        }

                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Forces the soft keyboard open when the field gains focus, since a dialog window does not
        // show it on its own.
        userInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(
                            LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        alertDialog.show();

    }

    /**
     * Used by every progress dialog's cancel listener: closing the dialog also closes this screen
     * with reloadData.
     */
    protected void cancel(boolean tag) {
        statusShower.dismiss();
        returnSelectPage();
    }

    /**
     * Receives status codes from the booking and reminder helpers and turns each into a UI step,
     * in most cases closing the progress dialog first.
     */
    @Override
    public void callBackFunction(final int code) {
        super.callBackFunction(code);
        switch (code) {
        case CommandPool.isGetStartOnlineBookingStep1_GetVideoCode:

            // The image request sends the helper's Referer, and the download runs on a new thread
            // because network access is not allowed on the main thread.
            final HashMap<String, String> header = new HashMap<String, String>();
            header.put("Referer", share.onLineBookingHelper.getRefererUrl());
            final ImageView videoCodeImage = (ImageView) findViewById(R.id.videoCodeImage);
            (new Thread(new Runnable() {
                public void run() {
                    downloadFile("http://registration.example/NetReg/KRegNEW/LoginCode.aspx",
                            videoCodeImage, header);
                }
            })).start();

            break;
        case CommandPool.isGetStartOnLineBookingReader_ErrorMessage:
            if (statusShower != null && statusShower.isShowing()) {
                statusShower.dismiss();
            }
            String message= share.onLineBookingHelper.getAlertMessage();
            // Messages that mention the verification code are shown with code 0, while all other
            // messages use 999, the same code as the fixed error messages below.
            if(message.indexOf("驗證碼")>-1){
                share.cf.showAlertDialog(context, "查詢掛號回覆", share.onLineBookingHelper
                        .getAlertMessage(), 0);
            }else {
                share.cf.showAlertDialog(context, "查詢掛號回覆", share.onLineBookingHelper
                        .getAlertMessage(), 999);
            }
            break;
        case CommandPool.isGetStartOnlineBookingReader_Finish:
            //掛號資訊
            if(isFromRemind){
                if (statusShower != null && statusShower.isShowing()) {
                    statusShower.dismiss();
                }
                runOnUiThread(new Runnable() {
                     
                    @Override
                    public void run() {
                        statusShower = ProgressDialog.show(context, "新增提醒", "新增提醒進行中，請稍候", true, true,
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        cancel(true);
                                    }
                                });
                        share.remindHelper.checkRemindList(
                                OnLineBookingReaderDataInput.this,
                                share.onLineBookingHelper.getBackResult());
                    }
                });
                
            }else {
                Intent intent = new Intent();
                intent.setClass(OnLineBookingReaderDataInput.this, OnLineBookingList.class);
                // The flag must be set before the list screen starts, or this activity's onPause
                // would close the shared state.
                share.setGotoNextPage(true);
                startActivityForResult(intent, CommandPool.HospitalRegisterBookingClinicRegisterReaderInputerActivityID);
                if (statusShower != null && statusShower.isShowing()) {
                    statusShower.dismiss();
                }
                
            }
            break;
        case CommandPool.isGetStartOnLineBookingReader_NoRecorder:
            if (statusShower != null && statusShower.isShowing()) {
                statusShower.dismiss();
            }

            share.cf.showAlertDialog(context, "查詢掛號回覆", "目前沒有您的掛號資訊。", 999);

            break;
        case CommandPool.isGetStartOnlineBookingReader_step1_Error:
            if (statusShower.isShowing()) {
                statusShower.dismiss();
            }

            share.cf.showAlertDialog(context, "查詢掛號回覆",
                    "目前無法完成讀取掛號資訊，可能是網路問題，請檢查網路設定或是稍候再試。", 999);

            break;
        case CommandPool.isGetStartOnlineBookingReader_Error:
            if (statusShower != null && statusShower.isShowing()) {
                statusShower.dismiss();
            }

            share.cf.showAlertDialog(context, "查詢掛號回覆",
                    "目前發生不預期的狀況，無法讀取掛號，請稍候再試，謝謝！！", 999);

            break;
        }
    }

    /**
     * Closes any progress dialog first, so that after a validation error the user can edit the
     * inputs and try again.
     */
    private void ShowAlertDialog(String title, String message) {
        // 顯示錯誤後回復使用者可以輸入的狀態
        if (statusShower != null && statusShower.isShowing()) {
            statusShower.dismiss();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setNeutralButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Closes the progress dialog when a WebView page finishes loading.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (statusShower.isShowing()) {
                statusShower.dismiss();
            }
        }
    }

    /**
     * Runs on a worker thread: opens the URL with the given request headers, records the session
     * cookie and decodes the response body into a bitmap. The image view and the dialogs are
     * updated only through runOnUiThread.
     */
    public void downloadFile(String fileUrl, ImageView iv, HashMap<String, String> header) {
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(fileUrl);
        } catch (MalformedURLException e) {

            e.printStackTrace();

        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) myFileUrl.openConnection();
            for (String key : header.keySet()) {
                conn.setRequestProperty(key, header.get(key));
            }
            conn.setDoInput(true);

            conn.connect();

            InputStream is = conn.getInputStream();

            final Map<String, List<String>> headerFields = conn.getHeaderFields();
            Set<String> headerFieldsSet = headerFields.keySet();
            Iterator<String> hearerFieldsIter = headerFieldsSet.iterator();
            // Header names are compared without case because servers may send them in any case.
            // When there are several Set-Cookie values, the last one wins.
            while (hearerFieldsIter.hasNext()) {

                final String headerFieldKey = hearerFieldsIter.next();
                if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {

                    final List<String> headerFieldValue = headerFields.get(headerFieldKey);
                    // 解析headerFiledValue并保存Cookie等操作

                    for (String headerValue : headerFieldValue) {
                        sessionKey = headerValue;
                    }

                }

            }

            // The headers were read before this line, so the body stream can be decoded after
            // them.
            final Bitmap bmImg = BitmapFactory.decodeStream(is);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    iv.setImageBitmap(bmImg);
                    if (statusShower.isShowing()) {
                        statusShower.dismiss();
                    }
                    // Once a code image is shown and a password is saved, the user is offered to
                    // fill the form from the stored profile.
                    if(newUserInfo.isHavePassword()){
                        askUserName();
                    }
                }
            });

        } catch (IOException e) {

            // Without the code image the query cannot go on, so the same network error message as
            // the step-one failure is shown.
            e.printStackTrace();
            // Without the code image the query cannot go on, so the network message is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callBackFunction(CommandPool.isGetStartOnlineBookingReader_step1_Error);
                }
            });

        } finally {
            // Disconnects in every case, including after a failed read.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Shows a progress dialog that Back can cancel but a touch outside cannot, then asks the
     * helper to begin fetching the code image.
     */
    private void getVideoCode() {
        statusShower = ProgressDialog.show(this, "查詢掛號", "驗證碼讀取中", true, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
        statusShower.setCanceledOnTouchOutside(false);
        share.onLineBookingHelper.startGetBookingLiss_VideoCode(this);

    }

    /**
     * Shows the era-calendar birthday picker for the tapped button. Its birthdayCode is read as 3
     * year digits, 2 month digits and 2 day digits, so "0750312" gives 75, 3 and 12.
     */
    public void getDate(final View view){
        InputHelper.getBirthdayTW(context, (Button)view, new InputHelper.BirthdayTWCallback() {
            @Override
            public void inputCompletion(String dateString, String TWDateString, String birthdayCode, String birthdayCodeTW) {
                ((Button)view).setText(birthdayCodeTW);
                birthdayIndex[0]=Integer.parseInt(birthdayCode.substring(0,3));
                birthdayIndex[1]=Integer.parseInt(birthdayCode.substring(3,5));
                birthdayIndex[2]=Integer.parseInt(birthdayCode.substring(5,7));
            }
        });
    }
    /**
     * Formats the birthday array in the era-calendar form; for example {75, 3, 12} gives
     * 民國75年3月12日.
     */
    public String birthdayStringToPrint() {
        return String.format(Locale.TAIWAN, "民國%d年%d月%d日", birthdayIndex[0], birthdayIndex[1], birthdayIndex[2]);
    }

    /**
     * Asks whether to use the saved default user. On OK it asks for the password when one exists,
     * otherwise it copies the stored birthday and ID straight away; Cancel leaves the form as it
     * is.
     */
    private void askUserName(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("訊息提示");
        builder.setMessage("請問是否以預設使用者身份掛號?");
        builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(newUserInfo.isHavePassword()){
                    askForPassword();
                }else {
                    birthdayIndex[0]=newUserInfo.getBirthday_Year();
                    birthdayIndex[1]=newUserInfo.getBirthday_Month();
                    birthdayIndex[2]=newUserInfo.getBirthday_Day();
                    initUserInfo();
                }

            }
        });
        builder.setNegativeButton("取消",null);
       builder.show();
    }
    /**
     * Fills only the ID and birthday buttons; the verification code still has to be entered by
     * hand.
     */
    private void initUserInfo(){
        ((Button)base.findViewWithTag("1001")).setText(newUserInfo.getUserID());
        ((Button)findViewById(R.id.birthday)).setText(birthdayStringToPrint());
    }
    /**
     * Prompts for the saved password; only an exact match copies the stored birthday and ID into
     * the form, and a wrong password closes the dialog without any message.
     */
    public void askForPassword(){
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.datainputdialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        final TextView messageTextView = (TextView) promptsView.findViewById(R.id.textView1);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        messageTextView.setText("請輸入預設密碼");
        alertDialogBuilder.setCancelable(false).setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(password.equals(userInput.getText().toString())){
                            birthdayIndex[0]=newUserInfo.getBirthday_Year();
                            birthdayIndex[1]=newUserInfo.getBirthday_Month();
                            birthdayIndex[2]=newUserInfo.getBirthday_Day();
                            initUserInfo();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        userInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        alertDialog.show();
    }
}
