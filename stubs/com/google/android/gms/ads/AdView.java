/*
 * Stand-in for the ads library's banner, which is not served here: a plain grey placeholder that,
 * once loadAd is called, tells its listener that an ad has loaded. No ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener listener;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setText("Advertisement");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSize(AdSize size) {
		setHeight((int) (size.heightDp * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && adUnitId != null) {
					listener.onAdLoaded();
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
