package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the ad service's internal banner state: the listener, the sizes and the unit id.
 */
public final class gq {

    private AdListener listener;
    private AdSize[] sizes;
    private String unitId;

    public AdListener b() {
        return listener;
    }

    /** The first size; throws NullPointerException before a size was set. */
    public AdSize c() {
        return sizes[0];
    }

    public String e() {
        return unitId;
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    public void a(AdSize[] sizes) {
        this.sizes = sizes;
    }

    public void a(String unitId) {
        this.unitId = unitId;
    }
}
