/*
 * Stand-in for the ad SDK's exception type (the ad service is not rebuilt here).
 */
package com.startapp.android.publish.c;

public class PublishException extends Exception {
}
