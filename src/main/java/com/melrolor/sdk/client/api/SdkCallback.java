package com.melrolor.sdk.client.api;

import com.melrolor.sdk.api.callback.ResultCallback;

/**
 * 游戏接入SDK时传入的回调
 */
public interface SdkCallback extends ResultCallback {
    /**
     * 支付结果：2 支付宝支付成功，1 微信支付成功，-1 支付失败
     */
    void onResult(int code, String message);
}
