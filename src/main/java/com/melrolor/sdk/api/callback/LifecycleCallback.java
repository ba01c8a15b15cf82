/*
 * Declares the lifecycle hooks that SDK components receive: SDK initialization, activity start,
 * resume, pause, stop, restart and destroy, login, pay and logout results carried as JSON,
 * activity results, and a per-context user lookup.
 */
package com.melrolor.sdk.api.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melrolor.sdk.api.model.UserInfo;

import org.json.JSONObject;

/**
 * SDK内部接口，用于SDK内部的生命周期管理
 */
public interface LifecycleCallback {
    void onInit();

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onLogin(JSONObject jsonObject);

    void onPay(JSONObject jsonObject);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onPause(Activity activity);

    void onStop();

    void onLogout(JSONObject jsonObject);

    void onRestart();

    void onDestroy();

    UserInfo getUserInfo(Context context);
}
