/*
 * Lets the user edit the video and music folder paths, which are relative to
 * VideoDownloader.basePath. onCreate shows the current values from VideoDownloader's static
 * fields. Cancel closes the screen with no change. Save makes each path end in a slash, checks
 * that its directory exists or can be created, writes both paths to config.dat, and only then
 * updates the static fields and closes.
 */
package com.dallalia.getvideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dallalia.videodownloader.utils;

import java.io.FileWriter;
import java.io.IOException;

public class folders extends Activity
{
	String videoFolder="";
	String musicFolder="";
	/**
	 * The values from when the screen opened; both fields are set back to them when a directory
	 * check fails.
	 */
	String savedVideoFolder="";
	String savedMusicFolder="";
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folders);
		
		videoFolder = VideoDownloader.videoFolder;
		musicFolder = VideoDownloader.musicFolder;			
		savedVideoFolder = videoFolder;
		savedMusicFolder = musicFolder;	
		
		
		((EditText)findViewById(R.id.editVideo)).setText(videoFolder);		
		((EditText)findViewById(R.id.editMusic)).setText(musicFolder);

		Button myButton = (Button) findViewById(R.id.Cancel);

		View.OnClickListener cListener = new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				folders.this.finish();				
			}
		};
		myButton.setOnClickListener(cListener);

		
		myButton = (Button) findViewById(R.id.Save);

		cListener = new View.OnClickListener()
		{
			public final void onClick(View v)
			{
				EditText ed = (EditText) findViewById(R.id.editVideo);
				String dirVideo = ed.getText().toString(); 
				
				// An empty entry gives an empty last character, so it becomes a lone slash,
				// meaning the base path itself; Movies becomes Movies/.
				String lastChar = dirVideo.isEmpty() ? "" : dirVideo.substring(dirVideo.length()-1, dirVideo.length());
				
				if (lastChar.compareTo("/") != 0)
				{
					dirVideo += "/";
					ed.setText(dirVideo);
				}
				
				
				int dirCode = utils.ensureDirectory(VideoDownloader.basePath + dirVideo);					
				// A negative code means the directory could not be found or created; both fields
				// are restored and nothing is saved.
				if (dirCode < 0)
				{
					TextView textErr = (TextView) findViewById(R.id.Texterror);						
					textErr.setText("Can't Find or Create: " + VideoDownloader.basePath + dirVideo);					
					((EditText)findViewById(R.id.editVideo)).setText(savedVideoFolder);										
					((EditText)findViewById(R.id.editMusic)).setText(savedMusicFolder);																
					return;		
				}
								
				
				
				
				
				ed = (EditText) findViewById(R.id.editMusic);
				String dirMusic = ed.getText().toString(); 
				
				lastChar = dirMusic.isEmpty() ? "" : dirMusic.substring(dirMusic.length()-1, dirMusic.length());
				
				if (lastChar.compareTo("/") != 0)
				{
					dirMusic += "/";
					ed.setText(dirMusic);
				}
				
				
				dirCode = utils.ensureDirectory(VideoDownloader.basePath + dirMusic);					
				if (dirCode < 0)
				{
					TextView textErr = (TextView) findViewById(R.id.Texterror);						
					textErr.setText("Can't Find or Create: " + VideoDownloader.basePath + dirMusic);					
					((EditText)findViewById(R.id.editVideo)).setText(savedVideoFolder);
					((EditText)findViewById(R.id.editMusic)).setText(savedMusicFolder);					
					return;		
				}			
				
				
				
	
				// config.dat holds the video folder on the first line, ended by CRLF, and the
				// music folder on the second line.
				try (FileWriter fileWriter = new FileWriter( VideoDownloader.basePath + VideoDownloader.configDir + "config.dat"))
				{
					fileWriter.write(dirVideo + "\r\n");
					
					fileWriter.write(dirMusic);
					
				} catch (IOException e) 
				{
					e.printStackTrace();
					// nothing is saved, so the folders stay as they were and the screen stays open
					((TextView) findViewById(R.id.Texterror)).setText("Can't Save: " + VideoDownloader.basePath + VideoDownloader.configDir + "config.dat");
					return;
				}	
				
				// The static fields change only after the file was written, so the folders in
				// memory match what config.dat holds.
				VideoDownloader.musicFolder = dirMusic;		
				VideoDownloader.videoFolder = dirVideo;		
				
				folders.this.finish();						
			}
		};

		myButton.setOnClickListener(cListener);		
		
	}
	
	
}
