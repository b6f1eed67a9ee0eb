/*
 * Shows an HTML page from the app's private files directory in a full-screen WebView and decides
 * where the page's links go. onCreate locks the screen to the orientation the activity started in.
 * Each onResume checks the requested file path, rebuilds the WebView with a JavaScript bridge that
 * can close the activity, and for overlays registers a short-lived dismiss receiver.
 * MyWebViewClient either lets the WebView follow a link itself behind a progress dialog, or hands
 * the link to another activity and finishes. onPause broadcasts a hide signal, and onDestroy
 * releases the receiver and the WebView.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

import com.startapp.android.publish.b.TrackingHelper;
import com.startapp.android.publish.c.PublishException;

/**
 * Activity that shows a locally stored app wall page in a WebView.
 */
public class AppWallActivity extends Activity {
	
	private WebView webView;
	/**
	 * Holds the dialog shown by shouldOverrideUrlLoading; while it is non-null no second dialog is
	 * created, and onPageFinished sets it back to null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Absolute path of getFilesDir(), set in onCreate; both the containment check and localUrl are
	 * built from it.
	 */
	private String filesPath;
	private String localUrl = null;
	boolean overlayActive = false;
	/**
	 * Read from the intent on every resume, defaulting to true; when false, every link the page
	 * follows is opened outside the WebView.
	 */
	private boolean smartRedirect = true;
	/**
	 * Set from the overlay extra in onCreate; decides in onResume whether the dismiss receiver and
	 * its 700 ms timer are set up.
	 */
	private boolean isOverlay = false;
	
	/**
	 * Registered only for overlays, and unregistered on the next resume, by the 700 ms timer or in
	 * onDestroy.
	 */
	DismissActivityBroadcastReceiver dismissReceiver = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        isOverlay = getIntent().getBooleanExtra("overlay", false) ;
        if (isOverlay) {
        if (AppWallState.overlayBlocked) {
       	 finish();
        	}
        }
	       filesPath = getFilesDir().getAbsolutePath();
	    // Must come before setContentView, which only happens later in onResume.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    Configuration configInfo = getResources().getConfiguration();
	    // getOrientation returns the display rotation as a Surface.ROTATION_ constant, while
	    // configValue says portrait or landscape; together they pick one of four fixed
	    // orientations.
	    int rotation = getWindowManager().getDefaultDisplay().getOrientation();
	    
	    int configValue = configInfo.orientation;
	    
	    int portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    int landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    int reversePortrait = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    int reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    
	    // Reverse orientations are not available on these API levels
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
	    	reversePortrait = portrait;
	    	reverseLandscape = landscape;
	    }
	    
	    // Lock the activity to the orientation it was started in
	    switch (rotation) {
	    
	    // For example a phone held upside down reports ROTATION_180 with a portrait configuration
	    // and is locked to reverse portrait; a configuration that is neither portrait nor
	    // landscape leaves the orientation unlocked.
	    case Surface.ROTATION_0:
	    case Surface.ROTATION_90:
	    	
	    	if (configValue == Configuration.ORIENTATION_PORTRAIT) {
	    		setRequestedOrientation(portrait);
	    	}
	    	else if (configValue == Configuration.ORIENTATION_LANDSCAPE) {
	    		setRequestedOrientation(landscape);
	    	}
	    	break;
	    	
	    case Surface.ROTATION_180:
	    case Surface.ROTATION_270:
	    	
	    	if (configValue == Configuration.ORIENTATION_PORTRAIT) {
	    		setRequestedOrientation(reversePortrait);
	    	}
	    	else if (configValue == Configuration.ORIENTATION_LANDSCAPE) {
	    		setRequestedOrientation(reverseLandscape);
	    	}
	    	break;
	    }
	}
	
	/**
	 * Finishes the activity that setActivity handed it whenever an intent it is registered for
	 * arrives; with no activity set it does nothing.
	 */
	public static class DismissActivityBroadcastReceiver extends BroadcastReceiver {
		
		private Activity activity = null;
		
		public final void setActivity(Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (activity != null)
				activity.finish(); // Finish the dismissable overlay activity
		}
	}
	
	private final class MyWebViewClient extends WebViewClient {

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			String lowerUrl = url.toLowerCase();
			boolean isMarket = (lowerUrl.startsWith("market") || lowerUrl.startsWith("http://play.google.com") || lowerUrl.startsWith("https://play.google.com"));
			if (!isMarket && smartRedirect) {
				// A page from elsewhere gets no access to the wall's JavaScript bridge.
				if (!url.startsWith("file://")) {
					view.removeJavascriptInterface("startappwall");
				}
				// A dialog is shown while the page loads. It is dismissed when the page has
				// finished, on error or on leaving.
				if (progressDialog == null) {
					progressDialog =  ProgressDialog.show(AppWallActivity.this, null, "Loading....");
					progressDialog.setCancelable(true);
				}
			}
			else {
				// Store links, and every link when smartRedirect is false, go to whatever activity
				// handles ACTION_VIEW; the wall then tears itself down and returns true so the
				// WebView does not load the URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
								Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				if (webView != null) {
					webView.destroy();
				}
				if (progressDialog != null)
					progressDialog.dismiss();

				finish();
				return true;
			}
			
			// Returning false lets the WebView load the URL itself.
			return false;
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				// Clearing the field lets the next link show a fresh dialog.
				progressDialog = null;
			}
			super.onPageFinished(view, url);
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	private boolean isInsideFilesDir(String fileUrl) {
		// String.valueOf turns null into the text null, so a missing extra is checked as a file of
		// that name instead of throwing.
		String path = String.valueOf(fileUrl);
		int query = path.indexOf('?');
		// Query and fragment are cut off because they are not part of the file path; the rest is
		// percent-decoded below, so encoded dot segments are resolved as well.
		if (query >= 0) {
			path = path.substring(0, query);
		}
		int fragment = path.indexOf('#');
		if (fragment >= 0) {
			path = path.substring(0, fragment);
		}
		try {
			// Canonical paths resolve dot segments and links: with files at /data/app/files,
			// wall/a.html?x=1 resolves to /data/app/files/wall/a.html and passes, while
			// ../prefs/b.xml resolves to /data/app/prefs/b.xml and fails.
			String base = new File(filesPath).getCanonicalPath();
			String target = new File(base, Uri.decode(path)).getCanonicalPath();
			// Requiring the trailing separator stops a sibling such as files2 from matching, and
			// means the directory itself does not count as inside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	@Override
	protected void onDestroy() {
		if (dismissReceiver != null) {
			try {
				unregisterReceiver(dismissReceiver);
			}
			catch (Exception e) {
				// Receiver may already be unregistered
			}
		}
		dismissReceiver = null;
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
    protected void onPause() {
    	super.onPause();
		Intent hideIntent = new Intent("com.startapp.android.HideDisplayBroadcastListener");
		sendBroadcast(hideIntent);

    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    @Override
    protected void onResume() {
    	Intent intent = getIntent();
    	// The intent keeps its extras, so this tracking value is sent again on every resume; it
    	// runs off the main thread, and a PublishException is ignored so a failed send does not
    	// affect the wall.
    	final String tracking = intent.getStringExtra("tracking");
    	if (tracking != null) {
    		new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try{
							TrackingHelper.sendTracking(AppWallActivity.this, tracking);
						}catch(PublishException ex) {
							
						}
						return null;
					}
    		}.execute();
    	}
    	smartRedirect = intent.getBooleanExtra("smartRedirect", true);
    	final String fileUrl = intent.getStringExtra("fileUrl");
    	if (!isInsideFilesDir(fileUrl)) {
    		// super.onResume must still be called before finishing, since Android throws when an
    		// onResume override skips it.
    		super.onResume();
    		finish();
    		return;
    	}
	    // The original fileUrl, query and fragment included, is appended to the files path.
	    localUrl = "file:///" + filesPath + "/" + fileUrl;
	    
	    // The WebView of an earlier resume is replaced, so it is destroyed first.
	    if (webView != null) {
	    	webView.destroy();
	    }
	    // Built from the application context rather than the activity.
	    webView = new WebView(getApplicationContext());
	    webView.setBackgroundColor(0xff777777);
	    View decorView = getWindow().getDecorView();
	    View androidContent = decorView.findViewById(android.R.id.content);
	    androidContent.setBackgroundColor(0xff777777);
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.setVerticalScrollBarEnabled(false);
	    webView.setHorizontalScrollBarEnabled(false);
	    webView.setWebViewClient(new MyWebViewClient());
	    

	    // Swallow move events so the page cannot be scrolled
	    webView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
			     }
			     // Returning false for every other action lets taps still reach the page's links.
			     return false;
			}
	    	
	    });
	    

  	    // The bridge gets a callback that closes the wall; runOnUiThread lets the bridge call it
  	    // from any thread and still have finish run on the main thread.
  	    JavascriptBridge jsBridge = new JavascriptBridge(new Runnable() {
  	    	@Override
  	    	public void run() {
  	    		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppWallActivity.this.finish();
					}
  	    			
  	    		});
  	    	}
  	    });
  	    
  	    // Registered under the same name that shouldOverrideUrlLoading removes for pages not
  	    // loaded from file URLs.
  	    webView.addJavascriptInterface(jsBridge, "startappwall");
	    webView.loadUrl(localUrl);
	    setContentView(webView);

	    // This unregisters any receiver from an earlier resume before the overlay branch
	    // registers a new one.
	    if (dismissReceiver != null) {
	    	unregisterReceiver(dismissReceiver);
	    }
	    dismissReceiver = null;
	    if (isOverlay) {
			// The Handler is created on the main thread, so 700 ms after resume this drops the
			// receiver and broadcasts the overlay dismiss; a DISMISS_ACTIVITY broadcast therefore
			// closes the overlay only within that window.
			new Handler().postDelayed(new Runnable(){
				public void run() {
					if (dismissReceiver != null) {
						try {
							unregisterReceiver(dismissReceiver);
						}
						catch (Exception e) {
							// Receiver may already be unregistered
						}
					}
					dismissReceiver = null;
					sendBroadcast(new Intent("com.startapp.android.publish.DISMISS_OVERLAY"));
				}}, 700);
			
	    	dismissReceiver = new DismissActivityBroadcastReceiver();
	    	dismissReceiver.setActivity(AppWallActivity.this);
	    	registerReceiver(dismissReceiver, new IntentFilter("com.startapp.android.publish.DISMISS_ACTIVITY"));
	    }
		// Called last, once the WebView and receiver are in place.
		super.onResume();
	}
}
