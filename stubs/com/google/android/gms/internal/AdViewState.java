package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the ad service's internal banner state: the listener, the sizes and the unit id.
 */
public final class AdViewState {

    private AdListener listener;
    private AdSize[] sizes;
    private String unitId;

    public AdListener getAdListener() {
        return listener;
    }

    /** The first size; throws NullPointerException before a size was set. */
    public AdSize getAdSize() {
        return sizes[0];
    }

    public String getAdUnitId() {
        return unitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdSizes(AdSize[] sizes) {
        this.sizes = sizes;
    }

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }
}
