package com.dradetor.mobile.hospital.yeezen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
