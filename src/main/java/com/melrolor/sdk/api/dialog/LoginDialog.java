/*
 * Shows the account/password login form and forwards every user action to the DialogCallback given
 * by the host. initViews looks up six views by resource name and routes all of their clicks to
 * onClick, and onDialogShown prefills the fields from the login saved in SdkStorage. Each click
 * first reports an event through ApiClient.API and then calls the matching callback method.
 * Submitting validates the input, builds a LoginInfo and shows the overlay before handing it to
 * callback.accountLogin. The overlay stays up until something calls hideOverlay, as
 * LoginResultHandler.onFinish does for a login dialog it holds.
 */
package com.melrolor.sdk.api.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.util.ResourceUtil;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.SdkStorage;

public class LoginDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Every click path calls this without a null check, so the constructor must receive a non-null
     * callback.
     */
    private DialogCallback callback;
    private TextView forgetLink;
    private TextView registerLink;
    private Button loginButton;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView serviceLink;
    private ImageView qqIcon;
    private ImageView wxIcon;

    public LoginDialog(Context context, DialogCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(getContext(), "gz_dialog_login");
    }

    @Override
    protected void initViews() {

        // These resource names must match the ids in the layout and the names compared again in
        // onClick.
        accountInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "et_user"));
        passwordInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "et_pwd"));
        forgetLink = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_zhaohui"));
        registerLink = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_register"));
        loginButton = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_login"));
        serviceLink = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_login_kefu"));
        qqIcon = (ImageView) findViewById(ResourceUtil.getViewId(getContext(), "gz_iv_qq"));
        wxIcon = (ImageView) findViewById(ResourceUtil.getViewId(getContext(), "gz_iv_wx"));
        forgetLink.setOnClickListener(this);
        registerLink.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        serviceLink.setOnClickListener(this);
        qqIcon.setOnClickListener(this);
        wxIcon.setOnClickListener(this);
        // Icons whose login flag is off are hidden with GONE, so they take no space and get no
        // clicks, although their listeners stay attached.
        if (!SdkStorage.getInstance().isQqLoginEnabled(getContext())) {
            qqIcon.setVisibility(View.GONE);
        }

        if (!SdkStorage.getInstance().isWxLoginEnabled(getContext())) {
            wxIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDialogShown() {
        // Each field is filled only when its stored value is non-empty, so an empty field keeps
        // showing its layout hint.
        LoginInfo loginInfo = SdkStorage.getInstance().getCurrentLogin(getContext());
        if (loginInfo != null && !ResourceUtil.isEmpty(loginInfo.getAccount())) {
            accountInput.setText(loginInfo.getAccount());
        }
        if (loginInfo != null && !ResourceUtil.isEmpty(loginInfo.getPassword())) {
            passwordInput.setText(loginInfo.getPassword());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved from names at runtime and are not constants, so an if/else chain is
        // used instead of a switch. An id that matches no name is ignored.
        int id = v.getId();
        if (id == ResourceUtil.getViewId(getContext(), "tv_zhaohui")) {
            // The third argument "0" marks a plain click. submitLogin reports the same event again
            // with "-1" when validation fails, so a rejected login tap sends two events.
            ApiClient.API.reportClick(getContext().getApplicationContext(), "login_btn_forget", "0");
            callback.showResetPasswordDialog();
        } else if (id == ResourceUtil.getViewId(getContext(), "gz_btn_login")) {
            ApiClient.API.reportClick(getContext().getApplicationContext(), "login_btn_login", "0");
            submitLogin();
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_register")) {
            ApiClient.API.reportClick(getContext().getApplicationContext(), "login_btn_register", "0");
            callback.showRegisterDialog();
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_login_kefu")) {
            ApiClient.API.reportClick(getContext().getApplicationContext(), "login_btn_service", "0");
            callback.showCustomerService();
        } else if (id == ResourceUtil.getViewId(getContext(), "gz_iv_qq")) {
            ApiClient.API.reportClick(getContext().getApplicationContext(), "login_btn_qq", "0");
            callback.loginQq();

        } else if (id == ResourceUtil.getViewId(getContext(), "gz_iv_wx")) {
            ApiClient.API.reportClick(getContext().getApplicationContext(), "login_btn_wx", "0");
            callback.loginWeChat();
        }
    }


    private void submitLogin() {
        // Both values are trimmed, so an account of only spaces, such as "   ", becomes empty and
        // is rejected by the first check.
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        // The account is checked first, so when both fields are empty only the account message is
        // shown.
        if (TextUtils.isEmpty(account)) {
            ApiClient.API.reportClick(getContext().getApplicationContext(), "login_btn_login", "-1");
            showMessageRes(ResourceUtil.getStringId(getContext(), "gz_login_tosat_user"));
        } else if (TextUtils.isEmpty(password)) {
            ApiClient.API.reportClick(getContext().getApplicationContext(), "login_btn_login", "-1");
            showMessage("密码不能为空");
        } else {
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setAccount(account);
            loginInfo.setPassword(password);
            // The plain password and its MD5 digest are both stored on the same LoginInfo.
            loginInfo.setPasswordMd5(ResourceUtil.md5(password));
            loginInfo.setLoginMode("1");
            // LoginResultHandler compares this type with "ANDROIDSDK", "QQ" and "WX" to pick its
            // report events and to decide whether to save the register-view image.
            loginInfo.setLoginType("ANDROIDSDK");
            // The overlay is shown before the request starts so the form cannot be submitted twice
            // while waiting.
            showOverlay();
            // Passes this dialog as the second argument and null as the third.
            callback.accountLogin(loginInfo, this, null);
        }
    }
}
