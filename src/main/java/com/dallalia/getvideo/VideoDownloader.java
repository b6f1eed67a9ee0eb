/*
 * Sets the storage paths as static fields that other screens and tasks read, runs searches through
 * a SearchService and lists its results. onCreate resolves basePath, makes the app folder, reads
 * config.dat, then makes the video and music folders, in that order. A 500 ms poll rebuilds the
 * rows from the service's results while the activity is resumed. Tapping a row opens a dialog, and
 * the chosen item's index picks what happens to that DownloadTask.
 */
package com.dallalia.getvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dallalia.videodownloader.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Starting activity: sets the folders the other screens read, searches the four sites and lists
 * the results, each of which can be shown, downloaded, played, resumed or cancelled.
 */
public class VideoDownloader extends Activity
{
	/**
	 * Set in onCreate, so it stays null until this activity has been created once; tests read its
	 * content resolver.
	 */
	public static Context appContext;
	/** The storage root, ending in "/". */
	public static String basePath = "/sdcard/";
	/** The app's folder under basePath (config.dat, the .err files). */
	public static String configDir = "GetVideo/";
	/**
	 * Both folders are relative to basePath, and the defaults end in "/"; readConfig may replace
	 * them with the lines of config.dat.
	 */
	public static String videoFolder = "GetVideo/Videos/";
	public static String musicFolder = "GetVideo/Music/";

	/**
	 * Null until the first search; refresh and the "more" button both check for that.
	 */
	private SearchService service;
	private int page = 1;
	private ArrayAdapter<String> rows;
	/**
	 * Created with the activity on the UI thread, so poll runs there.
	 */
	private final Handler handler = new Handler();

	/** Refreshes the rows every 500 ms while the activity is shown, as searches and downloads run. */
	private final Runnable poll = new Runnable()
	{
		public void run()
		{
			refresh();
			handler.postDelayed(this, 500);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The config folder must exist before readConfig runs, and the video and music folders are
		// made only after it, so the configured folders are created rather than the defaults.
		appContext = getApplicationContext();
		basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		utils.ensureDirectory(basePath + configDir);
		readConfig();
		utils.ensureDirectory(basePath + videoFolder);
		utils.ensureDirectory(basePath + musicFolder);

		rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.results);
		list.setAdapter(rows);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A row's position matches its result index because refresh adds one row per
				// result, in list order.
				offerActions(service.getResults().get(position));
			}
		});

		((Button) findViewById(R.id.search)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each press makes a new service, so rows from an earlier query are not kept, and
				// the page count restarts at 1.
				service = new SearchService();
				service.useYoutube = true;
				service.useDailymotion = true;
				service.useGoogle = true;
				service.useMetacafe = true;
				service.query = ((EditText) findViewById(R.id.query)).getText().toString();
				page = 1;
				service.search(page);
				refresh();
			}
		});

		((Button) findViewById(R.id.more)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (service != null)
				{
					// There is no refresh here; the poll shows the new page's rows within about
					// 500 ms.
					page++;
					service.search(page);
				}
			}
		});

		((Button) findViewById(R.id.folders)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(VideoDownloader.this, folders.class));
			}
		});
	}

	/** Reads the video folder, then the music folder, from config.dat when it is there. */
	private void readConfig()
	{
		File config = new File(basePath + configDir + "config.dat");
		if (!config.exists())
			return;
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(config));
			String video = reader.readLine();
			String music = reader.readLine();
			reader.close();
			// Both lines are needed; a file with only one line leaves both defaults in place.
			if (video != null && music != null)
			{
				videoFolder = video;
				musicFolder = music;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Posting at once shows the current rows immediately; onPause removes the callback so no
		// refresh runs while the activity is hidden.
		handler.post(poll);
	}

	@Override
	protected void onPause()
	{
		handler.removeCallbacks(poll);
		super.onPause();
	}

	private void refresh()
	{
		if (service == null)
			return;
		// the list is told of the new rows once, not once a row
		rows.setNotifyOnChange(false);
		rows.clear();
		// Loops over a copy of the results. For example, an idle third result shows "3. title", a
		// newline, then "author - 5:02"; a task in any other state gets two spaces and its
		// statusText after the duration.
		ArrayList<DownloadTask> results = new ArrayList<DownloadTask>(service.getResults());
		for (int i = 0; i < results.size(); i++)
		{
			DownloadTask task = results.get(i);
			String status = task.state == DownloadTask.STATE_IDLE ? "" : "  " + task.statusText;
			rows.add((i + 1) + ". " + task.getTitle() + "\n" + task.getAuthor() + " - "
					+ task.getDuration() + status);
		}
		rows.notifyDataSetChanged();
	}

	private void offerActions(final DownloadTask task)
	{
		new AlertDialog.Builder(this)
		.setTitle(task.getTitle())
		.setItems(R.array.rowActions, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the item's index in R.array.rowActions, so that array's order must
				// match these cases: 0 info, 1 video, 2 MP3, 3 AAC, 4 play, 5 resume, 6 cancel.
				switch (which)
				{
				case 0:
					Intent info = new Intent(VideoDownloader.this, infosvideos.class);
					info.putExtra("com.kastorsoft.videodownloader.VideoUint", task);
					startActivity(info);
					break;
				case 1:
					task.startVideoDownload(basePath + videoFolder);
					break;
				case 2:
					task.startAudioDownload(basePath + musicFolder, "MP3");
					break;
				case 3:
					task.startAudioDownload(basePath + musicFolder, "AAC");
					break;
				case 4:
					Intent play = new Intent(VideoDownloader.this, playerstatic.class);
					play.putExtra("com.kastorsoft.videodownloader.VideoUint", task);
					play.putExtra("urltoview", "");
					startActivity(play);
					break;
				case 5:
					// An audio task resumes through resumeAndConvert, so its audio is still
					// extracted after the transfer ends.
					if (task.audioMode)
						task.resumeAndConvert();
					else
						task.resumeDownload();
					break;
				case 6:
					task.cancel();
					break;
				}
			}
		})
		.show();
	}
}
