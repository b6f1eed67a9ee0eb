/*
 * Stand-in for the ad SDK's tracking (the ad service is not rebuilt here): sends nothing.
 */
package com.startapp.android.publish.b;

import android.content.Context;

import com.startapp.android.publish.c.PublishException;

public final class TrackingHelper {
	public static void sendTracking(Context context, String tracking) throws PublishException {
	}
}
