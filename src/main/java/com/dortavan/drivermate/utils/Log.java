/*
 * Wraps android.util.Log so every message goes out under one fixed tag, prefixed with the calling
 * class and method. Each level method passes its text through buildMessage, which finds the caller
 * from a freshly captured stack trace.
 */
package com.dortavan.drivermate.utils;

/**
 * Helper class for logging to environment log. To use this class in your Activities and Services rather than the
 * default <code>android.util.Log</code> just import this class instead.
 */
public class Log {

    @SuppressWarnings("unused")
    protected static final String TAG = "drivermate";

    public static void v(String message) {
        android.util.Log.v(TAG, buildMessage(message));
    }

    public static void v(String message, Throwable throwable) {
        android.util.Log.v(TAG, buildMessage(message), throwable);
    }

    public static void d(String message) {
        android.util.Log.d(TAG, buildMessage(message));
    }

    public static void d(String message, Throwable throwable) {
        android.util.Log.d(TAG, buildMessage(message), throwable);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, buildMessage(message));
    }
    public static void i(String message, Throwable throwable) {
        android.util.Log.i(TAG, buildMessage(message), throwable);
    }
    
    public static void e(String message) {
        android.util.Log.e(TAG, buildMessage(message));
    }

    public static void w(String message) {
        android.util.Log.w(TAG, buildMessage(message));
    }

    public static void w(String message, Throwable throwable) {
        android.util.Log.w(TAG, buildMessage(message), throwable);
    }

    public static void w(Throwable throwable) {
        // Empty text, so only the caller prefix accompanies the throwable.
        android.util.Log.w(TAG, buildMessage(""), throwable);
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, buildMessage(message), throwable);
    }

    protected static String buildMessage(String text) {
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();

        // trace[0] is buildMessage, trace[1] is the public v/d/i/w/e wrapper, and trace[2] is the
        // code that called the wrapper. buildMessage must therefore be called directly from those
        // wrappers: another layer in between would report the wrong caller. A call from Foo.bar
        // yields "Foo.bar(): text", with Foo fully qualified.
        StackTraceElement caller = trace[2];

        return caller.getClassName() + "." + caller.getMethodName() + "(): " + text;
    }
}
