package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for an obfuscated support-v4 class: it ends the activity, so the screen that opened it
 * (with its own intent and extras) shows again. Handed on to support-v4's ActivityCompat.
 */
public final class w {

    public static void a(Activity activity) {
        ActivityCompat.finishAfterTransition(activity);
    }
}
