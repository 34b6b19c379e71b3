/*
 * Drives a clinic's online registration website by scraping its HTML pages through a chain of
 * background tasks, and reports each outcome as a result code to the CommonFunctionCallBack that
 * the caller's Context must implement. Booking runs StartUP, Get302Redirect, GetRedirect302Page,
 * GetInputAndVideoCode_302 and GetInputAndVideoCode in that order, each starting the next from its
 * background thread. The chain then waits for the user's details, and StepConformbooking submits
 * them. Listing starts at the login page and continues with GetBookingList, and
 * StartCancalBookingJob cancels selected bookings. All steps share paraHashMap, sessionID,
 * refererUrl and postUrl, so they depend on this order and on only one flow running at a time.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserInfo;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Tasks return nothing directly: after a callback the caller reads the results through
 * getBackResult, getAlertMessage, getNowBookingUserCountMessage, getPtName and getSessionID.
 */
public class OnLineBookingHelper {

	private Context context;
	/**
	 * Sent as the Referer header on the next request; each step that loads a page moves it to that
	 * page's URL.
	 */
	private String refererUrl;
	/**
	 * Target of the next form post or page load; it is taken from 302 response messages or set to
	 * the login page, and StepConformbooking, GetBookingList and StartCancalBookingJob read it.
	 */
	private String postUrl;

	/**
	 * Items parsed from the last booking-list or cancel response; the same list object is cleared
	 * and refilled, so a list obtained from getBackResult changes with later runs.
	 */
	private ArrayList<ClinicItem> backResult;

	/**
	 * Slot being booked; its dept ID, URL string and check string locate the right links, and
	 * StepConformbooking writes the register and remind numbers back into it.
	 */
	private ClinicItem bookingItem;

	private String nowBookingUserCountMessage;
	private ArrayList<String> result;

	private boolean isGetInternetData;

	/**
	 * Message for the user, set from the page's alert(' text, an ERR_MSG block, the red error
	 * block, a fixed fallback, or the booking summary.
	 */
	private String alertMessage;

	private UserInfo userInfo;
	private String ptName;

	/**
	 * Items chosen for cancellation, held by reference as passed to startCancalBooking.
	 */
	private ArrayList<ClinicItem> cancalItems;

	private final boolean isHaveKey;

	/**
	 * Copied onto every item that GetBookingList parses.
	 */
	private String tokenString;
	private final ArrayList<String> para = new ArrayList<String>();

	/**
	 * Form fields for the next request. Each page-loading step clears it and refills it with the
	 * hidden fields of the page it read, so fields merged in by a caller only last until the next
	 * such step.
	 */
	HashMap<String, String> paraHashMap = new HashMap<String, String>();
	HashMap<String, String> paraHashMap2 = new HashMap<String, String>();
	/**
	 * Raw cookie string sent as the Cookie header; starts empty and is replaced from responses
	 * that open a session (StartUP, Get302Redirect, the login page) or by startGetBookingList.
	 */
	private String sessionID;

	public ArrayList<ClinicItem> getBackResult() {
		return backResult;
	}

	public void setBackResult(ArrayList<ClinicItem> backResult) {
		this.backResult = backResult;
	}

	private CommonFunctionCallBack parentFunction;

	/**
	 * The Context must implement CommonFunctionCallBack or the cast throws ClassCastException; it
	 * serves both as context and as the receiver of every result code.
	 */
	public OnLineBookingHelper(Context context) {
		result = new ArrayList<String>();
		setContext(context);
		setGetInternetData(false);
		isHaveKey = false;
		sessionID = "";
		this.parentFunction = (CommonFunctionCallBack) context;
		backResult=new ArrayList<ClinicItem>();
	}

	/**
	 * Starts the booking flow for bookItem; the chain ends with
	 * isGetStartOnlineBookingStep1_Finish once the booking form is ready, or with a step-1 error
	 * code.
	 */
	public void getVideoCode(Context context, ClinicItem bookItem) {
		this.parentFunction = (CommonFunctionCallBack) context;
		this.bookingItem = bookItem;
		new StartUP().execute();
	}

	/**
	 * Takes the user's details as one colon-joined string in the order shown below and adds them
	 * to the hidden fields left by GetInputAndVideoCode, so it must follow Step1_Finish. Fewer
	 * than eight parts throw ArrayIndexOutOfBoundsException here on the caller's thread, and a
	 * colon inside any value shifts every later field.
	 */
	public void startToOnLineBookinDataInput(String inputData) {
		String[] data = inputData.split(":");
		/*
		 * data: 身分證號/居留證號:出生年:出生月:出生日:姓名:電話區碼:電話:驗證碼
		 */
		paraHashMap.put("ID_NO", data[0]);
		// Fixed values that the form post carries alongside the user's input.
		paraHashMap.put("BIRTH_YEAR_TYPE", "1");
		paraHashMap.put("BIRTH_YEAR", data[1]);
		paraHashMap.put("BIRTH_MONTH", data[2]);
		paraHashMap.put("BIRTH_DAY", data[3]);
		paraHashMap.put("NAME", data[4]);
		paraHashMap.put("TEL_AREA_NO", data[5]);
		paraHashMap.put("TEL_NO", data[6]);
		paraHashMap.put("VALID_CODE", data[7]);
		paraHashMap.put("B_OK.x", "43");
		paraHashMap.put("B_OK.y", "26");
		new StepConformbooking().execute();
	}

	/**
	 * Cuts the stored cookie string at the first semicolon, so "A=1; path=/" yields "A=1"; a
	 * string with no semicolon comes back whole.
	 */
	public String getSessionID() {
		return sessionID.split(";")[0];
	}

	public String getPtName() {
		return ptName;
	}

	public void setPtName(String ptName) {
		this.ptName = ptName;
	}

	/**
	 * Logs under the class's simple name; null messages are skipped.
	 */
	public void nslog(String message) {
		if (message != null) {
			Log.d(this.getClass().getSimpleName(), message);
		}
	}

	public void setGetInternetData(boolean isGetInternetData) {
		this.isGetInternetData = isGetInternetData;
	}

	public boolean isGetInternetData() {
		return isGetInternetData;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	public ClinicItem getBookingItem() {
		return bookingItem;
	}

	public void setBookingItem(ClinicItem bookingItem) {
		this.bookingItem = bookingItem;
	}

	public String getRefererUrl() {
		return refererUrl;
	}

	public void setRefererUrl(String refererUrl) {
		this.refererUrl = refererUrl;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getNowBookingUserCountMessage() {
		return nowBookingUserCountMessage;
	}

	public void setNowBookingUserCountMessage(String userCountMessage) {
		this.nowBookingUserCountMessage = userCountMessage;
	}

	public ArrayList<String> getResult() {
		return result;
	}

	public void setResult(ArrayList<String> result) {
		this.result = result;
	}

	public CommonFunctionCallBack getParentFunction() {
		return parentFunction;
	}

	public void setParentFunction(CommonFunctionCallBack parentFunction) {
		this.parentFunction = parentFunction;
	}

	/**
	 * 開始連網，取得 REFERER
	 */
	private class StartUP extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {

		}

		/**
		 * Every callBackFunction call in these tasks happens inside doInBackground, so the
		 * receiver runs on a worker thread.
		 */
		protected Void doInBackground(Void... arg) {

			// Doctor list page for the item's department; it is also kept as refererUrl and handed
			// to Get302Redirect as the post target.
			String refererUrlString = "http://clinic.example/NetReg/KRegnew/DoctorList.aspx?Func=Reg&DivInfo="
					+ bookingItem.getDeptID();
			refererUrl = refererUrlString;
			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString(refererUrlString);
			taskParams.setTag(101);

			try {
				TaskReturn taskReceriver = NetworkHelper.get(taskParams);
				if (taskReceriver.getResponseCode() == 200) {
					String responseMessage = taskReceriver.getResponseMessage();
					nslog(responseMessage);

					// The item's URL string must appear on the list page; otherwise the slot is
					// reported as WrongDate.
					if (responseMessage.indexOf(bookingItem.getUrlString()) == -1) {
						// 無資料
						parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate);
					} else {
						
						// Each hidden field is the text after name" value=" up to the next quote.
						// A missing field makes [1] throw, and the catch turns that into
						// isGetStartOnlineBookingStep1_Error.
						String stringTemp = responseMessage.split("__VIEWSTATEGENERATOR\" value=\"")[1];
						String __VIEWSTATEGENERATOR = stringTemp.split("\"")[0];
						stringTemp = responseMessage.split("__VIEWSTATE\" value=\"")[1];
						String __VIEWSTATE = stringTemp.split("\"")[0];
						stringTemp = responseMessage.split("__EVENTVALIDATION\" value=\"")[1];
						String __EVENTVALIDATION = stringTemp.split("\"")[0];
						// Encoded single quotes are turned back into ' so that the __doPostBack('
						// marker and the closing quote below can match.
						responseMessage = responseMessage.replaceAll("&#39;", "'");
						// The postback target is the first argument of the first __doPostBack call
						// after the item's URL string; Pattern.quote stops that string from being
						// read as a regex.
						stringTemp = responseMessage.split(Pattern.quote(bookingItem.getUrlString()))[1];
						stringTemp = stringTemp.split("javascript:__doPostBack\\('")[1];
						String __EVENTTARGET = stringTemp.split("'")[0];

						// Rebuilt with just the fields that reproduce a postback on the item's
						// link.
						paraHashMap.clear();
						paraHashMap.put("__VIEWSTATEGENERATOR", __VIEWSTATEGENERATOR);
						paraHashMap.put("__VIEWSTATE", __VIEWSTATE);
						paraHashMap.put("__EVENTVALIDATION", __EVENTVALIDATION);
						paraHashMap.put("__EVENTTARGET", __EVENTTARGET);
						paraHashMap.put("__EVENTARGUMENT", "");

						sessionID = taskReceriver.getCookieString();

						// The second argument is the base that later steps put in front of
						// relative redirect paths.
						new Get302Redirect().execute(new String[] { refererUrlString,
								"http://clinic.example" });
					}
				} else {
					// Any status other than 200 is also reported as WrongDate.
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate);
				}

			} catch (Exception e) {
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error);
			}
			return null;
		}
	}

	/**
	 * 連網-> 取得所有系統資料:VIEWSTATEGENERATOR, VIEWSTATE, EVENTVALIDATION 及目前掛號人數
	 */
	private class GetInputAndVideoCode extends AsyncTask<String, Void, Void> {

		@Override
		public void onPreExecute() {
		}

		protected Void doInBackground(String... arg) {

			// Full URL is the base followed by the relative path from the previous redirect: base
			// B and path P give B+P.
			String refererUrlString = arg[1] + arg[0];
			String getVideoCodeUrlString = arg[1];

			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString(refererUrlString);
			// No null check on sessionID here, unlike GetRedirect302Page.
			taskParams.getHeader().put("Referer", refererUrl);
			taskParams.getHeader().put("Cookie", sessionID);
			taskParams.setParams(paraHashMap);
			taskParams.setTag(101);

			try {
				TaskReturn taskReceriver = NetworkHelper.get(taskParams);
				if (taskReceriver.getResponseCode() == 200) {
					String responseMessage = taskReceriver.getResponseMessage();
					String stringTemp = responseMessage.split("__VIEWSTATEGENERATOR\" value=\"")[1];
					String __VIEWSTATEGENERATOR = stringTemp.split("\"")[0];
					stringTemp = responseMessage.split("__VIEWSTATE\" value=\"")[1];
					String __VIEWSTATE = stringTemp.split("\"")[0];
					stringTemp = responseMessage.split("__EVENTVALIDATION\" value=\"")[1];
					String __EVENTVALIDATION = stringTemp.split("\"")[0];
					paraHashMap.clear();
					paraHashMap.put("__VIEWSTATEGENERATOR", __VIEWSTATEGENERATOR);
					paraHashMap.put("__VIEWSTATE", __VIEWSTATE);
					paraHashMap.put("__EVENTVALIDATION", __EVENTVALIDATION);
					// __EVENTTARGET is left empty here, while StartUP named a link.
					paraHashMap.put("__EVENTTARGET", "");
					paraHashMap.put("__EVENTARGUMENT", "");

					// This page becomes both the Referer and the post target for
					// StepConformbooking.
					refererUrl = refererUrlString;
					postUrl = refererUrlString;

					// The count is the text between the first '>' and the next '<' after the first
					// "size" that follows REG_NUM.
					String nowPeopleString = responseMessage.split("REG_NUM")[1];
					nowPeopleString = nowPeopleString.split("size")[1];
					nowPeopleString = nowPeopleString.split("\\>")[1];
					nowPeopleString = nowPeopleString.split("\\<")[0];
					nowBookingUserCountMessage = nowPeopleString;
					// After this callback, startToOnLineBookinDataInput sends the form using the
					// fields just stored.
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Finish);

				} else {
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate);
				}

			} catch (Exception e) {
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error);
			}
			return null;
		}
	}

	/**
	 * 連網-> 取得掛號頁的系統資料與送出按鈕
	 */
	private class GetRedirect302Page extends AsyncTask<String, Void, Void> {

		@Override
		public void onPreExecute() {
		}

		/**
		 * Loads the redirect target with the cookie from Get302Redirect and reads the slot page's
		 * hidden fields and confirm button.
		 */
		protected Void doInBackground(String... arg) {

			String refererUrlString = arg[1] + arg[0];
			String getVideoCodeUrlString = arg[1];

			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString(refererUrlString);
			taskParams.getHeader().put("Referer", refererUrl);
			if (sessionID != null) {
				taskParams.getHeader().put("Cookie", sessionID);
			}
			taskParams.setParams(paraHashMap);
			taskParams.setTag(101);

			try {
				TaskReturn taskReceriver = NetworkHelper.get(taskParams);
				if (taskReceriver.getResponseCode() == 200) {
					String responseMessage = taskReceriver.getResponseMessage();

					// The item's booking-check string must appear on this page; otherwise
					// WrongDate is reported.
					if (responseMessage.indexOf(bookingItem.toBookingCheckString()) == -1) {
						// 無資料
						parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate);
					} else {
						String stringTemp = responseMessage.split("__VIEWSTATEGENERATOR\" value=\"")[1];
						String __VIEWSTATEGENERATOR = stringTemp.split("\"")[0];
						stringTemp = responseMessage.split("__VIEWSTATE\" value=\"")[1];
						String __VIEWSTATE = stringTemp.split("\"")[0];
						stringTemp = responseMessage.split("__EVENTVALIDATION\" value=\"")[1];
						String __EVENTVALIDATION = stringTemp.split("\"")[0];
						paraHashMap.clear();
						paraHashMap.put("__VIEWSTATEGENERATOR", __VIEWSTATEGENERATOR);
						paraHashMap.put("__VIEWSTATE", __VIEWSTATE);
						paraHashMap.put("__EVENTVALIDATION", __EVENTVALIDATION);

						// The submit button is searched for in the text after the check string:
						// its name comes from the first submit" name=" and its value from the
						// first value=". Adding name=value to the map makes the next post carry
						// that button.
						String[] stringTmpArray = responseMessage.split(bookingItem.toBookingCheckString());
						String __BTNVALUENAME = stringTmpArray[1].split("submit\" name=\"")[1];
						__BTNVALUENAME = __BTNVALUENAME.split("\"")[0];
						String __BTNVALUEOK = stringTmpArray[1].split("value=\"")[1];
						__BTNVALUEOK = __BTNVALUEOK.split("\"")[0];
						paraHashMap.put(__BTNVALUENAME, __BTNVALUEOK);

						refererUrl = refererUrlString;

						// Passes the full URL both as the post target and as the Referer, along
						// with the base for the next redirect.
						new GetInputAndVideoCode_302().execute(refererUrlString, getVideoCodeUrlString);
					}

				} else {
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate);
				}

			} catch (Exception e) {
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error);
			}
			return null;
		}
	}

	/**
	 * 連網-> 取得最新 post & referer的 string
	 */
	private class GetInputAndVideoCode_302 extends AsyncTask<String, Void, Void> {

		@Override
		public void onPreExecute() {
		}

		/**
		 * Posts the hidden fields and button to the slot page, using that page as its own Referer,
		 * and expects a 302.
		 */
		protected Void doInBackground(String... arg) {

			String refererUrlString = arg[0];
			String getVideoCodeUrlString = arg[1];

			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString(refererUrlString);
			taskParams.setTag(101);

			taskParams.setParams(paraHashMap);
			taskParams.getHeader().put("Referer", refererUrlString);
			taskParams.getHeader().put("Cookie", sessionID);

			try {
				TaskReturn taskReceriver = NetworkHelper.postAndGet302(taskParams);
				nslog(taskReceriver.getResponseCode() + "");

				if (taskReceriver.getResponseCode() == 302) {
					String responseMessage = taskReceriver.getResponseMessage();
					// The message of the 302 response is used as a path relative to the base that
					// goes on to GetInputAndVideoCode.
					postUrl = responseMessage;

					new GetInputAndVideoCode().execute(postUrl, getVideoCodeUrlString);

				} else {
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate);
				}

			} catch (Exception e) {
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * 連網-> 取得最新 post & referer的 string
	 */
	private class Get302Redirect extends AsyncTask<String, Void, Void> {

		@Override
		public void onPreExecute() {
		}

		/**
		 * Posts the postback fields to the doctor list page without a cookie and expects a 302.
		 */
		protected Void doInBackground(String... arg) {

			String refererUrlString = arg[0];
			String getVideoCodeUrlString = arg[1];

			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString(refererUrlString);
			taskParams.setTag(101);

			taskParams.setParams(paraHashMap);
			taskParams.getHeader().put("Referer", refererUrlString);

			try {
				TaskReturn taskReceriver = NetworkHelper.postAndGet302(taskParams);
				nslog(taskReceriver.getResponseCode() + "");

				if (taskReceriver.getResponseCode() == 302) {
					String responseMessage = taskReceriver.getResponseMessage();

					// The redirect path and the cookie of this response replace postUrl and
					// sessionID, and GetRedirect302Page uses both.
					postUrl = responseMessage;
					sessionID = taskReceriver.getCookieString();
					new GetRedirect302Page().execute(postUrl, getVideoCodeUrlString);
				} else {
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate);
				}

			} catch (Exception e) {
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error);
			}
			return null;
		}
	}

	/**
	 * 進入掛號流程
	 */
	private class StepConformbooking extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
		}

		protected void onPostExecute(Void arg) {
			super.onPostExecute(arg);

		}

		/**
		 * Posts the completed form to postUrl, sending the Referer and cookie left by
		 * GetInputAndVideoCode.
		 */
		protected Void doInBackground(Void... arg) {

			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString(postUrl);
			taskParams.setTag(101);

			taskParams.setParams(paraHashMap);
			taskParams.getHeader().put("Referer", refererUrl);
			taskParams.getHeader().put("Cookie", sessionID);

			try {
				TaskReturn taskReceriver = NetworkHelper.post(taskParams);
				nslog(taskReceriver.getResponseCode() + "");

				if (taskReceriver.getResponseCode() == 200) {
					String responseMessage = taskReceriver.getResponseMessage();
					nslog(responseMessage);

					result.clear();
					
					// Success is recognised by the form action of the reply: it must contain
					// Result once &amp; has been reduced to &.
					String actionStr =responseMessage.split("action=\"")[1];
					actionStr=actionStr.split("\"")[0];
					actionStr=actionStr.replace("amp;", "");
					int onlineCode = actionStr.indexOf("Result");
					// On failure the message is the text inside the first alert('...'); if that is
					// empty, it is the text after the third '>' following ERR_MSG. A failure page
					// without alert(' throws at this point and ends in the generic step-1 error.
					if(onlineCode<0){
						//錯誤
						alertMessage=responseMessage.split("alert\\('")[1];
						alertMessage=alertMessage.split("'")[0];
						if(alertMessage.length()==0){
							String[] responseString=responseMessage.split("ERR_MSG");
							alertMessage=responseString[1];
							alertMessage=alertMessage.split(">")[3];
							alertMessage=alertMessage.split("<")[0];							
						}
						
						parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep2_Error);
						return null;
					}
					
					
					
					// 進入看診號碼階段
					String RegisterNo = responseMessage.split("VIEW_NO")[1];
					// The register number is the tag text after VIEW_NO; text that is not a number
					// throws NumberFormatException and is reported as a step-1 error.
					RegisterNo = RegisterNo.split(">")[1];
					RegisterNo = RegisterNo.split("<")[0];

					int visal = Integer.parseInt(RegisterNo);
					// The remind number is five below the register number but never under 1: 12
					// gives 7, 6 gives 1, 3 gives 1.
					if (visal < 6) {
						bookingItem.setRemindNo(1);
					} else {
						bookingItem.setRemindNo(visal - 5);
					}
					bookingItem.setRegisterNo(visal);

					// 取得姓名
					String ptName = responseMessage.split("PT_NAME")[1];
					ptName = ptName.split(">")[1];
					ptName = ptName.split("<")[0];
					// Even with a Result action, an alert(' on the page turns the outcome into
					// Step2_Error with that alert text; without one, the item builds the summary
					// from the parsed name.
					if(responseMessage.indexOf("alert('")==-1){
					alertMessage = bookingItem.toBookingBackString(ptName);
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep2_Finish);
					}else{
						alertMessage=responseMessage.split("alert\\('")[1];
						alertMessage=alertMessage.split("'")[0];
						
						parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep2_Error);
					}
				} else {
					// A non-200 reply is reported with the step-1 WrongDate code even at this
					// stage.
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate);
				}

			} catch (Exception e) {
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_Error);
			}
			return null;
		}
	}

	/**
	 * 開始連網，取得登入頁的系統資料
	 */
	private class StartGetBookingList_VideoCode extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {

		}

		/**
		 * Loads the login page, keeps its hidden fields and cookie, and points both refererUrl and
		 * postUrl at it, so GetBookingList posts the login form there.
		 */
		protected Void doInBackground(Void... arg) {

			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString("http://clinic.example/NetReg/KRegnew/Login.aspx");
			taskParams.getHeader().put("Referer", refererUrl);
			taskParams.setParams(paraHashMap);
			taskParams.setTag(101);

			try {
				TaskReturn taskReceriver = NetworkHelper.get(taskParams);
				if (taskReceriver.getResponseCode() == 200) {
					String responseMessage = taskReceriver.getResponseMessage();
					String stringTemp = responseMessage.split("__VIEWSTATEGENERATOR\" value=\"")[1];
					String __VIEWSTATEGENERATOR = stringTemp.split("\"")[0];
					stringTemp = responseMessage.split("__VIEWSTATE\" value=\"")[1];
					String __VIEWSTATE = stringTemp.split("\"")[0];
					stringTemp = responseMessage.split("__EVENTVALIDATION\" value=\"")[1];
					String __EVENTVALIDATION = stringTemp.split("\"")[0];

					paraHashMap.clear();
					paraHashMap.put("__VIEWSTATEGENERATOR", __VIEWSTATEGENERATOR);
					paraHashMap.put("__VIEWSTATE", __VIEWSTATE);
					paraHashMap.put("__EVENTVALIDATION", __EVENTVALIDATION);
					paraHashMap.put("__EVENTTARGET", "");
					paraHashMap.put("__EVENTARGUMENT", "");

					refererUrl = "http://clinic.example/NetReg/KRegnew/Login.aspx";
					postUrl = "http://clinic.example/NetReg/KRegnew/Login.aspx";
					sessionID = taskReceriver.getCookieString();

					// startGetBookingList merges the caller's login fields into the map filled
					// here, so it has to run after this callback.
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep1_GetVideoCode);

				} else {
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingReader_step1_Error);
				}

			} catch (Exception e) {
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingReader_Error);
			}
			return null;
		}
	}

	/**
	 * 開始連網，取消掛號
	 */
	private class StartCancalBookingJob extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {

		}

		protected Void doInBackground(Void... arg) {

			TaskParams taskParams = new TaskParams();
			// The result page comes from replacing Login with QueryResult in postUrl and
			// refererUrl, so .../Login.aspx becomes .../QueryResult.aspx; both fields must still
			// hold the login URLs set by StartGetBookingList_VideoCode.
			taskParams.setUrlString(postUrl.replaceAll("Login", "QueryResult"));
			taskParams.getHeader().put("Referer", refererUrl.replaceAll("Login", "QueryResult"));
			taskParams.getHeader().put("Cookie", sessionID);

			// The checkbox name of each selected item is sent as "on", added to the fields
			// GetBookingList left in the map.
			for (ClinicItem item : cancalItems) {
				paraHashMap.put(item.getCancelKeyString(), "on");
			}

			taskParams.setParams(paraHashMap);
			taskParams.setTag(101);

			try {
				TaskReturn taskReceriver = NetworkHelper.post(taskParams);
				if (taskReceriver.getResponseCode() == 200) {

					// The large red-font block marks an error page; when it is absent, the
					// response is read as the remaining bookings.
					if (taskReceriver.getResponseMessage().indexOf("font-size: X-Large; color: red;\">") == -1) {

						// Cells come in groups of seven starting at index 1: date, weekday,
						// session, room, department, doctor, value. Index 0 holds the text before
						// the first cell and is skipped.
						String[] responseStringArray = taskReceriver.getResponseMessage().split(
								"\\<span class=\"styleTableListWord\"\\>");
						backResult.clear();
						ClinicItem item=null;
						for (int j = 1; j < responseStringArray.length; j++) {
							switch (j % 7) {
							case 1:
								//Year
								item=new ClinicItem();
								// Date is the cell text before the first '<', split on '/' into
								// year, month and day; a non-numeric part throws and ends in the
								// cancel error code.
								String[] yyyyMMDD = responseStringArray[j].split("\\<")[0].split("/");
								item.setYear(Integer.parseInt(yyyyMMDD[0]));
								item.setMonth(Integer.parseInt(yyyyMMDD[1]));
								item.setDay(Integer.parseInt(yyyyMMDD[2]));
								break;
							case 2:
								//weekday
								for(int m=0;m < CommandPool.dayList.length;m++){
									if(responseStringArray[j].indexOf(CommandPool.dayList[m])>-1){
										item.setWeekday(m+ 1);
										break;
									}
								}
								item.setWeekDayName(responseStringArray[j].split("\\<")[0]);
								break;
							case 3:
								//Time
								if(responseStringArray[j].indexOf("上午診")>-1){
									item.setTime(0);
								}else if(responseStringArray[j].indexOf("下午診")>-1){
										item.setTime(1);
								}else{
									item.setTime(2);
								}
								break;
							case 4:
								//room
								item.setRoomID(responseStringArray[j].split("\\<")[0]);
								item.setRoomName(responseStringArray[j].split("\\<")[0]);
								break;
							case 5:
								//deptName
								item.setDeptName(responseStringArray[j].split("\\<")[0]);
							break;
							case 6:
								//docName
								item.setDocName(responseStringArray[j].split("\\<")[0]);
								// The item is added at the doctor cell, before its value cell; the
								// value is written into the same object afterward, so a table that
								// ends early leaves the last item without a URL string.
								backResult.add(item);
							break;
							case 0:
								//Value
								String stringTmp=responseStringArray[j].split("\\>")[1];
								stringTmp=stringTmp.split("\\<")[0];
								item.setUrlString(stringTmp);
							break;
							}
						}
						// An empty list after cancelling counts as an internal error; the red
						// block text, if there is any, replaces the fixed fallback message.
						if(backResult.size()>0)
							parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingCancal_Finish);
						else{
							String[] errReceriverStrings=taskReceriver.getResponseMessage().split("font-size: X-Large; color: red;\"\\>");
							alertMessage="目前發生不預期的狀況，無法確認是否已經取消掛號，請稍候再試，謝謝！！";
							if(errReceriverStrings.length>1){
								alertMessage=errReceriverStrings[1].split("\\<")[0];
							}
							
							parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingCancal_InternalError);
						}
					} else {
						
						String[] errReceriverStrings=taskReceriver.getResponseMessage().split("font-size: X-Large; color: red;\"\\>");
						alertMessage="目前發生不預期的狀況，無法確認是否已經取消掛號，請稍候再試，謝謝！！";
						if(errReceriverStrings.length>1){
							alertMessage=errReceriverStrings[1].split("\\<")[0];
						}
						
						parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingCancal_InternalError);
					}

				} else {
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingCancal_InternalError);
				}

			} catch (Exception e) {
				e.printStackTrace();
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingCancal_Error);
			}
			return null;
		}
	}

	/**
	 * 開始連網，取得掛號列表
	 */
	private class GetBookingList extends AsyncTask<String, Void, Void> {

		@Override
		public void onPreExecute() {

		}

		/**
		 * Posts the login form (the login page's hidden fields plus the caller's fields) to
		 * postUrl and parses the booking table from the reply.
		 */
		protected Void doInBackground(String... arg) {

			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString(postUrl);
			taskParams.getHeader().put("Referer", refererUrl);
			taskParams.getHeader().put("Cookie", sessionID);
			taskParams.setParams(paraHashMap);
			taskParams.setTag(101);
			try {
				TaskReturn taskReceriver = NetworkHelper.post(taskParams);
				if (taskReceriver.getResponseCode() == 200) {
					String responseMessage = taskReceriver.getResponseMessage();
					String stringTemp = responseMessage.split("__VIEWSTATE\" value=\"")[1];
					String __VIEWSTATE = stringTemp.split("\"")[0];
					stringTemp = responseMessage.split("__EVENTVALIDATION\" value=\"")[1];
					String __EVENTVALIDATION = stringTemp.split("\"")[0];
					stringTemp = responseMessage.split("__VIEWSTATEGENERATOR\" value=\"")[1];
					String __VIEWSTATEGENERATOR = stringTemp.split("\"")[0];

					// Rebuilt from this page's hidden fields plus the OK-button coordinates, so
					// StartCancalBookingJob can add checkbox names and post it back.
					paraHashMap.clear();
					paraHashMap.put("__VIEWSTATE", __VIEWSTATE);
					paraHashMap.put("__EVENTVALIDATION", __EVENTVALIDATION);
					paraHashMap.put("__VIEWSTATEGENERATOR", __VIEWSTATEGENERATOR);
					paraHashMap.put("__EVENTARGUMENT", "");
					paraHashMap.put("__EVENTTARGET", "");
					paraHashMap.put("B_OK.x", "50");
					paraHashMap.put("B_OK.y", "23");

					
					//錯誤
					int onlineCode = responseMessage.indexOf("ERR_MSG");
					if(onlineCode>-1){
						alertMessage=responseMessage.split("ERR_MSG")[1];
						alertMessage=alertMessage.split("size")[1];			
						alertMessage=alertMessage.split("\\>")[1];			
						alertMessage=alertMessage.split("<")[0];			
						
						parentFunction.callBackFunction(CommandPool.isGetStartOnLineBookingReader_ErrorMessage);
						return null;
					}
					
					// The patient name is the tag text found after PtName and then after the next
					// "color".
					ptName = responseMessage.split("PtName")[1];
					ptName = ptName.split("color")[1];
					ptName = ptName.split("\\>")[1];
					ptName = ptName.split("\\<")[0];

					String[] responseStringArray = responseMessage.split("\\<span class=\"styleTableListWord\"\\>");
					backResult.clear();
					ClinicItem clinicItem=null;
					// Cells come in groups of nine from index 1: checkbox, date, weekday, session,
					// room, department, doctor, register number. Every cell where i % 9 == 0 is
					// skipped, and the item is added at its register-number cell.
					for (int i = 1; i < responseStringArray.length; i++) {
						int deTail = i % 9;
						switch (deTail) {
						case 1: {
							clinicItem=new ClinicItem();
							// The cancel key is the name attribute of the checkbox in the first
							// cell; StartCancalBookingJob later posts it.
							clinicItem.setCancelKeyString(responseStringArray[i].split("name=\"")[1].split("\"")[0]);
							break;
						}
						case 2: {
							String[] yyyyMMDD = responseStringArray[i].split("\\<")[0].split("/");
							clinicItem.setYear(Integer.parseInt(yyyyMMDD[0]));
							clinicItem.setMonth(Integer.parseInt(yyyyMMDD[1]));
							clinicItem.setDay(Integer.parseInt(yyyyMMDD[2]));
							break;
						}
						case 3: {
							for(int j=0;j < CommandPool.dayList.length;j++){
								if(responseStringArray[i].indexOf(CommandPool.dayList[j])>-1){
									clinicItem.setWeekday(j+ 1);
									break;
								}
							}
							clinicItem.setWeekDayName(responseStringArray[i].split("\\<")[0]);
							break;
						}
						case 4: {
							if(responseStringArray[i].indexOf("上午診")>-1){
								clinicItem.setTime(0);
							}else if(responseStringArray[i].indexOf("下午診")>-1){
									clinicItem.setTime(1);
							}else{
								clinicItem.setTime(2);
							}
							break;
						}
						case 5: {
							clinicItem.setRoomID(responseStringArray[i].split("\\<")[0]);
							clinicItem.setRoomName(responseStringArray[i].split("\\<")[0]);
							break;
						}
						case 6: {
							clinicItem.setDeptName(responseStringArray[i].split("\\<")[0]);
							break;
						}
						case 7: {
							clinicItem.setDocName(responseStringArray[i].split("\\<")[0]);
							break;
						}
						case 8: {
							clinicItem.setRegisterNo(Integer.parseInt(responseStringArray[i].split("\\<")[0]));
							clinicItem.setTokenString(tokenString);
							backResult.add(clinicItem);
							break;
						}
						}
					}
					// A page with no rows reports NoRecorder rather than an error.
					if(backResult.size()==0){
						parentFunction.callBackFunction(CommandPool.isGetStartOnLineBookingReader_NoRecorder);
					}else{
						parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingReader_Finish);						
					}
				} else {
					parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingReader_step1_Error);
				}
			} catch (Exception e) {
				parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingReader_step1_Error);
			}
			return null;
		}
	}

	/**
	 * Cancels the given items; it relies on the postUrl, refererUrl, sessionID and paraHashMap
	 * left by a successful GetBookingList.
	 */
	public void startCancalBooking(Context context, ArrayList<ClinicItem> myBookingList) {
		setContext(context);
		this.parentFunction = (CommonFunctionCallBack) context;
		this.cancalItems = myBookingList;
		new StartCancalBookingJob().execute();
	}

	/**
	 * Merges the caller's fields into paraHashMap, overwriting keys with the same name, takes over
	 * the given cookie string and token, and clears ptName before posting.
	 */
	public void startGetBookingList(Context context, HashMap<String, String> myHashMap2, String sessionString, String tokenStr) {
		setContext(context);
		setGetInternetData(false);
		for (String item : myHashMap2.keySet()) {
			paraHashMap.put(item, myHashMap2.get(item));
		}
		this.sessionID = sessionString;
		this.parentFunction = (CommonFunctionCallBack) context;
		this.tokenString=tokenStr;
		this.ptName="";
		new GetBookingList().execute();
	}

	/**
	 * 搜尋網路列表時使用，此時已經取出入口網的HashMap2資料
	 * 
	 * @param context
	 * @param paraHashMap2
	 */
	public void startGetBookingList(Context context, HashMap<String, String> paraHashMap2) {
		setContext(context);
		setGetInternetData(false);
		for (String item : paraHashMap2.keySet()) {
			paraHashMap.put(item, paraHashMap2.get(item));
		}
		this.parentFunction = (CommonFunctionCallBack) context;
		new GetBookingList().execute();
	}

	/**
	 * 開始搜尋列表，將進行登入會員的網路撈資料，取得網路所需要的 HashMap2參數
	 * 
	 * @param context
	 */
	public void startGetBookingLiss_VideoCode(Context context) {
		// First step of listing; reports isGetStartOnlineBookingStep1_GetVideoCode when the login
		// page has been read.
		setContext(context);
		this.parentFunction = (CommonFunctionCallBack) context;
		new StartGetBookingList_VideoCode().execute();
	}

	/**
	 * 開始第一次搜尋網路資料
	 * 
	 * @param context
	 */
	public void startGetBookingList(Context context) {
		// Starts with StartUP like getVideoCode, so bookingItem must already be set, because
		// StartUP reads its dept ID.
		setContext(context);
		setGetInternetData(false);
		this.parentFunction = (CommonFunctionCallBack) context;
		new StartUP().execute();
	}

}
