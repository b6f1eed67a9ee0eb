/*
 * Robolectric tests of the ad wall activity, driven through its WebView client and JavaScript
 * bridge, and of UrlPinger against local servers. The wall tests check which page it loads, when
 * it finishes, where links go, and when its overlay broadcasts are sent on the main looper's
 * clock. The pinger tests check that it sends one GET and that it ends when a server never
 * replies.
 */
package com.dallalia.getvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.startapp.android.publish.AppWallActivity;
import com.startapp.android.publish.JavascriptBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppWallAndPingerTest {
	/** Starts the wall as the ad SDK does, with a page written into the app's files folder. */
	private static AppWallActivity wall(String fileUrl, boolean overlay) throws Exception {
		// An empty wall.html is made so that a relative fileUrl names an existing file inside the
		// files folder.
		Application app = RuntimeEnvironment.getApplication();
		new File(app.getFilesDir(), "wall.html").createNewFile();
		Intent intent = new Intent(app, AppWallActivity.class).putExtra("fileUrl", fileUrl)
				.putExtra("tracking", "impression").putExtra("smartRedirect", true).putExtra("overlay", overlay);
		// setup() takes the activity through create, start and resume, so the WebView is in place
		// when this returns.
		return Robolectric.buildActivity(AppWallActivity.class, intent).setup().get();
	}

	private static WebView webView(AppWallActivity wall) {
		ViewGroup content = (ViewGroup) wall.findViewById(android.R.id.content);
		// Returns null when the content root has no WebView as its first child, for example when
		// the wall finished during onCreate.
		return content.getChildCount() > 0 && content.getChildAt(0) instanceof WebView ? (WebView) content.getChildAt(0) : null;
	}

	@Test
	public void theWallLoadsItsPageAndTheBridgeClosesIt() throws Exception {
		AppWallActivity wall = wall("wall.html", false);
		WebView web = webView(wall);
		assertEquals("file:///" + wall.getFilesDir().getAbsolutePath() + "/wall.html", shadowOf(web).getLastLoadedUrl());

		((JavascriptBridge) shadowOf(web).getJavascriptInterface("startappwall")).closeAd();
		// Runs any work the bridge call posted to the main thread before checking that the wall is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void aPageOutsideTheFilesFolderIsNotLoaded() throws Exception {
		// A path that climbs out of the files folder makes the wall finish at once, with no
		// WebView added.
		AppWallActivity wall = wall("../x.html", false);
		assertTrue(wall.isFinishing());
		assertNull(webView(wall));
	}

	@Test
	public void aMarketLinkIsHandedOnAndOtherLinksLoadInPlace() throws Exception {
		AppWallActivity wall = wall("wall.html", false);
		WebView web = webView(wall);
		// false means the WebView loads the http link itself and the wall stays open; after that,
		// the startappwall bridge is no longer registered.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/app"));
		assertFalse(wall.isFinishing());
		assertNull(shadowOf(web).getJavascriptInterface("startappwall"));
		// The loading dialog stays up until onPageFinished is called for that link.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.example.com/app");
		assertFalse(loading.isShowing());

		// true means the wall handles a market link itself: it starts an ACTION_VIEW intent with
		// the same data and then finishes.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example"));
		Intent view = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.example", view.getDataString());
		assertTrue(wall.isFinishing());
	}

	@Test
	public void anOverlayListensForDismissalAndDismissesOthersAfterAbout700ms() throws Exception {
		wall("wall.html", true);
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.startapp.android.publish.DISMISS_ACTIVITY")));
		// The main looper's clock moves 600 ms and then 100 ms more, so the DISMISS_OVERLAY
		// broadcast must come after 600 ms and by 700 ms.
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		assertFalse(sentDismissOverlay(app));
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertTrue(sentDismissOverlay(app));
		// The DISMISS_ACTIVITY receiver is also unregistered by that point.
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.startapp.android.publish.DISMISS_ACTIVITY")));
	}

	private static boolean sentDismissOverlay(Application app) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.startapp.android.publish.DISMISS_OVERLAY".equals(intent.getAction()))
				return true;
		}
		return false;
	}

	@Test
	public void urlPingerGivesUpOnAServerThatNeverAnswers() throws Exception {
		// The socket is bound with a backlog but never accepts, so the connection opens and no
		// reply ever comes back.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			UrlPinger pinger = new UrlPinger();
			pinger.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/track");
			pinger.execute();
			// get throws if the pinger has not finished within 30 s, which fails the test.
			pinger.get(30, TimeUnit.SECONDS);
		}
	}

	@Test
	public void urlPingerSendsOneGet() throws Exception {
		final CountDownLatch got = new CountDownLatch(1);
		// A one-slot array lets the handler lambda pass the request line back to the test thread,
		// and the latch makes the test wait until it is written.
		final String[] request = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		server.createContext("/", exchange -> {
			request[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			// Status 204 with length -1 sends no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			got.countDown();
		});
		server.start();
		try {
			UrlPinger pinger = new UrlPinger();
			pinger.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/track?id=7");
			pinger.execute();
			assertTrue(got.await(10, TimeUnit.SECONDS));
			// The method must be GET and the query string must reach the server unchanged.
			assertEquals("GET /track?id=7", request[0]);
		} finally {
			server.stop(0);
		}
	}
}
