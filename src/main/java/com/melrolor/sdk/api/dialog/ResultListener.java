package com.melrolor.sdk.api.dialog;

/**
 * Callback set for reporting a dialog flow's progress, messages and outcome back to the caller.
 */
public interface ResultListener {
    void payAlipay(String payInfo);

    void payWeChat(String payInfo);

    void openUrl(String url);

    void onPayCancel(String message);

    void showRealNameDialog(boolean force);

    void dismissRealNameDialog();

    void setBadge(int count);

    void dismissLoadingView();

    void closeWebDialog(int code);

    void onStop();

    void showLoadingView();
}
