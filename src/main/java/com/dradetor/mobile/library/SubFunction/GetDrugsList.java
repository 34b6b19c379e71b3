/*
 * Loads a drug list from JSON and fires isGetDrugsList_Finish each time it is parsed. The cached
 * doctor/medical.txt is read and parsed synchronously first. A download then runs only when no
 * cache exists or the file named by nowMedicine is absent. reloadData turns the JSON into
 * fieldList, imageBaseUrl and drugsList. A downloaded body that parses as JSON is saved and then
 * reloaded through the parent's runOnUiThread.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;
import com.dradetor.mobile.library.data.CommandPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDrugsList {
	CommonFunctionCallBackActivity parentFunction;
	private boolean isGetInternetData;
	private Context context;
	private ArrayList<JSONObject> drugsList;
	private String[] fieldList;
	private String imageBaseUrl;
	private boolean isBack;
	private String nowMedicineFileName;

	/**
	 * The parent must be a CommonFunctionCallBackActivity, because the download hands its reload
	 * to runOnUiThread.
	 */
	public GetDrugsList(Context parent) {
		setContext(parent);
		parentFunction = (CommonFunctionCallBackActivity) parent;
		drugsList = new ArrayList<>();
		this.setGetInternetData(false);
	}

	/**
	 * The cached data is reloaded first, with callback 1013 fired synchronously. If a download
	 * runs, 1013 fires again once its data is reloaded on the UI thread.
	 */
	public void startToGetDrugsList(Context from, boolean isBackFrom, String nowMedicine) {
		setContext(from);
		parentFunction = (CommonFunctionCallBackActivity) from;
		drugsList.clear();
		isBack = isBackFrom;
		nowMedicineFileName = nowMedicine;
		String filepath = from.getFilesDir() + "/doctor/medical.txt";
		File file = new File(filepath);
		StringBuilder text = new StringBuilder();
		// Without a cache nothing is parsed here, so the finish callback waits for the download.
		if (file.exists() ) {
			try {
				// An IOException is swallowed, and whatever text was read before it still goes to
				// reloadData.
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
				br.close();
			}
			catch (IOException e) {
				//You'll need to add proper error handling here
			}
			reloadData(text.toString());
			String nowFloorPathFileName = from.getFilesDir() + "/doctor/" + nowMedicine;
			File nowDrugsFile = new File(nowFloorPathFileName);
			// The versioned file serves only as a marker that this version was already fetched;
			// its content is never read.
			if (!nowDrugsFile.exists()) {
				new GetDrugsListTable().execute();
			}
		} else {
			new GetDrugsListTable().execute();
		}
	}

	public void reloadData(String drugsData) {
		// The list is cleared first. On a JSONException it keeps the entries added before the
		// failure, and fieldList or imageBaseUrl may keep earlier values. The callback fires
		// either way.
		drugsList.clear();
		try {
			JSONObject jsonObject = new JSONObject(drugsData);
			String field = jsonObject.getString("field");
			// For example, "name#dose" gives {"name", "dose"}.
			fieldList = field.split("#");
			imageBaseUrl = jsonObject.getString("pictureUrl");
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for (int i = 0 ; i < jsonArray.length() ; i ++) {
				JSONObject tmpJsonObject = jsonArray.getJSONObject(i);
				drugsList.add(tmpJsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		parentFunction.callBackFunction(CommandPool.isGetDrugsList_Finish);
	}

	/**
	 * Returns whether the file was written.
	 */
	public boolean saveIt(String fileName, String drugsData) {
		try {

			File dir = new File(this.context.getFilesDir() + "/doctor");
			if(!dir.isDirectory()){
				// mkdir creates only the doctor directory itself; the files directory already
				// exists.
				dir.mkdir();
			}
			String filePathFileName = context.getFilesDir() + "/doctor/" + fileName;
			File file = new File(filePathFileName);
			// FileWriter truncates any existing file, so each save replaces the old content.
			FileWriter fileWriter = new FileWriter(file);
			try {
				fileWriter.append(drugsData);
				fileWriter.flush();
			} finally {
				fileWriter.close();
			}
			nslog("Save it");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void nslog(String log) {
		if (log != null) {
			Log.d(this.getClass().getSimpleName(), log);
		}
	}

	private class GetDrugsListTable extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			TaskParams taskParams = new TaskParams();
			String internetURL = "https://file-storage.example/team/site/" + nowMedicineFileName;
			taskParams.setUrlString(internetURL);
			taskParams.setTag(101);

			try {
				TaskReturn taskReturn = NetworkHelper.get(taskParams);
				// A code other than 200 leaves both files untouched and fires no callback.
				if ( taskReturn.getResponseCode() == 200) {
					StringBuilder text = new StringBuilder();
					text.append(taskReturn.getResponseMessage());
					// The appended newline matches the cached read, which ends every line with
					// '\n'.
					text.append("\n");
					JSONObject nowJson = null;
					try {
						nowJson = new JSONObject(text.toString());
					} catch (Exception e) {
						nslog("Drugs get new file is not ledge");
					}
					// Only store and reload data that parses as JSON
					if (nowJson != null) {
						// medical.txt is written first, and the versioned file only once it is
						// saved; then the data is reloaded on the UI thread, where the list is
						// read. Once the versioned file exists, later calls with the same name
						// skip the network.
						final String drugsData = text.toString();
						if (saveIt("medical.txt", drugsData)) saveIt(nowMedicineFileName, drugsData);
						parentFunction.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								reloadData(drugsData);
							}
						});
					}
				}
				// The flag is set after any completed request, even a non-200 or non-JSON one.
				// Only an exception skips it.
				setGetInternetData(true);
			} catch (Exception e) {
				nslog(e.getLocalizedMessage());
			}

			return null;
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

	public ArrayList<JSONObject> getDrugsList() {
		return drugsList;
	}

	public void setDrugsList(ArrayList<JSONObject> drugsList) {
		this.drugsList = drugsList;
	}

	public String[] getFieldList() {
		return fieldList;
	}

	public void setFieldList(String[] fieldList) {
		this.fieldList = fieldList;
	}

	public String getImageBaseUrl() {
		return imageBaseUrl;
	}

	public void setImageBaseUrl(String imageBaseUrl) {
		this.imageBaseUrl = imageBaseUrl;
	}
}
