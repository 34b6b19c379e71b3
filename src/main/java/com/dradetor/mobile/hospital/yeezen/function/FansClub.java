/*
 * Shows a fixed web page in a WebView under a loading dialog that can be cancelled and closes when
 * a page finishes loading. Links inside the page do not load, because shouldOverrideUrlLoading
 * returns true. Leaving follows the same shared-flag pattern as the drug screens, except that
 * onResume tests isContinue rather than isGotoNextPage.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;

public class FansClub extends CommonFunctionCallBackActivity {
    private ApplicationShare share;
    final Context context=this;
    private ProgressDialog progressDialog;
    
    // *******
    // create
    // *******
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);       
        share = (ApplicationShare) getApplication();
        share.setGotoNextPage(false);
        
        // Cancelling the dialog leaves through returnSelectPage, which returns reloadData.
        progressDialog = ProgressDialog.show(context,
                "", "載入中...", true,true, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true); 
            }
        });
        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A wide viewport with overview mode fits the page to the screen width, and zoom stays
        // available.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

       webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDefaultTextEncodingName("utf-8");

         webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new MyWebViewClient());
        
       webView.loadUrl("https://m.facebook.com/exampleclinic");

    }
    protected void cancel(boolean cancelable) {
        progressDialog.dismiss();
        this.returnSelectPage();
    }
    // **************
    // State Control
    // **************
    @Override
    protected void onResume() {
        this.share.cf.nslog("on resume");
        super.onResume();
        // Unlike onPause, this tests isContinue, which onUserLeaveHint sets to false.
        if (!this.share.isContinue())
            this.share.restart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.share.cf.nslog("pause");        
        if (!this.share.isGotoNextPage())
            this.share.close();
    }

  
    // *********
    // UI Event
    // *********
    public void returnToMenu(View view) {
        backToMenu();
    }

    // *********
    // control
    // *********
    
    private void backToMenu() {
        share.setGotoNextPage(true);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            share.setGotoNextPage(true);
            backToMenu();
            keyCode = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if(!share.isGotoNextPage()){
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            this.share.cf.nslog("onUserLeaveHint");
        }
    }

    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either RESULT_OK or closeAndReset from a child ends this screen and passes closeAndReset
        // up to the caller.
        if (resultCode == RESULT_OK || resultCode == CommandPool.closeAndReset){
            share.setGotoNextPage(true);
            this.setResult(CommandPool.closeAndReset);
            this.finish();
        }
    }
    @Override
    public void callBackFunctionReturn() {
        super.callBackFunctionReturn();
        share.setGotoNextPage(true);
        backToMenu();
    }
    
  
    // control
    public void returnSelectPage() {
        share.setGotoNextPage(true);
        // reloadData is returned only on this path; backToMenu finishes without setting a result.
        this.setResult(CommandPool.reloadData);
        FansClub.this.finish();
    }

    private class MyWebViewClient extends WebViewClient {
       
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          
        
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Dismissed when the first page finishes; on later pages the dialog is already closed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading any URL the page asks for, so the view
            // stays on the start page.
            return true;
        }
    }
}
