/*
 * Lists health-education articles page by page and opens one in HealthDetail when tapped. onCreate
 * starts the shared GetHealthList loader, whose callbacks reach callBackFunction; on
 * isGetHealthList_Finish the adapter is rebuilt from the loader's list, which is the only source
 * of row data. Scrolling to the bottom while more pages may exist offers to fetch the next page
 * through the same loader, and GetHealthNextPage_NoNewPage stops further offers. Result codes from
 * HealthDetail either pass a reset upward or hand the loader's callbacks back to this screen.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.SubFunction.GetHealthList;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.NewsItem;
import com.dradetor.mobile.library.data.CommandPool;

public class HealthList extends CommonFunctionCallBackActivity {
    private ApplicationShare share;
    final Context context = this;
    private ProgressDialog progressDialog;
    /**
     * Stays true until the loader reports no new page; while true, reaching the bottom offers
     * another page.
     */
    private boolean isHaveNextPage;
    /**
     * Row to scroll to after the next rebuild, which is the last row of the list as it stood
     * before the rebuild.
     */
    private int nowShowHealthIndex;
    private MyCustomAdapter listBaseAdapter;
    /**
     * Two row backgrounds, used alternately by row parity.
     */
    private int[] healthBackground = new int[2];
    private ListView base;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.commonview);
        share = (ApplicationShare) getApplication();
        share.setGotoNextPage(false);
        isHaveNextPage = true;
        nowShowHealthIndex = 0;

        healthBackground[0] = R.drawable.health0100;
        healthBackground[1] = R.drawable.health0200;

        progressDialog = ProgressDialog.show(context, "", "衛教資訊載入中...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });

        base = (ListView) findViewById(R.id.base);
        base.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A row position is also an index into the loader's list, because the adapter has
                // one row per loaded item.
                NewsItem n = share.getHealthList.getHeadthList().get(position);

                // Set before starting HealthDetail so the onPause that follows does not close the
                // shared state.
                share.setGotoNextPage(true);
                Intent intent = new Intent();
                intent.setClass(HealthList.this, HealthDetail.class);
                intent.putExtra(CommandPool.newStringForDetail, n.getUrlString());
                startActivityForResult(intent, 0);
            }
        });

        base.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 判断滚动到底部
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isHaveNextPage && view.getLastVisiblePosition() == view
                        .getCount() - 1) {
                    // Reached only once scrolling stops with the final row visible; for example,
                    // with 20 rows the last visible position must be 19.
                    AlertDialog.Builder builder = new AlertDialog.Builder(HealthList.this);
                    builder.setTitle("衛教資訊").setMessage("是否要在讀取下一頁?");
                    builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The field is replaced so the next callback dismisses this new
                            // dialog.
                            progressDialog = ProgressDialog.show(context, "請稍候", "衛教資訊載入中...", true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancel(true);
                                }
                            });
                            // The extended list comes back through callBackFunction as
                            // isGetHealthList_Finish.
                            share.getHealthList.startGetHealthListNextPage();
                        }

                    });
                    // Choosing cancel does nothing, so the prompt appears again the next time
                    // scrolling stops at the bottom.
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // The loader is created once and then reused; HealthDetail also depends on it.
        if (share.getHealthList == null) {
            share.getHealthList = new GetHealthList(this);
        }

        share.getHealthList.startGetHealthList(this);
    }

    protected void cancel(boolean cancel) {
        progressDialog.dismiss();
        returnSelectPage();
    }

    @Override
    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
        if (!share.isContinue()) {
            share.restart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");

        // Only a pause that is not an in-app navigation closes the shared state.
        if (!share.isGotoNextPage()) {
            share.close();
        }
    }

    public void returnToMenu(View view) {
        backToMenu();
    }

    private void backToMenu() {
        share.setGotoNextPage(true);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                share.setGotoNextPage(true);
                backToMenu();
                keyCode = KeyEvent.KEYCODE_0;
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!share.isGotoNextPage()) {
            share.setContinue(false);
            share.removeHandle();

            setResult(CommandPool.closeAndReset);
            finish();

            share.cf.nslog("onUserLeaveHint");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A reset from HealthDetail is passed upward so the whole stack closes.
        if ((resultCode == CommandPool.closeAndReset )) {
            share.setGotoNextPage(true);
            setResult(CommandPool.closeAndReset);
            finish();
        }

        // HealthDetail passed itself to the loader, so after its normal RESULT_OK return, or its
        // 1003 when its loading was cancelled, the loader's callbacks are pointed back here.
        if (resultCode == Activity.RESULT_OK || resultCode == CommandPool.reloadData) {
            share.getHealthList.setParentFunction(this);
        }
    }

    @Override
    public void callBackFunctionReturn() {
        super.callBackFunctionReturn();

        share.setGotoNextPage(true);
        backToMenu();
    }

    public void returnSelectPage(){
        share.setGotoNextPage(true);
        setResult(CommandPool.reloadData);
        finish();
    }

    // adapter define
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            View rowView = inflater.inflate(R.layout.healthitem, parent, false);
            TextView titleView = (TextView) rowView.findViewById(R.id.titleString);
            TextView dateView = (TextView) rowView.findViewById(R.id.dataString);

            // The row count comes from showAllData's array, which is sized from this same list, so
            // each position has an item.
            NewsItem n = share.getHealthList.getHeadthList().get(position);

            LinearLayout linearLayout = (LinearLayout)rowView.findViewById(R.id.background);
            // Row parity picks the background; for example, row 3 gets health0200 and row 4 gets
            // health0100.
            linearLayout.setBackgroundResource(healthBackground[position%2]);
            titleView.setText(n.getTitle());
            dateView.setText(n.getDateString());
            rowView.setTag(n.getMessage());

            return rowView;
        }
    }

    @Override
    public void callBackFunction(int code) {
        super.callBackFunction(code);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (code) {
            case CommandPool.isGetHealthList_Fail_NetworkError:
                share.cf.showAlertDialog(context, "網路問題", "請檢查網路連線是否可以使用並離開程式重新再試!!", 999);
                break;
            case CommandPool.GetHealthNextPage_NoNewPage:
                // Clearing this flag stops the bottom-of-list prompt for the rest of this screen's
                // life.
                isHaveNextPage = false;
                share.cf.showAlertDialog(context, "讀取完成", "沒有下一頁了!!", 0);
                break;
            case CommandPool.isGetHealthList_Finish:
                if(progressDialog != null){
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAllData();
                    }
                });
                break;
            default:
                // Any code not handled above shows a generic error.
                share.cf.showAlertDialog(context, "錯誤", "發生異常，請稍候再試!!", 999);
                break;
        }
    }

    public void showAllData() {
        // The array holds only nulls and sets the row count; getView reads every row from the
        // loader.
        String[] datas = new String[share.getHealthList.getHeadthList().size()];

        base.setAdapter(new MyCustomAdapter(this, R.layout.healthitem, datas));
        scrollMyListViewToBottom();
    }

    private void scrollMyListViewToBottom() {
        // Posted so the selection runs after the ListView has laid out the new adapter.
        base.post(new Runnable() {
            @Override
            public void run() {
                // Selects the previous last row, then stores the new one; for example, 10 items
                // select 0 and store 9, and after a next page gives 20 items, row 9 is selected
                // and 19 is stored.
                base.setSelection(nowShowHealthIndex);
                nowShowHealthIndex = share.getHealthList.getHeadthList().size() - 1;
                // An empty list gives -1, which is clamped to 0.
                if (nowShowHealthIndex < 0) {
                    nowShowHealthIndex = 0;
                }
            }
        });
    }
}
