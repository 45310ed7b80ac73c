package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for an obfuscated support-v4 class: the permission check, handed on to support-v4's
 * ContextCompat.
 */
public final class a_2 {

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
