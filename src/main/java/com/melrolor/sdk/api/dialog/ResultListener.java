package com.melrolor.sdk.api.dialog;

/**
 * Callback set for reporting a dialog flow's progress, messages and outcome back to the caller.
 */
public abstract interface ResultListener {
    public abstract void payAlipay(String payInfo);

    public abstract void payWeChat(String payInfo);

    public abstract void onFailure(String error);

    public abstract void onPayCancel(String message);

    public abstract void setLoading(boolean loading);

    public abstract void onCancel();

    public abstract void setStyle(int style);

    public abstract void onOpen();

    public abstract void onErrorCode(int code);

    public abstract void onStop();

    public abstract void onWait();
}
