/*
 * Shows one remote web page in a WebView set up for zooming and for fitting the page to the screen
 * width. A cancellable progress dialog stays up until the page finishes loading. Cancelling it
 * ends the screen with the reload-data result. The exit methods share flags on the application
 * object. A deliberate exit sets the go-to-next-page flag before finishing, so onPause leaves the
 * shared state open. Leaving the app clears the continue flag and returns close-and-reset.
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

public class Covid19 extends CommonFunctionCallBackActivity {
    final Context context = this;
    private ApplicationShare share;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);
        share = (ApplicationShare) getApplication();
        share.setGotoNextPage(false);

        progressDialog = ProgressDialog.show(context, "", "載入中...",
                true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        cancel(true);
                    }
                });
        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A wide view port with overview mode loads the page zoomed out, so its full width fits
        // the screen.
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl("http://203.0.113.10:8080/query.aspx");
    }

    /**
     * Called from the dialog's cancel listener; the result asks the previous screen to reload its
     * data.
     */
    protected void cancel(boolean cancalable) {
        progressDialog.dismiss();
        returnSelectPage();
    }

    @Override
    protected void onResume() {
        share.cf.nslog( "on resume");
        super.onResume();
        if (share.isContinue() == false) {
            share.restart();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog( "pause");
        if (share.isGotoNextPage() == false) {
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
        // Back and Home finish the screen through backToMenu and then reach the superclass as the
        // 0 key, so they are not handled again as back.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            share.setGotoNextPage(true);
            backToMenu();
            keyCode = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (share.isGotoNextPage() == false) {
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            share.cf.nslog( "onUserLeaveHint");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Unlike in Bus, RESULT_OK from a child also closes this screen with close-and-reset.
        if (resultCode == RESULT_OK
                || resultCode == CommandPool.closeAndReset) {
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

    public void returnSelectPage() {
        share.setGotoNextPage(true);
        setResult(CommandPool.reloadData);
        finish();
    }
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url,Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Guarded because cancel may already have dismissed the dialog, and onPageFinished can
            // run again for later loads.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // Returning true tells the WebView not to load the new address, so tapping a link
            // leaves the current page in place.
            return true;
        }
    }
}
