/*
 * Plays a video full screen on a black background in a VideoView with the standard
 * MediaController. The source is the "urltoview" extra when it is non-empty, and otherwise the
 * filePath of the DownloadTask passed in the intent.
 */
package com.dallalia.getvideo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class playerstatic extends Activity {
	private DownloadTask videoUnit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        
		setContentView(R.layout.playerstaticxml);
		
		VideoView videoView = (VideoView)findViewById(R.id.surface_view);
		videoView.setMediaController(new MediaController(this));
		
		String video = "";
		
		// An exception while reading the extras is ignored and leaves video empty, which sends
		// playback to the file path.
		try {
			videoUnit = (DownloadTask)getIntent().getSerializableExtra("com.kastorsoft.videodownloader.VideoUint");
			video = getIntent().getStringExtra("urltoview");
		}catch(Exception e){
		}
		
		// A missing or empty "urltoview" extra falls back to the file path.
		if(video == null || video.length() == 0) 
			videoView.setVideoURI(Uri.parse(videoUnit.filePath));
		else
			videoView.setVideoURI(Uri.parse(video));
			
		// Focus goes to the view so the media controller can react to key input.
		videoView.requestFocus();
		videoView.start();
	}
}
