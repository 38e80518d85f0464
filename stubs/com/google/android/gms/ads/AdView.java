package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads banner, which is not served here: a plain placeholder that
 * shows "Ad" once loaded.
 */
public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
	}

	// nothing runs in the placeholder
	public void pause() {
	}

	// the placeholder goes
	public void destroy() {
		setVisibility(GONE);
	}
}
