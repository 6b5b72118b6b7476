/*
 * Wraps android.util.Log. The level helpers pass their arguments to log with a null throwable, so
 * a Throwable given among the arguments is appended through its toString rather than its stack
 * trace. Only a direct call to log with a throwable adds the trace.
 */
package com.dalrolor.handsfree.assistant;

import android.util.Log;

public class HandsFreeLog {

    public static void logDebug(String tag, Object... args) {
        log(tag, Log.DEBUG, null, args);
    }

    public static void logError(String tag, Object... args) {
        log(tag, Log.ERROR, null, args);
    }

    public static void logInfo(String tag, Object... args) {
        log(tag, Log.INFO, null, args);
    }

    /**
     * Nothing is formatted unless the tag is loggable at this level. A single argument is used as
     * is, but if it is null that call throws NullPointerException. Levels are android.util.Log's.
     */
    public static void log(String tag, int level, Throwable throwable, Object... args) {

        String msg = null;
        if (Log.isLoggable(tag, level)) {
            // With two or more arguments, or with a throwable, the pieces are appended in order
            // and a null piece shows as "null".
            if (throwable == null && args != null && args.length == 1) {
                msg = args[0].toString();
            } else {
                StringBuilder message = new StringBuilder();
                if (args != null) {
                    for (Object arg : args) {
                        message.append(arg);
                    }
                }

                if (throwable != null) {
                    message.append("\n");
                    message.append(Log.getStackTraceString(throwable));
                }
                msg = message.toString();
            }
            Log.println(level, tag, msg);
        }
    }

    public static void logVerbose(String tag, Object... args) {
        log(tag, Log.VERBOSE, null, args);
    }

    public static void logWarn(String tag, Object... args) {
        log(tag, Log.WARN, null, args);
    }

}
