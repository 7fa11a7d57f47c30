/*
 * Sends messages to Log.e under one tag and prints stack traces, but only while SHOULD_LOG is
 * true, which it is not here.
 */
package com.mivavan.cloudpager.utils;

import android.util.Log;

public class Logging {

    private static String TAG = "Cloudpager";
    private static boolean SHOULD_LOG = false;

    public static void print(String msg) {
        if (SHOULD_LOG)
            Log.e(TAG, "" + msg);
    }

    public static void print(Throwable e) {
        if (SHOULD_LOG && e != null)
            e.printStackTrace();
    }

}
