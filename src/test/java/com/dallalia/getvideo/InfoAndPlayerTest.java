/*
 * Robolectric tests of the info dialog, the streaming player and playerstatic, started from search
 * rows or from intents carrying a DownloadTask. Results that arrive later, such as the thumbnail,
 * the resolved link and the media player, are awaited with Sites.waitFor. The effects of dialog
 * buttons are awaited by idling the main looper. ShadowMediaPlayer needs a MediaInfo registered
 * for the resolved link before the player opens it.
 */
package com.dallalia.getvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dallalia.videodownloader.utils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfoAndPlayerTest {
	/** Opens Info on a row of the main list. */
	private static infosvideos info(VideoDownloader activity, int row) {
		// Action 0 in the row dialog starts infosvideos with the task as an extra.
		Sites.tap(activity, row, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(infosvideos.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(infosvideos.class, intent).setup().get();
	}

	/** Presses a button of the info dialog. */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever the click posted, such as finishing the screen or starting the next
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void infoShowsTheDetailsAndTheThumbnailAndCloses() throws Exception {
		VideoDownloader activity = Sites.search("guitar", 8);
		infosvideos screen = info(activity, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Guitar tuning in five minutes", shadowOf(dialog).getTitle().toString());
		assertEquals("Duration: 5:02", text(dialog, R.id.txtDuration));
		assertEquals("Views: 310", text(dialog, R.id.txtViews));
		assertEquals("Description: Tom Weller", text(dialog, R.id.txtDescription));
		assertEquals("Added: 2012-03-01", text(dialog, R.id.txtDate));

		final ImageView thumb = (ImageView) dialog.findViewById(R.id.previewThumbs);
		// The thumbnail is set later, so the test polls until a bitmap appears, then checks its
		// 32-pixel width.
		Sites.waitFor("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable);
		assertEquals(32, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		// The positive button closes the info screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void previewOpensThePlayerForYoutubeOnly() throws Exception {
		VideoDownloader activity = Sites.search("guitar", 8);
		infosvideos screen = info(activity, 0);
		// The negative button is Preview: it closes the screen and, for row 0's YouTube page,
		// starts player.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(player.class.getName(), preview.getComponent().getClassName());

		screen = info(activity, 6);
		// Row 6 is not a YouTube page, so only a toast appears and no activity is started.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Preview is only available for YouTube videos", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerStreamsTheResolvedYoutubeLink() throws Exception {
		Sites.search("guitar", 8);
		DownloadTask task = new DownloadTask();
		task.setPageUrl("http://www.youtube.com/watch?v=ytBlues0002");
		// The test resolves the same link the player will look up, so the MediaInfo is keyed to
		// that link.
		String link = utils.getVideoLinkFromPage(task.getPageUrl());
		ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(2000, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), stream);

		Intent intent = new Intent().putExtra("com.kastorsoft.videodownloader.VideoUint", task);
		final player screen = Robolectric.buildActivity(player.class, intent).setup().get();
		// videoPath is filled in once the link is found; no MediaPlayer exists until a surface
		// does.
		Sites.waitFor("the link", () -> screen.videoPath.length() > 0);
		assertEquals(link, screen.videoPath);
		assertNull(screen.mediaPlayer);

		SurfaceView surface = (SurfaceView) screen.findViewById(R.id.surface);
		// Calls surfaceCreated on every callback of the fake holder, as a real surface would.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(screen.surfaceHolder);
		Sites.waitFor("the player", () -> screen.mediaPlayer != null);
		MediaPlayer mediaPlayer = screen.mediaPlayer;
		assertSame(stream, shadowOf(mediaPlayer).getMediaInfo());
		// The progress dialog is a static field of player and stays up until the prepared callback
		// runs.
		assertTrue(player.progressDialog.isShowing());

		// The shadow is given a nonzero video size before the prepared callback; after that,
		// playback must start and the dialog must close.
		ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoWidth", 64);
		ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoHeight", 48);
		shadowOf(mediaPlayer).invokePreparedListener();
		assertFalse(player.progressDialog.isShowing());
		assertTrue(mediaPlayer.isPlaying());
	}

	@Test
	public void aPlayerClosedWhileItWaitsMakesNoMediaPlayer() throws Exception {
		Sites.start();
		DownloadTask task = new DownloadTask();
		task.setPageUrl("http://www.youtube.com/watch?v=ytBlues0002");
		Intent intent = new Intent().putExtra("com.kastorsoft.videodownloader.VideoUint", task);
		ActivityController<player> controller = Robolectric.buildActivity(player.class, intent).setup();
		final player screen = controller.get();
		Sites.waitFor("the link", () -> screen.videoPath.length() > 0);

		// The activity is destroyed first and surfaceCreated is delivered late; after a second of
		// main-looper time, no MediaPlayer may appear.
		controller.pause().stop().destroy();
		screen.surfaceCreated(screen.surfaceHolder);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNull(screen.mediaPlayer);
	}

	@Test
	public void playerstaticWithoutAUrlPlaysTheTasksFile() {
		DownloadTask task = new DownloadTask();
		// There is no urltoview extra here, so playerstatic plays the task's filePath.
		task.filePath = "/sdcard/GetVideo/Videos/clip.mp4";
		Intent intent = new Intent().putExtra("com.kastorsoft.videodownloader.VideoUint", task);
		playerstatic screen = Robolectric.buildActivity(playerstatic.class, intent).setup().get();
		assertEquals(task.filePath, shadowOf((VideoView) screen.findViewById(R.id.surface_view)).getVideoURIString());
	}
}
