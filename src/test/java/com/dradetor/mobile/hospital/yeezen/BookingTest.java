/*
 * Robolectric tests that drive the booking screens against the site reached through the Site
 * helper. They cover the clinic timetable, a booking and its reminder, the input checks, and
 * querying and cancelling bookings. Each test starts from a fresh ApplicationShare from
 * Site.startApp. Most checks wait through Site.until on the text of the alert on screen. Bookings
 * a test makes are checked and cancelled within that same test.
 */
package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingList;
import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingSetup;
import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingSetupDataInput;
import com.dradetor.mobile.hospital.yeezen.function.OnLineClinicHourList;
import com.dradetor.mobile.library.SubFunction.OnLineBookingHelper;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	private ApplicationShare share;

	@Before
	public void startApp() {
		share = Site.startApp();
	}

	/**
	 * Opens the timetable the way the menu does, with the department in the departSelectType
	 * extra.
	 */
	private OnLineClinicHourList timetable(String dept) {
		Intent intent = new Intent().putExtra(CommandPool.departSelectType, dept);
		return Robolectric.buildActivity(OnLineClinicHourList.class, intent).setup().get();
	}

	/**
	 * Builds the row's view from the adapter and returns its memo text, or an empty string for a
	 * row that has no memo view.
	 */
	private static String rowText(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		TextView memo = row.findViewById(R.id.memo);
		return memo == null ? "" : memo.getText().toString();
	}

	@Test
	public void timetableShowsDatesSessionsAndMemoAndBooksASession() {
		OnLineClinicHourList timetable = timetable("內科");
		LinearLayout dates = timetable.findViewById(R.id.functionLayout);
		// The loop in the next test steps by two to reach each date, so this requires at least 20
		// dates.
		assertTrue(dates.getChildCount() >= 2 * 20);
		ListView list = timetable.findViewById(R.id.base);
		int last = list.getCount() - 1;
		// The last row is the visiting note with the three session hours.
		assertEquals("看診說明:\n上午診\t08:30-12:00\n下午診\t13:30-17:00\n晚上診\t18:00-21:00\n停診以現場公告為準", rowText(list, last));
		View header = list.getAdapter().getView(0, null, list);
		assertTrue(((ImageView) header.findViewById(R.id.weekday)).getDrawable() != null);
		assertTrue(rowText(list, 1).startsWith("內科 10"));

		// a new table from the booking helper replaces the dates and keeps to the department
		int dateViews = dates.getChildCount();
		// Sends the callback the booking helper gives when it reads a new table. Afterwards the
		// count of date views must not change, and every memo row must still start with the chosen
		// department.
		timetable.callBackFunction(CommandPool.getClinicHourListData);
		assertEquals(dateViews, dates.getChildCount());
		for (int row = 0; row < list.getCount() - 1; row++) {
			String text = rowText(list, row);
			assertTrue(text, text.isEmpty() || text.startsWith("內科 "));
		}

		// the second date, whose sessions are all still open
		((ViewGroup) dates.getChildAt(2)).getChildAt(0).performClick();
		// Tapping the first session row of that date asks for confirmation. Confirming must start
		// the data input screen, and by then the helper must hold a count made only of digits.
		Site.tap(list, 1);
		Site.until(() -> String.valueOf(Site.alertMessage()).startsWith("請問是否要預約"));
		Site.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Site.until(() -> shadowOf(timetable).peekNextStartedActivity() != null);
		assertEquals(OnLineBookingSetupDataInput.class.getName(),
				shadowOf(timetable).getNextStartedActivity().getComponent().getClassName());
		assertTrue(share.onLineBookingHelper.getNowBookingUserCountMessage().matches("\\d+"));
	}

	@Test
	public void timetableMarksSuspendedSessions() {
		OnLineClinicHourList timetable = timetable("外科");
		LinearLayout dates = timetable.findViewById(R.id.functionLayout);
		ListView list = timetable.findViewById(R.id.base);
		boolean suspended = false;
		// Each date takes two child views, so i moves by two; the search stops after the first
		// date that shows a row ending in the suspended mark.
		for (int i = 0; i < dates.getChildCount() && !suspended; i += 2) {
			((ViewGroup) dates.getChildAt(i)).getChildAt(0).performClick();
			for (int row = 0; row < list.getCount(); row++) {
				suspended |= rowText(list, row).endsWith(" 停診");
			}
		}
		assertTrue(suspended);
	}

	@Test
	public void bookingReturnsTheNumberAndAddsAReminder() throws Exception {
		Calendar day = Site.nextClinicDay(share);
		// A true last argument books with the right verification code; false gives the code error,
		// as bookingChecksItsInput shows.
		OnLineBookingSetupDataInput input = Site.book(share, day, "A123456789", Site.date(1986, 3, 12), "", true);
		Site.until(() -> String.valueOf(Site.alertMessage()).contains("已經預約完成"));
		ClinicItem booked = share.onLineBookingHelper.getBookingItem();
		// The whole confirmation is checked, built from the booked item's year, month, day,
		// session name, doctor and number.
		assertEquals(String.format("王小明 您好，您所預約%d年%d月%d日%s%s醫師門診，已經預約完成，預約號碼為%d", booked.getYear(), booked.getMonth(),
				booked.getDay(), CommandPool.timeList[booked.getTime()], booked.getDocName(), booked.getRegisterNo()), Site.alertMessage());
		// Once the booking is done, the reminder list in RemindPlst must hold the doctor's name
		// between # marks.
		assertTrue(share.getSharedPreferences("RemindPlst", 0).getString("remindList", "").contains("#" + booked.getDocName() + "#"));
		// Waits until the remind log line has been counted before checking the input screen's
		// count label.
		Site.until(() -> {
			try {
				return Site.logCount("remind addRemind") > 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(((TextView) input.findViewById(R.id.registerNOTextView)).getText().toString().startsWith("目前掛號人數: "));

		// the same patient again in the same session: the site refuses
		Site.book(share, day, "A123456789", Site.date(1986, 3, 12), "", true);
		Site.until(() -> "您已預約此診次".equals(Site.alertMessage()));
	}

	@Test
	public void bookingChecksItsInput() throws Exception {
		OnLineBookingSetup setup = Robolectric.setupActivity(OnLineBookingSetup.class);
		setup.findViewById(R.id.sure).performClick();
		assertEquals("各選項都不可空白，不便之處還請見諒，謝謝", Site.alertMessage());
		setup.findViewById(R.id.step2).performClick();
		Site.until(() -> "請先選擇看診日期".equals(Site.alertMessage()));
		// Date offsets in days from today, each with the alert it must give: yesterday has passed,
		// 70 days is too far ahead, and 50 days has no clinic.
		String[][] dates = {{"-1", "選擇時間已過，請重新選擇"}, {"70", "選擇提示時間過久，請重新選擇"}, {"50", "該時段無醫生門診資訊，請重新填寫"}};
		for (String[] date : dates) {
			setup.findViewById(R.id.step1).performClick();
			Site.pickDate(Site.inDays(Integer.parseInt(date[0])));
			Site.until(() -> date[1].equals(Site.alertMessage()));
		}
		Site.book(share, Site.nextClinicDay(share), "A123456789", Site.date(1986, 3, 12), "", false);
		Site.until(() -> "驗證碼錯誤，請重新輸入".equals(Site.alertMessage()));
		// A patient with no record who gives an empty name gets the alert asking a first visit for
		// a name.
		Site.book(share, Site.nextClinicDay(share), "Z999999999", Site.date(1990, 1, 1), "", true);
		Site.until(() -> "初診病患請填寫姓名".equals(Site.alertMessage()));
	}

	@Test
	public void aSessionTheSiteDoesNotOfferIsRefused() {
		OnLineBookingSetup setup = Robolectric.setupActivity(OnLineBookingSetup.class);
		// An item for a session the site does not list; asking for its code must end in the
		// general error alert.
		ClinicItem gone = new ClinicItem("115#12#21#2#星期一#內科#01#1#0#內科第二診#102#李小華#主治醫師#S000000000000");
		share.onLineBookingHelper = new OnLineBookingHelper(setup);
		share.onLineBookingHelper.getVideoCode(setup, gone);
		Site.until(() -> "發生不明錯誤，請稍候再試".equals(Site.alertMessage()));
	}

	/**
	 * Waits for the code image, then puts the ID in the field tagged 1001, picks the birthday,
	 * puts the right code or 99999 in the field tagged 1003, and presses the button tagged 1.
	 */
	private OnLineBookingReaderDataInput query(String id, Calendar birthday, boolean rightCode) throws Exception {
		OnLineBookingReaderDataInput reader = Robolectric.setupActivity(OnLineBookingReaderDataInput.class);
		Site.until(() -> ((ImageView) reader.findViewById(R.id.videoCodeImage)).getDrawable() != null);
		RelativeLayout base = reader.findViewById(R.id.base);
		((Button) base.findViewWithTag("1001")).setText(id);
		reader.findViewById(R.id.birthday).performClick();
		Site.pickDate(birthday);
		((Button) base.findViewWithTag("1003")).setText(rightCode ? Site.captcha(null) : "99999");
		base.findViewWithTag("1").performClick();
		return reader;
	}

	@Test
	public void queryListsBookingsAndCancelsTheMarkedOnes() throws Exception {
		Site.book(share, Site.nextClinicDay(share), "B223456789", Site.date(1991, 7, 1), "", true);
		Site.until(() -> String.valueOf(Site.alertMessage()).contains("已經預約完成"));
		ClinicItem booked = share.onLineBookingHelper.getBookingItem();
		// The booking adds exactly one reminder, and the cancel below must remove it.
		assertEquals(1, share.remindHelper.getAllremind().size());

		OnLineBookingReaderDataInput reader = query("B223456789", Site.date(1991, 7, 1), true);
		Site.until(() -> shadowOf(reader).peekNextStartedActivity() != null);
		OnLineBookingList list = Robolectric.buildActivity(OnLineBookingList.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		assertEquals("陳美麗 您好，以下是您的掛號列表", ((TextView) list.findViewById(R.id.ptName)).getText().toString());
		ListView rows = list.findViewById(R.id.base);
		assertEquals(1, rows.getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(booked.getDocName(), ((TextView) row.findViewWithTag("2005")).getText().toString());

		// The cancel button with no row marked only warns; selectItem marks the row's cancel
		// button before the second press.
		list.findViewById(android.R.id.content).findViewWithTag("1014").performClick();
		Site.until(() -> String.valueOf(Site.alertMessage()).startsWith("您目前沒有要按下要取消門診掛號的按鍵"));
		list.selectItem(row.findViewById(R.id.cancalBTM));
		list.findViewById(android.R.id.content).findViewWithTag("1014").performClick();
		// Confirming cancels on the site, and the reply lists the cancelled date and doctor.
		Site.confirm(Site.alertMessage(), AlertDialog.BUTTON_NEUTRAL);
		Site.until(() -> String.valueOf(Site.alertMessage()).startsWith("取消門診回覆如下："));
		assertEquals(String.format("取消門診回覆如下：\n%d月%d日 %s醫師\n", booked.getMonth(), booked.getDay(), booked.getDocName()), Site.alertMessage());
		assertEquals(0, share.remindHelper.getAllremind().size());

		// a cancel with nothing marked: the site cancels nothing
		share.onLineBookingHelper.startCancalBooking(list, new java.util.ArrayList<>());
		// With an empty list the reply cannot confirm any cancel, so the alert for an unconfirmed
		// cancel is shown.
		Site.until(() -> "目前發生不預期的狀況，無法確認是否已經取消掛號，請稍候再試，謝謝！！".equals(Site.alertMessage()));

		// the site no longer has it
		query("B223456789", Site.date(1991, 7, 1), true);
		Site.until(() -> "目前沒有您的掛號資訊。".equals(Site.alertMessage()));
	}

	@Test
	public void queryReportsTheSitesMessages() throws Exception {
		query("D123456789", Site.date(1981, 1, 1), true);
		Site.until(() -> "目前沒有您的掛號資訊。".equals(Site.alertMessage()));
		query("D123456789", Site.date(1981, 1, 1), false);
		Site.until(() -> "驗證碼錯誤，請重新輸入".equals(Site.alertMessage()));
		OnLineBookingReaderDataInput reader = query("D123456789", Site.date(1981, 1, 2), true);
		Site.until(() -> "查無您的病歷資料，請確認身分證號與生日".equals(Site.alertMessage()));
		assertFalse(reader.isFinishing());

		// a code image that cannot be fetched is reported
		Site.site(false);
		try {
			// With the site off, calling the reader back with 10093 must give the network-problem
			// alert; the finally turns the site on again for later tests.
			reader.callBackFunction(10093);
			Site.until(() -> "目前無法完成讀取掛號資訊，可能是網路問題，請檢查網路設定或是稍候再試。".equals(Site.alertMessage()));
		} finally {
			Site.site(true);
		}
	}
}
