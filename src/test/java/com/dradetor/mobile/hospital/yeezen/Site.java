package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingSetup;
import com.dradetor.mobile.hospital.yeezen.Booking.OnLineBookingSetupDataInput;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.data.ClinicItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: waiting for the helpers' worker threads and reading the stand-in site's log.
 */
public final class Site {
	private Site() {
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out");
	}

	/** Starts the app as a user who saved "don't show again": the menu with its data loaded. */
	public static ApplicationShare startApp() {
		ApplicationShare share = (ApplicationShare) RuntimeEnvironment.getApplication();
		share.getSharedPreferences("common", 0).edit().putString("privacy", "1").commit();
		Robolectric.setupActivity(MainActivity.class);
		Robolectric.setupActivity(MainMenu.class);
		until(() -> share.getClinicHourList.isGetInternetData() && share.getRegisterTable.isGetInternetData());
		while (shadowOf(share).getNextStartedActivity() != null) {
			// the menu and what it started are not what the tests look at
		}
		return share;
	}

	/** Picks the date in the newest date picker and presses its OK. */
	public static void pickDate(Calendar date) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The date of the first open session after today in the clinic table. */
	public static Calendar nextClinicDay(ApplicationShare share) {
		return nextClinicDay(share, 1);
	}

	/** The date of the first open session at least that many days ahead. */
	public static Calendar nextClinicDay(ApplicationShare share, int days) {
		Calendar from = inDays(days);
		int first = (from.get(Calendar.YEAR) - 1911) * 10000 + (from.get(Calendar.MONTH) + 1) * 100 + from.get(Calendar.DAY_OF_MONTH);
		for (ClinicItem item : share.getClinicHourList.getBookingList()) {
			if (item.getDayIndex() >= first && item.getStatus() == 0) {
				return date(item.getYear() + 1911, item.getMonth(), item.getDay());
			}
		}
		throw new AssertionError("no clinic day");
	}

	public static Calendar date(int year, int month, int day) {
		Calendar date = Calendar.getInstance();
		date.set(year, month - 1, day);
		return date;
	}

	/** Days from today. */
	public static Calendar inDays(int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, days);
		return date;
	}

	/**
	 * Books the first session of the day through the booking screens, as a user does, and returns
	 * the data-input screen after the booking was sent.
	 */
	public static OnLineBookingSetupDataInput book(ApplicationShare share, Calendar day, String id, Calendar birthday, String name, boolean rightCode) throws Exception {
		OnLineBookingSetup setup = Robolectric.setupActivity(OnLineBookingSetup.class);
		setup.findViewById(R.id.step1).performClick();
		pickDate(day);
		setup.findViewById(R.id.step2).performClick();
		shadowOf(alert()).clickOnItem(0);
		setup.findViewById(R.id.sure).performClick();
		until(() -> shadowOf(setup).peekNextStartedActivity() != null);
		Intent intent = shadowOf(setup).getNextStartedActivity();
		OnLineBookingSetupDataInput input = Robolectric.buildActivity(OnLineBookingSetupDataInput.class, intent).setup().get();
		until(() -> ((ImageView) input.findViewById(R.id.videoCodeImage)).getDrawable() != null);
		RelativeLayout base = input.findViewById(R.id.base);
		((Button) base.findViewWithTag("1001")).setText(id);
		input.findViewById(R.id.birthday).performClick();
		pickDate(birthday);
		((Button) base.findViewWithTag("1003")).setText(name);
		((Button) base.findViewWithTag("1004")).setText("03");
		((Button) base.findViewWithTag("1005")).setText("1234567");
		String session = share.onLineBookingHelper.getSessionID().split("=")[1];
		((Button) base.findViewWithTag("1006")).setText(rightCode ? captcha(session) : "99999");
		base.findViewWithTag("1011").performClick();
		return input;
	}

	/** The newest alert shown that is not a progress dialog, or null. */
	public static AlertDialog alert() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) dialogs.get(i);
			}
		}
		return null;
	}

	/** The message of the newest alert. */
	public static String alertMessage() {
		AlertDialog alert = alert();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	/** Types into the newest input dialog and presses its OK. */
	public static void enter(String text) {
		AlertDialog dialog = alert();
		((android.widget.EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		alert();
	}

	/** Waits for an alert with this message, then presses its button. */
	public static void confirm(String message, int button) {
		until(() -> message.equals(alertMessage()));
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the list's scroll listener see the list come to rest at its end. */
	public static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Taps a row of the list. */
	public static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops or starts the stand-in site. */
	public static void site(boolean up) throws Exception {
		Process process = up ? new ProcessBuilder("bash", "stubs/site/start.sh").inheritIO().start()
				: new ProcessBuilder("bash", "-c", "p=$(cat stubs/site/run/site.pid); kill $p; while kill -0 $p 2>/dev/null; do sleep 0.1; done").start();
		process.waitFor();
	}

	/** The last captcha code that the site issued, for the given session or for any. */
	public static String captcha(String sessionId) throws Exception {
		List<String> lines = Files.readAllLines(Path.of("stubs/site/run/site.log"), StandardCharsets.UTF_8);
		for (int i = lines.size() - 1; i >= 0; i--) {
			String[] parts = lines.get(i).split(" ");
			if (parts[0].equals("captcha") && (sessionId == null || parts[1].equals(sessionId))) {
				return parts[2];
			}
		}
		throw new AssertionError("no captcha issued");
	}

	/** The site's log lines that start with the given text. */
	public static long logCount(String start) throws Exception {
		return Files.readAllLines(Path.of("stubs/site/run/site.log"), StandardCharsets.UTF_8).stream().filter(l -> l.startsWith(start)).count();
	}
}
