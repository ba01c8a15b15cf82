/*
 * Runs the password reset screen: the user enters a phone number, requests an SMS code through
 * VerifyCodeHelper, and types a new password and the code. The confirm button then sends them as a
 * LoginInfo to the host's changePassword. initViews only binds views; onDialogShown attaches click
 * listeners and creates the helper, and onDismiss resets it, so dismissal expects the dialog to
 * have been shown first. Every other branch reports a click event; customer service and the
 * register and login links then hand navigation to the host.
 */
package com.melrolor.sdk.api.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.util.ResourceUtil;

public class ResetPasswordDialog extends BaseDialog implements View.OnClickListener {
    private Button loginButton;
    private TextView customerServiceView;
    private TextView sendCodeView;
    private TextView registerView;
    private TextView loginView;
    private EditText userInput;
    private EditText codeInput;
    private EditText pwdInput;
    private DialogCallback host;
    private VerifyCodeHelper codeHelper;

    public ResetPasswordDialog(Context context, DialogCallback host) {
        super(context);
        this.host = host;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(getContext(), "gz_dialog_resetpwd");
    }

    @Override
    protected void initViews() {
        customerServiceView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_kefu"));
        sendCodeView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_hqyzm"));
        registerView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_register"));
        loginView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_login"));
        userInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "et_user"));
        codeInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "et_yzm"));
        pwdInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "et_pwd"));
        loginButton = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_login"));
    }

    @Override
    protected void onDialogShown() {
        loginButton.setOnClickListener(this);
        customerServiceView.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
        registerView.setOnClickListener(this);
        loginView.setOnClickListener(this);
        // The helper is created here rather than in initViews; it drives the code button's
        // countdown, which the code branch in onClick starts.
        codeHelper = new VerifyCodeHelper(sendCodeView);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels any running countdown, so the code button is enabled and reset when the dialog
        // comes back.
        codeHelper.resetCountdown();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Confirm first reports a click with status 0, then sends a second report with -1 for each
        // failed check.
        if (id == ResourceUtil.getViewId(getContext(), "gz_btn_login")) {
            //上报确定按钮点击日志
            ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_confirm_modify","0");
            String username = userInput.getText().toString().trim();
            String newPwd = pwdInput.getText().toString().trim();
            String code = codeInput.getText().toString().trim();
            // Checks run in order: phone, new password present, length of at least six, then code.
            // Only the first failure is shown, e.g. a phone with a five-character password gives
            // the length message even when the code is empty.
            if (TextUtils.isEmpty(username)) {
                showMessage("手机号不能为空");
                ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_confirm_modify","-1");
            } else if (TextUtils.isEmpty(newPwd)) {
                showMessage("新密码不能为空");
                ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_confirm_modify","-1");
            } else if (newPwd.length() < 6) {
                showMessage("密码长度不能少于6位");
                ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_confirm_modify","-1");
            } else if (TextUtils.isEmpty(code)) {
                ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_confirm_modify","-1");
                showMessage("验证码不能为空");
            } else {
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setAccount(username);
                loginInfo.setPassword(newPwd);
                // Both the plain new password and its ResourceUtil.encrypt form are sent. No login
                // mode is set here, unlike in registration.
                loginInfo.setPasswordMd5(ResourceUtil.encrypt(newPwd));
                loginInfo.setVerifyCode(code);
                loginInfo.setLoginType("ANDROIDSDK");
                // The overlay shows before the host call, and this dialog is passed to
                // changePassword.
                showOverlay();
                host.changePassword(loginInfo, this);
            }
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_kefu")) {
            //上报点击客服按钮日志
            ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_service","0");
            host.showCustomerService();
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_hqyzm")) {
            //上报点击获取验证码按钮日志
            ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_validCode","0");
            // Unlike the register screen, this code request has no hidden row to reveal; an empty
            // phone only shows a message.
            String username = userInput.getText().toString().trim();
            if (TextUtils.isEmpty(username)) {
                showMessage("手机号不能为空");
            } else {
                codeHelper.startCountdown(getContext(),username);
            }
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_register")) {
            //上报点击注册按钮日志
            ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_reg","0");
            host.showRegisterDialog();
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_login")) {
            //上报点击返回登录按钮日志
            ApiClient.API.reportClick(getContext().getApplicationContext(), "forget_btn_login","0");
            host.showLoginDialog();
        }
    }

}
