package com.iplanet.am.util;

import java.util.Hashtable;

/**
 * Stand-in for the access manager's debug service, which is not available here. One instance per
 * name; each message goes to standard error with the instance's name and level, a Throwable's
 * stack trace after it. The level comes from the system property "com.iplanet.am.util.Debug":
 * off, error (the default), warning or message.
 */
public class Debug {
    private static final int OFF = 0, ERROR = 1, WARNING = 2, MESSAGE = 3;
    private static Hashtable instances = new Hashtable();
    private String name;

    private Debug(String name) {
        this.name = name;
    }

    public static synchronized Debug getInstance(String name) {
        Debug debug = (Debug) instances.get(name);
        if (debug == null) {
            debug = new Debug(name);
            instances.put(name, debug);
        }
        return debug;
    }

    private static int level() {
        String level = System.getProperty("com.iplanet.am.util.Debug", "error");
        if (level.equals("off")) return OFF;
        if (level.equals("warning")) return WARNING;
        if (level.equals("message")) return MESSAGE;
        return ERROR;
    }

    private void write(int level, String label, String msg, Throwable t) {
        if (level() < level) return;
        System.err.println(name + " " + label + ": " + msg);
        if (t != null) t.printStackTrace();
    }

    public boolean messageEnabled() {
        return level() >= MESSAGE;
    }

    public boolean warningEnabled() {
        return level() >= WARNING;
    }

    public void error(String msg) {
        write(ERROR, "ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        write(ERROR, "ERROR", msg, t);
    }

    public void warning(String msg) {
        write(WARNING, "WARNING", msg, null);
    }

    public void warning(String msg, Throwable t) {
        write(WARNING, "WARNING", msg, t);
    }

    public void message(String msg) {
        write(MESSAGE, "MESSAGE", msg, null);
    }

    public void message(String msg, Throwable t) {
        write(MESSAGE, "MESSAGE", msg, t);
    }
}
