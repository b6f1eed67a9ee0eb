/*
 * Stand-in for the ad SDK's wall state (the ad service is not rebuilt here): only the flag that
 * AppWallActivity reads. Nothing in the app sets it.
 */
package com.startapp.android.publish;

public final class AppWallState {
	/** When set, an overlay wall finishes as soon as it is created. */
	public static boolean overlayBlocked = false;
}
