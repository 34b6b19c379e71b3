/*
 * Downloads the weekly clinic table as newline-separated records and parses each into a ClinicItem
 * on a background AsyncTask. From the records it builds several views: today's items keyed by time
 * and room, items grouped by department name and then day index, a sorted department list, unique
 * doctor labels, a flat booking list and the latest date seen. The raw response is cached in the
 * "booking" preferences, and the parent is told the outcome through CommonFunctionCallBack, from
 * the background thread. The constructor starts the download at once. Apart from deptList, the
 * collections are not cleared first, so a second start adds to what the first run left.
 */
package com.dradetor.mobile.library.SubFunction;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class GetClinicHourList {
	CommonFunctionCallBack parentFunction;
	private boolean isGetInternetData;
	private Context context;
	private HashMap<String, String> deptMap = new HashMap<>();
	private ArrayList<String> deptList = new ArrayList<>();
	private HashMap<String, ClinicItem> todayClinicHourList = new HashMap<>();
	private HashMap<String, HashMap<String, ArrayList<ClinicItem>>> clinicHourLst = new HashMap<>();
	private ArrayList<String> doctorList = new ArrayList<>();
	private ArrayList<ClinicItem> bookingList = new ArrayList<>();
	private String maxDateString;
	private long clinicTableTimestamp;
	private final boolean isSingleWeek;

	public AsyncTask<Void, Void, Void> getClinicTable;

	/**
	 * The parent must implement CommonFunctionCallBack, or the cast throws ClassCastException
	 * before any download starts.
	 */
	public GetClinicHourList(Context parent) {
		setContext(parent);
		parentFunction = (CommonFunctionCallBack) parent;
		isSingleWeek = AboutTimeClass.isSingleWeek();
		this.setGetInternetData(false);
		this.startToGetClinicHourTable();
	}

	public void startToGetClinicHourTable() {
		getClinicTable = new GetClinicTable().execute();
	}

	public void nslog(String log) {
		if (log != null) {
			Log.d(this.getClass().getSimpleName(), log);
		}
	}

	private class GetClinicTable extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			TaskParams taskParams = new TaskParams();
			taskParams.setUrlString("https://clinic-schedule.example/common/showWeeklyClinicTable?method=show&clinicID=0021_new");
			taskParams.setTag(101);

			try {
				TaskReturn taskReturn = NetworkHelper.get(taskParams);
				// Only HTTP 200 is parsed; any other code reports the _No result and leaves the
				// collections unchanged.
				if ( taskReturn.getResponseCode() == 200) {
					// The flag stays false while parsing and becomes true only after the parse,
					// sorting and caching have finished.
					setGetInternetData(false);
					int today = AboutTimeClass.getMGTodayDay();
					int maxDateInt = -1;
					String[] clinicHourAry = taskReturn.getResponseMessage().split("\n");
					for (String item : clinicHourAry ) {
						// Records of three characters or fewer, such as blank or trailing empty
						// lines, are skipped.
						if (item.length() > 3) {
							ClinicItem clinicItem = new ClinicItem(item);
							if (clinicItem.getDayIndex() == today) {
								// Time 9 in room "R2" gives the key "9-R2". A later record with
								// the same key replaces the earlier one.
								String key = String.format(Locale.getDefault(), "%d-%s", clinicItem.getTime(), clinicItem.getRoomID());
								todayClinicHourList.put(key, clinicItem);
							}
							// Keying by "ID-name" makes the sort below order departments by ID
							// text. Because the sort compares strings, "10-A" comes before "2-B".
							deptMap.put(String.format(Locale.getDefault(), "%s-%s", clinicItem.getDeptID(), clinicItem.getDeptName()), clinicItem.getDeptName());
							// Inner maps and lists are created on first use and put back each
							// time, so the first record of a department or day starts its bucket.
							HashMap<String, ArrayList<ClinicItem>> hashMap = clinicHourLst.get(clinicItem.getDeptName());
							if (hashMap == null) {
								hashMap = new HashMap<>();
							}
							String dayKey = String.valueOf(clinicItem.getDayIndex());
							ArrayList<ClinicItem> arrayList = hashMap.get(dayKey);
							if (arrayList == null) {
								arrayList = new ArrayList<>();
							}
							arrayList.add(clinicItem);
							hashMap.put(dayKey, arrayList);
							clinicHourLst.put(clinicItem.getDeptName(), hashMap);
							bookingList.add(clinicItem);
							String docStr = String.format("%s %s 醫師", clinicItem.getDeptName(), clinicItem.getDocName());
							// Month 3, day 5 adds 305 to year×10000, so a later date always gives
							// a larger integer.
							int dateInt = clinicItem.getYear() * 10000 + clinicItem.getMonth() * 100 + clinicItem.getDay();
							if ( maxDateInt < dateInt) {
								// The stored string is not zero-padded, for example month 3, day 5
								// becomes "…:3:5".
								setMaxDateString(String.format("%d:%d:%d", clinicItem.getYear(), clinicItem.getMonth(), clinicItem.getDay()));
								maxDateInt = dateInt;
							}
							// A linear scan keeps doctorList free of duplicate labels while
							// preserving first-seen order.
							Boolean isIn = false;
							for ( String t : doctorList) {
								if ( t.equals(docStr)) { isIn = true; }
							}
							if ( !isIn ) { doctorList.add(docStr); }
						}
					}
					// deptList is rebuilt from the sorted keys. The same name with two IDs appears
					// twice.
					ArrayList<String> sortString = new ArrayList<>();
					for (String key:deptMap.keySet()) {
						sortString.add(key);
					}
					Collections.sort(sortString);
					deptList.clear();
					for ( String key : sortString) {
						deptList.add(deptMap.get(key));
					}
					nslog("Get Clinic Hour Finish");
					// The first doctor entry keeps its position; an empty list stays as it is.
					Collections.sort(doctorList.subList(Math.min(1, doctorList.size()), doctorList.size()));
					// commit() writes synchronously, which is acceptable here because this runs
					// off the UI thread.
					context.getSharedPreferences("booking", Activity.MODE_PRIVATE).edit().putString("clinic", taskReturn.getResponseMessage()).commit();
					setGetInternetData(true);
					// The timestamp is in seconds, not milliseconds.
					clinicTableTimestamp = System.currentTimeMillis()/1000;
					parentFunction.callBackFunction(CommandPool.isGetClinicHourListDataReturn_Finsh);
				} else {
					parentFunction.callBackFunction(CommandPool.isGetClinicHourListDataReturn_No);
				}
			} catch (Exception e) {
				nslog(e.getLocalizedMessage());
				parentFunction.callBackFunction(CommandPool.isGetClinicHourListDataReturn_No);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	// getter & setter

	public boolean isGetInternetData() {
		return isGetInternetData;
	}

	public void setGetInternetData(boolean getInternetData) {
		isGetInternetData = getInternetData;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public HashMap<String, String> getDeptMap() {
		return deptMap;
	}

	public void setDeptMap(HashMap<String, String> deptMap) {
		this.deptMap = deptMap;
	}

	public HashMap<String, ClinicItem> getTodayClinicHourList() {
		return todayClinicHourList;
	}

	public void setTodayClinicHourList(HashMap<String, ClinicItem> todayClinicHourList) {
		this.todayClinicHourList = todayClinicHourList;
	}

	public HashMap<String, HashMap<String, ArrayList<ClinicItem>>> getClinicHourLst() {
		return clinicHourLst;
	}

	public void setClinicHourLst(HashMap<String, HashMap<String, ArrayList<ClinicItem>>> clinicHourLst) {
		this.clinicHourLst = clinicHourLst;
	}

	public ArrayList<String> getDeptList() {
		return deptList;
	}

	public void setDeptList(ArrayList<String> deptList) {
		this.deptList = deptList;
	}

	public String getMaxDateString() {
		return maxDateString;
	}

	public void setMaxDateString(String maxDateString) {
		this.maxDateString = maxDateString;
	}

	public ArrayList<String> getDoctorList() {
		return doctorList;
	}

	public void setDoctorList(ArrayList<String> doctorList) {
		this.doctorList = doctorList;
	}

	public ArrayList<ClinicItem> getBookingList() {
		return bookingList;
	}

	public void setBookingList(ArrayList<ClinicItem> bookingList) {
		this.bookingList = bookingList;
	}

	public long getClinicTableTimestamp() {
		return clinicTableTimestamp;
	}

	public void setClinicTableTimestamp(long clinicTableTimestamp) {
		this.clinicTableTimestamp = clinicTableTimestamp;
	}
}
