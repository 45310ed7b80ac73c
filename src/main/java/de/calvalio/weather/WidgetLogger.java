/*
 * Thin logging wrapper: only error reaches android.util.Log, and only when Log.isLoggable allows
 * ERROR for the tag; info, debug, verbose and warning discard their messages.
 */
package de.calvalio.weather;

import android.util.Log;

public class WidgetLogger {

    public static void info(final String tag, final String message) {
    }

    protected static void error(final String tag, final String message) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message);
        }
    }

    protected static void debug(final String tag, final String message) {
    }

    protected static void verbose(final String tag, final String message) {
    }

    protected static void warning(final String tag, final String message) {
    }
}
