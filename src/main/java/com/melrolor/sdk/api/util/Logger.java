package com.melrolor.sdk.api.util;

import android.util.Log;

/**
 * SDK 日志，统一使用一个 tag 输出到 android.util.Log。
 */
public class Logger {

    private static final String TAG = "gzyx_sdk";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void print(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
