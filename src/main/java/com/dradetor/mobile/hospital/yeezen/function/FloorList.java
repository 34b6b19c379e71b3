/*
 * Shows a floor directory in which floor header rows expand to list their rooms. onCreate starts
 * the shared GetFloorList loader. Its finish callback copies the floor headers into floorList, all
 * collapsed. showAllData then flattens floorList, plus the rooms of each expanded floor, into
 * showDataList, which the adapter draws by position. Tapping a header runs changeFloorList, which
 * toggles that floor and rebuilds the list, while the gotoNextPage and continue flags on the
 * shared application object tell onPause and onUserLeaveHint whether a leave is in-app navigation
 * or the app going away.
 */
package com.dradetor.mobile.hospital.yeezen.function;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.SubFunction.GetFloorList;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.FloorItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;

public class FloorList extends CommonFunctionCallBackActivity {
    private ApplicationShare share;
    final Context context = this;
    private ProgressDialog progressDialog;
    private boolean isHaveNextPage;
    private int nowShowNewsIndex;
    private MyCustomAdapter listBaseAdapter;
    private ArrayList<FloorItem> floorList;
    /**
     * Rows actually displayed: each floor header, followed by its rooms when it is expanded;
     * adapter positions index straight into this list.
     */
    private ArrayList<FloorItem> showDataList;
    private ListView base;
    /**
     * Index in showDataList of the header named clickName, used to scroll back to it; if no header
     * matches, the previous value is kept.
     */
    private int position;
    /**
     * Name of the floor last tapped, or the first floor after a load.
     */
    private String clickName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.commonview);
        share = (ApplicationShare) getApplication();
        // Cleared on entry so onPause closes the shared state unless a navigation path sets the
        // flag first.
        share.setGotoNextPage(false);
        isHaveNextPage = true;
        nowShowNewsIndex = 0;

        // Back cancels the dialog, and cancel leaves the screen with reloadData.
        progressDialog = ProgressDialog.show(context, "", "樓層資訊載入中...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });

        base = (ListView) findViewById(R.id.base);

        floorList = new ArrayList<>();
        showDataList = new ArrayList<>();
        // The loader is created once and kept on the application object, so later visits reuse it.
        if (share.getFloorList == null) {
            share.getFloorList = new GetFloorList(this);
        }

        // Results arrive later through callBackFunction; the memo stored under "floor" is passed
        // to the loader.
        share.getFloorList.startToGetFloorList(this, true, share.getMemoList.getMemo("floor"));
    }

    protected void cancel(boolean cancel) {
        progressDialog.dismiss();
        returnSelectPage();
    }

    @Override
    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
        // A false continue flag is left by onUserLeaveHint on some screen, so coming back restarts
        // the shared state.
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

    /**
     * No result is set here, so the caller receives the platform's default cancelled result.
     */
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
                // The key code is swapped so the superclass does not also treat this press as Back
                // after the screen has already finished.
                keyCode = KeyEvent.KEYCODE_0;
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves for another app without in-app navigation, the continue flag is
        // cleared and closeAndReset is returned so the screens below close too.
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

        // closeAndReset from a child is passed on upward, so the whole stack unwinds.
        if (resultCode == CommandPool.closeAndReset ) {
            share.setGotoNextPage(true);
            setResult(CommandPool.closeAndReset);
            finish();
        }

        // On a normal return, the shared news loader is pointed back at this screen for its
        // callbacks.
        if (resultCode == Activity.RESULT_OK) {
            share.getNewsList.setParentFunction(this);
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
        /**
         * The objects array only supplies the row count; its entries are never read, since getView
         * takes rows from showDataList.
         */
        public MyCustomAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            FloorItem floorItem = showDataList.get(position);
            // Type 0 marks a floor header, as set in callBackFunction; every other type is drawn
            // as a room row.
            if (floorItem.getType() == 0) {
                View rowView = inflater.inflate(R.layout.floor_name_item,
                        parent, false);
                Button floorTouch = (Button) rowView.findViewById(R.id.floorTouch);
                // The row index is stored plus 1000 and undone in changeFloorList; for example,
                // row 3 gets the tag "1003".
                floorTouch.setTag(String.valueOf(position+1000));
                floorTouch.setSelected(floorItem.isShow());
                floorTouch.setText(floorItem.getName());
                return rowView;
            } else {
                View rowView = inflater.inflate(R.layout.floor_room_item,
                        parent, false);
                TextView textView = (TextView) rowView.findViewById(R.id.floorString);
                textView.setText(floorItem.toShowString());

                // Rooms alternate between types 3 and 4, so this background stripes every second
                // room.
                if (floorItem.getType() == 4) {
                    textView.setBackgroundResource(R.mipmap.floorguide08);
                }
                return rowView;
            }
        }
    }

    @Override
    public void callBackFunction(int code) {
        super.callBackFunction(code);

        // Dismissed before the switch so that both the error path and the success path close the
        // dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (code) {
            // Any code other than the finish code shows a generic error.
            default:
                share.cf.showAlertDialog(context, "錯誤", "發生異常，請稍候再試!!", 999);
                break;
            case CommandPool.isGetFloorList_Finish:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first floor becomes the initial scroll target; an empty floor array
                        // would make get(0) throw.
                        clickName = share.getFloorList.getFloorNameArray().get(0).getName();
                        floorList.clear();
                        for (FloorItem i : share.getFloorList.getFloorNameArray()) {
                            // Headers are reset to type 0 and collapsed on every load.
                            i.setType(0);
                            i.setShow(false);
                            floorList.add(i);
                        }

                        showAllData();
                    }
                });
                break;
        }
    }

    /**
     * Rebuilds showDataList from floorList, expanding each header whose show flag is set with its
     * rooms from the loader's map, then replaces the adapter and scrolls to the clicked floor.
     */
    public void showAllData() {
        showDataList.clear();
        for (FloorItem i : floorList) {
            if (i.getName().equals(clickName)) {
                position = showDataList.size();
            }

            showDataList.add(i);
            if (!i.isShow()) {
                continue;
            }

            // Alternates room types by order: the first room is type 3, the second type 4, the
            // third type 3 again.
            int count = 0;
            for (FloorItem j : share.getFloorList.getFloorList().get(i.getName())) {
                j.setType(3+(count%2));
                showDataList.add(j);
                count++;
            }
        }

        // The array holds only nulls; its length sets how many rows the adapter reports.
        String[] datas = new String[showDataList.size()];

        base.setAdapter(new MyCustomAdapter(this, R.layout.floor_name_item, datas));
        // Scrolls so the clicked or first floor header is shown.
        base.setSelection(position);
    }

    public void changeFloorList(View view) {
        // Expects a view whose tag was set by getView; for example, the tag "1005" selects
        // showDataList index 5.
        int clickPosition = Integer.parseInt(view.getTag().toString()) - 1000;
        FloorItem floorItem = showDataList.get(clickPosition);
        clickName = floorItem.getName();

        // Every floor header sharing the tapped name is toggled, and the list is then rebuilt,
        // which moves the expanded rooms in or out.
        for (FloorItem i : floorList) {
            if (i.getName().equals(floorItem.getName())) {
                if (i.isShow()) {
                    i.setShow(false);
                } else {
                    i.setShow(true);
                }
            }
        }

        showAllData();
    }
}
