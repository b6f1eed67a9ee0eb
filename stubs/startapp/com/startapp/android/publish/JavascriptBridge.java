/*
 * Stand-in for the ad SDK's JavaScript bridge (the ad service is not rebuilt here): the wall page
 * calls it as "startappwall" to close the wall.
 */
package com.startapp.android.publish;

import android.webkit.JavascriptInterface;

public class JavascriptBridge {
	private final Runnable closeWall;

	public JavascriptBridge(Runnable closeWall) {
		this.closeWall = closeWall;
	}

	@JavascriptInterface
	public void closeAd() {
		closeWall.run();
	}
}
