package com.google.android.gms.internal;

import android.util.Log;

/**
 * Stand-in for the ad service's internal logger.
 */
public final class AdsLogger {

    public static void warning(String message, Throwable throwable) {
        Log.w("Ads", message, throwable);
    }
}
