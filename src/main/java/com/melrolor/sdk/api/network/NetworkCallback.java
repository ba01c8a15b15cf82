package com.melrolor.sdk.api.network;

/**
 * 结果码加内容的网络回调
 */
public interface NetworkCallback {
    void onResult(int code, String message);

    void onError(int code, String message);
}
