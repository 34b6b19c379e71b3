package com.dradetor.mobile.library.common;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date rules of the clinic. Years below 1000 are ROC years (Gregorian less 1911). The sessions
 * 0, 1 and 2 (morning, afternoon, evening) end at 12, 17 and 21 o'clock.
 */
public class AboutTimeClass {
	private static final int[] SESSION_END_HOURS = {12, 17, 21};

	/**
	 * True in an odd week of the year.
	 */
	public static boolean isSingleWeek() {
		return Calendar.getInstance(Locale.TAIWAN).get(Calendar.WEEK_OF_YEAR) % 2 == 1;
	}

	/**
	 * Today as ROC year * 10000 + month * 100 + day, the form of ClinicItem.getDayIndex.
	 */
	public static int getMGTodayDay() {
		Calendar today = Calendar.getInstance(Locale.TAIWAN);
		return (today.get(Calendar.YEAR) - 1911) * 10000 + (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Calendar.DAY_OF_WEEK (1 for Sunday) of a "year,month,day" string.
	 */
	public static int getWeekOfDay(String date) {
		String[] parts = date.split(",");
		return sessionEnd(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), 0).get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * A session can be booked until it ends.
	 */
	public static boolean canBooking(int year, int month, int day, int time) {
		return Calendar.getInstance(Locale.TAIWAN).before(sessionEnd(year, month, day, time));
	}

	/**
	 * The first session of that day that has not ended: 0 for a later day, 3 when all have.
	 */
	public static int getRemindNowDayTime(int year, int month, int day) {
		int time = 0;
		while (time < SESSION_END_HOURS.length && !canBooking(year, month, day, time)) {
			time++;
		}
		return time;
	}

	private static Calendar sessionEnd(int year, int month, int day, int time) {
		Calendar end = Calendar.getInstance(Locale.TAIWAN);
		end.clear();
		end.set(year < 1000 ? year + 1911 : year, month - 1, day, SESSION_END_HOURS[time], 0);
		return end;
	}
}
