/*
 * Robolectric tests of the folders screen's Save button. A good pair of folders is normalized,
 * created, and written to config.dat. A video folder that can't be made is reported, and the
 * fields, the static paths and config.dat are left as they were.
 */
package com.dallalia.getvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
	private folders open() {
		Sites.launch();
		return Robolectric.buildActivity(folders.class).setup().get();
	}

	@Test
	public void saveWritesConfigAndTheFolders() throws Exception {
		folders screen = open();
		((EditText) screen.findViewById(R.id.editVideo)).setText("Clips");
		((EditText) screen.findViewById(R.id.editMusic)).setText("Tunes/");
		screen.findViewById(R.id.Save).performClick();

		assertTrue(screen.isFinishing());
		// "Clips" gains a trailing slash and "Tunes/" is kept. config.dat gets the two folders on
		// lines split by CRLF, which readConfig reads back line by line.
		assertEquals("Clips/", VideoDownloader.videoFolder);
		assertEquals("Tunes/", VideoDownloader.musicFolder);
		assertTrue(new File(VideoDownloader.basePath + "Clips").isDirectory());
		File config = new File(VideoDownloader.basePath + VideoDownloader.configDir + "config.dat");
		assertEquals("Clips/\r\nTunes/", new String(Files.readAllBytes(config.toPath()), "UTF-8"));
	}

	@Test
	public void aVideoFolderThatCantBeMadeIsShownAndNothingIsWritten() throws Exception {
		folders screen = open();
		String savedVideo = VideoDownloader.videoFolder;
		String savedMusic = VideoDownloader.musicFolder;
		// A plain file named plain means plain/sub can't be created as a folder.
		new File(VideoDownloader.basePath + "plain").createNewFile();
		((EditText) screen.findViewById(R.id.editVideo)).setText("plain/sub");
		((EditText) screen.findViewById(R.id.editMusic)).setText("Other/");
		screen.findViewById(R.id.Save).performClick();

		assertFalse(screen.isFinishing());
		assertEquals("Can't Find or Create: " + VideoDownloader.basePath + "plain/sub/",
				((TextView) screen.findViewById(R.id.Texterror)).getText().toString());
		// The fields are reset to the folders that were in use before the press.
		assertEquals(savedVideo, ((EditText) screen.findViewById(R.id.editVideo)).getText().toString());
		assertEquals(savedMusic, ((EditText) screen.findViewById(R.id.editMusic)).getText().toString());
		assertEquals(savedVideo, VideoDownloader.videoFolder);
		assertFalse(new File(VideoDownloader.basePath + VideoDownloader.configDir + "config.dat").exists());
	}
}
