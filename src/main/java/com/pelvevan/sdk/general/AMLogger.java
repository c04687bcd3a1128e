/*
 * Wraps android.util.Log behind one process-wide switch: a lazily created single instance holds an
 * enabled flag, the static enable and disable methods set it, and each of the five level methods
 * (e, d, w, v, i) passes its tag and message to the matching Log call only while that flag is
 * true.
 */
package com.pelvevan.sdk.general;

import android.util.Log;

/**
 * Implementation of sdk logger
 */
public class AMLogger {

    private static AMLogger instance;

    /**
     * Starts false, so nothing is logged until enableSdkLogger is called.
     */
    private boolean enabled;

    private AMLogger() {

    }

    public static AMLogger getInstance() {
        if (instance == null) {
            instance = new AMLogger();
        }
        return instance;
    }

    /**
     * Enable sdk logger
     */
    public static void enableSdkLogger() {
        getInstance().enabled = true;
    }

    /**
     * Disable sdk logger
     */
    public static void disableSdkLogger() {
        getInstance().enabled = false;
    }

    /**
     * Is enable or not sdk logger on
     *
     * @return Enable/Disable attribute
     */
    public static boolean isEnableSdkLogger() {
        return getInstance().enabled;
    }

    /**
     * When disabled the message is dropped silently; the four methods below follow the same
     * pattern.
     */
    public static void e(String tag, String msg) {
        if (getInstance().enabled) {
            Log.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (getInstance().enabled) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (getInstance().enabled) {
            Log.w(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (getInstance().enabled) {
            Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (getInstance().enabled) {
            Log.i(tag, msg);
        }
    }
}
