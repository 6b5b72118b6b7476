package com.dalrolor.handsfree.assistant;

import android.util.Log;

public class HandsFreeLog {

    public static void logDebug(String str, Object... obj) {
        log(str, Log.DEBUG, null, obj);
    }

    public static void logError(String str, Object... obj) {
        log(str, Log.ERROR, null, obj);
    }

    public static void logInfo(String str, Object... obj) {
        log(str, Log.INFO, null, obj);
    }

    /**
     * Nothing is formatted unless the tag is loggable at this level. A single argument is used as
     * is, but if it is null that call throws NullPointerException. Levels are android.util.Log's.
     */
    public static void log(String tag, int level, Throwable th, Object... objArr) {

        String msg = null;
        if (Log.isLoggable(tag, level)) {
            if (th == null && objArr != null && objArr.length == 1) {
                msg = objArr[0].toString();
            } else {
                StringBuilder message = new StringBuilder();
                if (objArr != null) {
                    for (Object obj2 : objArr) {
                        message.append(obj2);
                    }
                }

                // Every public helper passes a null throwable, so Throwables reach the output only
                // as ordinary arguments appended through StringBuilder.
                if (th != null) {
                    message.append("\n");
                    message.append(Log.getStackTraceString(th));
                }
                msg = message.toString();
            }
            Log.println(level, tag, msg);
        }
    }

    public static void logVerbose(String str, Object... obj) {
        log(str, Log.VERBOSE, null, obj);
    }

    public static void logWarn(String str, Object... obj) {
        log(str, Log.WARN, null, obj);
    }

}
