/*
 * Runs the SDK's account, payment, sharing and banner UI on top of a host Activity, keeping one
 * field per open dialog and passing network results to the game's ResultCallback. The login,
 * register and reset-password dialogs share the dialogShowing flag, so opening one closes the
 * others first; the web dialog and the loading view each have a flag of their own. Network work
 * goes through ApiClient.API, and its callbacks show toasts, close the loading view or report
 * codes through callback. A payment link opened by openUrl sets pendingResult, and the next
 * onStart queries the order state and reports it through callback and onPayResult. onDestroy
 * closes every dialog and then nulls activity and callback, so the methods that check activity
 * return early after that.
 */
package com.melrolor.sdk.api.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.callback.ResultCallback;
import com.melrolor.sdk.api.bridge.floatmenu.FloatMenuView;
import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.model.OrderInfo;
import com.melrolor.sdk.api.model.UserInfo;
import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.util.ResourceUtil;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.NetworkCallback;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.network.SdkStorage;
import com.melrolor.sdk.api.network.download.AppUpdater;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can override the onPayResult hook and call the protected share helpers; everything
 * else is driven by the DialogCallback and ResultListener entry points.
 */
public abstract class SdkBasePresenter implements DialogCallback, ResultListener {

    protected Activity activity;
    /**
     * Set to null by onDestroy, so most uses check it before reporting.
     */
    private ResultCallback callback;
    private LoginDialog loginDialog;
    private RegisterDialog registerDialog;
    private WebDialog webDialog;
    private ResetPasswordDialog resetPasswordDialog;
    private SplashDialog loadingView;
    /**
     * True while one of the login, register or reset-password dialogs is open; the show methods
     * use it to close the current one first.
     */
    private boolean dialogShowing;
    /**
     * Guards the single WebDialog; dismissWebDialog and dismissAccountDialogs clear it.
     */
    private boolean webDialogShowing;
    private boolean loadingShowing;
    /**
     * Set by openUrl after an external payment app starts, and read and cleared by the next
     * onStart.
     */
    private boolean pendingResult;
    /**
     * With the default true, onStart leaves the loading view alone; a subclass that sets it false
     * makes onStart close the loading view.
     */
    protected boolean dismissLoadingOnResume = true;
    private ExitDialog promptDialog;
    private ShareDialog shareDialog;
    private RealNameDialog realNameDialog;
    private FloatMenuView floatMenu;
    /**
     * Whole currency units from the last onLogin call, e.g. a total_fee of 1999 gives 19.
     */
    protected int payAmount;

    /**
     * Copies the stored debug setting into the global NetworkConfig.isDebug, so each new presenter
     * overwrites that flag for the whole SDK.
     */
    public SdkBasePresenter(Activity activity, ResultCallback callback, String gameId, String channelId, String signKey) {
        this.activity = activity;
        this.callback = callback;
        NetworkConfig.isDebug = SdkStorage.getInstance().isDebugMode(activity.getApplicationContext());
    }

    /**
     * Posts an update check 3000 ms after this call; the activity is checked again inside the
     * Runnable because the presenter may be destroyed before it runs. Nothing is posted when there
     * is no decor view.
     */
    protected void scheduleDownloadCheck() {
        FrameLayout decorView = getDecorView();
        if (decorView != null) {
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ResourceUtil.isEmpty(activity)) {
                        AppUpdater.DOWNLOAD.checkUpdate(activity);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Always closes the web dialog, but only code -1 sends the cancel-payment message to the game;
     * openUrl passes 0, so it closes silently.
     */
    @Override
    public void closeWebDialog(int code) {
        dismissWebDialog();
        if (code != -2 && code == -1) {
            callback.onSuccessMessage(code, "已取消支付");
        }
    }

    /**
     * Forwards to setFloatMenuBadge, which ignores the count while no float menu exists.
     */
    @Override
    public void setBadge(int count) {
        setFloatMenuBadge(count);
    }

    /**
     * Chooses auth login for "QQ" with an access token, or "WX" with both an access token and an
     * openId; any other case uses account login. For example, "WX" with a token but an empty
     * openId goes to accountLogin. No dialogs are passed to the handler, and the loading view
     * opened here is not closed in this method.
     */
    public void autoLogin(LoginInfo loginInfo) {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("showAutLoginDialog Activity == null");
            return;
        }
        showLoadingView();
        if ("QQ".equals(loginInfo.getLoginType()) && !ResourceUtil.isEmpty(loginInfo.getAccessToken())) {
            ApiClient.API.authLogin(activity.getApplicationContext(), loginInfo,
                    new LoginResultHandler(activity, this, null, null, null, loginInfo));
        } else if ("WX".equals(loginInfo.getLoginType()) && !ResourceUtil.isEmpty(loginInfo.getAccessToken()) && !ResourceUtil.isEmpty(loginInfo.getOpenId())) {
            ApiClient.API.authLogin(activity.getApplicationContext(), loginInfo,
                    new LoginResultHandler(activity, this, null, null, null, loginInfo));
        } else {
            ApiClient.API.accountLogin(activity.getApplicationContext(), loginInfo,
                    new LoginResultHandler(activity, this, null, null, null, loginInfo));
        }
    }

    /**
     * Always builds a new LoginDialog, so calling it twice replaces the first dialog instead of
     * reusing it.
     */
    @Override
    public void showLoginDialog() {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("showLoginDialog Activity == null");
            return;
        }
        if (dialogShowing) {
            dismissAccountDialogs();
        }
        dialogShowing = true;
        loginDialog = new LoginDialog(activity, this);
        loginDialog.show();
    }

    /**
     * Unlike the register and reset dismissals, this one leaves dialogShowing unchanged;
     * dismissAccountDialogs clears it after calling all three.
     */
    public void dismissLoginDialog() {
        if (loginDialog != null) {
            loginDialog.dismiss();
            loginDialog = null;
        }
    }

    @Override
    public void showRegisterDialog() {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("showRegisterDialog Activity == null");
            return;
        }
        // This follows the same one-dialog rule as showLoginDialog: the other account dialogs are
        // closed first.
        if (dialogShowing) {
            dismissAccountDialogs();
        }
        dialogShowing = true;
        registerDialog = new RegisterDialog(activity, this);
        registerDialog.show();
    }

    /**
     * Clears dialogShowing even when no register dialog was open.
     */
    public void dismissRegisterDialog() {
        if (registerDialog != null) {
            registerDialog.dismiss();
            registerDialog = null;
        }
        dialogShowing = false;
    }

    @Override
    public void showResetPasswordDialog() {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("Activity == null");
            return;
        }
        // This follows the same one-dialog rule as showLoginDialog before the reset dialog opens.
        if (dialogShowing) {
            dismissAccountDialogs();
        }
        dialogShowing = true;
        resetPasswordDialog = new ResetPasswordDialog(activity, this);
        resetPasswordDialog.show();
    }

    /**
     * Like dismissRegisterDialog, this resets the shared flag unconditionally.
     */
    public void dismissResetPasswordDialog() {
        if (resetPasswordDialog != null) {
            resetPasswordDialog.dismiss();
            resetPasswordDialog = null;
        }
        dialogShowing = false;
    }

    /**
     * Each call builds a new ExitDialog and keeps only the newest one in promptDialog; onRestart
     * triggers it.
     */
    public void showPromptDialog() {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("Activity == null");
            return;
        }
        promptDialog = new ExitDialog(activity, this);
        promptDialog.show();
    }

    @Override
    public void dismissPromptDialog() {
        if (promptDialog != null) {
            promptDialog.dismiss();
            promptDialog = null;
        }
    }

    /**
     * The force flag goes to the dialog unchanged; onUserLogin derives it from the user's
     * real-name settings.
     */
    @Override
    public void showRealNameDialog(boolean force) {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("Activity == null");
            return;
        }
        realNameDialog = new RealNameDialog(activity, this, force);
        realNameDialog.show();
    }

    @Override
    public void dismissRealNameDialog() {
        if (realNameDialog != null) {
            realNameDialog.dismiss();
            realNameDialog = null;
        }
    }

    /**
     * Passes "1" as the fourth argument to authIdCard. Both outcomes toast the server's err_msg,
     * but only success closes the real-name dialog, so after a failure it stays open for another
     * try.
     */
    @Override
    public void submitRealName(String name, String idCard) {
        if (activity == null) {
            return;
        }
        showLoadingView();
        ApiClient.API.authIdCard(activity.getApplicationContext(), name, idCard, "1",
                new ApiCallback<JSONObject>() {
                    @Override
                    protected JSONObject parse(JSONObject json) {
                        return json;
                    }

                    @Override
                    protected void onSuccess(JSONObject json) {
                        try {
                            // If err_msg is missing the JSONException is only printed, and the
                            // dialog is still dismissed below.
                            showToast(json.getString("err_msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dismissRealNameDialog();
                    }

                    @Override
                    protected void onFailure(JSONObject json) {
                        try {
                            showToast(json.getString("err_msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(String message) {
                        showToast(message);
                    }

                    @Override
                    protected void onFinish() {
                        // onFinish closes the loading view opened above, whether the call
                        // succeeded or failed.
                        dismissLoadingView();
                    }
                });
    }

    public void showShareDialog() {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("Activity == null");
            return;
        }
        shareDialog = new ShareDialog(activity, this);
        shareDialog.show();
    }

    @Override
    public void dismissShareDialog() {
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }

    /**
     * Any current web dialog is closed before a new one loads the URL; loadUrl is the only call
     * made on the new dialog here.
     */
    @Override
    public void showWebDialog(String url) {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("Activity == null");
            return;
        }
        if (webDialogShowing) {
            dismissWebDialog();
        }
        webDialogShowing = true;
        webDialog = new WebDialog(activity, this);
        webDialog.loadUrl(url);
    }

    public void dismissWebDialog() {
        if (webDialog != null) {
            webDialog.dismiss();
            webDialog = null;
        }
        webDialogShowing = false;
    }

    /**
     * Safe to call repeatedly; it clears loadingShowing even when no view exists, which lets the
     * next showLoadingView create one.
     */
    @Override
    public void dismissLoadingView() {
        if (loadingView != null) {
            loadingView.dismiss();
            loadingView = null;
        }
        loadingShowing = false;
    }

    @Override
    public void showLoadingView() {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("showLoadingView Activity == null");
            return;
        }
        // The flag stops a second loading view from stacking. dismissLoadingView is the only place
        // that resets it.
        if (!loadingShowing) {
            loadingShowing = true;
            loadingView = new SplashDialog(activity, this);
            loadingView.show();
        }
    }

    /**
     * Also closes the web dialog, and then resets both flags directly, because dismissLoginDialog
     * alone does not clear dialogShowing.
     */
    @Override
    public void dismissAccountDialogs() {
        dismissLoginDialog();
        dismissRegisterDialog();
        dismissResetPasswordDialog();
        dismissWebDialog();
        dialogShowing = false;
        webDialogShowing = false;
    }

    /**
     * Only one float menu exists at a time; the same log line is written whether the menu already
     * exists or the activity is gone.
     */
    public void showFloatMenu() {
        if (floatMenu != null || ResourceUtil.isEmpty(activity)) {
            Logger.error("showFloatMenuView mMenuView != null");
            return;
        }
        floatMenu = new FloatMenuView(activity, new FloatMenuView.MenuClickListener() {
            @Override
            public void onMenuClick(int menuId) {
                // Menu ids 100 to 103 map to personal page, customer service, and the share
                // dialog (for both 102 and 103).
                if (menuId == 100) {
                    showPersonalPage();
                } else if (menuId == 101) {
                    showCustomerService();
                } else if (menuId == 102) {
                    showShareDialog();
                } else if (menuId == 103) {
                    showShareDialog();
                }
            }
        });
        floatMenu.show();
    }

    /**
     * release is called before the field is cleared, so a later showFloatMenu builds a fresh menu.
     */
    public void hideFloatMenu() {
        if (floatMenu != null) {
            floatMenu.release();
            floatMenu = null;
        }
    }

    public void setFloatMenuBadge(int count) {
        if (floatMenu != null) {
            floatMenu.setBadgeText(count);
        }
    }

    /**
     * An exit result is passed to the game through onFailure with the same code.
     */
    @Override
    public void onExitResult(int result) {
        if (callback != null) {
            callback.onFailure(result);
        }
    }

    /**
     * Reports the login with code 0, shows the float menu, and then checks the real-name settings.
     * For example, switch "1" with force "1" opens a forced dialog, switch "1" with force "0"
     * opens an optional one, and any other switch value opens none.
     */
    @Override
    public void onUserLogin(UserInfo userInfo) {
        if (callback != null) {
            callback.onSuccessWithInfo(0, userInfo);
        }
        showFloatMenu();
        if (!TextUtils.isEmpty(userInfo.getRealNameSwitch()) && userInfo.getRealNameSwitch().equals("1")) {
            if (!TextUtils.isEmpty(userInfo.getRealNameForce()) && userInfo.getRealNameForce().equals("1")) {
                showRealNameDialog(true);
            } else {
                showRealNameDialog(false);
            }
        }
    }

    /**
     * Unlike autoLogin, this opens no loading view and hands the presenter's current login and
     * register dialogs to the result handler.
     */
    public void authLogin(LoginInfo loginInfo) {
        ApiClient.API.authLogin(activity.getApplicationContext(), loginInfo,
                new LoginResultHandler(activity, this, loginDialog, registerDialog, null, loginInfo));
    }

    /**
     * The dialogs come from the caller, and they override the presenter's own fields for this
     * handler.
     */
    @Override
    public void accountLogin(LoginInfo loginInfo, LoginDialog loginDialog, RegisterDialog registerDialog) {
        ApiClient.API.accountLogin(activity.getApplicationContext(), loginInfo,
                new LoginResultHandler(activity, this, loginDialog, registerDialog, null, loginInfo));
    }

    /**
     * Only the reset-password dialog is given to the handler, while the login and register slots
     * are null.
     */
    @Override
    public void changePassword(LoginInfo loginInfo, ResetPasswordDialog forgetDialog) {
        ApiClient.API.changePassword(activity.getApplicationContext(), loginInfo,
                new LoginResultHandler(activity, this, null, null, forgetDialog, loginInfo));
    }

    // Opens the personal account page for the stored login, or switches account when none is available
    private void showPersonalPage() {
        // If there is no stored login or the base params are null, onStop runs, which clears the
        // stored login and reports onSuccess(0). The user name falls back to the openId when the
        // account is empty.
        LoginInfo loginInfo = SdkStorage.getInstance().getLoginInfo(activity.getApplicationContext());
        JSONObject params = ApiClient.API.buildBaseParams(activity.getApplicationContext());
        if (loginInfo != null && params != null) {
            String userName = loginInfo.getAccount();
            if (TextUtils.isEmpty(userName)) {
                userName = loginInfo.getOpenId();
            }
            try {
                params.put("user_name", userName);
                // The sign is the MD5 of userName, game_id, timestamp and gzyx_sign joined in that
                // order; a missing key makes params.get throw, and the catch then calls onStop.
                params.put("sign",
                        ResourceUtil.md5(userName + params.get("game_id") + params.get("timestamp")
                        + params.get("gzyx_sign")));
                showWebDialog(ApiClient.API.buildUrlWithJson(ApiClient.API.resolveUrl("/login/Account/personal"),
                        params));
            } catch (JSONException e) {
                e.printStackTrace();
                onStop();
            }
        } else {
            onStop();
        }
    }

    /**
     * Converts the same base params to a query map and opens the customer-service page in the web
     * dialog.
     */
    @Override
    public void showCustomerService() {
        JSONObject baseParams = ApiClient.API.buildBaseParams(activity.getApplicationContext());
        Map<String, String> query = ApiClient.API.jsonToMap(baseParams);
        showWebDialog(ApiClient.API.buildUrlWithMap(ApiClient.API.resolveUrl("/app/Kefu/index"), query));
    }

    /**
     * Uploads the record and reports through onFailureMessage in every case: code 0 with the
     * response on success, and -1 on failure or error. A second call fetches the unread count and
     * sets the badge to the responseCode it returns; errors from that call are ignored.
     */
    @Override
    public void onPay(JSONObject params) {
        ApiClient.API.uploadGameRecord(activity.getApplication(), params, new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject result) {
                return result;
            }

            @Override
            protected void onSuccess(JSONObject result) {
                if (callback != null) {
                    callback.onFailureMessage(0, result.toString());
                }
            }

            @Override
            protected void onFailure(JSONObject result) {
                if (callback != null) {
                    callback.onFailureMessage(-1, result.toString());
                }
            }

            @Override
            protected void onError(String message) {
                if (callback != null) {
                    callback.onFailureMessage(-1, message);
                }
            }

            @Override
            protected void onFinish() {
            }
        });
        ApiClient.API.fetchUnreadMsgNum(params, new NetworkCallback() {
            @Override
            public void onResult(int responseCode, String body) {
                setFloatMenuBadge(responseCode);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Sends the params through createRole and reports through callback.onError with code 0 on
     * success and -1 on failure or error.
     */
    @Override
    public void onLogout(JSONObject params) {
        ApiClient.API.createRole(activity.getApplicationContext(), params, new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject result) {
                return result;
            }

            @Override
            protected void onSuccess(JSONObject result) {
                if (callback != null) {
                    callback.onError(0, result.toString());
                }
            }

            @Override
            protected void onFailure(JSONObject result) {
                if (callback != null) {
                    callback.onError(-1, result.toString());
                }
            }

            @Override
            protected void onError(String message) {
                if (callback != null) {
                    callback.onError(-1, message);
                }
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    /**
     * Shows the exit prompt each time; there is no check for a prompt that is already open.
     */
    @Override
    public void onRestart() {
        showPromptDialog();
    }

    /**
     * The order query runs only once per openUrl, because pendingResult is cleared before the
     * request is sent; a null context skips the query and leaves the flag set.
     */
    @Override
    public void onStart(Activity context) {
        if (!dismissLoadingOnResume) {
            dismissLoadingView();
        }
        if (context == null || !pendingResult) {
            return;
        }
        pendingResult = false;
        ApiClient.API.queryOrderState(context.getApplicationContext(), new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject result) {
                return result;
            }

            @Override
            protected void onSuccess(JSONObject result) {
                if (callback != null) {
                    try {
                        // A data.status of "1" reports 0, and any other status reports -1; a
                        // missing data or status field also reports -1 through the catch. In this
                        // branch onPayResult runs only when callback is set, while onFailure and
                        // onError call it either way.
                        if (result.getJSONObject("data").getString("status").equals("1")) {
                            callback.onSuccessMessage(0, JsBridge.orderId);
                            onPayResult(0);
                        } else {
                            callback.onSuccessMessage(-1, JsBridge.orderId);
                            onPayResult(-1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onSuccessMessage(-1, JsBridge.orderId);
                        onPayResult(-1);
                    }
                }
            }

            @Override
            protected void onFailure(JSONObject result) {
                if (callback != null) {
                    callback.onSuccessMessage(-1, JsBridge.orderId);
                }
                onPayResult(-1);
            }

            @Override
            protected void onError(String message) {
                if (callback != null) {
                    callback.onSuccessMessage(-1, JsBridge.orderId);
                }
                onPayResult(-1);
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    /**
     * An empty hook; subclasses receive 0 for a paid order and -1 otherwise.
     */
    protected void onPayResult(int result) {
    }

    /**
     * Everything is dismissed before activity and callback are nulled, because the dismiss paths
     * and hideFloatMenu run while those are still set.
     */
    @Override
    public void onDestroy() {
        hideFloatMenu();
        dismissAccountDialogs();
        dismissLoadingView();
        dismissPromptDialog();
        dismissRealNameDialog();
        dismissShareDialog();
        activity = null;
        callback = null;
    }

    /**
     * Clears the stored login, reports onSuccess(0) to the game as the account-switch signal, and
     * closes the web dialog.
     */
    @Override
    public void onStop() {
        Logger.info("调用的切换账号**********");
        if (activity != null) {
            SdkStorage.getInstance().clearLoginInfo(activity.getApplicationContext());
        }
        if (callback != null) {
            callback.onSuccess(0);
        }
        dismissWebDialog();
    }

    /**
     * Reads the user from storage with the given context, not the presenter's activity, so it
     * still works after onDestroy.
     */
    @Override
    public UserInfo getUserInfo(Context context) {
        return SdkStorage.getInstance().getUser(context);
    }

    /**
     * Opens the payment page in the web dialog, with the game's order params merged with the SDK
     * base params into the newPay URL.
     */
    @Override
    public void onLogin(JSONObject params) {
        if (ResourceUtil.isEmpty(activity) || params == null) {
            Logger.error("pay Activity == null");
            return;
        }
        try {
            // This is integer division: 1999 gives 19 and 50 gives 0. If total_fee is missing,
            // payAmount keeps its previous value and the page still opens.
            payAmount = params.getInt("total_fee") / 100;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject baseParams = ApiClient.API.buildBaseParams(activity.getApplicationContext());
        JSONObject merged = ApiClient.API.mergeJson(params, baseParams);
        String url = ApiClient.API.resolveUrl("/pay/SdkPay/newPay");
        String paymentUrl = ApiClient.API.buildUrlWithJson(url, merged);
        showWebDialog(paymentUrl);
    }

    /**
     * Opens the system chooser with plain text made of the share text, a download label and the
     * download URL.
     */
    @Override
    public void shareMore(OrderInfo order) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", order.getShareText() + "下载地址：" + order.getDownloadUrl());
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }

    /**
     * Aims the send intent at a fixed app package and activity; any exception, such as the app not
     * being installed, shows an install-the-app toast instead.
     */
    protected void shareToQq(OrderInfo order) {
        try {
            ComponentName componentName = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", order.getShareText() + "下载地址：" + order.getDownloadUrl());
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent, "分享到"));
        } catch (Exception e) {
            showToast("请先安装对应客户端");
        }
    }

    /**
     * Same as shareToQq but with another fixed package and activity; failures show the same toast.
     */
    protected void shareToWeChat(OrderInfo order) {
        try {
            ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", order.getShareText() + "下载地址：" + order.getDownloadUrl());
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent, "分享到"));
        } catch (Exception e) {
            showToast("请先安装对应客户端");
        }
    }

    /**
     * Parses an intent: URI, adds the BROWSABLE category and clears the component and selector, so
     * the target is found from the intent's action, data and categories alone. With no matching
     * activity it toasts and returns without setting pendingResult.
     */
    @Override
    public void openUrl(String url) {
        try {
            if (activity == null) {
                return;
            }
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            ComponentName resolveInfo = intent.resolveActivity(activity.getPackageManager());
            if (resolveInfo == null) {
                showToast("请先安装对应客户端");
                return;
            }
            // After launch the web dialog closes with code 0, which sends no cancel message, and
            // pendingResult makes the next onStart query the order.
            activity.startActivityIfNeeded(intent, 0);
            closeWebDialog(0);
            pendingResult = true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the window's decor view to FrameLayout and falls back to the content view only if the
     * decor view is null; it returns null when the activity or window is missing.
     */
    public FrameLayout getDecorView() {
        FrameLayout decorView = null;
        if (activity != null && activity.getWindow() != null) {
            decorView = (FrameLayout) activity.getWindow().getDecorView();
            if (decorView == null) {
                decorView = (FrameLayout) activity.findViewById(android.R.id.content);
            }
        }
        return decorView;
    }

    /**
     * The duration 0 is Toast.LENGTH_SHORT, and the application context is used for the toast.
     */
    public void showToast(String text) {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("showAccountWebDialog Activity == null");
            return;
        }
        Toast.makeText(activity.getApplicationContext(), text, 0).show();
    }

    /**
     * Adds a full-screen-width, 64 dp orange bar to the decor view. For example, at a density of 3
     * it is 192 px high, slides in from -192 to 0 over 300 ms, starts sliding back 2500 ms after
     * being posted, and is removed when the hide animation ends.
     */
    @Override
    public void showBanner(String text) {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("showAccountWebDialog Activity == null");
            return;
        }
        int height = (int) DensityUtil.dpToPx(activity.getResources(), 64);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtil.getScreenWidth(activity), height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        final TextView toast = new TextView(activity);
        toast.setLayoutParams(params);
        toast.setTextColor(activity.getResources().getColor(android.R.color.white));
        toast.setBackgroundColor(Color.parseColor("#fea802"));
        toast.setGravity(Gravity.CENTER);
        toast.setText(text);
        final FrameLayout rootView = getDecorView();
        rootView.addView(toast);
        final TranslateAnimation showAnim = new TranslateAnimation(0f, 0f, -height, 0f);
        showAnim.setDuration(300);
        // fillAfter keeps the banner at its final position after the animation; without it the
        // view would snap back to its layout position.
        showAnim.setFillAfter(true);
        toast.startAnimation(showAnim);
        // The delay counts from this post, so the 300 ms show animation runs inside the 2500 ms
        // wait.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation hideAnim = new TranslateAnimation(0f, 0f, 0f, -height);
                hideAnim.setDuration(300);
                hideAnim.setFillAfter(true);
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rootView.removeView(toast);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                toast.startAnimation(hideAnim);
            }
        }, 2500);
    }

    /**
     * Builds a row with the label and a "switch account" button that runs the given listener,
     * places it in a container at the top of the decor view, and animates it in and out like
     * showBanner.
     */
    @Override
    public void showSwitchAccountBanner(String label, View.OnClickListener listener) {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("showAccountWebDialog Activity == null");
            return;
        }
        int height = (int) DensityUtil.dpToPx(activity.getResources(), 64);
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        row.setGravity(Gravity.CENTER);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.parseColor("#fea802"));
        TextView toast = new TextView(activity);
        toast.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toast.setTextColor(activity.getResources().getColor(android.R.color.white));
        toast.setGravity(Gravity.CENTER);
        toast.setText(label);
        row.addView(toast);
        TextView button = new TextView(activity);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams((int) DensityUtil.dpToPx(activity.getResources(), 66), (int) DensityUtil.dpToPx(activity.getResources(), 33));
        btnParams.leftMargin = (int) DensityUtil.dpToPx(activity.getResources(), 6);
        button.setLayoutParams(btnParams);
        button.setTextColor(Color.parseColor("#FF4081"));
        button.setGravity(Gravity.CENTER);
        button.setText("切换账号");
        button.setOnClickListener(listener);
        row.addView(button);
        final FrameLayout rootView = getDecorView();
        final FrameLayout container = new FrameLayout(activity);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // In landscape the container is narrowed to the screen height and centred; for example,
        // 1920 by 1080 gives a margin of 420 px on each side and a banner 1080 px wide.
        if (metrics.widthPixels > metrics.heightPixels) {
            int margin = (metrics.widthPixels - metrics.heightPixels) / 2;
            containerParams.setMargins(margin, 0, margin, 0);
        }
        container.setLayoutParams(containerParams);
        container.addView(row);
        rootView.addView(container);
        final TranslateAnimation showAnim = new TranslateAnimation(0f, 0f, -height, 0f);
        showAnim.setDuration(300);
        showAnim.setFillAfter(true);
        container.startAnimation(showAnim);
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation hideAnim = new TranslateAnimation(0f, 0f, 0f, -height);
                hideAnim.setDuration(300);
                hideAnim.setFillAfter(true);
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The row and its click listener are detached before the container itself
                        // is removed from the decor view.
                        container.removeAllViews();
                        rootView.removeView(container);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                container.startAnimation(hideAnim);
            }
        }, 2500);
    }
}
