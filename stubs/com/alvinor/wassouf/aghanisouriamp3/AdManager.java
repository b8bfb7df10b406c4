package com.alvinor.wassouf.aghanisouriamp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad network is called and the ad area
 * stays empty.
 */
public class AdManager {
	static void setupAds(Activity activity, LinearLayout adLayout) {
	}

	static void reset() {
	}
}
