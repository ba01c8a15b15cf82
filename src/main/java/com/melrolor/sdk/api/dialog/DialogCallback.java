package com.melrolor.sdk.api.dialog;

import android.view.View;

import com.melrolor.sdk.api.bean.LoginInfo;
import com.melrolor.sdk.api.bean.OrderInfo;
import com.melrolor.sdk.api.bean.UserInfo;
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

    void onPayResult(OrderInfo orderInfo);

    void onLogoutDone();

    void onExit();

    void onReset();

    void onUpdate();

    void showLoading();

    void dismissLoading();

    void showNext();

    void showDialog(String title,String message);

}
