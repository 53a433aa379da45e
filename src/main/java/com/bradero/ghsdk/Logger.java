/*
 * Filters log messages by a level threshold held in Java and forwards those that pass to the
 * native logger; setting the threshold also mirrors it to the native side.
 */
package com.bradero.ghsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

class Logger
{
    private static int _logLevel = Types.LogLevel.kLogLevelNone.toInt();

    public static void setLogLevel(Types.LogLevel logLevel)
    {
        _logLevel = logLevel.toInt();
        BradeRoSdkLib.LoggerSetLogLevel(logLevel.toInt());
    }

    public static Types.LogLevel getLogLevel()
    {
        return Types.LogLevel.fromInt(_logLevel);
    }

    public static void fatal(final String tag, final String message)
    {
        Logger._log(Types.LogLevel.kLogLevelFatal, tag, message);
    }

    public static void error(final String tag, final String message)
    {
        Logger._log(Types.LogLevel.kLogLevelError, tag, message);
    }

    /**
     * Logs the full stack trace at error level, taken by printing the exception into a string.
     */
    public static void error(final String tag, final Exception e)
    {
        final StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Logger.error(tag, sw.toString());
    }

    public static void warn(final String tag, final String message)
    {
        Logger._log(Types.LogLevel.kLogLevelWarn, tag, message);
    }

    public static void info(final String tag, final String message)
    {
        Logger._log(Types.LogLevel.kLogLevelInfo, tag, message);
    }

    public static void debug(final String tag, final String message)
    {
        Logger._log(Types.LogLevel.kLogLevelDebug, tag, message);
    }

    /**
     * Hex-dumps at most the first 64 bytes, 16 per line; a 70-byte array gives four full lines
     * followed by "... and 6 bytes more".
     */
    public static String binaryToString(byte[] a)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(64, a.length); i++) {
            if (i > 0 && (i % 16) == 0)
                sb.append("\n");
            sb.append(String.format("%02x ", a[i]));
        }
        int extra = a.length - 64;
        if (extra > 0) {
            sb.append(String.format("\n... and %d bytes more", extra));
        }
        return sb.toString();
    }

    private static void _log(Types.LogLevel logLevel, final String tag, final String message)
    {
        // A message passes only when its level's integer is at or below the configured one; every
        // % is then doubled before the text goes to native code.
        if( logLevel.toInt() <= Logger._logLevel )
        {
            final String escapedMessage = message.replace("%", "%%");
            BradeRoSdkLib.LoggerLog(logLevel.toInt(), tag, escapedMessage);
        }
    }
}
