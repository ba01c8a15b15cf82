// Stand-in for the PlayMad ad-tracking SDK: logs each event (tag "PlayMad"); nothing is sent.
package cn.playmad.ads.gtch.google.com.playmadsdk;

import android.content.Context;
import android.util.Log;

public class PlayMad {
    private static final String TAG = "PlayMad";
    private static final PlayMad INSTANCE = new PlayMad();
    private String packageName;

    private PlayMad() {
    }

    public static PlayMad getInstance() {
        return INSTANCE;
    }

    public PlayMad init(Context context) {
        packageName = context.getPackageName();
        Log.i(TAG, "init " + packageName);
        return this;
    }

    public void sendOpenEvent() {
        Log.i(TAG, "open " + packageName);
    }

    public void sendSignupEvent() {
        Log.i(TAG, "signup " + packageName);
    }

    public void sendSigninEvent() {
        Log.i(TAG, "signin " + packageName);
    }
}
