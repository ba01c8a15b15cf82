/*
 * Handles the server reply to a login, registration or password-reset request. parse turns the
 * JSON into a UserInfo, and onSuccess checks an MD5 digest before saving the login and user
 * through SdkStorage. onFailure and onError send messages to whichever of the three dialogs were
 * passed in. The dialog fields also act as a mode flag: when all three are null, the login ran
 * without a form, so a failure reopens the login dialog and a success shows a switch-account
 * banner. onFinish hides overlays, reports one completion event for each dialog it holds and then
 * clears its references, so an instance serves one request only.
 */
package com.melrolor.sdk.api.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.model.UserInfo;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.util.ResourceUtil;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.SdkStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResultHandler extends ApiCallback<UserInfo> {
    private Activity activity;
    private DialogCallback uiCallback;
    /**
     * Any of these three may be null. Only the non-null ones receive messages and have their
     * overlays hidden.
     */
    private LoginDialog loginDialog;
    private RegisterDialog registerDialog;
    private ResetPasswordDialog forgetDialog;
    private LoginInfo loginInfo;

    @Override
    protected UserInfo parse(JSONObject result) {
        return parseUser(result);
    }

    @Override
    protected void onSuccess(UserInfo userInfo) {
        handleLoginSuccess(userInfo);
    }

    public LoginResultHandler(Activity activity, DialogCallback callback, LoginDialog loginDialog, RegisterDialog
            registerDialog, ResetPasswordDialog
            forgetDialog, LoginInfo loginInfo) {
        this.activity = activity;
        this.uiCallback = callback;
        this.loginDialog = loginDialog;
        this.registerDialog = registerDialog;
        this.forgetDialog = forgetDialog;
        this.loginInfo = loginInfo;
    }

    /**
     * user_id is required: if it is missing, getString throws and the whole result becomes null.
     * The other keys are optional, and isNull skips both absent keys and JSON null values.
     */
    protected UserInfo parseUser(JSONObject result) {
        UserInfo userInfo = null;
        try {
            userInfo = new UserInfo();
            userInfo.setUserId(result.getString("user_id"));
            if (!result.isNull("nickname")) {
                userInfo.setNickname(result.getString("nickname"));
            }
            if (!result.isNull("headimgurl")) {
                userInfo.setHeadImgUrl(result.getString("headimgurl"));
            }
            if (!result.isNull("game_url")) {
                userInfo.setGameUrl(result.getString("game_url"));
            }
            if (!result.isNull("source")) {
                userInfo.setLoginType(result.getString("source"));
            }
            if (!result.isNull("is_register")) {
                // is_register is read as a boolean. A value that cannot be converted throws and
                // discards the whole user, not just this field.
                userInfo.setNewUser(result.getBoolean("is_register"));
            }
            if (!result.isNull("unionid")) {
                userInfo.setUnionId(result.getString("unionid"));
            }
            if (!result.isNull("sign")) {
                userInfo.setSign(result.getString("sign"));
            }
            if (!result.isNull("timestamp")) {
                userInfo.setTimestamp(result.getString("timestamp"));
            }
            if (!result.isNull("verifytime")) {
                userInfo.setVerifyTime(result.getString("verifytime"));
            }
            if (!result.isNull("verifysign")) {
                userInfo.setVerifySign(result.getString("verifysign"));
            }
            if (!result.isNull("idcard_status")) {
                userInfo.setRealNameSwitch(result.getString("idcard_status"));
            }
            if (!result.isNull("idcard_force_verify")) {
                userInfo.setRealNameForce(result.getString("idcard_force_verify"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            userInfo = null;
        }
        return userInfo;
    }

    /**
     * 登录成功的回调：校验签名后保存登录与用户信息
     */
    protected void handleLoginSuccess(UserInfo userInfo) {
        Logger.debug("登录结果===onSuccess" + userInfo);
        // A reply without verifytime or verifysign is rejected before any digest is built.
        if (userInfo.getVerifyTime() == null || userInfo.getVerifySign() == null) {
            uiCallback.showBanner("签名验证失败，请重新登录！");
            uiCallback.onStop();
            return;
        }
        // The digest input is "userId|verifyTime|stored value". For example, user "1001" with
        // verifytime "12345" hashes the string "1001|12345|" followed by the value stored under
        // gzyx_sign.
        String sign = userInfo.getUserId() + "|" + userInfo.getVerifyTime() + "|" + SdkStorage.getInstance().getString(activity
                .getApplicationContext(), "gzyx_sign");
        String signServer = ResourceUtil.md5(sign);
        // String.equals is case-sensitive, so the server's hex digits must be in the same case
        // that ResourceUtil.md5 produces.
        if (!signServer.equals(userInfo.getVerifySign())) {
            uiCallback.showBanner("签名验证失败，请重新登录！");
            uiCallback.onStop();
            return;
        }
        // Only the "QQ" login type copies the union id, so the saved login carries it for later
        // use.
        if (loginInfo.getLoginType().equals("QQ")) {
            loginInfo.setUnionId(userInfo.getUnionId());
        }
        // Login and user are saved before the dialogs close and before onUserLogin is notified.
        SdkStorage.getInstance().saveLogin(activity.getApplicationContext(), loginInfo);
        SdkStorage.getInstance().saveUser(activity.getApplicationContext(), userInfo);
        // The register view is saved as an image only for a new account created through the
        // account form while a register dialog is held.
        if (userInfo.isNewUser() && registerDialog != null && loginInfo.getLoginType().equals("ANDROIDSDK")) {
            ResourceUtil.saveViewImage(activity, registerDialog.getRootLayout());
        }
        uiCallback.dismissAccountDialogs();
        uiCallback.onUserLogin(uiCallback.getUserInfo(activity.getApplicationContext()));
        // When the login came from one of the dialogs, a plain banner is shown. Otherwise the
        // banner offers a switch-account action that calls onStop.
        if (loginDialog != null || registerDialog != null || forgetDialog != null) {
            uiCallback.showBanner("用户" + userInfo.getUserId() + "，登录成功！");
        } else {
            uiCallback.showSwitchAccountBanner("用户" + userInfo.getUserId() + "，登录成功！", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uiCallback.onStop();
                }
            });
        }

    }

    @Override
    protected void onFailure(JSONObject object) {
        Logger.debug("登录结果===onSuccessError");
        try {
            // err_msg and res_code are both required. If either is missing, getString throws, the
            // exception is caught and no message appears.
            if (loginDialog != null || registerDialog != null || forgetDialog != null) {
                String message = object.getString("err_msg");
                String code=object.getString("res_code");
                // Code "10" on a registration calls requestCode instead of showing err_msg. Any
                // other code shows the message only when it is non-empty.
                if(registerDialog!=null && code.equals("10")){
                    registerDialog.requestCode();
                } else if (!TextUtils.isEmpty(message)) {
                    if (loginDialog != null) {
                        loginDialog.showMessage(message);
                    }
                    if (registerDialog != null) {
                        registerDialog.showMessage(message);
                    }
                    if (forgetDialog != null) {
                        forgetDialog.showMessage(message);
                    }
                }
            } else {
                uiCallback.showLoginDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onError(String error) {
        Logger.debug("登录结果===onError");
        // Uses the same routing as onFailure, but with the raw error text and no JSON parsing.
        if (loginDialog != null || registerDialog != null || forgetDialog != null) {
            if (loginDialog != null) {
                loginDialog.showMessage(error);
            }
            if (registerDialog != null) {
                registerDialog.showMessage(error);
            }
            if (forgetDialog != null) {
                forgetDialog.showMessage(error);
            }
        } else {
            uiCallback.showLoginDialog();
        }
    }

    @Override
    protected void onFinish() {
        // With no dialogs held, this sets the register flag and removes the loading view.
        if (loginDialog == null && registerDialog == null && forgetDialog == null) {
            SdkStorage.getInstance().putBoolean(activity.getApplicationContext(), "gzyx_sdk_isRegister", true);
            uiCallback.dismissLoadingView();
        }
        // These reports pass null as the third argument, unlike the "0" and "-1" used for clicks
        // in LoginDialog. The event is chosen by login type, and any type other than QQ or WX
        // counts as an account login.
        if (loginDialog != null) {
            if (loginInfo.getLoginType().equals("QQ")) {
                ApiClient.API.reportClick(activity.getApplicationContext(), "login_btn_qq", null);
            } else if (loginInfo.getLoginType().equals("WX")) {
                ApiClient.API.reportClick(activity.getApplicationContext(), "login_btn_wx", null);
            } else {
                ApiClient.API.reportClick(activity.getApplicationContext(), "login_btn_login", null);
            }
            loginDialog.hideOverlay();
            // Clearing each dialog after hiding its overlay drops this handler's reference to it.
            loginDialog = null;
        }
        if (registerDialog != null) {
            if (loginInfo.getLoginType().equals("QQ")) {
                ApiClient.API.reportClick(activity.getApplicationContext(), "reg_btn_qq", null);
            } else if (loginInfo.getLoginType().equals("WX")) {
                ApiClient.API.reportClick(activity.getApplicationContext(), "reg_btn_wx", null);
            } else {
                ApiClient.API.reportClick(activity.getApplicationContext(), "reg_btn_confirm_reg", null);
            }
            registerDialog.hideOverlay();
            registerDialog = null;
        }
        if (forgetDialog != null) {
            ApiClient.API.reportClick(activity.getApplicationContext(), "forget_btn_confirm_modify", null);
            forgetDialog.hideOverlay();
            forgetDialog = null;
        }
        // handleLoginSuccess uses both of these fields, so it would throw if it ran after
        // onFinish.
        activity = null;
        loginInfo = null;
    }
}
