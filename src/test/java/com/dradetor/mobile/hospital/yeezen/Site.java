package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
				: new ProcessBuilder("bash", "-c", "kill $(cat stubs/site/run/site.pid)").start();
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
