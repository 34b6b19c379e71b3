/*
 * Scrapes a paginated list of health articles from a web page into NewsItem objects and resolves a
 * chosen article to its final address. startGetHealthList clears the list and starts a background
 * task that reads the total page count, parses page one and sets nowPage to 1.
 * startGetHealthListNextPage then appends each later page while nowPage is below totalPage.
 * startGetHealthDetail builds a detail request from an item's argument string and stores the
 * redirect target for getDetailItemUrlString. Each task reports its outcome by passing a
 * CommandPool code to parentFunction, and that call runs on the AsyncTask worker thread.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.NewsItem;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;
import java.util.Locale;

public class GetHealthList {

    private final Context context;
    /**
     * Raw argument text from an item's ShowData(...) call, set by startGetHealthDetail and read by
     * the detail task; it must hold at least two comma-separated values.
     */
    private String detalUrlString;
    private String detailItemUrlString = null;
    /**
     * Shared by the first-page and next-page tasks, which both append to it; getHeadthList returns
     * this same list object, so callers see later appends.
     */
    private ArrayList<NewsItem> headthList;
    private boolean isGetHealthList;


    /**
     * Receives result codes; each start call and setParentFunction replace it, and running tasks
     * read the field when they finish, so the latest receiver gets their callbacks.
     */
    CommonFunctionCallBackActivity parentFunction;
    /**
     * totalPage and nowPage are set only by the first-page task; until it succeeds both are 0, so
     * startGetHealthListNextPage reports that there is no new page.
     */
    private int totalPage;
    private int nowPage;

    public GetHealthList(Context context) {
        this.context = context;
        this.isGetHealthList = false;
        // Throws ClassCastException if the context does not implement
        // CommonFunctionCallBackActivity.
        parentFunction = (CommonFunctionCallBackActivity)context;
        headthList = new ArrayList<NewsItem>();
    }

    public ArrayList<NewsItem> getHeadthList() {
        return headthList;
    }

    public boolean isGetHealthList() {
        return isGetHealthList;
    }

    public void setGetHealthList(boolean isGetHealthList) {
        this.isGetHealthList = isGetHealthList;
    }

    public void startGetHealthList(Context parentActivity){
        headthList.clear();
        parentFunction = (CommonFunctionCallBackActivity)parentActivity;
        new GetHealthList.StartGetNewPageCount().execute();
    }

    public void startGetHealthDetail(Context parentActivity, String productID){
        parentFunction = (CommonFunctionCallBackActivity)parentActivity;
        detalUrlString = productID;
        new GetHealthList.StartGetNewDetail().execute();
    }

    public void startGetHealthListNextPage(){
        // nowPage is advanced before the task starts, so the task's URL uses the new value; e.g.
        // with totalPage 3 and nowPage 1, two calls fetch pages 2 and 3 and a third sends
        // GetHealthNextPage_NoNewPage. nowPage stays advanced even if that fetch fails.
        if(nowPage<totalPage){
            nowPage++;
            new GetHealthList.StartGetHealthNextPage().execute();
        } else {
            // no more pages to load
            parentFunction.callBackFunction(CommandPool.GetHealthNextPage_NoNewPage);
        }
    }

    private class StartGetNewPageCount extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            TaskParams param = new TaskParams();
            param.setUrlString("http://www.clinic.example/yzHealth.aspx");
            param.setTag(101);
            try {
                TaskReturn taskReturn = NetworkHelper.get(param);
                if( taskReturn.getResponseCode()==200 ) {
                    // Cleared again just before parsing, so after this task the list holds only
                    // page one.
                    headthList.clear();
                    // Takes the text after the first "下一頁", then after the first "共", and up to
                    // the next "頁"; e.g. "下一頁 … 共 12 頁" gives pageCount "12". A missing marker
                    // throws ArrayIndexOutOfBoundsException and a non-numeric count throws
                    // NumberFormatException; both reach the catch and send
                    // isGetHealthList_Fail_unknow.
                    String articalCount = taskReturn.getResponseMessage().split("下一頁")[1].split("共")[1];
                    String pageCount = articalCount.split("頁")[0].trim();
                    totalPage = Integer.parseInt(pageCount);
                    nowPage = 1;
                    parseHealth(taskReturn.getResponseMessage());
                    isGetHealthList = true;
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Finish);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_unknow);
            }
            return null;
        }
    }

    private class StartGetNewDetail extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            TaskParams param = new TaskParams();
            // Quotes are stripped because the argument is the raw text inside ShowData(...); e.g.
            // "42","7" becomes 42,7, which gives rowid=42 and rtype=7.
            String url = detalUrlString.replaceAll("\"", "");
            String[] urlParam = url.split(",");
            param.setUrlString(String.format("http://www.clinic.example/ViewData.aspx?rowid=%s&rtype=%s", urlParam[0], urlParam[1]));
            param.setTag(101);
            try {
                // the detail page answers with a redirect whose target is the article path
                TaskReturn taskReturn = NetworkHelper.get302(param);
                if( taskReturn.getResponseCode()==302 ) {
                    nslog(taskReturn.getResponseMessage());
                    // Prefixes the path with the site's scheme and host, which makes the absolute
                    // URL that getDetailItemUrlString later returns.
                    detailItemUrlString = "http://www.clinic.example"+taskReturn.getResponseMessage();
                    parentFunction.callBackFunction(CommandPool.GetHealthDetailBack);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_unknow);
            }
            return null;
        }
    }

    private class StartGetHealthNextPage extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params){
            // Uses nowPage as startGetHealthListNextPage incremented it before this task started.
            String url = String.format(Locale.getDefault(),"http://www.clinic.example/yzHealth.aspx?page=%d&",nowPage);
            TaskParams param = new TaskParams();
            param.setUrlString(url);
            param.setTag(101);
            try {
                TaskReturn taskReturn = NetworkHelper.get(param);
                if (taskReturn.getResponseCode() == 200) {
                    // Appends without clearing, so pages pile up in the order they are fetched.
                    parseHealth(taskReturn.getResponseMessage());
                    isGetHealthList = true;
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Finish);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_unknow);
            }
            return null;
        }
    }

    /**
     * Keeps the text between the first "<table" and the next "</table", splits it on each row div
     * and builds one NewsItem per row; element 0 is the text before the first row and is skipped.
     * A row that lacks a marker throws ArrayIndexOutOfBoundsException, which goes to the calling
     * task's catch, and items from earlier rows stay in the list.
     */
    public void parseHealth(String responseString){
        String divs = responseString.toString().split("\\<table")[1].split("\\</table")[0];
        String[] divArray = divs.split("\\<div class=\"row clearfix\"\\>");

        for (int i = 1; i < divArray.length; i++){
            NewsItem item = new NewsItem();
            String travelType = null;

            // Type and title are the first double-quoted attribute value after their markers, and
            // the date is the text between the next > and <; the date string joins type and date
            // with one space.
            travelType = divArray[i].split("lbKLUTname")[1].split("=\"")[1].split("\"")[0];
            String date = divArray[i].split("lbKLDate")[1].split("\\>")[1].split("\\<")[0];
            item.setTitle(divArray[i].split("lbKLTitle")[1].split("=\"")[1].split("\"")[0]);
            item.setDateString(String.format("%s %s", travelType, date));
            // Stores the raw argument list inside ShowData(...), which is the comma-separated form
            // that startGetHealthDetail parses.
            item.setUrlString(divArray[i].split("ShowData\\(")[1].split("\\)")[0]);

            headthList.add(item);
        }
    }

    /**
     * Skips null, which getMessage() returns for exceptions that carry no message.
     */
    public void nslog(String message){
        if(message!=null){
            Log.d(this.getClass().getSimpleName(), message);
        }
    }

    public String getDetailItemUrlString() {
        return detailItemUrlString;
    }

    public void setParentFunction(CommonFunctionCallBackActivity parentFunction) {
        this.parentFunction = parentFunction;
    }
}
