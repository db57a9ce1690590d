/*
 * Wraps android.util.Log with a tag whitelist and a level check. Each method logs only when
 * mLevelDebugMsg is at least its suffix number, 1 or 2, and its tag is a key in mEnableObjectName.
 * The constructor builds that map from mEnableObject. Until an instance has been constructed the
 * map is null and every static call throws NullPointerException. The logDebug-style methods
 * forward to the level-1 methods, except logDebugDetail, which forwards to d2.
 */
package com.quatetia;

import android.util.Log;

import java.util.HashMap;

public class Logg {

    /**
     * With 2, both the *1 and *2 methods log; 1 silences the *2 methods and 0 silences all of
     * them.
     */
    private static int mLevelDebugMsg = 2;

    private static HashMap<String, Boolean> mEnableObjectName;
    /**
     * A tag not listed here is dropped: for example, RemoteMicController's "RemoteMic" never
     * reaches Log. The repeated "MainActivity" only writes the same key twice.
     */
    private static String[] mEnableObject = {"BLEService","ServiceActivity","DynamoDBService","MainActivity","BluetoothConnectingActivity","FwUpdateActivity","ProductInfoActivity","MainActivity"};

    /**
     * Each construction replaces the static map with a new one built from the same list.
     */
    public Logg() {
        mEnableObjectName = new HashMap<String, Boolean>();
        for (String e : mEnableObject) {
            mEnableObjectName.put(e, true);
        }
    }

    public static void v1(String tag, String detail) {
        // A null tag is a missing key in the map, so it fails the check and nothing is logged.
        if (mLevelDebugMsg >= 1 && mEnableObjectName.get(tag) != null) Log.v(tag, detail);
    }

    public static void v2(String tag, String detail) {
        if (mLevelDebugMsg >= 2 && mEnableObjectName.get(tag) != null) Log.v(tag, detail);
    }

    public static void d1(String tag, String detail) {
        if (mLevelDebugMsg >= 1 && mEnableObjectName.get(tag) != null) Log.d(tag, detail);
    }

    public static void d2(String tag, String detail) {
        if (mLevelDebugMsg >= 2 && mEnableObjectName.get(tag) != null) Log.d(tag, detail);
    }

    public static void i1(String tag, String detail) {
        if (mLevelDebugMsg >= 1 && mEnableObjectName.get(tag) != null) Log.i(tag, detail);
    }

    public static void i2(String tag, String detail) {
        if (mLevelDebugMsg >= 2 && mEnableObjectName.get(tag) != null) Log.i(tag, detail);
    }

    public static void w1(String tag, String detail) {
        if (mLevelDebugMsg >= 1 && mEnableObjectName.get(tag) != null) Log.w(tag, detail);
    }

    public static void w2(String tag, String detail) {
        if (mLevelDebugMsg >= 2 && mEnableObjectName.get(tag) != null) Log.w(tag, detail);
    }

    public static void e1(String tag, String detail) {
        if (mLevelDebugMsg >= 1 && mEnableObjectName.get(tag) != null) Log.e(tag, detail);
    }

    public static void e2(String tag, String detail) {
        if (mLevelDebugMsg >= 2 && mEnableObjectName.get(tag) != null) Log.e(tag, detail);
    }

    public static void logDebug(String tag, String msg) {
        d1(tag, msg);
    }

    /**
     * Forwards to d2, so it needs level 2, while logDebug needs only level 1.
     */
    public static void logDebugDetail(String tag, String msg) {
        d2(tag, msg);
    }

    public static void logError(String tag, String msg) {
        e1(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        i1(tag, msg);
    }

}
