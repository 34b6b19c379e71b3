/*
 * Checks that each of the 16 menu buttons leads to an activity that starts without finishing.
 * MainActivity runs first, and the test waits until the clinic hour and register tables report
 * site data. Buttons carry the tags 0 to 15; a button that starts nothing directly must show a
 * picker, and choosing its first item starts a screen with a department extra.
 */
package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.data.CommandPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void everyButtonOpensItsScreen() {
		ApplicationShare share = (ApplicationShare) RuntimeEnvironment.getApplication();
		Robolectric.setupActivity(MainActivity.class);
		MainMenu menu = Robolectric.setupActivity(MainMenu.class);
		Site.until(() -> share.getClinicHourList.isGetInternetData() && share.getRegisterTable.isGetInternetData());
		// The buttons are counted as the children of the first child of the content view's first
		// child, while the clicks find them by tag from the content view.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		int count = ((ViewGroup) buttons.getChildAt(0)).getChildCount();
		assertEquals(16, count);
		for (int i = 0; i < count; i++) {
			menu.findViewById(android.R.id.content).findViewWithTag(String.valueOf(i)).performClick();
			Intent intent = shadowOf(menu).getNextStartedActivity();
			if (intent == null) {
				AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(picker).clickOnItem(0);
				intent = shadowOf(menu).getNextStartedActivity();
				assertNotNull(intent.getStringExtra(CommandPool.departSelectType));
			}
			Class<? extends Activity> screen = screenOf(intent);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			assertFalse(screen.getSimpleName(), activity.isFinishing());
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screenOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
