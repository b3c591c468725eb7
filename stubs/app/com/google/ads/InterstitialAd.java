/* Stand-in for the AdMob 6 SDK (com.google.ads), which no registry serves: an interstitial
 * that "loads" at once and shows nothing (no ad network here). */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private AdListener listener;
	private boolean ready;

	// Neither the activity nor the unit id is needed without an ad network.
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	/** Marks the ad ready and reports it, after this call returns, to the listener set by then. */
	public void loadAd(AdRequest request) {
		ready = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && ready) {
					listener.onReceiveAd(InterstitialAd.this);
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return ready;
	}

	/** Shows nothing: there is no ad to present. The ad is used up. */
	public void show() {
		ready = false;
	}
}
