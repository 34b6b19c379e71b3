/*
 * Scrapes a paginated news list into NewsItem objects and resolves a selected item to the address
 * of its embedded article. startGetNewsList clears the list and starts a background task that
 * reads the total page count from the pager cell, parses page one and sets nowPage to 1.
 * startGetNewsListNextPage appends each following page while nowPage is below totalPage.
 * startGetNewsDetail fetches the item's content page and stores the iframe source for
 * getDetailItemUrlString. Results are reported by passing CommandPool codes to parentFunction from
 * the AsyncTask worker thread.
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

public class GetNewsList {

    private final Context context;
    private String detalUrlString;
    private String detailItemUrlString = null;
    /**
     * Shared by the first-page and next-page tasks; a list passed to setNewsList becomes the
     * object those tasks clear and append to.
     */
    private ArrayList<NewsItem> newsList;
    private boolean isGetNewsList;


    CommonFunctionCallBackActivity parentFunction;
    /**
     * totalPage and nowPage stay 0 until the first-page task succeeds, so a next-page request
     * before that reports no new page.
     */
    private int totalPage;
    private int nowPage;

    public GetNewsList(Context context) {
        this.context = context;
        this.isGetNewsList = false;
        // Throws ClassCastException if the context does not implement
        // CommonFunctionCallBackActivity.
        parentFunction = (CommonFunctionCallBackActivity)context;
        newsList = new ArrayList<NewsItem>();

    }

    public ArrayList<NewsItem> getNewsList() {
        return newsList;
    }

    public void setNewsList(ArrayList<NewsItem> newsList) {
        this.newsList = newsList;
    }

    public boolean isGetNewsList() {
        return isGetNewsList;
    }

    public void setGetNewsList(boolean isGetNewsList) {
        this.isGetNewsList = isGetNewsList;
    }

    public void startGetNewsList(Context parentActivity){
        newsList.clear();
        parentFunction = (CommonFunctionCallBackActivity)parentActivity;
        new GetNewsList.StartGetNewPageCount().execute();
    }

    public void startGetNewsDetail(Context parentActivity, String productID){
        parentFunction = (CommonFunctionCallBackActivity)parentActivity;
        detalUrlString = productID;
        new GetNewsList.StartGetNewDetail().execute();
    }

    public void startGetNewsListNextPage(){
        // nowPage is advanced before the task reads it; e.g. with totalPage 2 and nowPage 1, the
        // first call fetches page 2 and the next sends GetNewsNextPage_NoNewPage. nowPage stays
        // advanced even if that fetch fails.
        if(nowPage<totalPage){
            nowPage++;
            new GetNewsList.StartGetNewsNextPage().execute();
        } else {
            // no more pages to load
            parentFunction.callBackFunction(CommandPool.GetNewsNextPage_NoNewPage);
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
            param.setUrlString("http://www.clinic.example/yzNews.aspx");
            param.setTag(101);
            try {
                TaskReturn taskReturn = NetworkHelper.get(param);
                if( taskReturn.getResponseCode()==200 ) {
                    // Cleared again just before parsing, so after this task the list holds only
                    // page one.
                    newsList.clear();
                    // The count is the text after the first "共" that follows the first dlfStyle
                    // cell, up to the next "頁"; e.g. "共 5 頁" gives totalPage 5. A missing marker
                    // or a non-numeric count ends in the catch with isGetNewsList_Fail_unknow.
                    String articalCount = taskReturn.getResponseMessage().split("<td class=\"dlfStyle\">")[1].split("共")[1];
                    String pageCount = articalCount.split("頁")[0].trim();
                    totalPage = Integer.parseInt(pageCount);
                    nowPage = 1;
                    parseNews(taskReturn.getResponseMessage());
                    isGetNewsList =true;
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Finish);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_unknow);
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
            // The argument is appended without encoding as the r query value; it is the raw text
            // that parseNews took from the item's parentheses.
            param.setUrlString("http://www.clinic.example/yzNewsContent.aspx?r="+detalUrlString);
            param.setTag(101);
            try {
                TaskReturn taskReturn = NetworkHelper.get(param);
                if( taskReturn.getResponseCode()==200 ) {
                    // the article itself is embedded in an iframe
                    detailItemUrlString =  taskReturn.getResponseMessage().split("\\<iframe")[1].split("src=\"")[1].split("\"")[0];

                    parentFunction.callBackFunction(CommandPool.GetNewsDetailBack);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_unknow);
            }
            return null;
        }
    }

    private class StartGetNewsNextPage extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params){
            // Uses nowPage as startGetNewsListNextPage incremented it before this task started.
            String url = String.format(Locale.getDefault(),"http://www.clinic.example/yzNews.aspx?page=%d&",nowPage);
            TaskParams param = new TaskParams();
            param.setUrlString(url);
            param.setTag(101);
            try {
                TaskReturn taskReturn = NetworkHelper.get(param);
                if (taskReturn.getResponseCode() == 200) {
                    // Appends without clearing, so pages pile up in the order they are fetched.
                    parseNews(taskReturn.getResponseMessage());
                    isGetNewsList = true;
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Finish);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_unknow);
            }
            return null;
        }
    }

    /**
     * Splits the page at each anchor that has an onclick handler; element 0 comes before the first
     * anchor and is skipped. For each chunk the date is the text between the next > and < after
     * the date marker, the URL is the text in the first parentheses, and the title comes from the
     * title marker up to the closing anchor tag. A chunk that lacks a marker throws, and items
     * already added stay in the list.
     */
    public void parseNews(String responseString){
        String[] timeTableTR = responseString.split("<a onclick=");

        for (int i = 1; i < timeTableTR.length; i++){
            NewsItem item = new NewsItem();


            item.setDateString(timeTableTR[i].split("cph2_dlWorkPlace_lbBDDate")[1].split("\\>")[1].split("\\<")[0]);
            item.setUrlString(timeTableTR[i].split("\\(")[1].split("\\)")[0]);
            String t = timeTableTR[i].split("cph2_dlWorkPlace_lbBDTitle")[1].split("\\</a\\>")[0];
            // Removes every complete <...> tag; the tail of the opening tag has no < and stays, so
            // the text after its first > is the title. E.g. ` class="x">Clinic <b>hours</b>
            // update` becomes "Clinic hours update".
            t = t.replaceAll("<{1}[^>]{1,}>{1}","");
            item.setTitle(t.split("\\>")[1].split("\\<")[0].trim().replace("\n", ""));

            newsList.add(item);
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
