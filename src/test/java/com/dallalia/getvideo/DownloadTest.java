/*
 * End-to-end download tests. Canned search rows are tapped using the offerActions item indexes,
 * and a local socket server built here serves a site whose transfer breaks, ignores Range or
 * trickles. Each test waits on a row's status or a task's state, then checks the saved bytes
 * against the media files, the MediaStore insert, and what is left in the folders. The server
 * socket is closed after each test, which also ends its accept loop.
 */
package com.dallalia.getvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The media folder under the sites.dir system property.
	 */
	static final String MEDIA = System.getProperty("sites.dir") + "/media/";
	private ServerSocket server;

	@After
	public void stopServer() throws IOException {
		// Null when the test never called startServer.
		if (server != null)
			server.close();
	}

	static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	/**
	 * Returns the values of the last insert made to uri on the app's content resolver, or null
	 * when there was none.
	 */
	private static ContentValues lastInsert(Uri uri) {
		ContentValues found = null;
		for (ShadowContentResolver.InsertStatement insert
				: shadowOf(VideoDownloader.appContext.getContentResolver()).getInsertStatements()) {
			if (insert.getUri().equals(uri))
				found = insert.getContentValues();
		}
		return found;
	}

	private static String music(String name) {
		return VideoDownloader.basePath + VideoDownloader.musicFolder + name;
	}

	@Test
	public void downloadVideoSavesTheMediaUnderThePageTitleAndPlaysIt() throws Exception {
		// Row 0 comes from the canned search; action 1 is the video download in offerActions.
		VideoDownloader activity = Sites.search("guitar", 8);
		Sites.tap(activity, 0, 1);
		Sites.waitForStatus(activity, 0, " Video Complete");

		// The file is named after the page title plus .mp4 and must match clip18.mp4 byte for
		// byte.
		String path = VideoDownloader.basePath + VideoDownloader.videoFolder + "Guitar lesson for beginners.mp4";
		assertArrayEquals(bytes(MEDIA + "clip18.mp4"), bytes(path));
		ContentValues insert = lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		assertEquals(path, insert.getAsString(MediaStore.Video.Media.DATA));
		assertEquals("Guitar lesson for beginners", insert.getAsString(MediaStore.Video.Media.TITLE));

		// Action 4 opens playerstatic with an empty urltoview extra, so it plays the saved file's
		// path.
		Sites.tap(activity, 0, 4);
		Intent play = shadowOf(activity).getNextStartedActivity();
		playerstatic player = Robolectric.buildActivity(playerstatic.class, play).setup().get();
		assertEquals(path, shadowOf((VideoView) player.findViewById(R.id.surface_view)).getVideoURIString());
	}

	@Test
	public void downloadMp3ExtractsTheFlvAudioOfYoutubeAndMetacafe() throws Exception {
		VideoDownloader activity = Sites.search("guitar", 8);
		// Action 2 is MP3; rows 0 and 6 are expected to be FLV sources whose audio is copied out.
		Sites.tap(activity, 0, 2);
		Sites.waitForStatus(activity, 0, "  mp3 Complete");
		Sites.tap(activity, 6, 2);
		Sites.waitForStatus(activity, 6, "  mp3 Complete");

		for (String title : new String[] { "Guitar lesson for beginners", "Flamenco guitar night" }) {
			assertTrue(ExtractorTest.isMp3(bytes(music(title + ".mp3"))));
			// The downloaded .flv is removed once the mp3 has been written.
			assertFalse(new File(music(title + ".flv")).exists());
		}
		ContentValues insert = lastInsert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		// Only the last audio insert is checked, which here is row 6's song.
		assertEquals("audio/mp3", insert.getAsString(MediaStore.Audio.Media.MIME_TYPE));
	}

	@Test
	public void downloadAacExtractsTheMp4AudioOfYoutubeAndDailymotion() throws Exception {
		VideoDownloader activity = Sites.search("guitar", 8);
		Sites.tap(activity, 0, 3);
		Sites.waitForStatus(activity, 0, "  aac Complete");
		Sites.tap(activity, 2, 3);
		Sites.waitForStatus(activity, 2, "  aac Complete");

		for (String title : new String[] { "Guitar lesson for beginners", "Guitar tuning in five minutes" }) {
			assertEquals(88, ExtractorTest.adtsFrames(bytes(music(title + ".aac"))));
			assertFalse(new File(music(title + ".mp4")).exists());
		}
	}

	@Test
	public void anMp3FromAContainerThatIsNotFlvFails() throws Exception {
		VideoDownloader activity = Sites.search("guitar", 8);
		// Row 4 links a container that is not FLV, so the MP3 extraction fails with its own
		// status.
		Sites.tap(activity, 4, 2);
		Sites.waitForStatus(activity, 4, "  mp3 Failed (Unknown format)");
	}

	@Test
	public void aPageWithoutAVideoLinkIsUnrecognized() throws Exception {
		Sites.start();
		Sites.launch();
		// The task is built straight from a page URL whose page offers no video link.
		final DownloadTask task = new DownloadTask();
		task.setPageUrl("http://www.dailymotion.com/video/none");
		task.startVideoDownload(VideoDownloader.basePath + VideoDownloader.videoFolder);
		waitForState(task, DownloadTask.STATE_FAILED);
		assertEquals(" Unrecognized website", task.statusText);

		final DownloadTask audio = new DownloadTask();
		audio.setPageUrl("http://www.dailymotion.com/video/none");
		audio.format = 1;
		audio.startAudioDownload(VideoDownloader.basePath + VideoDownloader.musicFolder, "MP3");
		waitForState(audio, DownloadTask.STATE_FAILED);
		assertEquals(" Unrecognized website", audio.statusText);
	}

	@Test
	public void cancelStopsTheTransferAndDeletesThePartialFile() throws Exception {
		Sites.launch();
		final DownloadTask task = new DownloadTask();
		// ?slow links to /slow, which takes about 3 s to send 100 KB, leaving time to cancel in
		// the middle of the transfer.
		task.setPageUrl(startServer() + "/page?slow");
		task.startVideoDownload(VideoDownloader.basePath + VideoDownloader.videoFolder);
		// Waits for a progress status ending in "MB)", so the transfer has started before cancel
		// is called.
		Sites.waitFor("progress", () -> task.statusText.endsWith("MB)"));
		task.cancel();
		waitForState(task, DownloadTask.STATE_CANCELLED);
		assertEquals("Cancelled", task.statusText);
		assertFalse(new File(task.filePath).exists());
	}

	@Test
	public void resumeFinishesAVideoCutShortFromARangeOrTheWholeBody() throws Exception {
		Sites.launch();
		String base = startServer();
		// the second server ignores Range and sends the whole body again
		for (String page : new String[] { "/page", "/page?whole" }) {
			final DownloadTask task = new DownloadTask();
			task.setPageUrl(base + page);
			task.startVideoDownload(VideoDownloader.basePath + VideoDownloader.videoFolder);
			// The first GET declares the full length but sends only half, so the task stops as
			// incomplete with exactly half the bytes on disk.
			waitForState(task, DownloadTask.STATE_FAILED);
			assertEquals(" Uncomplete (Check connection)", task.statusText);
			byte[] media = bytes(MEDIA + "clip5.flv");
			assertEquals(media.length / 2, new File(task.filePath).length());

			// Resume asks for the rest with a Range request. /media answers 206 from that offset,
			// and /media?whole answers 200 with the whole body; both must end in the clip's exact
			// bytes.
			task.resumeDownload();
			waitForState(task, DownloadTask.STATE_COMPLETE);
			assertEquals("Video Complete", task.statusText);
			// The name comes from the page's title element, "Cut clip", with .mp4 added.
			assertEquals(VideoDownloader.basePath + VideoDownloader.videoFolder + "Cut clip.mp4", task.filePath);
			assertArrayEquals(media, bytes(task.filePath));
			// The file is deleted so the second pass can expect the same file name.
			new File(task.filePath).delete();
		}
	}

	@Test
	public void resumeAndConvertFinishesAnAudioTaskCutShort() throws Exception {
		Sites.launch();
		final DownloadTask task = new DownloadTask();
		task.setPageUrl(startServer() + "/page");
		// The music files are named "Cut song" after this title.
		task.setTitle("Cut song");
		task.format = 3;
		task.startAudioDownload(VideoDownloader.basePath + VideoDownloader.musicFolder, "MP3");
		waitForState(task, DownloadTask.STATE_FAILED);
		assertEquals("Uncomplete (Check connection)", task.statusText);
		assertTrue(new File(music("Cut song.flv")).exists());

		// Resumes the transfer, then extracts the MP3 and removes the .flv.
		task.resumeAndConvert();
		waitForState(task, DownloadTask.STATE_COMPLETE);
		assertEquals("mp3 Complete", task.statusText);
		assertTrue(ExtractorTest.isMp3(bytes(music("Cut song.mp3"))));
		assertFalse(new File(music("Cut song.flv")).exists());
	}

	private static void waitForState(final DownloadTask task, final int state) throws Exception {
		Sites.waitFor("state " + state, () -> task.state == state);
	}

	/**
	 * A site of the test's own, answering one request a connection: /page links to /media, whose
	 * first GET sends half of its length and closes, and whose Range GET sends the rest;
	 * /page?whole links to /media?whole, which answers a Range GET with the whole body;
	 * /page?slow links to /slow, which trickles 100 KB.
	 */
	private String startServer() throws IOException {
		// Read once; every /media answer is cut from this array.
		final byte[] media = bytes(MEDIA + "clip5.flv");
		// Port 0 picks a free port; the loop below serves one connection at a time.
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		final String base = "http://127.0.0.1:" + server.getLocalPort();
		new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
						// The request line reads "METHOD path HTTP/x", so the second token is the
						// path with its query, for example "/page?slow".
						String path = in.readLine().split(" ")[1];
						int from = -1;
						// Headers end at the first empty line, and only Range is used.
						for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
							// The offset is made of every digit in the header: "Range:
							// bytes=5000-" gives 5000.
							if (line.toLowerCase().startsWith("range: bytes="))
								from = Integer.parseInt(line.replaceAll("\\D", ""));
						}
						OutputStream out = socket.getOutputStream();
						if (path.startsWith("/page")) {
							// The page's og:video link points to the media path that matches the
							// page's query.
							String link = base + (path.endsWith("?slow") ? "/slow" : path.endsWith("?whole") ? "/media?whole" : "/media");
							byte[] page = ("<html><head><title>Cut clip</title><meta property=\"og:video\" content=\""
									+ link + "\"></head></html>").getBytes("UTF-8");
							out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes("UTF-8"));
							out.write(page);
						} else if (path.equals("/slow")) {
							// 100 writes of 1 KB, 30 ms apart: 102,400 bytes in about 3 s, which
							// matches Content-Length.
							out.write("HTTP/1.0 200 OK\r\nContent-Length: 102400\r\n\r\n".getBytes("UTF-8"));
							for (int i = 0; i < 100; i++) {
								out.write(new byte[1024]);
								out.flush();
								Thread.sleep(30);
							}
						} else if (from < 0 || path.endsWith("?whole")) {
							out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + media.length + "\r\n\r\n").getBytes("UTF-8"));
							// Without Range, only half the body is written under the full length,
							// so the client sees the connection close early; a 10,000-byte clip,
							// for example, would send 5,000 bytes.
							out.write(media, 0, from < 0 ? media.length / 2 : media.length);
						} else {
							// A Range GET of /media gets 206 with the bytes from the offset
							// onward: 5,000 bytes of a 10,000-byte clip for bytes=5000-.
							out.write(("HTTP/1.0 206 Partial Content\r\nContent-Length: " + (media.length - from)
									+ "\r\n\r\n").getBytes("UTF-8"));
							out.write(media, from, media.length - from);
						}
					} catch (Exception e) {
						// the socket was closed, or the client went away
					}
				}
			}
		}).start();
		return base;
	}
}
