package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: the banner container keeps one; nothing is reported.
 */
public abstract class AdListener {
}
