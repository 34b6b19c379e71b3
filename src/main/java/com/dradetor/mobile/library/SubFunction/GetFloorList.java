/*
 * Loads a floor directory from a "###"-sectioned text format. The first line of each section is a
 * floor name, and the following "name#message" lines are its entries. The cached doctor/floor.txt
 * is read and parsed synchronously. A download runs when there is no cache or the file named by
 * floorFileName is absent. A downloaded body is saved under both names without validation and
 * parsed directly on the background thread, so in that case isGetFloorList_Finish fires off the UI
 * thread.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.FloorItem;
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
import java.util.HashMap;

public class GetFloorList {
	CommonFunctionCallBackActivity parentFunction;
	private boolean isGetInternetData;
	private Context context;
	private HashMap<String, ArrayList<FloorItem>> floorList;
	private boolean isBack;
	private String nowFloorFileName;
	private ArrayList<FloorItem> floorNameArray;

	/**
	 * The cast requires the parent to implement CommonFunctionCallBackActivity.
	 */
	public GetFloorList(Context parent) {
		context = parent;
		parentFunction = (CommonFunctionCallBackActivity) parent;
		floorList = new HashMap<>();
		this.floorNameArray = new ArrayList<>();
		this.setGetInternetData(false);
	}

	public void startToGetFloorList(Context from, boolean isBackFrom, String floorFileName) {
		context = from;
		parentFunction = (CommonFunctionCallBackActivity) from;
		floorList.clear();
		isBack = isBackFrom;
		nowFloorFileName = floorFileName;
		String filepath = from.getFilesDir() + "/doctor/floor.txt";
		File file = new File(filepath);
		nslog("read file");
		StringBuilder text = new StringBuilder();
		if (file.exists() ) {
			try {
				// An IOException is swallowed, and the partial text is still parsed.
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
			nslog("reload file");
			reloadData(text.toString());
			nslog("check file exit");
			String nowFloorPathFileName = from.getFilesDir() + "/doctor/" + floorFileName;
			File nowDrugsFile = new File(nowFloorPathFileName);
			// Only the presence of the versioned file is checked; the data always comes from
			// floor.txt.
			if (!nowDrugsFile.exists()) {
				nslog("reload file from network");
				new GetFloorListTable().execute();
			}
		} else {
			new GetFloorListTable().execute();
		}
	}

	public void reloadData(String floorData) {
		HashMap<String, ArrayList<FloorItem>> newFloorList = new HashMap<>();
		ArrayList<FloorItem> newFloorArray = new ArrayList<>();
		String[] text = floorData.split("###");
		// Index 0 is whatever precedes the first "###" and is discarded. With
		// "###1F\nA#x\nB\n###2F", floor 1F gets entry A (B has no '#') and 2F gets an empty list.
		for (int i = 1 ; i < text.length ; i ++) {
			String[] itemString = text[i].split("\n");
			FloorItem floor = new FloorItem();
			floor.setType(1);
			floor.setName(itemString[0]);
			newFloorArray.add(floor);
			ArrayList<FloorItem> itemArrayList = new ArrayList<>();
			for (int j = 1 ; j < itemString.length ; j ++) {
				// Only the first two '#' fields are used, so "A#b#c" gives message "b". Lines
				// without '#' are dropped.
				String[] itemInFloorString = itemString[j].split("#");
				if (itemInFloorString.length > 1) {
					FloorItem item = new FloorItem();
					item.setType(1);
					item.setName(itemInFloorString[0]);
					item.setMessage(itemInFloorString[1]);
					itemArrayList.add(item);
				}
			}
			// A repeated floor name replaces the earlier item list in the map, but floorNameArray
			// keeps both entries.
			newFloorList.put(floor.getName(), itemArrayList);
		}

		// Both collections are built fresh and then swapped in, so readers see either the old
		// result or the complete new one.
		this.floorList = newFloorList;
		this.floorNameArray = newFloorArray;
		parentFunction.callBackFunction(CommandPool.isGetFloorList_Finish);
	}

	/**
	 * Errors are only printed, and nothing is returned, so callers cannot tell whether the write
	 * succeeded.
	 */
	public void saveIt(String fileName, String floorData) {
		try {

			File dir = new File(this.context.getFilesDir() + "/doctor");
			if(!dir.isDirectory()){
				dir.mkdir();
			}
			String filePathFileName = context.getFilesDir() + "/doctor/" + fileName;
			File file = new File(filePathFileName);
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.append(floorData);
			fileWriter.flush();
			fileWriter.close();
			nslog("Save it");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void nslog(String log) {
		if (log != null) {
			Log.d(this.getClass().getSimpleName(), log);
		}
	}

	private class GetFloorListTable extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			TaskParams taskParams = new TaskParams();
			String internetURL = "https://file-storage.example/team/site/" + nowFloorFileName;
			taskParams.setUrlString(internetURL);
			taskParams.setTag(101);

			try {
				TaskReturn taskReturn = NetworkHelper.get(taskParams);
				if ( taskReturn.getResponseCode() == 200) {
					StringBuilder text = new StringBuilder();
					text.append(taskReturn.getResponseMessage());
					text.append("\n");
					// The versioned file is written before floor.txt, and both writes happen
					// before parsing.
					saveIt(nowFloorFileName, text.toString());
					saveIt("floor.txt", text.toString());
					// This reload runs on the AsyncTask thread, so the finish callback reaches the
					// parent from there.
					reloadData(text.toString());
				}
				// The flag is set after any completed request, even a non-200 one; only an
				// exception skips it.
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

	public CommonFunctionCallBackActivity getParentFunction() {
		return parentFunction;
	}

	public void setParentFunction(CommonFunctionCallBackActivity parentFunction) {
		this.parentFunction = parentFunction;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public HashMap<String, ArrayList<FloorItem>> getFloorList() {
		return floorList;
	}

	public void setFloorList(HashMap<String, ArrayList<FloorItem>> floorList) {
		this.floorList = floorList;
	}

	public boolean isBack() {
		return isBack;
	}

	public void setBack(boolean back) {
		isBack = back;
	}

	public String getNowFloorFileName() {
		return nowFloorFileName;
	}

	public void setNowFloorFileName(String nowFloorFileName) {
		this.nowFloorFileName = nowFloorFileName;
	}

	public ArrayList<FloorItem> getFloorNameArray() {
		return floorNameArray;
	}
}
