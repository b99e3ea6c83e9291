/*
 * Static logging helpers: init sets the tag and debugEnabled, and setDebug picks logLevel from the
 * two. Each message is prefixed with the thread id and the calling Class.method. Long debug text
 * is split into chunks, and every method writes at error priority except logWtf.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger {
    /**
     * True when the tag is loggable at VERBOSE or the level name is "debug"; it gates the
     * debugLong methods and isDebug.
     */
    private static boolean debugEnabled;
    private static String tag;
    // Minimum level for debug and info output.
    private static int logLevel;

    /**
     * Callers come from index 2 upward, past this method and the public logging method. Example: a
     * caller in Foo$1.run keeps "Foo$1.run" because the part after '$' is all digits, and Foo.run
     * gives "[12] Foo.run: msg".
     */
    private static String formatMessage(String msg, Object... args) {
        String formatMsg = msg;
        if (args != null) {
            formatMsg = String.format(Locale.US, formatMsg, args);
        }
        String clsName = "<unknown>";
        StackTraceElement[] traces = new Throwable().fillInStackTrace().getStackTrace();
        for (int i = 2; i < traces.length; ++i) {
            if (traces[i].getClass().equals(Logger.class)) {
                continue;
            }
            clsName = traces[i].getClassName();
            clsName = clsName.substring(clsName.lastIndexOf('.') + 1);
            String name = clsName.substring(clsName.lastIndexOf('$') + 1);
            if (TextUtils.isDigitsOnly(name)) {
                clsName = clsName + "." + traces[i].getMethodName();
            } else {
                clsName = name + "." + traces[i].getMethodName();
            }
            break;
        }
        return String.format(Locale.US, "[%d] %s: %s",
                             Thread.currentThread().getId(), clsName, formatMsg);
    }

    public static void debug(Object msg) {
        // Prints when logLevel is at most DEBUG (3): DEBUG and VERBOSE (2) print, INFO (4) does
        // not. Before setDebug, the level is 0, so it prints.
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, formatMessage("%s", String.valueOf(msg)));
        }
    }

    public static void debugLong(Object msg) {
        if (debugEnabled) {
            logLong(formatMessage("%s", String.valueOf(msg)));
        }
    }

    static void init(String logTag, String logLevelName) {
        // init must run before any log call; otherwise the tag is null.
        logTag = logTag.toUpperCase();
        tag = logTag;
        debugEnabled = Log.isLoggable(tag, Log.VERBOSE) || "debug".equalsIgnoreCase(logLevelName);
    }

    /**
     * debug=true picks DEBUG; otherwise debugEnabled picks VERBOSE, and without either it is INFO.
     */
    static void setDebug(boolean debug) {
        if (debug) {
            logLevel = Log.DEBUG;
        } else if (debugEnabled) {
            logLevel = Log.VERBOSE;
        } else {
            logLevel = Log.INFO;
        }
    }

    public static void info(String msg, Object... args) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, formatMessage(msg, args));
        }
    }

    public static void debugLongFormatted(String msg, Object... args) {
        if (debugEnabled) {
            logLong(formatMessage(msg, args));
        }
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * Example: 5000 characters print as 2048, 2048 and 904. Exactly 2048 enters the loop and
     * prints the whole text at once, because len is not greater than 2048; start += len then ends
     * the loop.
     */
    private static void logLong(String msg) {
        // Log in chunks of at most 2048 characters.
        int logMaxLen = 2048;
        int len = msg.length();
        if (len < logMaxLen) {
            Log.e(tag, msg);
            return;
        }
        int start = 0;
        while (start < len) {
            int newLineIndex = start + logMaxLen;
            if (len > newLineIndex) {
                Log.e(tag, msg.substring(start, newLineIndex));
                start = newLineIndex;
                continue;
            }

            // len <= newLineIndex
            Log.e(tag, msg.substring(start));
            start += len;
        }
    }

    public static void error(Object msg) {
        Log.e(tag, formatMessage("%s", String.valueOf(msg)));
    }

    public static void errorFormatted(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    @SuppressWarnings("unused")
    public static void errorAlways(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    @SuppressWarnings("unused")
    public static void logWtf(String format, Object... args) {
        Log.wtf(tag, formatMessage(format, args));
    }
}
