// Stand-in for the ad SDK's AdView (the ad service is not rebuilt here): a plain banner-sized
// view that shows a placeholder text once it is asked to load.
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		float dp = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * dp), (int) (size.height * dp)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFDDDDDD);
		setTextColor(0xFF333333);
	}

	/**
	 * Only sets placeholder text, where the SDK's loadAd fetches an ad.
	 */
	public void loadAd(AdRequest request) {
		setText("ad");
	}
}
