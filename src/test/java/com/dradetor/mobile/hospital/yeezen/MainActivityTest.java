/*
 * Tests the first-run setup page of MainActivity: the memo file it writes on start, the privacy
 * panel, the ID check, saving the user, and the question about showing the page next time. A saved
 * privacy preference of 1 makes MainActivity start MainMenu and finish at once.
 */
package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.data.UserInfo;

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

		// Tag 1006 hides the privacy panel. A six-character ID submitted with tag 1011 must bring
		// up the ID error alert, and idle lets the main looper post that alert first.
		activity.findViewById(R.id.base).findViewWithTag("1006").performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.privaceView).getVisibility());
		((Button) activity.findViewById(R.id.base).findViewWithTag("1001")).setText("A12345");
		activity.findViewById(R.id.base).findViewWithTag("1011").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("身分證不正確，請再確認一次", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void setupSavesTheUserAndAsksAboutTheNextStart() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View base = activity.findViewById(R.id.base);
		base.findViewWithTag("1001").performClick();
		Site.enter("A123456789");
		activity.getBrithday(new Button(activity));
		Site.pickDate(Site.date(1986, 3, 12));
		assertEquals("民國75年3月12日", ((TextView) activity.findViewById(R.id.birthDateTv)).getText().toString());
		base.findViewWithTag("1005").performClick();
		Site.enter("2468");
		base.findViewWithTag("1011").performClick();
		// The neutral button answers the show-again question; the answer is saved as privacy 1 and
		// the menu is started. The stored birthday keeps the 民國 year 75, not the Gregorian year.
		Site.confirm("您好，歡迎使用本系統\n請問下次開啟App時是否還要顯示本頁？", AlertDialog.BUTTON_NEUTRAL);

		assertEquals("1", activity.getSharedPreferences("common", 0).getString("privacy", ""));
		assertEquals(MainMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		UserInfo saved = ((ApplicationShare) activity.getApplication()).cf.reloadUserInfo();
		assertEquals("A123456789", saved.getUserID());
		assertEquals(75, saved.getBirthday_Year());
		assertEquals(12, saved.getBirthday_Day());
		assertEquals("2468", saved.getPassword());
		assertTrue(saved.isHavePassword());
	}


	@Test
	public void savedDontShowGoesStraightToTheMenu() {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes the preference synchronously, so it is in place before MainActivity reads
		// it during setup.
		context.getSharedPreferences("common", 0).edit().putString("privacy", "1").commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(MainMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
