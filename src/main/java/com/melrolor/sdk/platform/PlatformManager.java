/*
 * Routes QQ login and sharing, WeChat login, sharing and payment, and Alipay payment through one
 * process-wide instance. QQ and WeChat login or share first call the dynamic-init endpoint and
 * store the app ids and WeChat secret from its app_setting object in fields. They then create the
 * Tencent instance or register the WeChat API on first use. QQ flows report through listeners
 * bound to the caller's callback. WeChat flows keep the callback in a shared field, and a new
 * WeChat request replaces it; onResp, the user-info thread or a failure path later invokes and
 * clears it. The host must forward activity results to onActivityResult and WeChat entry-activity
 * intents to handleWxIntent, or no answers arrive.
 */
package com.melrolor.sdk.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.HttpJsonClient;
import com.melrolor.sdk.api.network.NetworkCallback;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both SDK listener interfaces so this object can be passed as the WeChat event handler
 * in handleWxIntent and as the QQ listener in onActivityResult; the QQ login and share calls
 * supply their own listeners instead.
 */
public class PlatformManager implements IWXAPIEventHandler, IUiListener {
    /**
     * Created once by initQq and then kept; stays null if creation threw, which callers check
     * after initQq.
     */
    private Tencent tencent;
    /**
     * Overwritten from app_setting on every login or share; payWx fills wxAppId from the pay
     * request only while it is still empty.
     */
    private String qqAppId;
    private String wxAppId;
    private String wxAppSecret;
    /**
     * Pending WeChat callback, set when loginWx, shareWx or payWx starts and reset to null after a
     * result is delivered; onResp ignores answers when it is null.
     */
    private ResultCallback callback;

    /**
     * Result of the last registerApp call; registration is retried while this is false or wxApi is
     * null.
     */
    private boolean wxRegistered = false;
    private IWXAPI wxApi;

    /**
     * Synchronized so two threads calling it first cannot create two instances.
     */
    public static synchronized PlatformManager getInstance() {
        if (instance == null) {
            instance = new PlatformManager();
        }
        return instance;
    }

    /**
     * Registers with whatever wxAppId holds at this moment; once registration succeeded, later
     * changes to wxAppId are not applied because this branch is skipped. If registerApp returns
     * false, the next call builds a fresh API object and tries again.
     */
    public void registerWx(Context context) {
        if (!this.wxRegistered || this.wxApi == null) {
            this.wxApi = WXAPIFactory.createWXAPI(context, wxAppId);
            wxRegistered = wxApi.registerApp(wxAppId);
            Logger.log("初始化了微信=" + wxAppId);
        }
    }

    /***
     * QQ sdk初始化
     * */
    public void initQq(Context context) {
        // Only runs while tencent is null, so the id used by the first successful creation stays
        // in effect; an exception leaves tencent null for the caller to detect.
        if (tencent == null) {
            try {
                tencent = Tencent.createInstance(qqAppId, context);
                Logger.log("" + qqAppId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called from the host activity's onActivityResult; the QQ SDK then delivers login and
     * share results to the listeners passed to login and shareToQQ.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    /**
     * Fetches app_setting, checks the QQ id, creates the Tencent instance, then starts QQ
     * authorization; after a token arrives it chains to fetchQqUserInfo, which calls onSuccess
     * with the profile.
     */
    public void loginQq(final Activity activity, final ResultCallback callback) {
        ApiClient.API.fetchDynamicInit(activity.getApplicationContext(), false, new NetworkCallback() {
            @Override
            public void onResult(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without app_setting ends the flow with an empty failure reason.
                    if (jsonObject.isNull("app_setting")) {
                        callback.onFailure("");
                    } else {
                        // A missing key throws JSONException, which is caught at the end of
                        // onResult and only printed, so the callback is not called in that case.
                        qqAppId = jsonObject.getJSONObject("app_setting").getString("qq_appid");
                        wxAppId = jsonObject.getJSONObject("app_setting").getString("wx_appid");
                        wxAppSecret = jsonObject.getJSONObject("app_setting").getString("wx_appsecret");

                        // An empty id or the literal "-1" is treated as QQ being unavailable and
                        // fails with that message.
                        if (TextUtils.isEmpty(qqAppId) || qqAppId.equals("-1")) {
                            callback.onFailure("暂不支持QQ登录");
                            return;
                        }

                        initQq(activity.getApplicationContext());
                        if (tencent == null) {
                            callback.onFailure("QQ的SDK初始化失败");
                            return;
                        }

                        // Logs out an existing session first so the stored token is not reused and
                        // login asks for a new one.
                        if (tencent.isSessionValid()) {
                            tencent.logout(activity.getApplicationContext());
                        }

                        IUiListener listener = new IUiListener() {
                            @Override
                            public void onComplete(Object response) {
                                // Any result that is not a JSONObject, or that throws while being
                                // read, falls through to the empty-reason failure at the end.
                                if (response instanceof JSONObject) {
                                    try {
                                        JSONObject jsonObject = (JSONObject) response;
                                        if (jsonObject.getInt("") == 0) {
                                            String openId = jsonObject.getString("openid");
                                            String accessToken = jsonObject.getString("access_token");
                                            String expiresIn = jsonObject.getString("expires_in");

                                            // The token is stored on the Tencent instance because
                                            // fetchQqUserInfo builds its request from
                                            // tencent.getQQToken().
                                            tencent.setOpenId(openId);
                                            tencent.setAccessToken(accessToken, expiresIn);

                                            fetchQqUserInfo(activity.getApplicationContext(), callback);
                                        } else if (!jsonObject.isNull("msg")) {
                                            callback.onFailure(jsonObject.getString("msg"));
                                        }
                                        Logger.log("" + jsonObject.optString("msg"));
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                callback.onFailure("");
                            }

                            @Override
                            public void onError(UiError error) {
                                callback.onFailure("");
                            }

                            @Override
                            public void onCancel() {
                                // Cancel passes null, while errors in this listener pass an empty
                                // string.
                                callback.onFailure(null);
                            }
                        };
                        // The result returns through onActivityResult, which the host must forward
                        // to this manager.
                        tencent.login(activity, "all", listener);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * No-op: per-call listeners handle results, and this object only fills the listener argument
     * of onActivityResultData.
     */
    @Override
    public void onComplete(Object o) {

    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {

    }

    /**
     * Requests the profile with the token that loginQq stored, then adds openid and access_token
     * to the profile JSON so the caller receives identity and profile in one string through
     * onSuccess.
     */
    private void fetchQqUserInfo(Context context, final ResultCallback callback) {
        // Captured once so the ids added to the result are those of the token used for the
        // request.
        final QQToken qqToken = tencent.getQQToken();
        new UserInfo(context, qqToken).getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                if (o instanceof JSONObject) {
                    try {
                        JSONObject jsonObject = (JSONObject) o;
                        if (jsonObject.getInt("") == 0) {
                            jsonObject.put("openid", qqToken.getOpenId());
                            jsonObject.put("access_token", qqToken.getAccessToken());
                            callback.onSuccess(jsonObject.toString());
                        } else if (!jsonObject.isNull("msg")) {
                            callback.onFailure(jsonObject.getString("msg"));
                        }
                        Logger.log("" + jsonObject.optString("msg"));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onFailure("");
            }

            @Override
            public void onError(UiError error) {
                // Passes the SDK's own error message on to the caller.
                Logger.log("" + error.errorMessage);
                callback.onFailure(error.errorMessage);
            }

            @Override
            public void onCancel() {
                Logger.log("");
                callback.onFailure(null);
            }
        });
    }

    /**
     * Repeats loginQq's app_setting fetch and QQ checks, then shares a link card built from title,
     * summary, image and target URL. The unavailable-id failure reuses the login message text.
     */
    public void shareQq(final Activity activity, final String title, String summary, String imageUrl, final String targetUrl, final ResultCallback callback) {
        ApiClient.API.fetchDynamicInit(activity.getApplicationContext(), false, new NetworkCallback() {
            @Override
            public void onResult(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.isNull("app_setting")) {
                        callback.onFailure("");
                    } else {
                        qqAppId = jsonObject.getJSONObject("app_setting").getString("qq_appid");
                        wxAppId = jsonObject.getJSONObject("app_setting").getString("wx_appid");
                        wxAppSecret = jsonObject.getJSONObject("app_setting").getString("wx_appsecret");

                        if (TextUtils.isEmpty(qqAppId) || qqAppId.equals("-1")) {
                            callback.onFailure("暂不支持QQ登录");
                            return;
                        }

                        initQq(activity.getApplicationContext());
                        if (tencent == null) {
                            callback.onFailure("QQ的SDK初始化失败");
                            return;
                        }

                        final Bundle params = new Bundle();
                        params.putInt("req_type", 1); //类型
                        params.putString("title", title);
                        params.putString("summary", summary); //简单描述
                        params.putString("imageUrl", imageUrl);
                        params.putString("targetUrl", targetUrl); //链接地址
                        // The listener fires only after the host forwards the activity result to
                        // onActivityResult.
                        tencent.shareToQQ(activity, params, new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                                if (o instanceof JSONObject) {
                                    try {
                                        JSONObject jsonObject = (JSONObject) o;
                                        if (jsonObject.getInt("") == 0) {
                                            // Success carries an empty result string; nothing from
                                            // the share response is passed on.
                                            callback.onSuccess("");
                                        } else if (!jsonObject.isNull("msg")) {
                                            callback.onFailure(jsonObject.getString("msg"));
                                        }
                                        Logger.log("" + jsonObject.toString());
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                callback.onFailure("");
                            }

                            @Override
                            public void onError(UiError error) {
                                Logger.log("onError=====" + error.errorMessage);
                                callback.onFailure(error.errorMessage);
                            }

                            @Override
                            public void onCancel() {
                                Logger.log("6onCancel=====");
                                callback.onFailure(null);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Private so all access goes through getInstance.
     */
    private PlatformManager() {
    }

    private static PlatformManager instance = null;

    /**
     * Registers only when no registered API exists and returns the registration result.
     */
    private boolean ensureWxApi(Context context) {
        if (!wxRegistered || wxApi == null) {
            registerWx(context);
        }
        return wxRegistered;
    }

    /**
     * Registers on first use, so the returned API may be unregistered if registerApp failed.
     */
    public IWXAPI getWxApi(Context context) {
        ensureWxApi(context);
        return wxApi;
    }

    /**
     * Called from the WeChat entry activity; passing this instance as the event handler routes the
     * answer to onResp, which delivers it to the stored callback.
     */
    public boolean handleWxIntent(Context context, Intent intent) {
        Logger.log("在WXPayEntryActivity中调用调用了handleIntent=" + wxAppId);
        return PlatformManager.getInstance().getWxApi(context).handleIntent(intent, this);
    }

    /**
     * Stores the callback before the network call so every later failure path and the eventual
     * onResp reach it.
     */
    public void loginWx(final Context context, ResultCallback callback) {
        this.callback = callback;
        ApiClient.API.fetchDynamicInit(context, false, new NetworkCallback() {
            @Override
            public void onResult(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.isNull("app_setting")) {
                        PlatformManager.this.callback.onFailure("");
                    } else {
                        qqAppId = jsonObject.getJSONObject("app_setting").getString("qq_appid");
                        wxAppId = jsonObject.getJSONObject("app_setting").getString("wx_appid");
                        wxAppSecret = jsonObject.getJSONObject("app_setting").getString("wx_appsecret");

                        // An empty id or "-1" is treated as WeChat login being unavailable.
                        if (TextUtils.isEmpty(wxAppId) || wxAppId.equals("-1")) {
                            PlatformManager.this.callback.onFailure("暂不支持微信登录");
                            return;
                        }
                        // Registers with the id just loaded, unless an API was already registered
                        // earlier, in which case that registration is kept.
                        ensureWxApi(context);
                        // Clearing the callback after this failure keeps a later WeChat answer
                        // from calling it a second time.
                        if (!wxApi.isWXAppInstalled()) {
                            PlatformManager.this.callback.onFailure("您没有安装微信，请选择其他方式登录");
                            PlatformManager.this.callback = null;
                            return;
                        }

                        //发起登录请求
                        SendAuth.Req req = new SendAuth.Req();
                        req.openId = wxAppId;
                        // snsapi_userinfo is the scope that lets fetchWxUserInfo read the profile
                        // with the token it gets for the returned code.
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo_test";
                        // A true result only means WeChat accepted the request; the authorization
                        // code arrives later in onResp, which hands it to fetchWxUserInfo.
                        boolean sendReq = wxApi.sendReq(req);
                        if (!sendReq && PlatformManager.this.callback != null) {
                            PlatformManager.this.callback.onFailure("调用微信失败");
                            PlatformManager.this.callback = null;
                        }
                        Logger.log("调起微信登录==" + sendReq + "==" + wxAppId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String error) {
                // The callback may already be null if an earlier failure cleared it.
                if (PlatformManager.this.callback != null) {
                    PlatformManager.this.callback.onFailure(error);
                }
            }
        });
    }

    /***
     * 用授权 code 换取 access_token，再拉取微信用户信息，结果在主线程回调
     * */
    private void fetchWxUserInfo(final String code) {
        // Bound to the main looper so the callback runs on the UI thread although both HTTP calls
        // run on a background thread; what 11 carries the profile JSONObject and what 12 a failure
        // reason String.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (callback != null) {
                    switch (msg.what) {
                        case 11:
                            JSONObject obj = (JSONObject) msg.obj;
                            callback.onSuccess(obj.toString());
                            break;
                        case 12:
                            if (msg.obj == null) {
                                callback.onFailure(null);
                                return;
                            }
                            String data = (String) msg.obj;
                            callback.onFailure(data);
                            break;
                    }
                    // Clears the shared callback after delivery so a later WeChat answer cannot
                    // reuse it.
                    callback = null;
                }
            }
        };

        // Makes two blocking calls in sequence: the code is exchanged for openid and access token,
        // then those fetch the profile; each step stops early with a failure message when a
        // response is null or carries an error.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("appid", wxAppId);
                requestParams.put("secret", wxAppSecret);
                requestParams.put("code", code);
                requestParams.put("grant_type", "authorization_code");

                try {
                    JSONObject response = HttpJsonClient.fetchJson("https://api.weixin.qq.com/sns/oauth2/access_token", requestParams);
                    // A null response is reported as a failure with an empty reason.
                    if (response == null) {
                        sendEmptyResult();
                        return;
                    }
                    Logger.log("" + response.optString("errmsg"));
                    // The code treats a missing errcode as success and only then makes the profile
                    // request.
                    if (response.isNull("errcode")) {
                        requestParams = new HashMap<>();
                        requestParams.put("openid", response.getString("openid"));
                        requestParams.put("access_token", response.getString("access_token"));
                        requestParams.put("lang", "");
                        response = HttpJsonClient.fetchJson("https://api.weixin.qq.com/sns/userinfo", requestParams);
                        if (response == null) {
                            sendEmptyResult();
                            return;
                        }
                        Logger.log("微信登录用户信息" + response.toString());

                        // The whole profile JSON goes to the caller unchanged as message 11.
                        if (response.isNull("errcode")) {
                            Message msg = handler.obtainMessage();
                            msg.what = 11;
                            msg.obj = response;
                            handler.sendMessage(msg);
                            return;
                        }

                        if (!response.isNull("errmsg")) {
                            Message msg = handler.obtainMessage();
                            msg.what = 12;
                            msg.obj = response.getString("errmsg");
                            handler.sendMessage(msg);
                            return;
                        }
                    } else if (!response.isNull("errmsg")) {
                        Message msg = handler.obtainMessage();
                        msg.what = 12;
                        msg.obj = response.getString("errmsg");
                        handler.sendMessage(msg);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after a JSONException or when an errcode response has no errmsg, so
                // these paths also post a failure.
                sendEmptyResult();

            }

            // Posts what 12 with an empty reason, the generic failure used by several paths above.
            private void sendEmptyResult() {
                Message msg = handler.obtainMessage();
                msg.what = 12;
                msg.obj = "";
                handler.sendMessage(msg);
            }
        };

        // fetchJson returns its result synchronously, so the whole exchange runs on its own thread
        // rather than the caller's.
        new Thread(run).start();
    }

    /**
     * Shares a web-page card to a WeChat chat, with thumb as the thumbnail bytes; the outcome
     * arrives later in onResp as a SendMessageToWX.Resp.
     */
    public void shareWx(Context context, String url, String title, String description, byte[] thumb, ResultCallback callback) {
        this.callback = callback;
        ApiClient.API.fetchDynamicInit(context.getApplicationContext(), false, new NetworkCallback() {
            @Override
            public void onResult(int code, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.isNull("app_setting")) {
                        PlatformManager.this.callback.onFailure("");
                    } else {
                        qqAppId = jsonObject.getJSONObject("app_setting").getString("qq_appid");
                        wxAppId = jsonObject.getJSONObject("app_setting").getString("wx_appid");
                        wxAppSecret = jsonObject.getJSONObject("app_setting").getString("wx_appsecret");

                        // An empty id or "-1" is treated as WeChat sharing being unavailable.
                        if (TextUtils.isEmpty(wxAppId) || wxAppId.equals("-1")) {
                            PlatformManager.this.callback.onFailure("暂不支持微信分享");
                            return;
                        }
                        ensureWxApi(context);
                        // As in loginWx, the callback is cleared after this failure so a later
                        // answer cannot fire it again.
                        if (!wxApi.isWXAppInstalled()) {
                            PlatformManager.this.callback.onFailure("您没有安装微信，请选择其他方式分享");
                            PlatformManager.this.callback = null;
                            return;
                        }

                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = url;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = title;
                        msg.description = description;
                        msg.thumbData = thumb;
                        //构造请求
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The millisecond time makes the transaction differ between calls; WeChat
                        // returns it in resp.transaction, which onResp logs.
                        req.transaction = "webpage" + System.currentTimeMillis();
                        req.message = msg;
                        // WXSceneSession sends to a chat rather than to the moments timeline.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        //发送请求
                        boolean sendReq = wxApi.sendReq(req);
                        if (!sendReq && PlatformManager.this.callback != null) {
                            PlatformManager.this.callback.onFailure("调用微信失败");
                            PlatformManager.this.callback = null;
                        }
                        Logger.log("调起微信分享好友==" + sendReq);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String error) {
                PlatformManager.this.callback.onFailure(error);
            }
        });
    }

    /**
     * Sends a PayReq built by the caller with no dynamic-init call; the request's appId is used
     * for registration only when no id was loaded earlier.
     */
    public void payWx(Context context, PayReq req, ResultCallback callback) {
        this.callback = callback;
        if (TextUtils.isEmpty(wxAppId)) {
            this.wxAppId = req.appId;
        }
        // If the API was already registered under another id, that registration is kept and the
        // request goes through it.
        ensureWxApi(context);
        //发送请求
        boolean sendReq = wxApi.sendReq(req);
        // Only a refused send is reported here; the payment outcome comes later through onResp.
        if (!sendReq && this.callback != null) {
            this.callback.onFailure("调用微信失败");
            this.callback = null;
        }
        Logger.log("调起微信支付==" + sendReq);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * Delivers a WeChat answer to the pending callback and clears it, doing nothing when none is
     * pending. Payment answers are matched by type first: ERR_OK is the only success, and every
     * other code gives an empty failure reason. Other answers go by error code: a successful share
     * reports a fixed message, and a successful auth starts the profile fetch.
     */
    @Override
    public void onResp(BaseResp resp) {
        Logger.log("收到微信返回的结果 = " + resp.getType() + "=openId=" + resp.openId + "=transaction=" + resp.transaction + "" + wxAppId);
        if (callback != null) {
            if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    callback.onSuccess("");
                } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                    callback.onFailure("");
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    callback.onFailure("");
                } else {
                    callback.onFailure("");
                }
                callback = null;
                return;
            }
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    if (resp instanceof SendAuth.Resp) {
                        switch (resp.errCode) {
                            case BaseResp.ErrCode.ERR_OK:
                                // Returns without clearing the callback, because the profile
                                // thread's handler still needs it to deliver the result.
                                String code = ((SendAuth.Resp) resp).code;
                                Logger.log("" + code);
                                fetchWxUserInfo(code);
                                return;
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                Logger.log("");
                                callback.onFailure("");
                                break;
                            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                                Logger.log("");
                                callback.onFailure("用户拒绝授权");
                                break;
                            default:
                                callback.onFailure(null);
                                break;
                        }
                    } else if (resp instanceof SendMessageToWX.Resp) {
                        callback.onSuccess("微信分享成功");
                    } else {
                        callback.onSuccess("");
                    }
                    break;
                // User cancel passes null, unlike the empty string used for denied authorization.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    callback.onFailure(null);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    callback.onFailure("");
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    callback.onFailure("不支持的错误");
                    break;
                default:
                    callback.onFailure(null);
                    break;
            }
            callback = null;
        }
    }

    /***
     * 支付宝支付
     * */
    public void payAlipay(final Activity activity, final String orderInfo, final ResultCallback callback) {
        // Main-looper handler so the callback runs on the UI thread; message 66 carries the result
        // map from payV2.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //将支付结果返回给游戏CP
                if (msg.what == 66) {
                    Map info = (Map) msg.obj; //同步返回信息转换成map
                    String payResult = (String) info.get("result"); //同步返回结果
                    String payStatus = (String) info.get("resultStatus"); //同步返回码，参考《支付结果码》
                    // Only status "9000" counts as success; onSuccess receives out_trade_no from
                    // the alipay_trade_app_pay_response object inside the result JSON.
                    if (TextUtils.equals(payStatus, "9000")) {
                        try {
                            JSONObject result = new JSONObject(payResult).getJSONObject("alipay_trade_app_pay_response");
                            callback.onSuccess(result.getString("out_trade_no"));
                            Logger.log("支付成功后的签名" + result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A result that cannot be parsed is reported as an empty-reason
                            // failure even though the status was success.
                            callback.onFailure("");
                        }
                    } else if (TextUtils.equals(payStatus, "8000")) { //8000  正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态
                        callback.onFailure("正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态");
                    } else if (TextUtils.equals(payStatus, "4000")) { //4000  订单支付失败
                        callback.onFailure("");
                    } else if (TextUtils.equals(payStatus, "5000")) {  //5000  重复请求
                        callback.onFailure("");
                    } else if (TextUtils.equals(payStatus, "6001")) { // 6001  用户中途取消
                        callback.onFailure("");
                    } else if (TextUtils.equals(payStatus, "6002")) { // 6002  网络连接出错
                        callback.onFailure("网络连接出错");
                    } else if (TextUtils.equals(payStatus, "6004")) { // 6004支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态
                        callback.onFailure("支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态");
                    } else {
                        callback.onFailure("");
                    }
                }
            }
        };

        // payV2 returns only after the payment UI finishes, so it runs on its own thread; the
        // second argument true asks the SDK to show its loading indicator.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                /**
                 * 构造PayTask 对象
                 */
                PayTask alipay = new PayTask(activity);
                /**
                 * 调用 PayTask 的 payV2 接口调起支付
                 */
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // Hands the result map to the main-thread handler under what 66.
                Message msg = handler.obtainMessage();
                msg.what = 66;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        new Thread(run).start();
    }

}
