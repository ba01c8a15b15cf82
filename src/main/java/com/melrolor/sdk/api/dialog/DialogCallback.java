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

    void addButton(String config, View.OnClickListener clickListener);

    void showRoleSelect(LoginInfo loginInfo, ResetPasswordDialog resetPasswordDialog);

    void showRoleDialog(LoginInfo loginInfo, LoginDialog loginDialog, RegisterDialog registerDialog);

    void setMode(int mode);

    void closeOverlay();

    void showError2(String message);

    /**
     * 登陆成功
     */
    void onUserLogin(UserInfo userInfo);

    void onPayOrder(OrderInfo orderInfo);

    void onCancel();

    void showToast(String message);

    void onOpen();

    void onReady();

    void onPaySuccess(OrderInfo orderInfo);

    void onShareOrder(OrderInfo orderInfo);

    void onLogoutDone();

    void onExit();

    void onReset();

    void onUpdateAll();

    void loginQq();

    void loginWeChat();

    void showNext();

    void showDialog(String title,String message);

}
