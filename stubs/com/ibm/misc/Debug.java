// Stands in for the outside runtime's class com.ibm.misc.Debug: trace lines, switched on by the property com.ibm.misc.Debug.
package com.ibm.misc;

import java.util.Arrays;

public class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    /** A tracer when the system property com.ibm.misc.Debug is "true", else null. */
    public static Debug getInstance(String component) {
        return Boolean.getBoolean("com.ibm.misc.Debug") ? new Debug(component) : null;
    }

    public void entry(long type, String className, String method) {
        trace(className, method, "entry");
    }

    public void entry(long type, String className, String method, Object arg) {
        trace(className, method, "entry", arg);
    }

    public void entry(long type, String className, String method, Object[] args) {
        trace(className, method, "entry", args);
    }

    public void entry(long type, String className, String method, Object arg1, Object arg2) {
        trace(className, method, "entry", arg1, arg2);
    }

    public void exit(long type, String className, String method) {
        trace(className, method, "exit");
    }

    public void exit(long type, String className, String method, Object result) {
        trace(className, method, "exit", result);
    }

    public void text(long type, String className, String method, String text) {
        trace(className, method, text);
    }

    public void exception(long type, String className, String method, Throwable e) {
        trace(className, method, "exception", e);
    }

    private void trace(String className, String method, String what, Object... values) {
        String args = values.length == 0 ? "" : " " + Arrays.deepToString(values);
        System.err.println("[" + component + "] " + className + "." + method + " " + what + args);
    }
}
