package com.melrolor.sdk.api.dialog;

/**
 * What the web dialog and its JS bridge ask the SDK to do: pay, open links, show or close views.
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
