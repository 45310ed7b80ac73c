package com.google.android.gms.internal;

import android.util.Log;

/**
 * Stand-in for the ad service's internal logger.
 */
public final class re {

    public static void b(String message, Throwable throwable) {
        Log.w("Ads", message, throwable);
    }
}
