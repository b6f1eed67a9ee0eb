/*
 * Robolectric tests of the app's start-up and search. They check that the config file's folders
 * are read and created, and that search rows are numbered across sites and across pages fetched
 * with More. They also check that a new SearchService page resets the finished flag and that a
 * stop is kept, and that a site whose page yields no match leaves that page in an .err file.
 */
package com.dallalia.getvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderTest {
	@Test
	public void startReadsTheFoldersFromConfigAndMakesThem() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "GetVideo").mkdirs();
		FileWriter config = new FileWriter(new File(root, "GetVideo/config.dat"));
		// The two CRLF-separated lines are expected back as videoFolder then musicFolder, each
		// relative to the storage root and created there by the launch.
		config.write("Movies/Mine/\r\nSongs/");
		config.close();

		Sites.launch();

		assertEquals(root.getAbsolutePath() + "/", VideoDownloader.basePath);
		assertEquals("Movies/Mine/", VideoDownloader.videoFolder);
		assertEquals("Songs/", VideoDownloader.musicFolder);
		assertTrue(new File(root, "Movies/Mine").isDirectory());
		assertTrue(new File(root, "Songs").isDirectory());
	}

	@Test
	public void searchListsEachSiteAndMoreAppendsTheNextPage() throws Exception {
		// Rows are numbered across the whole list, so the page that More fetches goes on from 9
		// rather than starting again at 1.
		VideoDownloader activity = Sites.search("guitar", 8);
		assertEquals("1. Guitar lesson for beginners\nLena Park - 3:25", Sites.row(activity, 0));
		assertEquals("2. Blues guitar solo\nSam Rivera - 4:10", Sites.row(activity, 1));
		assertEquals("3. Guitar tuning in five minutes\nTom Weller - 5:02", Sites.row(activity, 2));
		assertEquals("5. Classical guitar recital\nIda Novak - 12:30", Sites.row(activity, 4));
		assertEquals("7. Flamenco guitar night\nLuis Ortega - 4:44", Sites.row(activity, 6));

		activity.findViewById(R.id.more).performClick();
		Sites.waitForRows(activity, 12);
		assertEquals("9. Acoustic guitar cover\nMia Chen - 2:58", Sites.row(activity, 8));
		assertEquals("10. Guitar and drums jam\nJoe Banks - 1:59", Sites.row(activity, 9));
		assertEquals("11. Drums and guitar practice\nEva Lind - 3:40", Sites.row(activity, 10));
		assertEquals("12. Street drums and guitar\nBen Cole - 2:20", Sites.row(activity, 11));
	}

	@Test
	public void aNewSearchShowsItsOwnStateAtOnceAndKeepsAStop() throws Exception {
		Sites.start();
		final SearchService service = new SearchService();
		service.useMetacafe = true;
		service.query = "guitar";
		service.search(1);
		Sites.waitFor("the first page", () -> service.finished);
		assertEquals(2, service.getResults().size());

		service.search(2);
		// The second search must clear finished before its work runs, and the stop set next must
		// survive until the search ends, not be reset by it.
		assertFalse(service.finished);
		service.stopped = true;
		Sites.waitFor("the stopped search", () -> service.finished);
		assertTrue(service.stopped);
	}

	@Test
	public void aSiteWithoutMatchesLeavesItsPageInAnErrFile() throws Exception {
		VideoDownloader activity = Sites.search("drums", 3);
		assertEquals("1. Guitar and drums jam\nJoe Banks - 1:59", Sites.row(activity, 0));
		assertEquals("2. Drums and guitar practice\nEva Lind - 3:40", Sites.row(activity, 1));
		assertEquals("3. Street drums and guitar\nBen Cole - 2:20", Sites.row(activity, 2));

		// The rows can appear before the file is written, so the test waits for the file. Its text
		// begins with the requested URL and a blank line.
		File err = new File(VideoDownloader.basePath + VideoDownloader.configDir + "youtube.err");
		Sites.waitFor("youtube.err", () -> err.exists());
		String text = new String(Files.readAllBytes(err.toPath()), "UTF-8");
		assertTrue(text, text.startsWith("http://www.youtube.com/results?search_query=drums&page=1\r\n\r\n"));
	}
}
