/*
 * Shows the installed version name and a browser link, and exits through the gotoNextPage and
 * continue flags on ApplicationShare. gotoNextPage is cleared on create and set before every
 * deliberate exit. onPause therefore closes the share, and onUserLeaveHint finishes with
 * closeAndReset, only when the screen is left some other way.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;

public class info extends CommonFunctionCallBackActivity {
	private ApplicationShare share;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	
		super.onCreate(savedInstanceState);   	
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setContentView(R.layout.info);
		share=((ApplicationShare)getApplication());
		// Cleared so that any exit that doesn't set it first counts as leaving the app in onPause
		// and onUserLeaveHint.
		share.setGotoNextPage(false);
		
		try {
			// The version comes from the package manager's entry for this package. If the lookup
			// fails, the exception is only logged and verText keeps its layout text.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView temp=(TextView)findViewById(R.id.verText);
			temp.setText("Ver:"+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
     }
	@Override
	protected void onResume() {
		this.share.cf.nslog("on resume");
		super.onResume();
		// onUserLeaveHint clears the continue flag. When it is false here, the share is restarted.
		if(share.isContinue()==false)share.restart();
	}
	@Override
	protected void onPause() {	    
	    super.onPause();
	    this.share.cf.nslog("pause");
	    if(share.isGotoNextPage()==false)this.share.close();
	}
	public void returnToMenu(View v){
		backToMenu();
	}
	private void backToMenu(){
		this.share.setGotoNextPage(true);
		this.finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
		
        // Back and Home both return to the menu. keyCode is then replaced with KEYCODE_0 so the
        // superclass does not run its own Back handling as well.
        if (keyCode == KeyEvent.KEYCODE_BACK||keyCode == KeyEvent.KEYCODE_HOME){
        	this.share.setGotoNextPage(true);
       	 	backToMenu();
            keyCode=KeyEvent.KEYCODE_0;
        }        
        return super.onKeyDown(keyCode, event);    
		
	}
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Runs when the user sends the screen to the background, for example with Home. Deliberate
		// exits have already set gotoNextPage and skip this block.
		if(share.isGotoNextPage()==false){
			share.setContinue(false);
			this.share.removeHandle();
	    	setResult(CommandPool.closeAndReset);
			this.finish();
			this.share.cf.nslog("onUserLeaveHint");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that finishes with OK or closeAndReset makes this screen finish too, passing
		// closeAndReset on to its own caller.
		if(resultCode==RESULT_OK||resultCode==CommandPool.closeAndReset){
			this.share.setGotoNextPage(true);
			setResult(CommandPool.closeAndReset);
			this.finish();
		}
	}
	@Override
	public void callBackFunctionReturn() {
		super.callBackFunctionReturn();
		this.share.setGotoNextPage(true);
		backToMenu();
	}
	public void returnSelectPage(){
		this.share.setGotoNextPage(true);
		setResult(CommandPool.reloadData);
		this.finish();
	}
		
	public void gototFacebook(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage"));
	    startActivity(browserIntent);	
	}
}
