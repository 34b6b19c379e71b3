/*
 * Scrapes a clinic-status web page for registration rows over up to three sessions, then groups
 * them by department for a parent callback. startToGetRegisterData resets the shared state and
 * runs a GET task, whose result goes to checkAPNS; for the first session slot still zero in apns,
 * checkAPNS posts the page's form back with that session selected, and each POST result returns to
 * checkAPNS again. When no slot is left or a request gives nothing, sortAndBack sorts the rows,
 * builds the department index and notifies the parent. The tasks share apns, paraHashMap,
 * sessionID and the lists, and each request starts only from the previous one's onPostExecute.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.RegisterItem;
import com.dradetor.mobile.library.data.TeamItem;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GetRegisterTable {
	/**
	 * Receives the finish command; it can be swapped through changeParent or setParentFunction,
	 * and when null the finish is not reported.
	 */
	CommonFunctionCallBack parentFunction;
	
	private Context context;
	private String sessionID;
	
	public AsyncTask<Void, Void, TaskReturn> getRegisterTable;

	private boolean isGetInternetData;

	/**
	 * Looked up by the scraped doctor name to fill title and picture ID; it is supplied by the
	 * caller and only read here.
	 */
	private final HashMap<String,TeamItem> doctorList;
	private final ArrayList<RegisterItem> registerList;
	private ArrayList<String> deptList;
	/**
	 * Form fields for the next POST: checkAPNS writes them and GetNextRegisterTableTask sends
	 * them.
	 */
	private final HashMap<String,String> paraHashMap;
	private final HashMap<String,ArrayList<RegisterItem>> registerByDept;
	
	private int nowAPN;
	/**
	 * A 1 marks a session already fetched or not to be fetched, and a 0 marks one still to
	 * request.
	 */
	private int [] apns;//index=APN-1
	/**
	 * Slot index being requested; the request tag is this value plus 201.
	 */
	private int nextGetAPN;
	
	public GetRegisterTable(Context context, HashMap<String,TeamItem> doctorList) {
		setContext(context);
		setGetInternetData(false);
		// Throws ClassCastException if the context does not implement CommonFunctionCallBack.
		parentFunction=(CommonFunctionCallBack)context;
		this.doctorList=doctorList;
		this.registerList=new ArrayList<RegisterItem>();
        this.deptList=new ArrayList<String>();
        this.paraHashMap = new HashMap<String,String>();
        this.registerByDept=new HashMap<String,ArrayList<RegisterItem>>();
	}
	
	public void changeParent(Context context){
		parentFunction=(CommonFunctionCallBack)context;
	}
	
	public void startToGetRegisterData(){
		nslog("set apns=0");
		// A fresh three-slot array is needed each run, since both tasks index into it.
		apns=new int[]{0,0,0};
		isGetInternetData=false;
		registerList.clear();
		registerByDept.clear();
        deptList.clear();

        getRegisterTable=new GetRegisterTableTask().execute();
	}
	
	public void nslog(String msg){
		if(msg!=null)
			Log.d(getClass().getSimpleName(), msg);
	}
	
	public boolean isGetInternetData() {
		return isGetInternetData;
	}

	public void setGetInternetData(boolean isGetInternetData) {
		this.isGetInternetData = isGetInternetData;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public AsyncTask<Void, Void, TaskReturn> getGetRegisterTable() {
		return getRegisterTable;
	}

	public void setGetRegisterTable(AsyncTask<Void, Void, TaskReturn> getRegisterTable) {
		this.getRegisterTable = getRegisterTable;
	}

	public ArrayList<RegisterItem> getRegisterList() {
		return registerList;
	}

	public ArrayList<String> getDeptList() {
		return deptList;
	}

	public void setDeptList(ArrayList<String> deptList) {
		this.deptList = deptList;
	}

	public HashMap<String, ArrayList<RegisterItem>> getRegisterByDept() {
		return registerByDept;
	}

	public void setParentFunction(CommonFunctionCallBack parentFunction) {
		this.parentFunction = parentFunction;
	}
	
	/**
	 * Picks the next session to fetch, or finishes when there is none or when tr is null.
	 */
	private void checkAPNS(TaskReturn tr){
		//error response or null: finish with what was collected
		Boolean finish=false;
		if(tr!=null){
			for(int i=0;i<apns.length;i++){
				if(apns[i]==0){
					finish=true;
					nextGetAPN=i;
					// The page's hidden __VIEWSTATE and __EVENTVALIDATION values are echoed back
					// in the postback; each is the text between value=" and the next quote.
					String viewStatus=tr.getResponseMessage().split("__VIEWSTATE\" value=\"")[1].split("\"")[0];
					String eventValidation=tr.getResponseMessage().split("__EVENTVALIDATION\" value=\"")[1].split("\"")[0];
					paraHashMap.clear();
                    paraHashMap.put("ScriptManager1", "ScriptManager1|Timer1");
                    // Slot index i maps to session i+1, so slot 0 posts "1".
                    paraHashMap.put("Clinic_APN", String.valueOf(i + 1));
                    paraHashMap.put("hfCount", "");
                    paraHashMap.put("__EVENTTARGET", "Timer1");
                    paraHashMap.put("__EVENTARGUMENT", "");
                    paraHashMap.put("__LASTFOCUS", "");
                    paraHashMap.put("__VIEWSTATE", viewStatus);
                    paraHashMap.put("__EVENTVALIDATION", eventValidation);
                    paraHashMap.put("__ASYNCPOST", "false");
					// The cookie from this response becomes the Cookie header of the next request.
					sessionID=tr.getCookieString();
					new GetNextRegisterTableTask().execute();
					// Only one request is in flight; the next slot is chosen when this one returns
					// here.
					break;
				}
			}
			if(!finish)sortAndBack();
		}
		else sortAndBack();
	}
	
	/**
	 * Sorts rows by toKey, then rebuilds deptList and registerByDept in one pass, with the
	 * catch-all label first and mapped to every row.
	 */
	private void sortAndBack(){
		Collections.sort(registerList, new Comparator<RegisterItem>() {
			public int compare(RegisterItem arg0, RegisterItem arg1) {
	            return arg0.toKey().compareTo(arg1.toKey());
	        }
	    });
		deptList.clear();
		registerByDept.clear();
		deptList.add("所有科別");
		registerByDept.put("所有科別", new ArrayList<RegisterItem>());
		for(int i=0;i<registerList.size();i++){
			RegisterItem tmp=registerList.get(i);
			registerByDept.get("所有科別").add(tmp);
			if(tmp.getDeptName()!=null){
				// found stays true only when no listed name matches, so each department is added
				// once, in first-seen sorted order; rows with a null department appear only under
				// the catch-all.
				Boolean found=true;
				for(int j=0;j<deptList.size();j++){
					if(deptList.get(j).equals(tmp.getDeptName()))found=false;
				}
				if(found){
					deptList.add(tmp.getDeptName());
					registerByDept.put(tmp.getDeptName(), new ArrayList<RegisterItem>());
				}
				registerByDept.get(tmp.getDeptName()).add(tmp);
			}
		}
		// The flag is set before the callback so the parent sees the data as ready.
		setGetInternetData(true);
		nslog("Get Register finish");
		if(parentFunction!=null)parentFunction.callBackFunction(CommandPool.isGetRegisterListData_Finsh);
	}

	/**
	 * Returns the position of the last Clinic_APN input followed by "checked", defaulting to 1;
	 * with three inputs and the second checked, pieces 1 to 3 follow the inputs and piece 2 holds
	 * "checked", giving 2.
	 */
	private int getNowAPN(String body){
		int selectAPN=1;
		String []tmp=body.split("name=\"Clinic_APN\"");
		for(int i=1;i<tmp.length;i++)
			if(tmp[i].indexOf("checked")>-1)selectAPN=i;
		return selectAPN;
	}
	/**
	 * Parses the newer layout and marks the page's selected session as fetched.
	 */
	private void parserRegisterHtml(TaskReturn tr, int selectAPN){
		nowAPN=getNowAPN(tr.getResponseMessage());
		apns[nowAPN-1]=1;
		// Takes the third piece after splitting on "container", up to the first </span>; each
		// piece after "show_clinic" is one row.
		String localHtml=tr.getResponseMessage().split("container")[2].split("\\</span\\>")[0];
		String []lines=localHtml.split("show_clinic");
		for(int i=1;i<lines.length;i++){
			// Turns cell ends into "#", strips tags, line breaks, spaces, tabs, ">" and quotes,
			// and splits into fields.
			String []detailData=lines[i].replaceAll("\\</td\\>", "#").replaceAll("<[^>]*>|\\\\s", "").replaceAll("\r", "").replaceAll("\n", "").replaceAll(" ", "").replaceAll("	","").replaceAll(">","").replaceAll("'","").split("#");
			// Fields 0, 1, 3 and 5 hold room, doctor, department and number.
			if(detailData.length>=6){
				RegisterItem tmp=new RegisterItem();
				tmp.setRoom(detailData[0]);
				tmp.setDoctor(detailData[1]);
				tmp.setDeptName(detailData[3]);
				// A non-numeric number throws; the task catches it and returns null, so the walk
				// ends with the rows collected so far.
				tmp.setNo(Integer.parseInt(detailData[5]));
				TeamItem doctorInfo=doctorList.get(tmp.getDoctor());
				// Unknown doctors get a fixed default title and picture ID.
				if(doctorInfo==null){
					tmp.setTitle("主治醫師");
					tmp.setDoctorIDString("9999");
				}else{
					tmp.setTitle(doctorInfo.getTitle());
					tmp.setDoctorIDString(doctorInfo.getPictureID());
				}
				tmp.setTime(selectAPN);
				registerList.add(tmp);
			}
		}
	}
	
	
	/**
	 * Parses the older table layout, with room, doctor, department and number in the first four
	 * fields.
	 */
	private void parserRegisterHtml_old(TaskReturn tr, int selectAPN){//old
		nowAPN=getNowAPN(tr.getResponseMessage());
		apns[nowAPN-1]=1;
		String []localHtml=tr.getResponseMessage().split("id=\"gvClinicStatus\"")[1].split("\\</table\\>")[0].split("\\<tr\\>");
		// Starting at 2 skips the text before the first row and the header row.
		for(int i=2;i<localHtml.length;i++){
			// Each </font> closes a field, so a "#" is placed before it before tags are stripped.
			String []detailData=localHtml[i]
					.replaceAll("</font>", "#</font>")
					.replaceAll("<[^>]*>|\\\\s", "")
					.replaceAll("\r", "")
					.replaceAll("\n", "")
					.replaceAll(" ", "")
					.replaceAll("	","")
					.split("#");
			if(detailData.length>=4){
				RegisterItem tmp=new RegisterItem();
				tmp.setRoom(detailData[0]);
				tmp.setDoctor(detailData[1]);
				tmp.setDeptName(detailData[2]);
				tmp.setNo(Integer.parseInt(detailData[3]));
				TeamItem doctorInfo=doctorList.get(tmp.getDoctor());
				if(doctorInfo==null){
					tmp.setTitle("主治醫師");
					tmp.setDoctorIDString("9999");
				}else{
					tmp.setTitle(doctorInfo.getTitle());
					tmp.setDoctorIDString(doctorInfo.getPictureID());
				}
				tmp.setTime(selectAPN);
				registerList.add(tmp);
			}
		}
	}

	private class GetRegisterTableTask extends AsyncTask<Void, Void, TaskReturn> {
        @Override
        public void onPreExecute()   {  }      // can use UI thread here
        @Override         
        protected TaskReturn doInBackground(Void... arg0) {
			TaskParams param = new TaskParams();
			// The first load is a plain GET, so the page reports its own selected session.
			param.setUrlString("http://www.hospital.example/ClinicStatus_L.aspx");
			param.setTag(101);
			try {
				TaskReturn responseString = NetworkHelper.get(param);
				if(responseString.getResponseCode()==200){
					nowAPN=getNowAPN(responseString.getResponseMessage());
					// Slots from the page's session onward are marked done; if session 2 is
					// checked, apns becomes {0,1,1} and only session 1 is requested next.
					for(int i=nowAPN-1;i<apns.length;i++)apns[i]=1;
					// The marker text chooses the parser; a page with neither marker adds no rows
					// but still continues the walk.
					if(responseString.getResponseMessage().contains("show_clinic"))
						parserRegisterHtml(responseString, nowAPN);
					else if(responseString.getResponseMessage().contains("id=\"gvClinicStatus\""))
						parserRegisterHtml_old(responseString, nowAPN);
					return responseString;
				}
			} catch (Exception e) { nslog(e.getMessage()); }
			// Null on a non-200 code or an exception makes checkAPNS finish at once.
			return null;
        }
        @Override
        protected void onPostExecute(TaskReturn result) {
            // The walk over the other sessions starts here; it ends in sortAndBack, at once when
            // the request failed.
            checkAPNS(result);
               	
        }     // can use UI thread here
        
    }
	
	private class GetNextRegisterTableTask extends AsyncTask<Void, Void, TaskReturn> {
        @Override
        public void onPreExecute()   {  }      // can use UI thread here
        @Override         
        protected TaskReturn doInBackground(Void... arg0) {
			TaskParams param = new TaskParams();
            String refer="http://www.hospital.example/ClinicStatus.aspx";
			param.setUrlString("http://www.hospital.example/ClinicStatus_L.aspx");
            param.getHeader().put("Referer", refer);
            param.getHeader().put("Cookie",sessionID);
			// The tag carries the slot, with 201 meaning slot 0.
			param.setTag(nextGetAPN+201);
			param.setParams(paraHashMap);
			try {
				TaskReturn responseString = NetworkHelper.post(param);
				if(responseString.getResponseCode()==200){
					nowAPN=getNowAPN(responseString.getResponseMessage());
					// The slot comes from the response tag minus 201, the offset the request tag
					// was built with.
					apns[responseString.getTag()-201]=1;
					if(responseString.getResponseMessage().contains("show_clinic"))
						parserRegisterHtml(responseString, nowAPN);
					else if(responseString.getResponseMessage().contains("id=\"gvClinicStatus\""))
						parserRegisterHtml_old(responseString, nowAPN);	
					return responseString;
				}else{
					// The slot is marked even on a non-200 code, but null is returned afterwards,
					// so the walk still ends.
					apns[responseString.getTag()-201]=1;					
				}
			} catch (Exception e) { nslog(e.getMessage()); }
			return null;
        }
        @Override
        protected void onPostExecute(TaskReturn result) {checkAPNS(result);}     // can use UI thread here
        
    }

}
