// Stand-in for the Toutiao analytics SDK's TeaAgent: logs each call with its values (tag
// "TeaAgent"); nothing is sent.
package com.ss.android.common.applog;

import android.content.Context;
import android.util.Log;

public class TeaAgent {
    private static final String TAG = "TeaAgent";

    public static void init(TeaConfig config) {
        Log.i(TAG, "init appName=" + config.appName + " channel=" + config.channel
                + " aid=" + config.aid);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }
}
