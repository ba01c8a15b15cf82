/*
 * Reports the outcome of an action, identified by an int code, as success or failure, optionally
 * with user info or a message, or as an error.
 */
package com.melrolor.sdk.api.callback;

import com.melrolor.sdk.api.model.UserInfo;

/**
 * 接口回调
 */
public interface ResultCallback {
    void onSuccess(int action);

    void onSuccessWithInfo(int action, UserInfo userInfo);

    void onSuccessMessage(int action, String message);

    void onFailure(int action);

    void onFailureMessage(int action, String message);

    void onError(int action, String message);
}
