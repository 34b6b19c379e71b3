/*
 * Drives the reminder feature end to end under Robolectric: reminders are added through the
 * helper, typed in step by step, or imported from an online booking, then listed, cancelled, fired
 * as an alarm and pruned once past. Each test starts from the state Site.startApp leaves in the
 * shared ApplicationShare, whose remindHelper, clinic table and preferences the tests and the
 * activities both read and write. Alarms are checked through the shadow AlarmManager. Calls the
 * helpers make to the site run off the main thread, so they are checked by waiting with Site.until
 * for the matching line in the site's log.
 */
package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.yeezen.Remind.RemindDataList;
import com.dradetor.mobile.hospital.yeezen.Remind.RemindDataSetup;
import com.dradetor.mobile.hospital.yeezen.Remind.SelectNoDialog;
import com.dradetor.mobile.library.SubFunction.RemindNotification;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.data.ClinicItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RemindTest {
	/**
	 * The application object every started activity shares; its helpers hold the reminder list and
	 * clinic table that the assertions read.
	 */
	private ApplicationShare share;
	/**
	 * Shadow of the system AlarmManager, so tests can count and inspect the alarms that reminders
	 * set.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void startApp() {
		// Runs before each test so the clinic and register tables are loaded; session() and
		// Site.nextClinicDay read them.
		share = Site.startApp();
		alarms = shadowOf((AlarmManager) share.getSystemService(Context.ALARM_SERVICE));
	}

	/** The first open session two days on or later (its alarm is ahead in any time zone), not on a Sunday. */
	private ClinicItem session() {
		Calendar day = Site.nextClinicDay(share, 2);
		// A Sunday moves on to Monday, and the loop below then needs an open session on exactly
		// that day, else the AssertionError ends the test.
		if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Builds the same index getDayIndex returns: the year less 1911, then month and day in two
		// digits each; e.g. 21 Dec 2026 gives 115*10000+12*100+21 = 1151221.
		int index = (day.get(Calendar.YEAR) - 1911) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
		for (ClinicItem item : share.getClinicHourList.getBookingList()) {
			// Only a status 0 session on exactly that day is returned; when several match, list
			// order decides.
			if (item.getDayIndex() == index && item.getStatus() == 0) {
				return item;
			}
		}
		throw new AssertionError("no session");
	}

	private static String text(View row, int id) {
		// The id must belong to a TextView in the row, or the cast throws.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Wraps the checked exception from reading the log, so this can be used inside the
	 * BooleanSupplier lambdas given to Site.until.
	 */
	private static boolean logged(String line) {
		try {
			return Site.logCount(line) > 0;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Stores one reminder directly, checks its row and the add row, then deletes it from its
	 * dialog and checks that preferences, alarm and site all drop it.
	 */
	@Test
	public void listShowsRemindersAndCancelsOne() {
		ClinicItem item = session();
		item.setRegisterNo(12);
		item.setRemindNo(7);
		// Adding through the helper both stores the reminder and schedules an alarm, as the next
		// line counts.
		share.remindHelper.remindListAdd(item);
		assertEquals(1, alarms.getScheduledAlarms().size());

		RemindDataList list = Robolectric.setupActivity(RemindDataList.class);
		ListView rows = list.findViewById(R.id.base);
		// Two rows: the stored reminder and a trailing row for adding new ones.
		assertEquals(2, rows.getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("範例醫療中心 提醒 1", text(row, R.id.remindIndex));
		// The list shows the full year, so 1911 is added back; month and day print unpadded.
		assertEquals(String.format("%d年%d月%d日 %s", item.getYear() + 1911, item.getMonth(), item.getDay(), item.getWeekDayName()), text(row, R.id.dateString));
		assertEquals(item.getDocName() + " 醫師", text(row, R.id.docName));
		assertEquals("看診號碼: 12", text(row, R.id.registerNo));
		assertEquals("提醒號: 7", text(row, R.id.remindNo));
		View addRow = rows.getAdapter().getView(1, null, rows);
		// Each row kind hides the other kind's parts: the add row has no memo area, the reminder
		// row no add buttons.
		assertEquals(View.GONE, addRow.findViewById(R.id.memoArea).getVisibility());
		assertEquals(View.GONE, ((View) row.findViewById(R.id.addNewRemind).getParent()).getVisibility());
		// The import button is reached through its container, whose second child holds the label
		// checked below.
		ViewGroup fromBooking = (ViewGroup) addRow.findViewById(R.id.addNewRemindFromBooking).getParent();
		assertEquals(View.VISIBLE, fromBooking.getVisibility());
		assertEquals("由掛號匯入", ((TextView) fromBooking.getChildAt(1)).getText().toString());

		// Tapping the reminder row raises a confirmation; its message is read back and answered
		// with the neutral button, which deletes here.
		Site.tap(rows, 0);
		Site.confirm(Site.alertMessage(), AlertDialog.BUTTON_NEUTRAL);
		// Only the add row is left.
		assertEquals(1, rows.getCount());
		// The list is kept as text under remindList in the RemindPlst preferences, so the doctor's
		// name vanishing shows it was rewritten without the reminder.
		assertFalse(share.getSharedPreferences("RemindPlst", 0).getString("remindList", "").contains(item.getDocName()));
		assertEquals(0, alarms.getScheduledAlarms().size());
		// Key is yyyyMMdd, then the session time index and a bar; e.g. year 115, month 12, day 21,
		// time 1 gives 202612211|.
		String key = String.format("remind deleteRemind %04d%02d%02d%d|", item.getYear() + 1911, item.getMonth(), item.getDay(), item.getTime());
		// The delete reaches the site off the main thread, so the test waits for the log line.
		Site.until(() -> logged(key));
	}

	/**
	 * Walks manual entry (date, session, then numbers) and checks the result is stored, scheduled
	 * and sent to the site.
	 */
	@Test
	public void addByHandStoresSetsTheAlarmAndTellsTheService() {
		RemindDataList list = Robolectric.setupActivity(RemindDataList.class);
		// The add handler starts RemindDataSetup; its intent is kept to build that screen and
		// later to feed its result back.
		list.addNerRemindItem(null);
		Intent intent = shadowOf(list).getNextStartedActivity();
		RemindDataSetup setup = Robolectric.buildActivity(RemindDataSetup.class, intent).setup().get();
		Calendar day = Site.nextClinicDay(share, 2);
		setup.findViewById(R.id.step1).performClick();
		Site.pickDate(day);
		setup.findViewById(R.id.step2).performClick();
		// Takes the first session offered.
		shadowOf(Site.alert()).clickOnItem(0);
		setup.findViewById(R.id.step3).performClick();
		SelectNoDialog numbers = (SelectNoDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Two register presses leave the register number at 3 and the remind number at 1, as
		// asserted below.
		numbers.findViewById(R.id.registNoUP).performClick();
		numbers.findViewById(R.id.registNoUP).performClick();
		numbers.findViewById(R.id.selectdoctorOK).performClick();
		assertEquals("3", ((TextView) setup.findViewById(R.id.step3regist)).getText().toString());
		setup.findViewById(R.id.sure).performClick();
		// With every step filled, sure closes the screen.
		assertTrue(setup.isFinishing());

		ClinicItem saved = share.remindHelper.getAllremind().get(0);
		assertEquals(3, saved.getRegisterNo());
		assertEquals(1, saved.getRemindNo());
		// Reading the alarm in Asia/Taipei makes the hour check independent of the host zone.
		Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
		at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
		// The alarm hour is picked by session time index: 0 gives 7, 1 gives 12, 2 gives 17.
		assertEquals(new int[]{7, 12, 17}[saved.getTime()], at.get(Calendar.HOUR_OF_DAY));
		assertEquals(saved.getDay(), at.get(Calendar.DAY_OF_MONTH));
		Site.until(() -> logged("remind addRemind " + String.format("%04d%02d%02d%d|", saved.getYear() + 1911, saved.getMonth(), saved.getDay(), saved.getTime())));

		// Gives the setup result back to the list as the framework would, so it reloads: the new
		// reminder plus the add row.
		shadowOf(list).receiveResult(intent, shadowOf(setup).getResultCode(), null);
		assertEquals(2, ((ListView) list.findViewById(R.id.base)).getCount());
	}

	/**
	 * Checks the setup screen's validation alerts in the order a user meets them.
	 */
	@Test
	public void addByHandChecksEachStep() {
		RemindDataSetup setup = Robolectric.setupActivity(RemindDataSetup.class);
		setup.findViewById(R.id.sure).performClick();
		assertEquals("各選項都不可空白，不便之處還請見諒，謝謝", Site.alertMessage());
		// Choosing a session before a date is refused; waiting covers the new alert replacing the
		// old one.
		setup.findViewById(R.id.step2).performClick();
		Site.until(() -> "請先選擇看診日期".equals(Site.alertMessage()));
		// Each pair is a day offset and the alert it must raise: yesterday is past, and 50 days on
		// has no session to remind in the clinic table.
		String[][] dates = {{"-1", "選擇時間已過，請重新選擇"}, {"50", "該日期已經沒有可以設定提醒的門診資訊，請重新填寫"}};
		for (String[] date : dates) {
			setup.findViewById(R.id.step1).performClick();
			Site.pickDate(Site.inDays(Integer.parseInt(date[0])));
			Site.until(() -> date[1].equals(Site.alertMessage()));
		}
	}

	/**
	 * Books a session online, empties the reminders, then imports twice to show a booking already
	 * stored is not added again.
	 */
	@Test
	public void importTakesTheSitesBookingsNotYetStored() throws Exception {
		ClinicItem item = session();
		Calendar day = Site.date(item.getYear() + 1911, item.getMonth(), item.getDay());
		Site.book(share, day, "C123456789", Site.date(1995, 5, 5), "黃小芳", true);
		Site.until(() -> String.valueOf(Site.alertMessage()).contains("已經預約完成"));
		ClinicItem booked = share.onLineBookingHelper.getBookingItem();
		// Clears the list in memory and writes it out, so the import starts from no reminders.
		share.remindHelper.getAllremind().clear();
		share.remindHelper.remindListWriter();

		RemindDataList list = Robolectric.setupActivity(RemindDataList.class);
		// The second round imports the same booking; the count staying at 2 shows it is not stored
		// twice.
		for (int round = 0; round < 2; round++) {
			list.getListFromBooking(null);
			Intent intent = shadowOf(list).getNextStartedActivity();
			// The list launches the reader with a type extra of 123.
			assertEquals("123", intent.getStringExtra("type"));
			OnLineBookingReaderDataInput reader = Robolectric.buildActivity(OnLineBookingReaderDataInput.class, intent).setup().get();
			// The captcha image loads off the main thread; the form is filled only after it shows.
			Site.until(() -> ((ImageView) reader.findViewById(R.id.videoCodeImage)).getDrawable() != null);
			RelativeLayout base = reader.findViewById(R.id.base);
			((Button) base.findViewWithTag("1001")).setText("C123456789");
			reader.findViewById(R.id.birthday).performClick();
			Site.pickDate(Site.date(1995, 5, 5));
			((Button) base.findViewWithTag("1003")).setText(Site.captcha(null));
			base.findViewWithTag("1").performClick();
			// The reader finishes itself once the site answers; its result then goes to the list.
			Site.until(reader::isFinishing);
			shadowOf(list).receiveResult(intent, shadowOf(reader).getResultCode(), null);
			assertEquals(2, ((ListView) list.findViewById(R.id.base)).getCount());
		}
		// The stored reminder matches the booking field by field as toCheckString renders them.
		assertEquals(booked.toCheckString(), share.remindHelper.getAllremind().get(0).toCheckString());
	}

	/**
	 * Fires the scheduled alarm into RemindNotification and checks the notification, then checks
	 * that reading the list drops a past reminder.
	 */
	@Test
	public void theAlarmPostsTheNotificationAndPastRemindersGo() {
		ClinicItem item = session();
		item.setRegisterNo(5);
		share.remindHelper.remindListAdd(item);
		// The alarm's PendingIntent is unwrapped to the intent it would deliver, so the activity
		// starts as the alarm would start it.
		Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildActivity(RemindNotification.class, fired).create();
		NotificationManager manager = (NotificationManager) share.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getNotification(10);
		// The notification needs an existing channel, which newer Android versions require before
		// they show it.
		assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
		// Month and day unpadded; the register number 5 set above ends the text.
		String text = String.format("提醒您今日(%d/%d)預約掛號的資訊為%s%s醫生，就診號為5", item.getMonth(), item.getDay(), item.getDeptName(), item.getDocName());
		assertEquals(text, posted.tickerText.toString());
		assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// A stored row dated 2020, in the #-separated form toRemindString writes, placed before
		// the live reminder.
		String past = "2020#1#6#2#星期一#內科#01#0#null#101#王大明#S0#3#1#null#null#0\n";
		share.getSharedPreferences("RemindPlst", 0).edit().putString("remindList", past + item.toRemindString() + "\n").commit();
		// Reading drops past reminders in memory and rewrites preferences without them, as the two
		// checks show.
		share.remindHelper.remindListReader();
		assertEquals(1, share.remindHelper.getAllremind().size());
		assertFalse(share.getSharedPreferences("RemindPlst", 0).getString("remindList", "").contains("2020#"));
	}

	@Test
	public void numberPickerKeepsTheRemindNumberWithinTheRegisterNumber() {
		RemindDataList list = Robolectric.setupActivity(RemindDataList.class);
		int[] picked = new int[2];
		// Records the register and remind numbers handed back on OK.
		SelectNoDialog dialog = new SelectNoDialog(list, (a, b) -> {
			picked[0] = a;
			picked[1] = b;
		}, 0, 0);
		dialog.show();
		// Each step is a button and the register and remind numbers shown after it: remind up
		// gives 2,2, lifting register with it; register down gives 1,1, pulling remind down;
		// remind down stays 1,1; register up gives 2,1; remind up gives 2,2 then 3,3.
		int[][] steps = {{R.id.remindNoUP, 2, 2}, {R.id.registNoDown, 1, 1}, {R.id.remindNoDown, 1, 1}, {R.id.registNoUP, 2, 1}, {R.id.remindNoUP, 2, 2}, {R.id.remindNoUP, 3, 3}};
		for (int[] step : steps) {
			dialog.findViewById(step[0]).performClick();
			assertEquals(String.valueOf(step[1]), ((TextView) dialog.findViewById(R.id.selectRegistNO)).getText().toString());
			assertEquals(String.valueOf(step[2]), ((TextView) dialog.findViewById(R.id.selectRemindNO)).getText().toString());
		}
		// Cancel must not call back, so picked keeps its zero.
		dialog.findViewById(R.id.selectdoctorCancal).performClick();
		assertEquals(0, picked[0]);
		// Built with 4 and 2 and never shown, the dialog returns them unchanged on OK.
		new SelectNoDialog(list, (a, b) -> {
			picked[0] = a;
			picked[1] = b;
		}, 4, 2).findViewById(R.id.selectdoctorOK).performClick();
		assertEquals(4, picked[0]);
		assertEquals(2, picked[1]);
	}
}
