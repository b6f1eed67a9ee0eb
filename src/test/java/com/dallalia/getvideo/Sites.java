package com.dallalia.getvideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import sites.VideoSites;

/** Test helpers: the stand-in sites, waiting on the app's threads, and driving the main list. */
final class Sites {
	static void start() throws IOException {
		VideoSites.ensureStarted();
	}

	/** Runs the main looper in 100 ms steps until the condition holds, failing after 20 s. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// A condition that already holds returns at once, without running the looper.
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Advancing the main looper runs the results the app's threads have posted. The short
			// real sleep gives those threads time to work.
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	static VideoDownloader launch() {
		return Robolectric.buildActivity(VideoDownloader.class).setup().get();
	}

	/** Types the query, presses Search and waits for the given number of rows. */
	static VideoDownloader search(String query, int rows) throws Exception {
		start();
		VideoDownloader activity = launch();
		((android.widget.EditText) activity.findViewById(R.id.query)).setText(query);
		activity.findViewById(R.id.search).performClick();
		waitForRows(activity, rows);
		return activity;
	}

	static void waitForRows(final VideoDownloader activity, final int rows) throws Exception {
		waitFor(rows + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// Uses at least, not equal, so rows that arrive after the target still pass.
				return list(activity).getAdapter().getCount() >= rows;
			}
		});
	}

	static ListView list(VideoDownloader activity) {
		return (ListView) activity.findViewById(R.id.results);
	}

	static String row(VideoDownloader activity, int position) {
		return (String) list(activity).getAdapter().getItem(position);
	}

	/** Taps a row and picks an action in the dialog that it offers (0 Info ... 6 Cancel). */
	static void tap(VideoDownloader activity, int position, int action) {
		shadowOf(list(activity)).performItemClick(position);
		// The row click must open a dialog first, or there is no latest dialog to click in.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(action);
	}

	/** Waits until the row's text holds the status. */
	static void waitForStatus(final VideoDownloader activity, final int position, final String status) throws Exception {
		waitFor("status " + status, new Callable<Boolean>() {
			public Boolean call() {
				// The status sits at the end of the row's text.
				return row(activity, position).endsWith(status);
			}
		});
	}
}
