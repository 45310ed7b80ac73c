package com.google.android.gms.internal;

/**
 * Stand-in for the ad service's internal marker annotation; it means nothing here.
 */
public @interface no {
}
