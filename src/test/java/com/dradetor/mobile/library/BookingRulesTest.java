/*
 * Checks ClinicItem's parsing and text forms and AboutTimeClass's date rules without Android or
 * the network. A fixed row is parsed, rendered in its booking, reminder and remote forms and
 * round-tripped, and the booking and session-of-day rules are checked against the clock, with
 * expected values taken from the same Calendar readings.
 */
package com.dradetor.mobile.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.data.ClinicItem;

import org.junit.Test;

import java.util.Calendar;

public class BookingRulesTest {
	/**
	 * A #-separated clinic row for year 115, month 12, day 21, a Monday, session 1, doctor code
	 * 102.
	 */
	private static final String ROW = "115#12#21#2#星期一#內科(成人)#01#1#0#內科第二診#102#李小華#主治醫師#S202612211102";

	@Test
	public void siteRowParsesAndFormats() {
		ClinicItem item = new ClinicItem(ROW);
		// The department name drops the bracketed part of the row's field.
		assertEquals("內科", item.getDeptName());
		// Packs the date: 115*10000+12*100+21 = 1151221.
		assertEquals(1151221, item.getDayIndex());
		assertEquals("115/12/21", item.toBookingCheckString());
		assertEquals("115年12月21日 星期一", item.toDayString());
		assertEquals("請問是否要預約115年12月21日下午李小華醫師門診? \n有時會因為主機回應過慢，可能需要耗時1~2分鐘，請耐心等候。", item.toAskBookingString());
		item.setRegisterNo(7);
		assertEquals("王小明 您好，您所預約115年12月21日下午李小華醫師門診，已經預約完成，預約號碼為7", item.toBookingBackString("王小明"));
		// A four-digit year leaves the message unchanged, so 2026 is taken back to 115; a year of
		// 9 is zero-padded to 009.
		item.setYear(2026);
		assertEquals("王小明 您好，您所預約115年12月21日下午李小華醫師門診，已經預約完成，預約號碼為7", item.toBookingBackString("王小明"));
		item.setYear(9);
		assertEquals("009/12/21", item.toBookingCheckString());
	}

	@Test
	public void remindStringRoundTrips() {
		ClinicItem item = new ClinicItem(ROW);
		item.setRegisterNo(12);
		item.setRemindNo(7);
		item.setTokenString("tok:1");
		item.setMemo("m");
		item.setRemindTime("20:30");
		// The two-argument constructor reads the reminder form, which yields the full year 2026
		// rather than 115.
		ClinicItem back = new ClinicItem(item.toRemindString(), true);
		assertEquals(2026, back.getYear());
		assertEquals(item.toCheckString(), back.toCheckString());
		assertEquals(back.toRemindString(), item.toRemindString());
		// The token's colon becomes # in the comma-separated remote form.
		assertEquals("3,tok#1,內科,102,李小華,12,7", back.toRemoteString());
		assertEquals(20, back.getRemindHour());
		assertEquals(30, back.getRemindMin());
		// Packs month, day and session, then a four-digit doctor code:
		// ((12*100+21)*100+1)*10000+102 = 122110102; room B1 replaces the code with 9999.
		assertEquals(((12 * 100 + 21) * 100 + 1) * 10000 + 102, back.toLocalRemindID());
		back.setRoomID("B1");
		assertEquals(((12 * 100 + 21) * 100 + 1) * 10000 + 9999, back.toLocalRemindID());
		// pares reads the comma form of toString back into an equal item.
		ClinicItem parsed = new ClinicItem().pares(item.toString().replace('#', ','));
		assertEquals(item.toString(), parsed.toString());
	}

	@Test
	public void sessionsCanBeBookedUntilTheyEnd() {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		int rocYear = tomorrow.get(Calendar.YEAR) - 1911;
		// Tomorrow, with year less 1911, can be booked in session 0, and none of its sessions has
		// started, so the next line expects 0.
		assertTrue(AboutTimeClass.canBooking(rocYear, tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH), 0));
		assertEquals(0, AboutTimeClass.getRemindNowDayTime(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH)));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday, passed with its full year, is refused for session 2; a past day gives 3.
		assertFalse(AboutTimeClass.canBooking(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), 2));
		assertEquals(3, AboutTimeClass.getRemindNowDayTime(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH)));
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Calendar today = Calendar.getInstance();
		// Today's session follows the clock: before 12 is 0, before 17 is 1, before 21 is 2, else
		// 3; e.g. 15:00 gives 1.
		int expected = hour < 12 ? 0 : hour < 17 ? 1 : hour < 21 ? 2 : 3;
		assertEquals(expected, AboutTimeClass.getRemindNowDayTime(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));
		assertEquals(Calendar.MONDAY, AboutTimeClass.getWeekOfDay("115,12,21"));
		// Today packed the same way as getDayIndex.
		assertEquals((today.get(Calendar.YEAR) - 1911) * 10000 + (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH), AboutTimeClass.getMGTodayDay());
	}
}
