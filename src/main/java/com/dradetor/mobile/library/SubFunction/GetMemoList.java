/*
 * Keeps a memo file in app storage and parses it into key/value memo entries and a doctor roster
 * grouped by department. startToGetTeamList downloads the memo text in a background task.
 * ckeckMemoAndWrite passes that text to saveIt only when all required keys appear and each line
 * before the team marker contains @. saveIt overwrites the file and calls readMemoAndTeam, which
 * rebuilds memoMap, docList, docListByDept and deptList from scratch. The file holds key@value
 * lines, then a line that is exactly teamlist, then comma-separated doctor rows; getters return
 * the live collections that each reload clears and refills in place.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.TeamItem;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetMemoList {
    private Context context;
    /**
     * Keyed by the text before the first @ in each memo line.
     */
    private HashMap<String, String> memoMap;
    /**
     * Maps a department name to its doctors in file order; deptList keeps department names in
     * first-seen order, which the HashMap does not.
     */
    private HashMap<String,ArrayList<TeamItem>> docListByDept;
    /**
     * Keyed by doctor name, so a later row with the same name replaces the earlier entry here
     * while both rows stay in their department lists.
     */
    private HashMap<String,TeamItem> docList;
    private ArrayList<String> deptList;

    CommonFunctionCallBack parentFunction;
    public GetMemoList(Context context) {
        setContext(context);

        // Throws ClassCastException if the context does not implement CommonFunctionCallBack.
        parentFunction = (CommonFunctionCallBack)this.context;

        memoMap = new HashMap<String,String>();
        docListByDept  = new HashMap<String,ArrayList<TeamItem>>();
        docList = new HashMap<String,TeamItem>();
        deptList = new ArrayList<String>();
    }

    public void startToGetTeamList(boolean isSimple){
        // Returns at once; a result shows only through the file and the reloaded collections,
        // because the task sends no callback on success or failure.
        new GetMemoList.GetTeamListTable().execute();
    }

    public void saveIt(String content){
        try{
            // The doctor directory must already exist, since FileWriter does not create parent
            // directories; without it an IOException is printed and nothing is reloaded.
            String path = context.getFilesDir() + "/doctor/memo.txt";
            File file = new File(path);

            // FileWriter opened without the append flag truncates the file, so the file holds only
            // the new content.
            FileWriter fw = new FileWriter(file);
            fw.append(content);
            fw.flush();
            fw.close();
            nslog("get new team and memo");
            // Reloads at once so the in-memory collections match the file just written.
            readMemoAndTeam();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getMemo(String key){
        return memoMap.get(key);
    }

    public ArrayList<TeamItem> getTeam(String deptName){
        return docListByDept.get(deptName);
    }

    // Saves the memo only if every required key is present and each line before the team list is a key@value pair.
    public void ckeckMemoAndWrite(String memo){
        boolean isMemoOK = true;
        String[] checkStrings = {
                "registerOn",
                "registerOff",
                "timetable",
                "bookingphone",
                "bus",
                "navigation",
                "medicine",
                "floor",
                "shuttlebus"
        };
        for(String checkString : checkStrings){
            // indexOf finds a key anywhere in the text, including inside values or team rows, not
            // only at the start of a line.
            if(memo.indexOf(checkString) == -1){
                isMemoOK = false;
            }
        }
        if(isMemoOK){
            String[] lines = memo.split("\n");
            boolean isTeamOK = true;
            for (String line : lines){
                // Scanning stops at the first line containing teamlist, so team rows need no @; a
                // memo with no such line must have @ on every line.
                if(line.indexOf("teamlist")!=-1)break;
                if(line.indexOf("@") == -1){
                    isTeamOK = false;
                }
            }
            // When any line lacks @, the memo is dropped without a log entry and the old file is
            // kept.
            if(isTeamOK){
                saveIt(memo);
            }
        } else {
            nslog("Some file not in file. stop sync");
        }
    }

    public void readMemoAndTeam(){
        nslog("reload memo and team");
        // Cleared before the file check, so a missing file leaves every collection empty.
        memoMap.clear();
        docListByDept.clear();
        docList.clear();
        deptList.clear();
        String path = context.getFilesDir() + "/doctor/memo.txt";
        File file = new File(path);
        if(file.exists()){
            memoMap.clear();

            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                boolean teamFlag = false;

                String line = null;
                while ((line = br.readLine()) != null) {
                    if(line.equals("teamlist")){
                        teamFlag = true;
                    } else if(teamFlag){
                        String[] content = line.split(",");
                        // Rows with fewer than nine fields are skipped, and fields 2 and 5 are not
                        // read; field 0 is the doc ID, 1 the picture ID, 3 the name, 4 the title,
                        // 6 the department, 7 the education and 8 the speciality.
                        if(content.length >= 9){
                            TeamItem item = new TeamItem();
                            item.setDocID(content[0]);
                            item.setPictureID(content[1]);
                            item.setDeptName(content[6]);
                            item.setTitle(content[4]);
                            item.setDocName(content[3]);
                            item.setEducation(content[7]);
                            item.setExperience("");
                            item.setSpeciality(content[8]);
                            item.setP1(false);
                            item.setP2(false);

                            docList.put(item.getDocName(),item);

                            ArrayList<TeamItem> items = docListByDept.get(item.getDeptName());
                            // The first doctor of a department creates its list and adds the name
                            // to deptList, which keeps deptList free of duplicates.
                            if(items == null){
                                items = new ArrayList<>();
                                deptList.add(item.getDeptName());
                            }
                            items.add(item);
                            docListByDept.put(item.getDeptName(),items);
                        }

                    } else {
                        // memo values use '#' for line breaks and '%' for tabs; an empty value
                        // after '@' is kept as an empty string
                        String[] temp = line.split("@", -1);
                        // The split cuts at every @, so "a@b@c" gives key a and value b, and
                        // anything after a second @ is dropped; ckeckMemoAndWrite makes sure saved
                        // memo lines have an @ for temp[1].
                        String value = temp[1].replaceAll("\r", "");
                        // E.g. the value "Mon#Tue%9:00" becomes Mon, a line break, Tue, a tab,
                        // then 9:00.
                        value = value.replaceAll("#", "\n");
                        value = value.replaceAll("%", "\t");
                        memoMap.put(temp[0], value);
                    }
                }
            } catch (IOException e) {
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException e) {
                }
            }
        }
    }


    private class GetTeamListTable extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            TaskParams param = new TaskParams();
            param.setUrlString("https://register.example/team/clinic/memo.txt");
            param.setTag(101);
            try {
                TaskReturn taskReturn = NetworkHelper.get(param);
                // A non-200 response or an exception leaves the stored file and the collections
                // unchanged.
                if(taskReturn.getResponseCode()==200){
                    // Runs on the worker thread, so the file write and the collection rebuild
                    // happen off the main thread.
                    ckeckMemoAndWrite(taskReturn.getResponseMessage());
                }
            } catch (Exception e) {
                nslog(e.getLocalizedMessage());
            }
            return null;
        }
    }

    /**
     * Skips null, which exception messages can be.
     */
    public void nslog(String message){
        if(message!=null){
            Log.d(this.getClass().getSimpleName(), message);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public HashMap<String,TeamItem> getDocList() {
        return docList;
    }

    public ArrayList<String> getDeptList() {
        return deptList;
    }
}
