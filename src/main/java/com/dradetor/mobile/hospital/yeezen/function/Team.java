/*
 * Lists the team members of the department named in the intent, taken from the shared memo list
 * and shown through TeamListAdapter. Each member gets setP1(false) and setP2(false) before being
 * added to doclist, and the adapter receives this activity as its parent so that a reloadData
 * result in callBackFunction can redraw the list. The remaining methods handle the shared
 * session's gotoNextPage and continue flags in the same way as OnLineClinicHourList.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.TeamItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;

public class Team extends CommonFunctionCallBackActivity {

    private ListView base;
    private ArrayList<TeamItem> doclist;
    private TeamListAdapter teamAdapter; 
    private ApplicationShare share;
    private ProgressDialog progressDialog;
    final Context context=this;
    private String deptString;
 @Override
 protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.commonview);
        // Department name that selects the team getTeam returns.
        deptString=getIntent().getStringExtra(CommandPool.departSelectType);
        share=(ApplicationShare)this.getApplication();
        share.setGotoNextPage(false); 
        base=(ListView)findViewById(R.id.base);
        doclist = new ArrayList<TeamItem>();
        
        for(TeamItem mm:share.getMemoList.getTeam(deptString))
        {
            mm.setP1(false);
            mm.setP2(false);
            doclist.add(mm);
            
        }
        teamAdapter = new TeamListAdapter(this,R.layout.teamitem, doclist);
        // callBackFunction answers reloadData by redrawing the same doclist, so changes must be
        // made to these items in place.
        teamAdapter.setParentFuction(this);
        base.setAdapter(teamAdapter);
        teamAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
        // Restarts the shared session when an earlier leave cleared the continue flag.
        if(!share.isContinue())
        {
            share.restart();
        }       
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");
        // Closes the session unless this screen marked a move to another screen.
        if(!share.isGotoNextPage())
            share.close();
    }
    public void returnToMenu(View view)
    {
        backToMenu();
    }
    private void backToMenu()
    {
        share.setGotoNextPage(true);        
        finish();
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK 
                || keyCode == KeyEvent.KEYCODE_HOME) {
            share.setGotoNextPage(true);
            backToMenu();
            // Changed to 0 so the superclass does not handle Back a second time.
            keyCode=KeyEvent.KEYCODE_0;
            
        }
        return super.onKeyDown(keyCode, event);
    }    
 protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // On leaving the app without a navigation under way, finishes with closeAndReset so the
        // screen that started this one can close too.
        if(!share.isGotoNextPage())
        {
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }
    @Override
    public void callBackFunctionReturn()
    {
        super.callBackFunctionReturn();
        share.setGotoNextPage(true);
        finish();
    }
    protected void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult( requestCode, resultCode, data);
        if(resultCode==RESULT_OK)
        {        
            share.setGotoNextPage(true);
            finish();
        }
        if(resultCode==CommandPool.closeAndReset)
        {
            finish();
        }
    }
    @Override
    public void callBackFunction(final int iResult)
    {
        // The superclass sees every result first; only reloadData is handled here.
        super.callBackFunction(iResult);
        switch(iResult)
        {
          
               case CommandPool.reloadData:
                   teamAdapter.notifyDataSetChanged();
               break;
        }
    }
}
