/*
 * Lists drug records loaded by the shared GetDrugsList and opens DrugsDetail with the record the
 * user taps. onCreate starts the load under a progress dialog, and when callBackFunction reports
 * isGetDrugsList_Finish, the records are taken and shown on the UI thread. Two lists are kept:
 * drugsList, a full copy that is never filtered, and nowShowList, which holds the search hits.
 * While showTitle is true the rows are a banner plus every record; typing in the search box fills
 * nowShowList with records whose title or either of two other text fields contains the keyword,
 * and shows only those.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.SubFunction.GetDrugsList;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugsList extends CommonFunctionCallBackActivity {
    private ListView base;
    /**
     * True when no search is active: row 0 is a banner and row n shows drugsList entry n-1. When
     * false, rows map one to one onto nowShowList.
     */
    private boolean showTitle;
    private ApplicationShare share;
    final Context context=this;
    private CheckDrugsNameTextWathcer checkDrugsNameTextWathcer;

    private ProgressDialog progressDialog;

    private ArrayList<JSONObject> drugsList;
    /**
     * Set to whatever the loader returns once loading ends, then sorted, cleared and refilled by
     * searches.
     */
    private ArrayList<JSONObject> nowShowList;
    private MyCustomAdapter listBaseAdapter;

    
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.drugslist);

        share = (ApplicationShare) getApplication();
        share.setGotoNextPage(false);
        

        // The loader is created once and kept on the application object, so later visits reuse it.
        if (share.getDrugsList==null)
            share.getDrugsList = new GetDrugsList(this);
        this.drugsList = new ArrayList<JSONObject>();
        this.nowShowList = new ArrayList<JSONObject>();
        // The dialog can be cancelled, which leaves the screen through backToMenu.
        progressDialog = ProgressDialog.show(
                context,
                "",
                "藥品資訊載入中...", true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
        
        this.showTitle = true;
        
        // /////////////
        // find layout
        // /////////////
        base=(ListView) this.findViewById(R.id.base);
        base.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // The flag is set before DrugsDetail starts so this screen's onPause keeps the
                // shared session.
                share.setGotoNextPage(true);
                JSONObject drugsItem;
                // With the banner shown, row 0 opens nothing and row n opens drugsList entry n-1;
                // for example tapping row 3 opens entry 2.
                if (showTitle) {
                    if (position<1) return;
                    drugsItem = drugsList.get(position - 1);
                }else {
                    drugsItem = nowShowList.get(position);
                }
                Intent intent = new Intent();
                intent.setClass(DrugsList.this,
                        DrugsDetail.class);
                // The record travels as JSON text and is parsed again by the detail screen.
                intent.putExtra(CommandPool.drugsResult,drugsItem.toString());
                DrugsList.this.startActivityForResult(intent, CommandPool.HospitalRegisterDrugsListActivityID);

            }
        });
        
        this.checkDrugsNameTextWathcer=new CheckDrugsNameTextWathcer();
        EditText drugsName = (EditText) this.findViewById(R.id.drugsName);
        drugsName.addTextChangedListener(checkDrugsNameTextWathcer);

        // The third argument is the memo stored under medicine; completion is handled in
        // callBackFunction when it reports isGetDrugsList_Finish.
        share.getDrugsList.startToGetDrugsList(this,true,share.getMemoList.getMemo("medicine"));

    }

    protected void cancel(boolean cancelable) {
        progressDialog.dismiss();
        backToMenu();
    }
    
    
    @Override
    protected void onResume() {
        this.share.cf.nslog("Drugs on resume");
        super.onResume();
        if (!this.share.isGotoNextPage())
            this.share.restart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.share.cf.nslog("drugs pause");        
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
        DrugsList.this.finish();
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
    public void callBackFunctionReturn() {
        super.callBackFunctionReturn();
        share.setGotoNextPage(true);
        DrugsList.this.finish();
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only closeAndReset from the detail screen finishes this list; RESULT_OK leaves it open.
        if (resultCode == CommandPool.closeAndReset) finish();
    }
    
    @Override
    public void callBackFunction(final int functionCode) {
        super.callBackFunction(functionCode);
        if (functionCode==CommandPool.isGetDrugsList_Finish) {
            // Posted to the UI thread because showData changes views.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // drugsList is a new copy, so later sorting and clearing of nowShowList leave
                    // it unchanged.
                    drugsList = new ArrayList<JSONObject>(share.getDrugsList.getDrugsList());
                    nowShowList = share.getDrugsList.getDrugsList();
                    showData();
                }
            });
        }
    }
    
    /**
     * Sorts nowShowList by title, then makes an empty String array sized to the row count and
     * rebuilds the adapter; getView ignores the array's contents and reads the JSON lists
     * directly. In banner mode there are drugsList's size plus one rows, so 40 records give 41,
     * and their order is drugsList's, which this sort leaves untouched.
     */
    public void showData() {
        // Entries without a "title" sort first, as an empty title.
        Collections.sort(this.nowShowList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                return lhs.optString("title")
                        .compareTo(rhs.optString("title"));
            }
        });
        String[] dataList;
        if (this.showTitle) {
            dataList = new String[this.drugsList.size() + 1];
        } else {
            dataList = new String[this.nowShowList.size()];
        }
        listBaseAdapter = new MyCustomAdapter(this,
                R.layout.commonimageitem, dataList);
        base.setAdapter(listBaseAdapter);
        // Closes whichever dialog is open, the load dialog or the search dialog.
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.dismiss();
        // Cleared again, so a later pause not caused by in-app navigation closes the session.
        share.setGotoNextPage(false);
    }
    
  
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context c, int id,String[] array) {
            super(c, id,array);
        }

        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater minflater = getLayoutInflater();
            // In banner mode row 0 is the drugs02 image. Every other row shows the record's title,
            // or the layout's text if the record has no title.
            if (showTitle) {
                if (position < 1) {
                    convertView = minflater.inflate(R.layout.commonimageitem, parent, false);
                    ImageView imageMemo = (ImageView) convertView
                            .findViewById(R.id.imageMemo);
                    imageMemo.setImageResource(R.mipmap.drugs02);
                    return convertView;
                } else {
                    convertView = minflater.inflate(R.layout.drugslistitem, parent, false);
                    JSONObject drugsItem = drugsList.get(position - 1);
                    TextView textView = (TextView) convertView
                            .findViewById(R.id.drugsString);
                    try {
                        textView.setText(drugsItem.getString("title"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                convertView = minflater.inflate(R.layout.drugslistitem, parent, false);
                JSONObject drugsItem = (JSONObject) nowShowList.get(position);
                TextView textView = (TextView) convertView
                        .findViewById(R.id.drugsString);
                try {
                    textView.setText(drugsItem.getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }
    /**
     * Runs a search after every edit: it shows a dialog, rebuilds nowShowList and calls showData,
     * which closes the dialog.
     */
    private class CheckDrugsNameTextWathcer implements TextWatcher{
        @Override
        public void afterTextChanged(Editable s) {
            progressDialog = ProgressDialog.show(
                context,
                "",
                "藥品資訊搜尋中...", true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
            nowShowList.clear();
            // Lower-cased with the device locale, as are the fields below, so the match ignores
            // case; for example the keyword asp matches the title Aspirin.
            String keyword = s.toString().toLowerCase(Locale.getDefault());
            // An empty box turns the banner view back on; nowShowList stays empty and the rows
            // come from drugsList.
            if (keyword.length() == 0)
                showTitle = true;
            else {
                for (JSONObject drug : drugsList) {
                    // A record missing any of the three fields throws here and is left out of the
                    // hits.
                    try {
                        // compared in lower case, like the keyword
                        String title = drug.getString("title").toLowerCase(Locale.getDefault());
                        String sideEffect = drug.getString("副作用").toLowerCase(Locale.getDefault());
                        String mainCure = drug.getString("主適應症用途").toLowerCase(Locale.getDefault());
                        if ((title.indexOf(keyword) > -1)
                                || (sideEffect.indexOf(keyword) > -1)
                                || (mainCure.indexOf(keyword) > -1)) {
                            nowShowList.add(drug);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showTitle = false;
            }
            showData();
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {
        }           
    };
}
