/*
 * Stand-in for the ad SDK's banner view, which no registry here serves. It is a blank view that
 * holds the banner's place in the layout; loadAd asks no network and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * adSize and adUnitId are ignored, unlike the SDK view, which sizes itself to the banner.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
