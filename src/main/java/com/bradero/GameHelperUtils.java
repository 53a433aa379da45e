/*
 * Logging helpers that read the current stack: one gives the first caller outside this class as a
 * prefix, the other gives the whole trace as text.
 */
package com.bradero;

import android.util.Log;

public class GameHelperUtils {
    // The file and line that asked, as a log prefix.
    public static String fileAndLine() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(GameHelperUtils.class.getName())) {
                return element.getFileName() + ":" + element.getLineNumber() + ": ";
            }
        }
        // Reached only if every frame belongs to this class.
        return "";
    }

    public static String stackTraceString() {
        return Log.getStackTraceString(new Throwable());
    }
}
