// Stand-in for the QQ Connect SDK's Tencent entry point: login and share start the QQ app
// (package com.tencent.mobileqq) for a result; the game forwards onActivityResult to
// onActivityResultData, which answers the pending request's own listener.
//
// Requests: an Intent with package QQ_PACKAGE and action ACTION_LOGIN (extras EXTRA_APP_ID,
// EXTRA_SCOPE) or ACTION_SHARE (extra EXTRA_APP_ID plus the caller's share Bundle), started with
// request code REQUEST_LOGIN or REQUEST_SHARE.
// Answers: resultCode RESULT_CANCELED -> onCancel(); otherwise an EXTRA_ERROR_CODE or
// EXTRA_ERROR_MESSAGE extra -> onError(UiError(code, message, EXTRA_ERROR_DETAIL)); otherwise
// the JSON text in EXTRA_RESPONSE -> onComplete(JSONObject) (missing or unreadable -> onError).
// The answer's status is under KEY_STATUS ("", 0 = ok). A login answer holds openid,
// access_token, expires_in and the user's profile (nickname, gender, figureurl_qq_2, ...); when
// its status is 0 it is kept for UserInfo.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.SDK_LOGIN";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SDK_SHARE";
    public static final int REQUEST_LOGIN = 7101;
    public static final int REQUEST_SHARE = 7102;
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_RESPONSE = "key_response";
    public static final String EXTRA_ERROR_CODE = "key_error_code";
    public static final String EXTRA_ERROR_MESSAGE = "key_error_msg";
    public static final String EXTRA_ERROR_DETAIL = "key_error_detail";
    public static final String KEY_STATUS = "";

    private static Tencent pendingOwner;
    private static int pendingRequest;
    private static IUiListener pendingListener;

    private final QQToken token;

    private Tencent(String appId) {
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        if (appId == null || appId.isEmpty() || context == null) {
            return null;
        }
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void logout(Context context) {
        token.clear();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /** expiresIn in seconds. */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    /** Log in through the QQ app. */
    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
                .putExtra(EXTRA_APP_ID, token.getAppId())
                .putExtra(EXTRA_SCOPE, scope);
        start(activity, intent, REQUEST_LOGIN, listener);
    }

    /** Share to QQ through the QQ app. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE)
                .putExtra(EXTRA_APP_ID, token.getAppId());
        if (params != null) {
            intent.putExtras(params);
        }
        start(activity, intent, REQUEST_SHARE, listener);
    }

    private void start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        synchronized (Tencent.class) {
            pendingOwner = this;
            pendingRequest = requestCode;
            pendingListener = listener;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (takePending(requestCode) != null) {
                listener.onError(new UiError(-6, "QQ is not installed", e.getMessage()));
            }
        }
    }

    private static synchronized Tencent takePending(int requestCode) {
        if (pendingListener == null || pendingRequest != requestCode) {
            return null;
        }
        Tencent owner = pendingOwner;
        pendingOwner = null;
        pendingListener = null;
        return owner;
    }

    /**
     * Hands the QQ app's answer to the pending request's listener; {@code listener} is answered
     * only when nothing is pending. False when the request code is not one of QQ's.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE) {
            return false;
        }
        IUiListener target;
        Tencent owner;
        synchronized (Tencent.class) {
            target = pendingRequest == requestCode ? pendingListener : null;
            owner = takePending(requestCode);
        }
        if (target == null) {
            target = listener;
        }
        if (target == null) {
            return true;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
            return true;
        }
        if (data == null) {
            target.onError(new UiError(-4, "no answer from QQ", null));
            return true;
        }
        if (data.hasExtra(EXTRA_ERROR_CODE) || data.hasExtra(EXTRA_ERROR_MESSAGE)) {
            target.onError(new UiError(data.getIntExtra(EXTRA_ERROR_CODE, -1),
                    data.getStringExtra(EXTRA_ERROR_MESSAGE),
                    data.getStringExtra(EXTRA_ERROR_DETAIL)));
            return true;
        }
        String text = data.getStringExtra(EXTRA_RESPONSE);
        JSONObject answer;
        try {
            answer = new JSONObject(text == null ? "" : text);
        } catch (JSONException e) {
            target.onError(new UiError(-4, "unreadable answer from QQ", text));
            return true;
        }
        if (owner != null && requestCode == REQUEST_LOGIN && answer.optInt(KEY_STATUS, -1) == 0) {
            owner.token.setProfile(answer);
        }
        target.onComplete(answer);
        return true;
    }
}
