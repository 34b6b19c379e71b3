package com.dradetor.mobile.library.adhelper;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.dradetor.mobile.library.common.ApplicationShare;

/**
 * Stand-in for the ad strip: no ad service is part of this build. It shows a plain placeholder
 * line and keeps the rotation timer that the register screen stops and restarts.
 */
public class ADView extends TextView {
	private static final long ROTATE_MILLIS = 10000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean stop;
	private int shown;
	private final Runnable rotate = new Runnable() {
		@Override
		public void run() {
			shown++;
			setText("廣告 " + (shown % 3 + 1));
			handler.postDelayed(this, ROTATE_MILLIS);
		}
	};

	public ADView(Context context, ApplicationShare share) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(60, 60, 60));
		setTextColor(Color.WHITE);
		setText("廣告 1");
		handler.postDelayed(rotate, ROTATE_MILLIS);
	}

	public boolean isStop() {
		return stop;
	}

	public void stopTimer() {
		stop = true;
		handler.removeCallbacks(rotate);
	}

	public void restartAD() {
		stop = false;
		handler.postDelayed(rotate, ROTATE_MILLIS);
	}
}
