/*
 * Startup screen that either goes straight to MainMenu or shows a form for an ID, a birthday and
 * an optional password, chosen by the "privacy" value in the "common" preferences. The form's
 * values go into share.newUserInfo, the user info held by the application object. The login button
 * checks them, may ask about a password, writes the info to file, then asks whether to show this
 * page again. Each completed dialog path ends in gotoNextPage. That method sets the shared
 * gotoNextPage flag, so onPause leaves the shared state open for MainMenu.
 */
package com.dradetor.mobile.hospital.yeezen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.InputHelper;
import com.dradetor.mobile.library.common.UnzipAssets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends CommonFunctionCallBackActivity {
	/**
	 * The activity itself, kept as a field so anonymous listeners and InputHelper calls can reach
	 * it without qualifying this.
	 */
	final Context context = this;

	/**
	 * Only assigned on the full-form branch of onCreate; the login lookups of tags 1001 and 1005
	 * go through it, so they assume the main layout is showing.
	 */
	private RelativeLayout base;
	/**
	 * Filled by the password input callback and by callBackFunction for request 1005, then read
	 * when login succeeds to decide whether a password was set.
	 */
	private String password;
	private InputHelper inputHelper;
	private ApplicationShare share;

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private final View.OnClickListener returnToLastPage = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			gotoNextPage();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The application object must be an ApplicationShare; it carries the user info, helpers
		// and navigation flag used throughout this page.
		share = (ApplicationShare) getApplication();
		share.changeParent(this.getClass().getSimpleName(), this);
		share.newUserInfo.setContext(this);

		share.cf.startLog("YOUR_ANALYTICS_API_KEY");
		// Runs before the layout is chosen, so the extracted files exist whichever branch follows.
		checkTeamFile();
		// Mode 0 is Context.MODE_PRIVATE; the default "0" makes a fresh install show the form.
		SharedPreferences settings = context.getSharedPreferences("common", 0);
		String privacy = settings.getString("privacy", "0");
		/*
		 * "1" means the user chose not to see this page again.
		 */
		if (privacy.equals("1")) {
			// A lightweight layout is set and the activity finishes at once through gotoNextPage.
			setContentView(R.layout.main_image);
			gotoNextPage();
		}else{
			setContentView(R.layout.main);
			base = (RelativeLayout) findViewById(R.id.base);
		}
		
	} // end of onCreate()

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with close() in onPause, reopening whatever the shared object releases there.
		share.restart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When leaving through gotoNextPage the flag is true and the shared state stays open for
		// MainMenu; any other pause closes it.
		if(!share.isGotoNextPage()) {
			share.close();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * Handles click events for the buttons on this page.
	 */
	public void allFunctionkButtonlistener(View v) {
		// The view tag must hold a number; a non-numeric tag throws NumberFormatException.
		switch (Integer.parseInt(v.getTag().toString())) {
			case 1006: //Done!! (First Show APP)
				((RelativeLayout) findViewById(R.id.privaceView)).setVisibility(View.GONE);
				break;
			case 1011: { //Login
				String errMsg = "";
				Button userID = (Button) base.findViewWithTag("1001");
				// Exactly 10 characters are required, so an empty button or one of 9 or 11
				// characters yields the error.
				if (userID.getText().length() !=10) {
					errMsg = "身分證不正確，請再確認一次";
				} else {
					share.newUserInfo.setUserID(userID.getText().toString());
					TextView tv = (TextView) findViewById(R.id.birthDateTv);
					if(tv.getText().length() == 0){
						// With no placeholders in the pattern, String.format returns the message
						// unchanged.
						errMsg = String.format("請輸入出生日期", tv.getText());
					}
					
				}

				// An empty message means both the ID and the birthday checks passed.
				if (errMsg.length() > 0) {
					share.cf.showAlertDialog(this, "驗證錯誤", errMsg, 0);
				} else {
					Button passwordButton = (Button) base.findViewWithTag("1005");
					// With no password typed, the reminder dialog takes over; that path reaches
					// askForShowThisPageNextTime without calling writeToFile.
					if (passwordButton.getText().toString().length() == 0) {
						askForInputPassword();
					} else {
						share.newUserInfo.setPassword(passwordButton.getText().toString());
						share.newUserInfo.setLegal(true);
						// This reads the field filled by the input callbacks.
						if(this.password.length()>0){
							share.newUserInfo.setHavePassword(true);
						}
						// Written only after ID, birthday, password and legal flag are all set.
						share.newUserInfo.writeToFile();
						askForShowThisPageNextTime();
					}
				}
				break;
			}
			case 1012: //再來一次
				showThisPageNextTime();
				break;
			default:
				share.cf.nslog(String.valueOf(Integer.parseInt(v.getTag().toString())));
		}
	}

	/*
	 * Opens the input dialogs for the ID and password buttons
	 */
	public void inputDataDialog(View view) {
		// Tag 1001 opens a text input of up to 10 characters; tag 1005 opens a numeric input whose
		// callback fills both the button and the password field.
		switch (Integer.parseInt(view.getTag().toString())) {
			case 1001:
				InputHelper.getInstance().inputText(context,
					(Button) view,
					"請輸入身分證號字號:",
					10,
					null);
				break;
			case 1005: //輸入驗證密碼
				InputHelper.getInstance().inputNumber(context,
					(Button) view,
					"請輸入帳號驗證密碼",
					10,
					new InputHelper.Callback() {
						@Override
						public void inputCompletion(Button buttonObject, String value) {
							buttonObject.setText(value);
							password = value;
						}
					});
				break;
		}
	}

	public void getBrithday(final View view) {
		InputHelper.getBirthdayTW(context, (Button) view, new InputHelper.BirthdayTWCallback() {
			@Override
			public void inputCompletion(String date, String dateLocalString, String twDate, String twDateLocalString) {
				TextView tv = (TextView) findViewById(R.id.birthDateTv);
				tv.setText(twDateLocalString);
				((Button) view).setText(twDateLocalString);
				// twDate is read as 3 year digits, 2 month digits and 2 day digits; e.g. "0850312"
				// gives year 85, month 3, day 12, so it must be at least 7 characters.
				share.newUserInfo.setBirthday_Year(Integer.parseInt(twDate.substring(0, 3)));
				share.newUserInfo.setBirthday_Month(Integer.parseInt(twDate.substring(3, 5)));
				share.newUserInfo.setBirthday_Day(Integer.parseInt(twDate.substring(5, 7)));

			}
		});
	}

	/*
	 * All Callback function are inherent from CommonFunctionCallBackActivity
	 */
	@Override
	public void callBackFunction(int requestCode, String message) {
		// Request code 1005 matches the password button's tag, so results from either input route
		// land in the same field.
		switch (requestCode) {
			case 1005:
				password = message;
				break;
		}
	}

	/*
	 * Below is a bunch of helper function
	 */
	private void askForInputPassword() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("再次提醒");

		alertDialogBuilder
			.setMessage("設定密碼可以讓您的資訊受到較佳的保護，請問要設定嗎？")
			.setNeutralButton("設定", null)
			.setNegativeButton("不需要", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// This listener is attached to the negative button, so the check holds and
					// havePassword is cleared before moving on; the neutral button has no listener
					// and only dismisses, leaving the user on the form.
					if (id == DialogInterface.BUTTON_NEGATIVE) {
						share.newUserInfo.setHavePassword(false);
					}
					askForShowThisPageNextTime();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void askForShowThisPageNextTime() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("再次提醒");

		alertDialogBuilder
			.setMessage("您好，歡迎使用本系統\n請問下次開啟App時是否還要顯示本頁？")
			.setNeutralButton("不再顯示", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The neutral button passes BUTTON_NEUTRAL, so this listener takes the else
					// branch and stores "1", skipping the form next launch; commit() writes
					// synchronously before the activity finishes.
					SharedPreferences settings = context.getSharedPreferences("common", 0);
					if (id == DialogInterface.BUTTON_NEGATIVE) {
						settings.edit().putString("privacy", "0").commit();
					} else {
						settings.edit().putString("privacy", "1").commit();
					}
					gotoNextPage();
				}
			})
			.setNegativeButton("再次顯示", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The negative button passes BUTTON_NEGATIVE, so "0" is stored and the form
					// shows again next launch.
					SharedPreferences settings = context.getSharedPreferences("common", 0);
					if (id == DialogInterface.BUTTON_NEGATIVE) {
						settings.edit().putString("privacy", "0").commit();
					} else {
						settings.edit().putString("privacy", "1").commit();
					}
					gotoNextPage();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Same two choices and preference writes as askForShowThisPageNextTime, with its own message;
	 * reached from tag 1012.
	 */
	private void showThisPageNextTime() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("再次提醒");

		alertDialogBuilder
			.setMessage("下次是否還需要顯示本設定頁?")
			.setNeutralButton("不再顯示", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences settings = context.getSharedPreferences("common", 0);
					if (id == DialogInterface.BUTTON_NEGATIVE) {
						settings.edit().putString("privacy", "0").commit();
					} else {
						settings.edit().putString("privacy", "1").commit();
					}
					gotoNextPage();
				}
			})
			.setNegativeButton("再次顯示", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences settings = context.getSharedPreferences("common", 0);
					if (id == DialogInterface.BUTTON_NEGATIVE) {
						settings.edit().putString("privacy", "0").commit();
					} else {
						settings.edit().putString("privacy", "1").commit();
					}
					gotoNextPage();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void gotoNextPage() {
		// Set before finish() so the onPause that follows keeps the shared state open.
		share.setGotoNextPage(true);
		Intent returnIntent = new Intent();
		returnIntent.setClass(this, MainMenu.class);
		MainActivity.this.startActivity(returnIntent);
		this.finish();
	}

	/*
	 * Back and home keys go on to the main menu unless this is the first run;
	 * the key code is swapped so the default handling does not close the page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			if (!share.isFirstTime()) {
				gotoNextPage();
			}
			// Swapping in KEYCODE_0 keeps the default back handling from finishing the page, so on
			// the first run the key has no effect.
			keyCode = KeyEvent.KEYCODE_0;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}


	public void checkTeamFile() {
		// memo.txt serves as the marker that doctor.zip was already extracted; an IOException is
		// only logged and startup continues.
		String targetFile = context.getFilesDir() + "/doctor/memo.txt";

		File file = new File(targetFile);
		if (!file.exists()) {
			try {
				UnzipAssets.unZip(context, "doctor.zip", context.getFilesDir().toString(), true);

			
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

} // end of class MainActivity
