/*
 * Stand-in for the Facebook Audience Network class of the same name. It never fills an ad:
 * the app is built and run here without the ad SDK.
 */
package com.facebook.ads;

public class AdError {
}
