/*
 * A dialog that lets the user pick two counts with up and down buttons and hands both to a
 * listener when OK is pressed. The constructor builds the views and wires the buttons. The shared
 * pickup array holds the two counts. Each button handler changes the array and then rewrites the
 * large and title text of every count it touched. Cancel closes the dialog without calling the
 * listener.
 */
package com.dradetor.mobile.hospital.yeezen.Remind;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.R;

public class SelectNoDialog extends Dialog implements View.OnClickListener {
	public interface OnSelectNoDialogListener {
		/**
		 * Called only from OK, with the first count and then the second.
		 */
		public void backValue(int registNO,int remindNO);
	}
	
	private OnSelectNoDialogListener onSelectNoDialogListener;
	Button okButton;
	Button cancalButton;

	/**
	 * Index 0 is the first count and index 1 the second; the button handlers keep the second no
	 * larger than the first, and a decrement never goes below 1.
	 */
	int[] pickup={1,1};
	TextView[] selectText;
	TextView[] titleText;
	public SelectNoDialog(Context context,
							OnSelectNoDialogListener onSelectNoDialogListener,
							int registNO,
							int remindNO) {
		super(context);		
		// The given values are kept whenever their sum is positive; for example 3 and 0 stay 3 and
		// 0, while 0 and 0 become 1 and 1.
		if (registNO+remindNO>0){
			pickup[0]=registNO;
			pickup[1]=remindNO;
		} else {
			pickup[0]=1;
			pickup[1]=1;
		}
		this.onSelectNoDialogListener = onSelectNoDialogListener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectno);
		selectText=new TextView[2]; 
		titleText=new TextView[2];
		int[] selectID={R.id.selectRegistNO,R.id.selectRemindNO};
		int[] titleID={R.id.titleRegistNo,R.id.titleRemindNO};
		int[] upID={R.id.registNoUP,R.id.remindNoUP};
		int[] downID={R.id.registNoDown,R.id.remindNoDown};
		for (int i=0;i<2;i++){
			selectText[i] = (TextView)findViewById(selectID[i]);
			selectText[i].setTextColor(Color.BLACK);
			selectText[i].setGravity(Gravity.CENTER);
			selectText[i].setTextSize(21);
			selectText[i].setText(String.valueOf(pickup[i]));	
			titleText[i] = (TextView)findViewById(titleID[i]);
			titleText[i].setTextColor(Color.WHITE);
			titleText[i].setTextSize(16);
			titleText[i].setText(String.valueOf(pickup[i]));	
			titleText[i].setGravity(Gravity.CENTER);
			Button upButton=(Button)findViewById(upID[i]);
			// Both up buttons share one listener and both down buttons another, so each handler
			// picks the count from the button's tag.
			upButton.setOnClickListener(plus1);
			Button downButton=(Button)findViewById(downID[i]);
			downButton.setOnClickListener(minus1);
		}
		okButton = (Button) findViewById(R.id.selectdoctorOK);
		okButton.setOnClickListener(this);
		cancalButton = (Button) findViewById(R.id.selectdoctorCancal);
		cancalButton.setOnClickListener(this);
	}
	public void initNunber(int registNO,int remindNO){
	}
	@Override
	public void onClick(View v) {
		if (v == okButton) {
			onSelectNoDialogListener.backValue(pickup[0], pickup[1]);
			dismiss();
		}
		if (v == cancalButton) {
			dismiss();
		}
	}
	
	private View.OnClickListener plus1=new View.OnClickListener() {
		public void onClick(View v) {
			// the button tag tells which number is changed: 21 is the first one
			int index=Integer.valueOf(v.getTag().toString());
			// Raising the first lowers the second to match if it was above; raising the second
			// pushes the first up, so 4 and 4 become 5 and 5.
			if (index==21){
				pickup[0]++;
				selectText[0].setText(String.valueOf(pickup[0]));
				titleText[0].setText(String.valueOf(pickup[0]));
				if (pickup[0]<pickup[1]){
					pickup[1]=pickup[0];
					selectText[1].setText(String.valueOf(pickup[1]));
					titleText[1].setText(String.valueOf(pickup[1]));
				}
			} else {
				pickup[1]++;
				selectText[1].setText(String.valueOf(pickup[1]));
				titleText[1].setText(String.valueOf(pickup[1]));
				if (pickup[1]>pickup[0]){
					pickup[0]=pickup[1];
					selectText[0].setText(String.valueOf(pickup[0]));
					titleText[0].setText(String.valueOf(pickup[0]));
				}

			}
		}
	};
	private View.OnClickListener minus1=new View.OnClickListener() {
		public void onClick(View v) {
			// the button tag tells which number is changed: 41 is the first one
			int index=Integer.valueOf(v.getTag().toString());
			// Any tag other than 41 lowers the second count, and the first stays as it is because
			// it may be larger.
			if (index==41){
				pickup[0]--;
				// Clamped at 1, so pressing down on 1 and 1 leaves 1 and 1.
				if (pickup[0]<1){
					pickup[0]=1;
				}
				selectText[0].setText(String.valueOf(pickup[0]));
				titleText[0].setText(String.valueOf(pickup[0]));
				if (pickup[0]<pickup[1]){
					pickup[1]=pickup[0];
					selectText[1].setText(String.valueOf(pickup[1]));
					titleText[1].setText(String.valueOf(pickup[1]));
				}
			} else {
				pickup[1]--;
				if (pickup[1]<1){
					pickup[1]=1;
				}
				selectText[1].setText(String.valueOf(pickup[1]));
				titleText[1].setText(String.valueOf(pickup[1]));
			}
		}
	};
	
}
