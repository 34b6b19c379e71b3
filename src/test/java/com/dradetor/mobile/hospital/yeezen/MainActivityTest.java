package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void firstRunShowsSetupPageAndChecksTheIdLength() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(new File(activity.getFilesDir(), "doctor/memo.txt").exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.privaceView).getVisibility());

		activity.findViewById(R.id.base).findViewWithTag("1006").performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.privaceView).getVisibility());
		((Button) activity.findViewById(R.id.base).findViewWithTag("1001")).setText("A12345");
		activity.findViewById(R.id.base).findViewWithTag("1011").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("身分證不正確，請再確認一次", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void savedDontShowGoesStraightToTheMenu() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("common", 0).edit().putString("privacy", "1").commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(MainMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
