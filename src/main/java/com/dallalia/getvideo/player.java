/*
 * Shows a video full screen on a SurfaceView, with a spinner dialog showing progress while the
 * media is fetched. onCreate shows the dialog and posts to a Handler that re-posts itself every
 * 100 ms: it resolves the link through the DownloadTask once, then either passes the media URL
 * straight on or starts a background thread that writes the stream into a temp file. Once a path
 * is known and surfaceCreated has flagged the surface, the handler builds and prepares a
 * MediaPlayer and stops re-posting. The download thread shares downloadPercent and stopRequested
 * with the UI thread, and finish and onDestroy set stopRequested to end its read loop.
 */
package com.dallalia.getvideo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.Toast;

import com.dallalia.videodownloader.utils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The MediaPlayer listener interfaces let the player built in the handler report buffering,
 * completion and preparation here, and SurfaceHolder.Callback lets surfaceCreated end the wait for
 * a drawing surface.
 */
public class player extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl {
	private final String logTag = "player";

	MediaPlayer mediaPlayer;	
	/**
	 * Assigned only in onCreateDialog and then used by the handler and the player callbacks, so
	 * showDialog(4) must run before any of them.
	 */
	static ProgressDialog progressDialog;
	DownloadTask videoUnit;
	
	private boolean initialized = false;
    private int     videoWidth;
    private int     videoHeight;
    
	private SurfaceView surfaceView;
	SurfaceHolder     surfaceHolder;
	
	Handler handler;
	String videoPath = "";
	boolean surfaceReady = false;
	boolean downloadStarted = false;
	
	/**
	 * 0 before the first handler tick and 1 after it; it becomes 2 once the link is resolved.
	 */
	int  state = 0;
	int bufferPercent = 0;
	/**
	 * Written by the download thread and read by the handler on the UI thread; volatile makes each
	 * write visible across threads, and stopRequested works the same way in the other direction.
	 */
	volatile int  downloadPercent = 0;
	volatile boolean stopRequested = false;
	
/**
 * Only id 4 builds a dialog, an indeterminate spinner; any other id returns null.
 */
protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
    case 4:
        progressDialog = new ProgressDialog(this);
        
        progressDialog.setIcon(R.drawable.info);
        progressDialog.setTitle(getString(R.string.fetchingVideo));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("");
        dialog = progressDialog;
        break;
    }
    return dialog;
}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	surfaceReady = false;
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The handler later calls resolveVideoLink on this, so the extra must be present.
        videoUnit = (DownloadTask)getIntent().getSerializableExtra("com.kastorsoft.videodownloader.VideoUint");
        
        setContentView(R.layout.player);
        
        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // This surface type is needed for MediaPlayer output on older platform versions; later
        // versions set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
		state = 0;
        handler = new Handler() {
		      @Override
		      public final void handleMessage(Message msg) {
		            super.handleMessage(msg);
		            // The first tick only sets the retrieving-link text and re-posts, so the
		            // dialog shows that text before the link is resolved on a later tick.
		            if(state == 0) {
			            progressDialog.setTitle(getString(R.string.fetchingVideo));
			            progressDialog.setMessage(getString(R.string.retrieveLink));
			            state = 1;
			            handler.sendEmptyMessageDelayed(0, 100);            	
		            } else {
		            if(state == 1) {
		            	progressDialog.setTitle(getString(R.string.BufferingVideo));
		            	progressDialog.setMessage(getString(R.string.Buffering) + " " + bufferPercent + "%");
		            } else {
		            	progressDialog.setTitle(getString(R.string.BufferingVideo));
		            	progressDialog.setMessage(getString(R.string.Buffering) + " " + bufferPercent + "%");            	
		            }
		            // A non-empty path means playback can start, but only once the surface exists;
		            // until then the handler polls again after 100 ms.
		            if(videoPath.length() > 0) {
			            if(surfaceReady) {
			            	if(videoPath == "") {
			                    Toast.makeText(player.this, "Can't play this file!", Toast.LENGTH_LONG).show();
			            	}
			            	// A failure in setup or prepare is told to the user and closes the
			            	// dialog.
			            	try {
				            	// No re-post follows this branch, so the polling loop ends once a
				            	// player has been built.
				            	mediaPlayer = new MediaPlayer();
				            	mediaPlayer.setDataSource(videoPath);
				                mediaPlayer.setDisplay(surfaceHolder);			              
				                mediaPlayer.setScreenOnWhilePlaying(true);
				
				                mediaPlayer.prepare();
			            	} catch(Exception e) {
			                    Toast.makeText(player.this, "Can't play this file!", Toast.LENGTH_LONG).show();
			                    progressDialog.dismiss();
			            	}
			                mediaPlayer.setOnBufferingUpdateListener(player.this);
			                mediaPlayer.setOnCompletionListener(player.this);
			                mediaPlayer.setOnPreparedListener(player.this);
			                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);			                
			            } else {
				            handler.sendEmptyMessageDelayed(0, 100);			            	
			            }
		            } else if(!downloadStarted) {
		            	// The flag makes link resolution and the download start run once;
		            	// resolveVideoLink runs here on the UI thread.
		            	downloadStarted = true;
		            	stopRequested = false;
		            	videoUnit.resolveVideoLink();
		            	// Formats other than 0 and 3 are written to the temp file first; 0 and 3
		            	// hand the media URL to the player as is.
		            	if(videoUnit.format != 0 && videoUnit.format != 3)
		            		downloadVideo(videoUnit.mediaUrl);
		            	else
		            		videoPath = videoUnit.mediaUrl;
		            	state = 2;
			            handler.sendEmptyMessageDelayed(0, 100);            	
		            } else {
		            	if(videoUnit.format != 0 && videoUnit.format != 3) {
		            		// Playback of the partial file starts once 10% has arrived, while the
		            		// thread keeps writing: for example, 200,000 of 2,000,000 bytes gives
		            		// 10.
		            		if(downloadPercent >= 10)
		            			videoPath = "/sdcard/GetVideo/temp.mp4";
		            		// If the dialog is no longer showing, the download is told to stop and
		            		// whatever has been written so far is played.
		            		if(progressDialog.isShowing())
		            			progressDialog.setMessage(getString(R.string.Buffering) + " " + downloadPercent + "%");
		            		else {
		            			stopRequested = true;
		            			videoPath = "/sdcard/GetVideo/temp.mp4";    		
		            		}
		            	}
			            handler.sendEmptyMessageDelayed(0, 100);            	
		            }
		            }
		      }
        };
		// showDialog goes through onCreateDialog, which assigns progressDialog, so the next line
		// can use it.
		showDialog(4);
		progressDialog.setProgress(0);
		handler.sendEmptyMessage(0);
    }

    /**
     * Errors from the delete are swallowed, and being static it can be called without an activity
     * instance.
     */
    public static void deleteTempVideo() {
    	try{
    		utils.deleteIfExists("/sdcard/GetVideo/temp.mp4");
    	}catch(Exception e) {
    	}
    }
    
    /**
     * Returns at once; the copy runs on a new thread, and only downloadPercent and the temp file
     * show its progress.
     */
    public final void downloadVideo(final String url) {

        Thread thread = new Thread(new Runnable(){
        	
        	public void run() {
        		downloadPercent = 0;
		      	  boolean isURL = URLUtil.isNetworkUrl(url);
		      	  // A non-network URL ends the thread with nothing written and downloadPercent
		      	  // left at 0.
		      	  if (!isURL) {
		      	    return;
		      	  }
		      	
		      	  try {
		      	    URL url1 = new URL(url);
		      	    URLConnection urlConnection = url1.openConnection();
		      	    urlConnection.connect();
		      	
		      	    InputStream inputStream = null;
		      	    BufferedOutputStream bufferedOutputStream = null;
		      	    try {
		      	      inputStream = urlConnection.getInputStream();
		      	
		      	      if (inputStream == null) {
		      	        throw new RuntimeException("stream is null");
		      	      }
		      	
		      	      // An unknown length (-1) becomes 1 so the division below never divides by
		      	      // zero; the first 128-byte read then gives 12800, which is already past the
		      	      // 10% threshold.
		      	      int size = urlConnection.getContentLength();
		      	      if(size <= 0)
		      	    	  size = 1;
		      	
			      	  // Any earlier temp file is removed before a new one is written.
			      	  deleteTempVideo();
			      	  // Clears any earlier stop, so only a stop set after this point ends the
			      	  // loop.
			      	  stopRequested = false;
			      	  bufferedOutputStream = new BufferedOutputStream(new FileOutputStream("/sdcard/GetVideo/temp.mp4"));
		      	
		      	      byte buf[] = new byte[128];
		      	      int total = 0;
		      	      // The loop ends on a stop request or at end of stream; read and write errors
		      	      // are swallowed, and downloadPercent keeps its last value.
		      	      do {
		      	    	  if(stopRequested)
		      	    		  break;
		      	        int numread = inputStream.read(buf);
		      	
		      	        if (numread <= 0) {
		      	          break;
		      	        }
		      	        bufferedOutputStream.write(buf, 0, numread);
		      	        
		      	        total += numread;
		      	        
		      	        // Example: 640 bytes of 3,200 gives round(0.2 × 100) = 20.
		      	        downloadPercent = Math.round((float) total / size * 100);
		      	        
		      	      } while (true);
		      	
		      	      try {
		      	        inputStream.close();
		      	        bufferedOutputStream.close();
		      	      } catch (IOException ex) {}
		      	    } catch (IOException e) {
		      	  	}
		      	  } catch (IOException e) {
		      	    return;
		      	  }
        	}
        });
        thread.start();
    }

    /**
     * Called by MediaPlayer while it buffers a stream; it keeps the figure the handler also shows.
     */
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        Log.d(logTag, "onBufferingUpdate percent:" + percent);
        bufferPercent = percent;
        progressDialog.setMessage(getString(R.string.Buffering) + " " + bufferPercent + "%");
    }


    /**
     * finish here also stops the player through the override below.
     */
    public void onCompletion(MediaPlayer arg0) {
    	finish();
        Log.d(logTag, "onCompletion called");
    }


    /**
     * Reads the size from the mediaPlayer field, not the parameter; a width or height of 0 leaves
     * the dialog open and playback unstarted.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d(logTag, "onPrepared called");
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        
        if (videoWidth == 0 || videoHeight == 0) {
        } else {
        	// The capped width is only stored and is not applied to the surface.
        	if (videoWidth > 480)
        		videoWidth = 480;
        	progressDialog.dismiss();
        	mediaPlayer.start();
        }
    }


    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        Log.d(logTag, "surfaceChanged called");

    }


    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d(logTag, "surfaceDestroyed called");
    }


    /**
     * The handler polls this flag before it builds the player.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(logTag, "surfaceCreated called");
        surfaceReady = true;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Ends the polling loop, so no player is made after this.
    	handler.removeCallbacksAndMessages(null);
    	try{
    		// Setting the flag ends the download thread's loop at its next check; release frees
    		// the player's native resources.
    		stopRequested = true;
    	    if (mediaPlayer != null) {
    	        mediaPlayer.release();
    	        mediaPlayer = null;
    	    }
	  	} catch(Exception e) {
	  	}
    }
    
    @Override
    public void finish() {
    	// Exceptions from stop, such as an IllegalStateException in a state that does not allow
    	// stopping, are ignored so super.finish always runs.
    	try{
			stopRequested = true;
			if (mediaPlayer != null)
				mediaPlayer.stop();
	  	} catch(Exception e) {
	  	}
    	super.finish();
    }

	/**
	 * These MediaPlayerControl answers are fixed and never consult mediaPlayer; pause, seekTo and
	 * start below do nothing.
	 */
	@Override
	public boolean canPause() {
		return false;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void seekTo(int arg0) {
		
	}

	@Override
	public void start() {
		
	}

}
