/*
 * Shows one news item in a WebView. The item's id is read from the starting intent and added to
 * the page address as the r parameter. A loading dialog covers the load and closes when a page
 * finishes or a callback arrives. callBackFunction handles result codes delivered through the base
 * class: it shows an alert for network or other errors, or reloads the view from the detail
 * address held in the shared news list. Links inside the page open within the same view.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.NewsDetailItem;
import com.dradetor.mobile.library.data.CommandPool;

public class NewsDetail extends CommonFunctionCallBackActivity{
	final Context context = this;
	private	ProgressDialog progressDialog;
	private ApplicationShare share ;
	private NewsDetailItem detailItem;
	private int screenWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除標題列
		setContentView(R.layout.webview);
		
        share = (ApplicationShare) this.getApplication();
        share.setGotoNextPage(false);
        
		Intent intent =this.getIntent();
		Bundle extras = intent.getExtras();
		// The starting intent must carry extras, or getExtras returns null and this line fails.
		// The string is added to the address unchanged.
		String content = extras.getString(CommandPool.newStringForDetail) ;

		progressDialog = ProgressDialog.show(context, "", "載入中...", true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				cancel(true);
			}
		});
		// Only the back key cancels the dialog; touching outside does not.
		progressDialog.setCanceledOnTouchOutside(false);

		WebView browser = (WebView)findViewById(R.id.webView);
		WebSettings settings = browser.getSettings(); 

		browser.setBackgroundColor(0);
		settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		browser.setVisibility(View.VISIBLE);
		browser.setWebViewClient(new MyWebViewClient());
		browser.loadUrl("https://www.hospital.example/NewsContent.aspx?r="+content);

	}


	
    protected void cancel(boolean interrupt) {
    	progressDialog.dismiss();
    	returnSelectPage();
    }

    @Override
    protected void onResume(){
	    share.cf.nslog("on resume");
	    super.onResume();
	    if(!share.isContinue()){
	        share.restart();
	    }
	}
    
    @Override
    protected void onPause(){
        super.onPause();
	    share.cf.nslog("pause");
    	if(share.isGotoNextPage() == false){
        	share.close();
    	}
    }
	
	public void returnToMenu(View view){
		backToMenu();
	}
	
	private void backToMenu(){
		share.setGotoNextPage(true);	
		// Reports RESULT_OK to the caller. This class's own onActivityResult treats RESULT_OK from
		// a child as a signal to close.
		setResult(RESULT_OK);
        finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			share.setGotoNextPage(true);
			backToMenu();
			// With KEYCODE_0 the superclass sees a digit key rather than back, so its
			// back handling does not run.
			keyCode = KeyEvent.KEYCODE_0;
		}
	    return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onUserLeaveHint(){
    	super.onUserLeaveHint();
    	if(!share.isGotoNextPage()){
    		share.setContinue(false);
    		share.removeHandle();
    		setResult(CommandPool.closeAndReset);
    		finish();
	    	share.cf.nslog("onUserLeaveHint");
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Both RESULT_OK and closeAndReset from a child close this screen and pass closeAndReset
    	// on up.
    	if(resultCode == RESULT_OK ||
			resultCode == CommandPool.closeAndReset){
        	share.setGotoNextPage(true);
        	setResult(CommandPool.closeAndReset);
        	finish();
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

	@Override
    public void callBackFunction(int resultCode){
		super.callBackFunction(resultCode);
        if(progressDialog.isShowing()){
        	progressDialog.dismiss();
        }

    	switch(resultCode){
    		case CommandPool.isGetNewsList_Fail_NetworkError:
    			share.cf.showAlertDialog(context,"網路問題", "請檢查網路連線是否可以使用並離開程式重新再試!!", 999);
    			break;
    		// Views such as WebView must be used on the UI thread, so the reload is posted there.
    		// It applies the same settings as onCreate and then loads the address held in the
    		// shared news list.
    		case CommandPool.GetNewsDetailBack:
    		runOnUiThread(new Runnable(){
                public void run() {	
					WebView browser = (WebView)findViewById(R.id.webView);
					WebSettings settings = browser.getSettings(); 
					browser.setBackgroundColor(0);
					settings.setUseWideViewPort(true);
					settings.setLoadWithOverviewMode(true);
					settings.setBuiltInZoomControls(true);
					settings.setSupportZoom(true);
					settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
					settings.setDefaultTextEncodingName("utf-8");
					settings.setCacheMode(WebSettings.LOAD_DEFAULT);
					
			        
					browser.setVisibility(View.VISIBLE);
					browser.setWebViewClient(new MyWebViewClient());
					browser.loadUrl(share.getNewsList.getDetailItemUrlString());
                }
			});	
    			break;
    		// Any other result code shows a general error alert.
    		default:
    			share.cf.showAlertDialog(context,"錯誤", "發生異常，請稍候再試!!", 999);
    	}
    }

    private class MyWebViewClient extends WebViewClient{
    	@Override
    	public void onPageStarted(WebView view,String url, Bitmap favicon){
    		super.onPageStarted(view, url, favicon);
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url){
    		super.onPageFinished(view, url);
    		// The check skips the dismiss when cancel or callBackFunction has already closed the
    		// dialog.
    		if(progressDialog.isShowing()){
    			progressDialog.dismiss();
    		}
    	}

    	@Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url){
          // Returning false lets the WebView load the clicked link itself, inside this screen.
          return false; 
        }
    }
}
