/*
 * Extends the lifecycle hooks with the actions that dialogs ask their host to perform: showing and
 * dismissing the login, register, reset-password, real-name, share, web and prompt dialogs,
 * banners and the loading view; account, QQ and WeChat login, password change and real-name
 * submission; sharing an order; and reporting the exit choice, for which ExitDialog passes 0 for
 * exit and -1 for cancel.
 */
package com.melrolor.sdk.api.dialog;

import android.view.View;

import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.model.OrderInfo;
import com.melrolor.sdk.api.model.UserInfo;
import com.melrolor.sdk.api.callback.LifecycleCallback;

/**
 * 对话框交互接口
 */
public interface DialogCallback extends LifecycleCallback {

    void showSwitchAccountBanner(String message, View.OnClickListener clickListener);

    void changePassword(LoginInfo loginInfo, ResetPasswordDialog resetPasswordDialog);

    void accountLogin(LoginInfo loginInfo, LoginDialog loginDialog, RegisterDialog registerDialog);

    void onExitResult(int result);

    void dismissPromptDialog();

    void showBanner(String message);

    /**
     * 登陆成功
     */
    void onUserLogin(UserInfo userInfo);

    void shareQq(OrderInfo orderInfo);

    void dismissRealNameDialog();

    void showWebDialog(String url);

    void dismissLoadingView();

    void showLoginDialog();

    void shareMore(OrderInfo orderInfo);

    void shareWeChat(OrderInfo orderInfo);

    void showRegisterDialog();

    void showResetPasswordDialog();

    void dismissShareDialog();

    void dismissAccountDialogs();

    void loginQq();

    void loginWeChat();

    void showCustomerService();

    void submitRealName(String name, String idCard);

}
