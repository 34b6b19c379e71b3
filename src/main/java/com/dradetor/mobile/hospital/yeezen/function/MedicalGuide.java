/*
 * Shows one fixed web page in a WebView with a loading dialog that closes when the page finishes
 * loading. Links inside the page are not followed. The shared flag gotoNextPage works as in the
 * other screens: the deliberate exits set it true, and onPause closes the shared state otherwise.
 * Cancelling the dialog, leaving the app, or a closing child result each finish this screen with
 * their own result code.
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
import com.dradetor.mobile.library.data.CommandPool;

public class MedicalGuide extends CommonFunctionCallBackActivity
{
	final Context context = this;
	private	ProgressDialog progressDialog;
	private ApplicationShare share ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		// Called after super.onCreate but still before setContentView, which the window feature
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除標題列
		setContentView(R.layout.webview);
		
        share = (ApplicationShare) this.getApplication();
        share.setGotoNextPage(false);
		
		// Cancelling the dialog with the back key runs cancel, which finishes with a reloadData
		// result.
		progressDialog = ProgressDialog.show(context, "", "載入中...", true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				cancel(true);
			}
		});

		WebView browser = (WebView)findViewById(R.id.webView);
		WebSettings settings = browser.getSettings();
		// Color 0 is fully transparent, so the layout behind shows through.
		browser.setBackgroundColor(0);
		// The wide viewport together with overview mode lays the page out at its own width and
		// zooms out to fit the screen.
		settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		browser.setVisibility(View.VISIBLE);

		browser.setWebViewClient(new MyWebViewClient());
		browser.loadUrl("http://www.hospital.example/HoNotes.aspx");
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
        finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			share.setGotoNextPage(true);
			backToMenu();
			// With KEYCODE_0 the superclass gets a digit key rather than back; the
			// activity is already finishing.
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
    		// The dialog is dismissed before finishing, so it does not outlive the activity.
    		progressDialog.dismiss();
    		setResult(CommandPool.closeAndReset);
    		finish();
	    	share.cf.nslog("onUserLeaveHint");
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Unlike Map, RESULT_OK from a child is treated the same as closeAndReset.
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

    private class MyWebViewClient extends WebViewClient{

    	@Override
    	public void onPageStarted(WebView view,String url, Bitmap favicon){
    		super.onPageStarted(view, url, favicon);
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url){
    		super.onPageFinished(view, url);
    		// The dialog may already be gone after a cancel or a leave hint, and this callback can
    		// fire more than once.
    		if(progressDialog.isShowing()){
    			progressDialog.dismiss();
    			
    		}
    	}

    	@Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url){ 
    		
          // Returning true tells the WebView not to load the clicked URL. Nothing else opens it,
          // so the page stays as it is.
          return(true);
        }
    }
}
