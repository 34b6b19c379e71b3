/*
 * Shows one health-education article in a WebView. onCreate reads the article address from the
 * launching intent and asks the shared health loader, which HealthList creates, for the detail.
 * The loader answers through callBackFunction, and on GetHealthDetailBack the WebView is set up
 * and loads the address the loader holds. Each exit sets a result for HealthList: RESULT_OK from
 * the menu, Back or Home, reloadData when loading is cancelled, and closeAndReset when the app is
 * left or a child asks for a reset.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.app.Activity;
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
import com.dradetor.mobile.library.data.NewsDetailItem;
import com.dradetor.mobile.library.data.CommandPool;

public class HealthDetail extends CommonFunctionCallBackActivity {
    private ApplicationShare share;
    final Context context = this;
    private ProgressDialog progressDialog;
    private NewsDetailItem detailItem;
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);
        share = (ApplicationShare) getApplication();
        share.setGotoNextPage(false);

        // The intent must carry newStringForDetail, as HealthList supplies it; without extras,
        // getExtras() returns null and this line throws.
        String url = this.getIntent().getExtras().getString(CommandPool.newStringForDetail);

        progressDialog = ProgressDialog.show(context, "", "載入中...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        // Touches outside the dialog are ignored, but Back still cancels it, which leaves with
        // reloadData.
        progressDialog.setCanceledOnTouchOutside(false);

        // This relies on share.getHealthList already existing, so this screen must be opened after
        // HealthList; passing this activity makes the loader's callbacks come here.
        share.getHealthList.startGetHealthDetail(context, url);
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

        // Unless a navigation path set the flag, pausing closes the shared state.
        if (!share.isGotoNextPage()) {
            share.close();
        }
    }

    public void returnToMenu(View view) {
        backToMenu();
    }

    private void backToMenu() {
        share.setGotoNextPage(true);
        // RESULT_OK makes HealthList point the loader's callbacks back at itself.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                share.setGotoNextPage(true);
                backToMenu();
                // The code is swapped so the superclass does not handle Back again on an already
                // finished screen.
                keyCode = KeyEvent.KEYCODE_0;
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving for another app clears the continue flag and returns closeAndReset so the list
        // below closes too.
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

        // Both a normal return and a reset from a child unwind this screen with closeAndReset.
        if ((resultCode == Activity.RESULT_OK ) || (resultCode == CommandPool.closeAndReset )) {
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
    public void callBackFunction(int code) {
        super.callBackFunction(code);

        // Dismissed first so that any outcome closes the loading dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (code) {
            case CommandPool.isGetHealthList_Fail_NetworkError:
                share.cf.showAlertDialog(context, "網路問題", "請檢查網路連線是否可以使用並離開程式重新再試!!", 999);
                break;
            case CommandPool.GetHealthDetailBack:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because WebView calls must be made there.
                        WebView webview = (WebView)findViewById(R.id.webView);
                        WebSettings settings = webview.getSettings();

                        webview.setBackgroundColor(Color.TRANSPARENT);

                        // A wide viewport with overview mode fits the page to the screen width at
                        // first, and zoom lets the user enlarge it.
                        settings.setUseWideViewPort(true);
                        settings.setLoadWithOverviewMode(true);
                        settings.setBuiltInZoomControls(true);
                        settings.setSupportZoom(true);
                        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

                        // Pages that declare no charset are decoded as UTF-8.
                        settings.setDefaultTextEncodingName("utf-8");
                        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

                        webview.setVisibility(View.VISIBLE);
                        webview.setWebViewClient(new MyWebViewClient());
                        // Loads the address the loader resolved, not the one taken from the
                        // intent.
                        webview.loadUrl(share.getHealthList.getDetailItemUrlString());
                    }
                });
                break;
            default:
                share.cf.showAlertDialog(context, "錯誤", "發生異常，請稍候再試!!", 999);
                break;
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The dialog may already be dismissed by callBackFunction, so the isShowing check
            // skips a second dismiss.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps followed links loading inside this WebView instead of handing
            // them to another app.
            return false;
        }
    }
}
