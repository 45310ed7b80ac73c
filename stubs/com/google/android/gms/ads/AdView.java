package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner view: loading a request shows a plain placeholder banner,
 * a grey box with the word "Ad", as the container's one child. No ad is fetched.
 */
public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        removeAllViews();
        addView(banner, new LayoutParams(getAdSize().getWidthInPixels(getContext()), getAdSize().getHeightInPixels(getContext())));
    }
}
