/*
 * Each test opens one InputHelper dialog on an info activity, feeds it input through the Site
 * helpers and checks what reaches the callback, which stores it in got[0]. The cases cover
 * trimming, cutting input to the maximum length and turning picked dates into 民國 strings.
 */
package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dradetor.mobile.hospital.yeezen.function.info;
import com.dradetor.mobile.library.common.InputHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InputHelperTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own activity and an
	 * empty result slot.
	 */
	private final info context = Robolectric.setupActivity(info.class);
	private final String[] got = new String[1];


	@Test
	public void checkCodeDialogHandsOnTheCode() {
		Bitmap code = Bitmap.createBitmap(90, 30, Bitmap.Config.ARGB_8888);
		InputHelper.getInstance().inputCheckCodeDialog(context, new Button(context), "請輸入驗證碼", 6, code, (button, value) -> got[0] = value);
		assertTrue(((ImageView) Site.alert().findViewById(R.id.checkCodeImg)).getDrawable() != null);
		// With a maximum of 6 the surrounding spaces are trimmed, giving 1234; with a maximum of 4
		// the input 123456 is cut to its first four characters.
		Site.enter(" 1234 ");
		assertEquals("1234", got[0]);
		InputHelper.getInstance().inputCheckCodeDialog(context, new Button(context), "請輸入驗證碼", 4, code, (button, value) -> got[0] = value);
		Site.enter("123456");
		assertEquals("1234", got[0]);
	}

	@Test
	public void textAndNumberDialogsForImageButtonsHandOnTheValue() {
		ImageButton button = new ImageButton(context);
		InputHelper.getInstance().inputText(context, button, "姓名", 4, (b, value) -> got[0] = value);
		// The maximum counts characters: five Chinese characters with a limit of 4 keep the first
		// four, and ten digits with a limit of 8 keep the first eight.
		Site.enter("王小明太長");
		assertEquals("王小明太", got[0]);
		InputHelper.getInstance().inputNumber(context, button, "電話", 8, (b, value) -> got[0] = value);
		Site.enter("0312345678");
		assertEquals("03123456", got[0]);
	}

	@Test
	public void birthdayAndBookingDatePickersHandOnTheDate() {
		Button button = new Button(context);
		button.setText("民國75年3月12日");
		InputHelper.getInstance().getBirthday(context, button, InputHelper.InputHelperDateDisplayType.TW,
				(view, date, local, twDate, twLocal) -> got[0] = twDate + " " + twLocal);
		Site.pickDate(Site.date(1986, 3, 12));
		// The compact 民國 form is the Gregorian year minus 1911 written as three digits, followed
		// by a two-digit month and a two-digit day, so year 75 starts as 075.
		assertEquals("0750312 民國75年3月12日", got[0]);

		InputHelper.getBookingDate(context, "", InputHelper.InputHelperDateDisplayType.Normal, new Date(), null,
				(view, date, local, twDate, twLocal) -> got[0] = date + " " + twLocal);
		Site.pickDate(Site.date(2026, 12, 21));
		// The booking callback's date is eight Gregorian digits, and the 民國 text, here year 115,
		// adds the weekday.
		assertEquals("20261221 民國115年12月21日星期一", got[0]);

		// With a null callback the picked date is written as 民國 text straight onto the button.
		InputHelper.getBirthdayTW(context, button, null);
		Site.pickDate(Site.date(1991, 7, 1));
		assertEquals("民國80年7月1日", button.getText().toString());
	}
}
