/*
 * Shows a paged list of news items, fetched through a GetNewsList object kept on the shared
 * application object. onCreate shows a loading dialog, wires the click and scroll listeners, and
 * starts the first fetch. Results come back through callBackFunction, which dismisses the dialog
 * and, on success, rebuilds the adapter in showAllData. Scrolling to the last row while more pages
 * remain asks the user whether to load the next page. The share's gotoNextPage flag marks a
 * departure as in-app navigation, and onPause closes the share only when that flag is false.
 */
package com.dradetor.mobile.hospital.yeezen.function;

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
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.SubFunction.GetNewsList;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.NewsItem;
import com.dradetor.mobile.library.data.CommandPool;

public class NewsList extends CommonFunctionCallBackActivity {
	final Context context = this;
	private	ProgressDialog	progressDialog;
	private	ApplicationShare	share;
	/**
	 * Gates the next-page prompt; it turns false only when the fetcher reports
	 * GetNewsNextPage_NoNewPage.
	 */
	private	boolean	isHaveNextPage;
	/**
	 * Row to select after the adapter is rebuilt, holding the last index of the previous load. For
	 * example, a first load of 10 items leaves it at 9, so after a next page brings the total to
	 * 20 the list selects row 9 and the value becomes 19.
	 */
	private	int nowShowNewsIndex;
	private	ListView	base;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉程式標題
        setContentView(R.layout.commonview);
        
        share  = (ApplicationShare) getApplication();
        // Resets the flag so that a pause with this screen in front counts as leaving, unless a
        // navigation path sets it.
        share.setGotoNextPage(false);
        isHaveNextPage	= true;
        nowShowNewsIndex = 0;
        // The dialog is cancelable, and cancelling it runs cancel, which leaves this screen with
        // reloadData.
        progressDialog = ProgressDialog.show(context, "", "最新消息載入中...", true, true,
                new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {cancel(true);}});
        
        base	=	(ListView)findViewById(R.id.base);
        base.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	// The position indexes the shared list directly, because the adapter was built
		    	// with exactly that list's size.
		    	NewsItem	newsItem	=	(NewsItem) share.getNewsList.getNewsList().get(position);
		    	// Set before startActivityForResult so that the pause caused by the detail screen
		    	// does not close the share.
		    	share.setGotoNextPage(true);
		    	Intent intent=new Intent();
		    	intent.setClass(NewsList.this, NewsDetail.class);
		    	intent.putExtra(CommandPool.newStringForDetail, newsItem.getUrlString());
		    	startActivityForResult(intent, 10073);		    	
		    }
		});
        
        base.setOnScrollListener(new AbsListView.OnScrollListener(){
        	@Override
        	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

        	@Override
        	public void onScrollStateChanged(AbsListView view, int scrollState) {            		
        		// A scrollState of 0 is SCROLL_STATE_IDLE, so the prompt appears only once
        		// scrolling stops with the last row visible.
        		if (scrollState == 0 && isHaveNextPage) {
        			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
        				AlertDialog.Builder builder = new AlertDialog.Builder(NewsList.this);
        				builder.setTitle("最新消息");
        				builder.setMessage("是否要在讀取下一頁?");
        				builder.setNeutralButton("確定", new AlertDialog.OnClickListener(){
        					@Override
        					public void onClick(DialogInterface arg0,int arg1) {
        						// Replacing the field makes callBackFunction dismiss this new
        						// dialog when the next page arrives.
        						progressDialog = ProgressDialog.show(context, "請稍候", "最新消息載入中...", true, true,
        				                new DialogInterface.OnCancelListener() {
        									@Override
        									public void onCancel(DialogInterface dialog) {cancel(true);}});
        						share.getNewsList.startGetNewsListNextPage();
        					}
        				});
        				builder.setNegativeButton("取消", null);
        				builder.show();
        			}
        		}
        	}
        });

        // The fetcher is created once and then reused on later visits, since it lives on the
        // application object.
        if ( share.getNewsList == null) {
        	share.getNewsList	=	new	GetNewsList(this);        	
        }
        share.getNewsList.startGetNewsList(this);
    }
    /**
     * Dismisses the loading dialog and leaves the screen through returnSelectPage.
     */
    protected void cancel(boolean b) {
    	progressDialog.dismiss();
    	returnSelectPage();
	}

	@Override
    protected	void onResume() {
		share.cf.nslog("on resume");
        super.onResume();
        // isContinue is set false by onUserLeaveHint, so coming back after such a departure
        // restarts the share.
        if(share.isContinue() == false) {
        	share.restart();        	
        }
	}
    @Override
    protected	void	onPause() {
    	super.onPause();
    	share.cf.nslog("pause");
		if ( share.isGotoNextPage() == false ) {
			share.close();
		}
    }
    
	public	void	returnToMenu (final View v) {backToMenu();}
    private	void	backToMenu() {
		share.setGotoNextPage(true);
		finish();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home finishes the screen. The key code is then replaced with KEYCODE_0 so that
        // the superclass does not also act on it as back.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {//按返回鍵回上一頁
    		share.setGotoNextPage(true);
        	backToMenu();
        	keyCode = KeyEvent.KEYCODE_0; 
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
        // Reached when the user leaves without in-app navigation. The share is marked not to
        // continue, and the closeAndReset result makes the calling screen close as well.
        if(share.isGotoNextPage() == false) {//壓Home鍵
        	share.setContinue(false);
        	share.removeHandle();
	        this.setResult(CommandPool.closeAndReset);// 回上一頁動作,結束本頁面進入主頁面
		    this.finish();
        	share.cf.nslog("onUserLeaveHint");
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {//從下頁回到此頁
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen asked for a full close, so the same result is passed up to this
		// screen's caller.
		if ( resultCode == CommandPool.closeAndReset ) {
      		share.setGotoNextPage(true);
      		this.setResult(CommandPool.closeAndReset);
      		this.finish();
      	}
		// Reattaches this activity as the fetcher's callback target after returning from the
		// detail screen.
		if (resultCode == RESULT_OK) { 
			share.getNewsList.setParentFunction(this);
          } 	
	}

	@Override
	public	void	callBackFunctionReturn() {
		super.callBackFunctionReturn();
		share.setGotoNextPage(true);
  		backToMenu();
	}
	
	public void returnSelectPage() {//進度條取消動作
      	share.setGotoNextPage(true);
        this.setResult(CommandPool.reloadData);
	    this.finish();
	}
	
    @Override
    public void callBackFunction(int type) {
		super.callBackFunction(type);//接收連線傳過來的訊息
    	// Runs for every result type, so the dialog is gone before any alert appears.
    	if (progressDialog.isShowing()){
    		progressDialog.dismiss();
    	}    	 
    	
    	switch( type) {
    	case CommandPool.isGetNewsList_Finish:
    		if ( progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		// The adapter is set through runOnUiThread because Android views may only be changed
    		// on the UI thread.
    		runOnUiThread(new Runnable(){ 
                @Override
                public void run () {
                	showAllData();
                }
            });
    		break;
    	case CommandPool.GetNewsNextPage_NoNewPage://沒有下一頁
    		isHaveNextPage = false;
    		share.cf.showAlertDialog(context, "讀取完成", "沒有下一頁了!!", 0);
    		break;
    	case CommandPool.isGetNewsList_Fail_NetworkError:
    		share.cf.showAlertDialog(context, "網路問題", "請檢查網路連線是否可以使用並離開程式重新再試!!", 999);
    		break;
    	default: //發生異常
    		share.cf.showAlertDialog(context, "錯誤", "發生異常，請稍候再試!!", 999);
			break;
    	}
    }
    
    /**
     * 顯示要立即顯示的訊息
     */
    public	void	showAllData() {// 內容顯示        
        // The array of empty entries only gives the adapter its row count; getView reads the real
        // items from the shared list by position.
        String	[] itemData	= new	String[share.getNewsList.getNewsList().size()];
        base.setAdapter(new MyCustomAdapter(this, R.layout.newsitem, itemData));
        scrollMyListViewToBottom();
    }
    /**
     * 讓畫面捲到下一頁要顯示的位置
     */
    private void scrollMyListViewToBottom() {
        base.post(new Runnable() {
            @Override
            public void run() {
            	// The old index is used for the selection before it is updated. An empty list
            	// gives a size minus one of -1, which is clamped to 0.
            	base.setSelection(nowShowNewsIndex);
            	nowShowNewsIndex = share.getNewsList.getNewsList().size()-1;
            	if (nowShowNewsIndex < 0) {
            		nowShowNewsIndex = 0;
            	}
            }
        });
    }
    public class	MyCustomAdapter	extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int layoutId, String[] itemData) { 
        	super(context, layoutId, itemData); 
    	}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater = getLayoutInflater();
	    	View itemView = inflater.inflate(R.layout.newsitem, parent, false);
	    	// Row content comes from the shared news list, not from the adapter's own string
	    	// entries.
	    	NewsItem	newsItem	= (NewsItem) share.getNewsList.getNewsList().get(position);
	        
	    	TextView	titleText	= ((TextView)itemView.findViewById(R.id.newString));
	    	titleText.setText(newsItem.getTitle());
	    	
	    	TextView	dateText	= ((TextView)itemView.findViewById(R.id.dateSTring));
	    	dateText.setText(newsItem.getDateString());
	    	
	    	// The row's tag carries the item's message text.
	    	itemView.setTag(newsItem.getMessage());
	    	return	itemView;
	    }
    }
}
