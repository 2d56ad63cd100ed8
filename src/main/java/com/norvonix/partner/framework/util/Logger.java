/*
 * Static switchable wrapper over android.util.Log: every log method does nothing until
 * setEnabled(true), then logs at its level under either the fixed default tag or a tag the caller
 * gives. The flags are plain static fields shared by the whole process.
 */
package com.norvonix.partner.framework.util;

import android.util.Log;

public class Logger {
    private static boolean enabled = false;
    private static boolean verbose = true;
    private static final String TAG = "MyOkHttp";

    private static String format(String log) {
        // Appending an empty string turns a null message into the text null, so Log never receives
        // a null message.
        return log + "";
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void setVerbose(boolean verbose) {
        Logger.verbose = verbose;
    }

    public static void logVerbose(String log) {
        if (enabled) {
            Log.v(TAG, format(log));
        }
    }

    public static void logVerbose(String tag, String log) {
        if (enabled) {
            Log.v(tag, format(log));
        }
    }

    public static void logDebug(String log) {
        if (enabled) {
            Log.d(TAG, format(log));
        }
    }

    public static void logDebug(String tag, String log) {
        // Only this overload also checks Log.isLoggable, which by default allows DEBUG for a tag
        // only when that tag's level was lowered through a system property. On older Android
        // versions a tag longer than 23 characters makes isLoggable throw
        // IllegalArgumentException.
        if (enabled && Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, format(log));
        }
    }

    public static void logInfo(String log) {
        if (enabled) {
            Log.i(TAG, format(log));
        }
    }

    public static void logInfo(String tag, String log) {
        if (enabled) {
            Log.i(tag, format(log));
        }
    }

    public static void logWarn(String log) {
        if (enabled) {
            Log.w(TAG, format(log));
        }
    }

    /**
     * Passing the exception makes Log append its stack trace after the message.
     */
    public static void logWarn(String log, Exception e) {
        if (enabled) {
            Log.w(TAG, format(log), e);
        }
    }

    public static void logWarn(String tag, String log) {
        if (enabled) {
            Log.w(tag, format(log));
        }
    }

    public static void logWarn(String tag, String log, Exception e) {
        if (enabled) {
            Log.w(tag, format(log), e);
        }
    }

    public static void logError(String log) {
        if (enabled) {
            Log.e(TAG, format(log));
        }
    }

    public static void logError(String log, Exception e) {
        if (enabled) {
            Log.e(TAG, format(log), e);
        }
    }

    public static void logError(String tag, String log) {
        if (enabled) {
            Log.e(tag, format(log));
        }
    }

    public static void logError(String tag, String log, Exception e) {
        if (enabled) {
            Log.e(tag, format(log), e);
        }
    }
}
