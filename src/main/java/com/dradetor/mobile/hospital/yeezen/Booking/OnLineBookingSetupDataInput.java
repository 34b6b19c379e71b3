/*
 * Runs one online booking screen. It collects the patient's identity, birthday, contact data and a
 * captcha, then hands them to share.onLineBookingHelper as one colon-separated string. At start it
 * registers itself as the helper's parent, so results come back through callBackFunction as
 * CommandPool codes. A worker thread fetches the captcha image using the helper's session cookie
 * and referer. Field values live in the tagged buttons, while the birthday lives in birthdayIndex.
 * The share gotoNextPage flag marks deliberate navigation, so onPause and onUserLeaveHint only
 * tear the session down when the user leaves some other way.
 */
package com.dradetor.mobile.hospital.yeezen.Booking;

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
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunction;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.InputHelper;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.UserInfo;
import com.dradetor.mobile.library.data.CommandPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class OnLineBookingSetupDataInput extends CommonFunctionCallBackActivity{
  
  private ApplicationShare share;
  private boolean backType;
  private CommonFunction cf;
  /**
   * Push token attached to the booked item on success, before the item is added to the remind
   * list.
   */
  private String pushID;
  private ClinicItem nowSelectItem;
  private UserInfo newUserInfo;
  private RelativeLayout base;
  /**
   * Default user's stored password, set in onCreate only when the user info has one;
   * askForPassword compares typed input against it.
   */
  private String password ;

	/**
	 * Four flags that the clear button resets to 0.
	 */
	int[] isReady = {0,0,0,0};
  /**
   * Birthday as year, month, day, with -1 meaning unset. The year may be held short (below 1000,
   * e.g. 80 from getDate) or long (above 1000), and each reader normalizes it.
   */
  private final int[] birthdayIndex = new int[]{-1,-1,-1};
  
  final Context context = this;
  /**
   * Shared by the preparation and submission progress dialogs. The captcha download,
   * ShowAlertDialog, callBackFunction and the web client each dismiss it when it is showing.
   */
  public ProgressDialog statusShower = null; 
  
  
	@Override
	public void onCreate(Bundle savedInstanceState){
	  // Window features must be requested before setContentView adds content.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinebookingsetupdatainput);
		
		share = (ApplicationShare)getApplication();
		// Cleared so that onPause closes the shared session unless a deliberate navigation sets
		// the flag first.
		share.setGotoNextPage(false);
		
		Intent intent = this.getIntent();
		nowSelectItem = intent.getParcelableExtra(CommandPool.onLineBookingParaValue);
		
		backType = intent.getStringExtra("type") != null;
		
		base = (RelativeLayout)findViewById(R.id.base);
		newUserInfo = share.cf.reloadUserInfo();
		pushID = share.remindHelper.getPushID();
		
		// Makes the helper deliver its booking results to this activity's callBackFunction.
		share.onLineBookingHelper.setParentFunction(this);

		
    // Stays up until the captcha loads or fails; cancelling it leaves the screen through cancel().
    statusShower = ProgressDialog.show(context, "線上掛號","掛號資料準備中，請稍候",true,true, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        cancel(true);
      }
    });
    statusShower.setCanceledOnTouchOutside(false);

    
    // The captcha must be fetched in the same session that later submits the booking, so the
    // helper's cookie and referer are reused.
    final HashMap<String, String> header = new HashMap<>();
    header.put("Cookie", share.onLineBookingHelper.getSessionID());
    header.put("Referer", share.onLineBookingHelper.getRefererUrl());
    
		//取得驗證碼圖片
    final ImageView videoCode = (ImageView)findViewById(R.id.videoCodeImage);
    // Network I/O runs off the main thread; downloadFile posts every UI change back with
    // runOnUiThread.
    Thread thread = new Thread(new Runnable(){
      public void run() {
        downloadFile("http://booking.hospital.example/NetReg/KRegnew/ValidCode.aspx", videoCode, header);
      }
    });
    thread.start();
    
    ((TextView)findViewById(R.id.registerNOTextView)).setText("目前掛號人數: " + share.onLineBookingHelper.getNowBookingUserCountMessage());

    // Offers the default user only when stored user info carries a password.
    if(newUserInfo.isHavePassword()){
      password = newUserInfo.getPassword();
      askUserName();
    }
	}
	
	/**
	 * The argument is ignored; it closes the progress dialog and finishes with RESULT_CANCELED.
	 */
	protected void cancel(boolean mayInterruptIfRunning) {
	  statusShower.dismiss();
	  backToMenu();
  }
	
	@Override
	protected void onResume(){
	  share.cf.nslog("on resume");
	  super.onResume();
		// A session not marked to continue is restarted on every resume.
		if(!share.isContinue()){
			share.restart();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
    share.cf.nslog("pause");
		// Leaving without the gotoNextPage flag counts as abandoning the flow, so the shared
		// session is closed.
		if(!share.isGotoNextPage()){
			share.close();
		}
	}

	public void returnToMenu(View v){
	  backToMenu();
	}
	
	/**
	 * The flag is set before finish so the onPause that follows keeps the session open.
	 */
	private void backToMenu(){
		this.setResult(RESULT_CANCELED);
		share.setGotoNextPage(true);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Home and Back both leave through backToMenu, which finishes the activity.
		switch(keyCode){
		case  KeyEvent.KEYCODE_HOME:
		case  KeyEvent.KEYCODE_BACK:
			share.setGotoNextPage(true);
			backToMenu();
			// 已自行處理返回，改傳其他鍵碼給父類別
			keyCode = KeyEvent.KEYCODE_0;
			break;
		default:
			break;
		}
        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs when the user leaves the app by other means. It stops continuation, removes the handle
	 * and finishes with closeAndReset so the caller resets as well.
	 */
	protected void onUserLeaveHint(){
	   super.onUserLeaveHint();
	   if(!share.isGotoNextPage()){
	     share.setContinue(false);
	     share.removeHandle();
	     setResult(CommandPool.closeAndReset);
	     finish();
	     share.cf.nslog("onUserLeaveHint");
	   }
	}

	/**
	 * Tag 1011 submits, 1012 clears the fields and 1013 goes back; any other tag is only logged.
	 */
	public void allFunctionkButtonlistener(View v){
		int index = Integer.parseInt(v.getTag().toString());
		
		switch(index){
		case 1011:
			// Builds "id:year:month:day:name:areaCode:phone:captcha". For example, ID A123 with
			// birthday 80/5/3 gives "A123:80:5:3:…", with no zero padding. Empty name or phone
			// fields become empty segments.
			StringBuilder sb= new StringBuilder();
			String messageString = "";
			
			Button tmpButton = (Button)base.findViewWithTag("1001");
			// IDs over 10 characters are rejected. The input dialog already limits typing to 10,
			// but initUserInfo can fill this button from stored data.
			if (tmpButton.getText().length()>10) {
				messageString = "病歷號/身分證號/居留證號不正確，請再確認一次";
			}
			else {
			  sb.append(tmpButton.getText().toString());
        sb.append(":");
        // An unset birthday (all -1, sum -3) fails here.
        if (birthdayIndex[0]+birthdayIndex[1]+birthdayIndex[2]<0) {
          messageString = "生日必須要填";
        }
        else {
          // Short years are widened in place, so a later submit sees the long form. Worked
          // example: 80 becomes 1991, then 1991-1911 writes 80 again; a stored 1991 is written as
          // 80 directly.
          if (birthdayIndex[0]<1000) {
            birthdayIndex[0] += 1911;
          }
          sb.append(String.format("%d:%d:%d", birthdayIndex[0]-1911, birthdayIndex[1], birthdayIndex[2]));
          
          tmpButton = (Button)base.findViewWithTag("1003");
          sb.append(":");
          sb.append(tmpButton.getText().toString());

          tmpButton = (Button)base.findViewWithTag("1004");
          sb.append(":");
          sb.append(tmpButton.getText().toString());
          
          tmpButton = (Button)base.findViewWithTag("1005");
          sb.append(":");
          sb.append(tmpButton.getText().toString());
          
          tmpButton = (Button)base.findViewWithTag("1006");
          // The captcha is the only mandatory field after the birthday; its absence blocks
          // submission.
          if (tmpButton.getText().toString().length() != 0) {
            sb.append(":");
            sb.append(tmpButton.getText().toString());
          }
          else {
            messageString = "驗證碼輸入不正確";
          }
        }
			}
			
			// Any validation message shows an alert and skips the helper call entirely.
			if(messageString.length()>0){
				ShowAlertDialog("驗證錯誤",messageString);
			}
			else {
			  // This dialog stays up until callBackFunction or a cancel dismisses it.
			  statusShower = ProgressDialog.show(this, "線上掛號","掛號進行中，請稍候",true,true, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            cancel(true);
          }
        });
			  statusShower.setCanceledOnTouchOutside(false);
			  share.cf.nslog("進入掛號程序");
			  // The outcome arrives later as a code in callBackFunction.
			  share.onLineBookingHelper.startToOnLineBookinDataInput(sb.toString());
			}
			break;
		case 1012:
			// Clears the text of the buttons tagged 1001 to 1006. The birthday is reset
			// separately, because submission reads birthdayIndex, not button text.
			for(int i = 0 ; i < 6 ; i++){
				tmpButton= (Button)base.findViewWithTag(String.valueOf(i+1001));
				tmpButton.setText("");
				Arrays.fill(isReady, 0);
			}
			Arrays.fill(birthdayIndex, -1);
			break;
		case 1013:
			backToMenu();
			break;
    default:
      share.cf.nslog(String.valueOf(index));
      break;
		}
	}
	
	/**
	 * Dismisses any progress dialog first so the alert is not left behind it.
	 */
	private void ShowAlertDialog(String title,String message){
	  if(statusShower != null && statusShower.isShowing()){
	    statusShower.dismiss();
	  }
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle(title);
 		builder.setMessage(message);
 
    	builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 			}
    	});
    	
    	builder.show();
	}
	
	/**
	 * On confirm, asks for the password when the user info has one; otherwise it copies the stored
	 * birthday and fills the form directly. Cancel leaves the form empty.
	 */
	private void askUserName(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle("訊息提示");
 		builder.setMessage("請問是否以預設使用者身份掛號?");
 
    	builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				if (newUserInfo.isHavePassword()) {
 					//提示輸入密碼
 					askForPassword();
 				}
 				else {
          birthdayIndex[0] = newUserInfo.getBirthday_Year();
          birthdayIndex[1] = newUserInfo.getBirthday_Month();
          birthdayIndex[2] = newUserInfo.getBirthday_Day();
          initUserInfo();
 				}
 			}
    	});
	    builder.setNegativeButton("取消", null);
 
    	builder.show();
	}
	
	/**
	 * Fills only the ID button and the birthday button, whose text comes from birthdayIndex. Name
	 * and phone stay as they are.
	 */
	private void initUserInfo(){
    //填入身份資料
    Button tmpButton = (Button)base.findViewWithTag("1001");
    tmpButton.setText(newUserInfo.getUserID());
    tmpButton = (Button)findViewById(R.id.birthday);
    tmpButton.setText(birthdayStringToPrint());
	}

	@Override
	public void callBackFunction(int code) {
		super.callBackFunction(code);
		if(statusShower != null && statusShower.isShowing()){
      statusShower.dismiss();
    }
		String messageString = "";
		switch(code){
		case CommandPool.isGetStartOnlineBookingStep1_Error:
			share.cf.showAlertDialog(context, "掛號失敗", "發生不明錯誤，可能是預約時間已過或是網路問題，請稍後再試", 0);
			break;
		case CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate:
	    share.cf.showAlertDialog(context, "掛號失敗", "查無該科別的日期，可能是預約時間已過，請重新選擇", 0);
	    break;
		case CommandPool.isGetStartOnlineBookingStep2_Finish:
			nowSelectItem = share.onLineBookingHelper.getBookingItem();
			messageString = share.onLineBookingHelper.getAlertMessage();
			nowSelectItem.setTokenString(pushID);
      share.remindHelper.remindListAdd(nowSelectItem);
      showMessageAndReturn(messageString);
			break;
		case CommandPool.isGetStartOnlineBookingStep2_Error_Timeout:
		case CommandPool.isGetStartOnlineBookingStep2_Error:
		case CommandPool.isGetStartOnlineBookingStep2_Error_false:  
		  messageString = share.onLineBookingHelper.getAlertMessage();
		  share.cf.showAlertDialog(this, "掛號回覆", messageString, 0);
			break;
		}
	}
	
	/**
	 * Posted to the UI thread so the dialog can be built from any thread. The activity finishes
	 * with RESULT_OK only after OK is pressed, with the flag set so onPause keeps the session.
	 */
	private void showMessageAndReturn(final String message) {
	  runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("掛號回覆");
        builder.setMessage(message);
        
        builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            setResult(RESULT_OK);
            share.setGotoNextPage(true);
            finish();
          }
        });
        
        builder.show();        
      }
	  });
	}

	/**
	 * The index is the tag minus 1001, giving length limits of 10 for ID, 4 for name, 4 for area
	 * code, 8 for phone and 6 for captcha. Tag 1002 (index 1) has no case, so its dialog keeps the
	 * layout's default prompt and no length filter.
	 */
	public void inputDataDialog(View v){
	  LayoutInflater inflater = LayoutInflater.from(context);
    final View textEntryView = inflater.inflate(R.layout.datainputdialog, null);
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(textEntryView);
     
    TextView messageTextView = (TextView)textEntryView.findViewById(R.id.textView1);
    final EditText userInput = (EditText)textEntryView.findViewById(R.id.editTextDialogUserInput);
    final Button sender = (Button)v;
    
    int index = (Integer.parseInt(v.getTag().toString())-1001);
    switch (index) {
      case 0:
        messageTextView.setText("請輸入病歷號/身分證號/居留證號(必填)");
        userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        break;
      case 2:
        userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        messageTextView.setText("請輸入姓名(非初診病患免填)");
        break;
      case 3:
        userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
        userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        messageTextView.setText("請輸入聯絡電話區碼(非初診病患免填)");
        break;
      case 4:
        userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
        userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
        messageTextView.setText("請輸入聯絡電話(非初診病患免填)");
        break;
      case 5:
        userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
        userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        messageTextView.setText("請輸入驗證碼");
        break;
    }
    // set dialog buttons
    builder
      .setCancelable(false)
      .setPositiveButton("確定",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            // The value lives in the button that opened the dialog; submission reads it back from
            // there.
            sender.setText(userInput.getText());
          }
        })

      .setNegativeButton("取消",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            dialog.cancel();
          }
        });
 
    final AlertDialog alertDialog = builder.create();
    // Forces the soft keyboard open while the input field has focus.
    userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
          alertDialog.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });

    // show it
    alertDialog.show();
	}

  /**
   * Only a typed value equal to the stored password fills the form; a mismatch closes the dialog
   * and changes nothing.
   */
  public void askForPassword(){
    LayoutInflater inflater = LayoutInflater.from(context);
    final View textEntryView = inflater.inflate(R.layout.datainputdialog, null);
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(textEntryView);
     
    TextView messageTextView = (TextView)textEntryView.findViewById(R.id.textView1);
    final EditText userInput = (EditText)textEntryView.findViewById(R.id.editTextDialogUserInput);
    
    messageTextView.setText("請輸入預設密碼");
    
    // set dialog buttons
    builder
      .setCancelable(false)
      .setPositiveButton("確定",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (password.equals(userInput.getText().toString())) {
              birthdayIndex[0] = newUserInfo.getBirthday_Year();
              birthdayIndex[1] = newUserInfo.getBirthday_Month();
              birthdayIndex[2] = newUserInfo.getBirthday_Day();
              initUserInfo();
            }
          }
        })

      .setNegativeButton("取消",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            dialog.cancel();
          }
        });
 
    final AlertDialog alertDialog = builder.create();
    userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
          alertDialog.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });

    // show it
    alertDialog.show();
  }
  
  /**
   * Closes the progress dialog when a page finishes loading.
   */
  private class MyWebViewClient extends WebViewClient {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }
      
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if(statusShower.isShowing()){
          statusShower.dismiss();
        }
      }
    }

  
  /**
   * Runs on a worker thread. It applies the given headers, opens the address and decodes the
   * response into a Bitmap, then on the UI thread shows the image and closes the progress dialog.
   * An IOException is reported as a step 1 error. The connection is always disconnected in
   * finally.
   */
  public void downloadFile(String address, ImageView iv, HashMap<String, String> headers) {
      URL url = null;
      try {
        url = new URL(address);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }

      HttpURLConnection httpUrlConnection = null;
      try {
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            for (String key : headers.keySet()) {
              httpUrlConnection.setRequestProperty(key, headers.get(key));
            }
            // Set after the caller's headers, so this User-Agent replaces any given in headers.
            httpUrlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect();
            InputStream is = httpUrlConnection.getInputStream();
            
            // BitmapFactory returns null for undecodable data, which leaves the image view empty.
            final Bitmap bmImg = BitmapFactory.decodeStream(is);
            
            runOnUiThread(new Runnable(){
              public void run() {
                iv.setImageBitmap(bmImg);
                
                if(statusShower.isShowing()){
                  statusShower.dismiss();
                }
              
              }
            });
            
        } catch (IOException e) {
            e.printStackTrace();
            // Without the captcha the booking cannot go on, so the failure is shown.
            runOnUiThread(new Runnable(){
              public void run() {
                callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error);
              }
            });
        } finally {
            if (httpUrlConnection != null) httpUrlConnection.disconnect();
        }
  }   
 
  public void getDate(View v) {
    final Button sender = (Button)v;

    // twDate holds a three-digit year followed by two-digit month and day. For example, "0800503"
    // yields 80, 5 and 3.
    InputHelper.getBirthdayTW(context, sender, new InputHelper.BirthdayTWCallback() {
      public void inputCompletion(String date, String dateLocalString, String twDate, String twDateLocalString) {
        sender.setText(twDateLocalString);

        birthdayIndex[0] = Integer.parseInt(twDate.substring(0, 3));
        birthdayIndex[1] = Integer.parseInt(twDate.substring(3, 5));
        birthdayIndex[2] = Integer.parseInt(twDate.substring(5, 7));
      }
    });
  }
  
  /**
   * Long years are shortened by 1911 before printing, so 1991 or 80 both give "80年05月03日". An
   * unset birthday prints its -1 values.
   */
  public String birthdayStringToPrint() {
    int yearC = birthdayIndex[0];
    if (yearC > 1000) {
      yearC -= 1911;
    }
    
    return String.format(Locale.getDefault(), "%d年%02d月%02d日", yearC, birthdayIndex[1],birthdayIndex[2]); 
  }
  
  /**
   * Returns null when the year is unset. Otherwise a short year is widened (80 becomes 1991),
   * "1991/05/03" is parsed, and a ParseException also yields null.
   */
  public Date birthdayToDate() {
    if(birthdayIndex[0] == -1)
      return null;
    
    int yearC = birthdayIndex[0];
    if (yearC < 1000) {
      yearC += 1911;
    }
    String dateString = String.format(Locale.getDefault(), "%d/%02d/%02d", yearC, birthdayIndex[1], birthdayIndex[2]);
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");  
    Date date = null;
    try {  
        date = dateFormat.parse(dateString);
    } catch (ParseException e) {       
        e.printStackTrace();  
    }  
    
    return date;
  }
  
}
