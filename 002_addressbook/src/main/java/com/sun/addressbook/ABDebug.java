/*
 * Sends the address book's error, warning and debug-message logging to one shared Debug logger,
 * which is created under the name jabapi. Each one-argument method passes a null throwable to its
 * two-argument form. That form then calls the logger either with or without the throwable.
 */
package com.sun.addressbook;

import com.iplanet.am.util.Debug;

public class ABDebug {
    private static Debug debug;

    static {
        // Runs once when the class loads, so every static method below writes to this same
        // instance.
        debug = Debug.getInstance("jabapi");
    }

    public static void logError(String msg) {
        logError(msg, null);
    }

    public static void logError(String msg, Throwable t) {
        if (t != null) {
            debug.error(msg, t);
        } else {
            debug.error(msg);
        }
    }

    public static void logWarning(String msg) {
        logWarning(msg, null);
    }

    public static void logWarning(String msg, Throwable t) {
        if (t != null) {
            debug.warning(msg, t);
        } else {
            debug.warning(msg);
        }
    }

    public static void logMessage(String msg) {
        logMessage(msg, null);
    }

    public static void logMessage(String msg, Throwable t) {
        if (t != null) {
            debug.message(msg, t);
        } else {
            debug.message(msg);
        }
    }

    public static boolean messageEnabled() {
        return debug.messageEnabled();
    }

    public static boolean warningEnabled() {
        return debug.warningEnabled();
    }
}
