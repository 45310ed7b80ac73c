package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.e.b;

/**
 * Stand-in for the ad service's banner view: loading a request shows a plain placeholder banner,
 * a grey box with the word "Ad", as the container's one child. No ad is fetched.
 */
public class AdView extends b {

    public AdView(Context context) {
        super(context);
    }

    /** Loads the request. */
    public void a(AdRequest request) {
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        removeAllViews();
        addView(banner, new LayoutParams(getAdSize().b(getContext()), getAdSize().a(getContext())));
    }
}
