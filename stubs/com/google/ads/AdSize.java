/*
 * Stand-in for the ad SDK's banner size, which no registry here serves: only the BANNER constant
 * that the app names.
 */
package com.google.ads;

/**
 * BANNER carries no width or height here, unlike the SDK's 320x50 banner.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
