// Plain stand-in for the Google Mobile Ads service, which is not served by the project's registries.
// It keeps only the members the launcher calls; all of them do nothing, so the banner is an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Nothing is requested or drawn here, while the real AdView fetches and shows an ad; setAdSize
	 * and setAdUnitId likewise store nothing.
	 */
	public void loadAd(AdRequest request) {
	}
}
