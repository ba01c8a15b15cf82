/*
 * Sets up the SDK and carries out its login, payment and share requests for the host game. The
 * constructor works out the game id, channel id and sign key from storage, the channel package or
 * the defaults. It starts at most one of two tracking libraries, reports the install, asks for
 * dynamic init parameters and schedules a download check. Later calls hand login, pay and share
 * work to PlatformManager and pass results back through sdkCallback as numeric codes. The
 * toutiaoReady and adwordReady flags are set only in the constructor, and every tracking call
 * after that checks them.
 */
package com.melrolor.sdk.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.playmad.ads.gtch.google.com.playmadsdk.PlayMad;

import com.apk.channel.reader.ChannelInfo;
import com.apk.channel.reader.ChannelReader;
import com.melrolor.sdk.api.dialog.SdkBasePresenter;
import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.util.ResourceUtil;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.NetworkCallback;
import com.melrolor.sdk.api.network.SdkStorage;
import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.model.OrderInfo;
import com.melrolor.sdk.api.model.UserInfo;
import com.melrolor.sdk.client.api.SdkCallback;
import com.melrolor.sdk.client.api.SdkInterface;
import com.melrolor.sdk.platform.PlatformManager;
import com.melrolor.sdk.platform.ResultCallback;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.EventUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkImpl extends SdkBasePresenter implements SdkInterface {

    /**
     * 用于头条统计，是否开启，用于回调其他头条接口
     **/
    private boolean toutiaoReady;

    /**
     * 用于谷歌，是否开启
     **/
    private boolean adwordReady;


    /**
     * Assigned only after the constructor's argument check passes, so every callback site
     * null-checks it before calling the game back.
     */
    private SdkCallback sdkCallback;

    /**
     * SDK初始化
     */
    public SdkImpl(Activity activity, SdkCallback callback, final String defaultGameId,
                   final String defaultChannelId, final String defaultSignKey) {
        // Java requires the super call first, so the base presenter receives the arguments before
        // they are validated below.
        super(activity, callback, defaultGameId, defaultChannelId, defaultSignKey);

        // On invalid arguments the constructor returns early. sdkCallback then stays null, so every
        // later result callback is silently skipped. No tracking is set up and scheduleDownloadCheck
        // is never called.
        if (activity == null || callback == null || ResourceUtil.isEmpty(defaultGameId)
                || ResourceUtil.isEmpty(defaultChannelId) || ResourceUtil.isEmpty(defaultSignKey)) {
            Log.e("GZYXSDKimpl", "初始化参数null");
            return;
        } else {
            sdkCallback = callback;
        }


        // sign_key is filled only from the channel package or the default, never from storage, and
        // only inside the branch below.
        String game_id = null, channel_id = null, sign_key = null;
        // 用于定制包设置
        ChannelInfo channelInfo;

        // The ids are resolved only while either stored game_id or channel_id is empty, so values
        // stored by an earlier launch win over the channel package and defaults. The stored
        // gzyx_sign is not checked, so it is rewritten only when this branch runs.
        if (ResourceUtil.isEmpty(SdkStorage.getInstance().getString(activity
                .getApplicationContext(), "game_id"))
                || ResourceUtil.isEmpty(SdkStorage.getInstance().getString(activity
                .getApplicationContext(), "channel_id"))) {

            try {
                // Any failure while reading the channel info is caught and printed, which leaves
                // all three values null so the default fallbacks below take over.
                channelInfo = ChannelReader.read(activity.getApplicationContext());

                if (channelInfo != null) {
                    Map<String, String> map = channelInfo.getValues();
                    game_id = map.get("game_id_value");
                    channel_id = map.get("channel_id_value");
                    sign_key = map.get("sign_key_value");
                    String settings = map.get("ad_sdk_setting");
                    // The ad settings and ad URL id are stored only when present, so an earlier
                    // stored value survives a channel package that lacks them.
                    if (!ResourceUtil.isEmpty(settings)) {
                        SdkStorage.getInstance().putString(activity.getApplicationContext(), "ad_sdk_setting", settings);
                    }

                    String ad_url_id = map.get("ad_url_id");
                    if (!ResourceUtil.isEmpty(ad_url_id)) {
                        SdkStorage.getInstance().putString(activity.getApplicationContext(), "ad_url_id", ad_url_id);
                    }
                    Log.d("gzyx_sdk", "使用渠道" + game_id + "cc=" + channel_id + "=" + settings);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // 渠道包没有配置时使用默认参数
            if (TextUtils.isEmpty(game_id) || TextUtils.isEmpty(channel_id)) {
                game_id = defaultGameId;
                channel_id = defaultChannelId;
                Logger.info("使用了默认渠道" + game_id + "cc=" + channel_id + "ss=" + sign_key);
            }

            // The sign key falls back on its own, so a package can supply ids but still use the
            // default key.
            if (TextUtils.isEmpty(sign_key)) {
                sign_key = defaultSignKey;
            }

            SdkStorage.getInstance().putString(activity.getApplicationContext(), "game_id", game_id);
            SdkStorage.getInstance().putString(activity.getApplicationContext(), "channel_id", channel_id);
            SdkStorage.getInstance().putString(activity.getApplicationContext(), "gzyx_sign", sign_key);
        }


        // The first element names the tracking library and the following elements carry its
        // parameters.
        String[] settings = SdkStorage.getInstance().getAdSdkSettings(this.activity.getApplicationContext());

        if (settings != null) {
            // The length check keeps settings[1] and settings[2] in range. For example,
            // ["toutiao","1234","Game"] initializes with aid 1234 and app name "Game". A
            // non-numeric id throws before toutiaoReady is set, so toutiao tracking stays off for
            // this session.
            if (settings[0].equals("toutiao") && settings.length > 2) {

                try {
                    int appid = Integer.parseInt(settings[1]);

                    // The channel is read back from storage, so it is the value resolved above and
                    // not one the install report may store later.
                    TeaAgent.init(TeaConfigBuilder.create(activity.getApplicationContext())

                            .setAppName(settings[2])
                            .setChannel(SdkStorage.getInstance().getString(activity.getApplicationContext(), "channel_id"))

                            .setAid(appid)
                            .createTeaConfig());

                    toutiaoReady = true;
                    Logger.info("使用了头条广告统计*************" + settings[0] + "=" + settings[1] + "=" + settings[2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (settings[0].equals("adword")) {

                // The adword path needs only the first settings element and sends an open event
                // right after init.
                PlayMad.getInstance().init(activity.getApplicationContext()).sendOpenEvent();

                adwordReady = true;
                Logger.info("使用了国内谷歌统计SDK************" + settings[0]);

            }


        }


        // 上报安装
        if (DensityUtil.isNetworkConnected(activity.getApplicationContext())) {

            ApiClient.API.reportInstall(activity.getApplicationContext(), new ApiCallback<JSONObject>() {
                @Override
                protected void onError(String status) {
                }

                @Override
                protected JSONObject parse(JSONObject response) {
                    return response;
                }

                // Not an override, only a helper reached from onSuccess. A non-empty channel_id in
                // the response replaces the stored one for later reads. getString throws when the
                // key is missing, which is caught and printed.
                protected void handleChannelResponse(JSONObject jso) {
                    try {
                        String channel = jso.getString("channel_id");
                        if (!ResourceUtil.isEmpty(channel)) {
                            SdkStorage.getInstance().putString(activity.getApplicationContext(), "channel_id", channel);
                            Logger.info("通过安装接口更改了渠道" + channel);
                        } else {
                            Logger.info("统计安装调用成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onFinish() {
                }

                @Override
                protected void onSuccess(JSONObject data) {
                    handleChannelResponse(data);
                }

                @Override
                protected void onFailure(JSONObject jsonObject) {

                }
            });
        }

        // 请求初始化动态参数
        ApiClient.API.fetchDynamicInit(activity.getApplicationContext(), true,
                new NetworkCallback() {

                    @Override
                    public void onResult(int statusCode, String message) {

                    }

                    @Override
                    public void onError(int statusCode, String message) {

                    }
                });

        // Reached only when the arguments were valid, after tracking setup and both requests have
        // been started.
        scheduleDownloadCheck();
    }




    @Override
    public void onInit() {
        // Without an activity there is no context for storage or dialogs, so nothing happens.
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("Activity == null");
            return;
        }

        // 来判断自动登录
        LoginInfo info = SdkStorage.getInstance().getLoginInfo(
                activity.getApplicationContext());

        // The current login record is preferred, and the legacy record is read only when there is
        // no current one.
        if (info == null) {// 没有时读取旧的登录信息
            info = SdkStorage.getInstance().getLegacyLogin(
                    activity.getApplicationContext());
        }

        // A saved QQ login needs only an openId, while WX below also needs a unionId. A record
        // that fails those checks can still log in through its account and password, and is then
        // relabelled as an account login. For example, a WX record missing unionId but holding an
        // account and password goes through the third branch with mode "1" and type "ANDROIDSDK".
        if (info != null && "QQ".equals(info.getLoginType())
                && !ResourceUtil.isEmpty(info.getOpenId())) {
            autoLogin(info);
        } else if (info != null && "WX".equals(info.getLoginType())
                && !ResourceUtil.isEmpty(info.getOpenId())
                && !ResourceUtil.isEmpty(info.getUnionId())) {
            autoLogin(info);
        } else if (info != null
                && !ResourceUtil.isEmpty(info.getAccount())
                && !ResourceUtil.isEmpty(info.getPassword())) {
            info.setLoginMode("1");
            info.setLoginType("ANDROIDSDK");
            autoLogin(info);
        } else if (SdkStorage.getInstance().getCurrentLogin(
                activity.getApplicationContext()) == null) {
            showRegisterDialog();
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to PlatformManager so that QQ and WeChat flows started
        // from this activity get their results.
        PlatformManager.getInstance().onActivityResult(requestCode, resultCode,
                data);
    }

    @Override
    public void onStart(final Activity activity) {
        super.onStart(activity);
        // Toutiao is given its resume event from onStart, while onResume below stays empty.
        // Lifecycle tracking is therefore start-to-pause.
        notifyTeaResume(activity);
    }

    private void notifyTeaResume(final Activity activity) {
        if (toutiaoReady && activity != null) {
            Logger.info("头条sdk调用了onResume***************");
            TeaAgent.onResume(activity);
        }
    }

    @Override
    public void onResume(final Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
        // Pairs with notifyTeaResume and is skipped when toutiao tracking never started.
        if (toutiaoReady && activity != null) {
            TeaAgent.onPause(activity);
        }
    }

    @Override
    public void payAlipay(final String payInfo) {
        if (ResourceUtil.isEmpty(activity)) {
            Logger.error("payAlipayx Activity == null");
            return;
        }

        // Success reports code 2 with the platform's message and failure reports -1. Both close
        // the web dialog first and record a toutiao purchase using the payAmount held by the base
        // presenter.
        PlatformManager.getInstance().payAlipay(activity, payInfo,
                new ResultCallback() {

                    @Override
                    public void onSuccess(String message) {
                        dismissWebDialog();

                        if (sdkCallback != null)
                            sdkCallback.onResult(2, message);
                        if (toutiaoReady) {
                            EventUtils.setPurchase(null, null, null, 1, "支付宝", null, true, payAmount);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        dismissWebDialog();
                        if (sdkCallback != null)
                            sdkCallback.onResult(-1, errorMessage);
                        if (toutiaoReady) {
                            EventUtils.setPurchase(null, null, null, 1, "支付宝", null, false, payAmount);
                        }
                    }
                });
    }

    /**
     * Used only for tracking: status 0 counts as a successful H5 purchase and any other status as
     * a failed one. The game callback is not touched here.
     */
    @Override
    protected void onPayResult(int status) {
        if (toutiaoReady) {
            if (status == 0)
                EventUtils.setPurchase(null, null, null, 1, "H5支付", null, true, payAmount);
            else EventUtils.setPurchase(null, null, null, 1, "H5支付", null, false, payAmount);
        }
    }

    @Override
    public void payWeChat(final String payInfo) {
        // A null payInfo only shows a toast, so the game receives no result callback in that case.
        if (payInfo == null) {
            showToast("微信支付参数null错误");
            return;
        }

        final JSONObject json;

        // Each of the seven request fields must exist in payInfo. A missing one throws before
        // payWx is called and is reported as -1 together with the raw payInfo text.
        try {
            json = new JSONObject(payInfo);

            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = json.getString("package");
            req.sign = json.getString("sign");

            PlatformManager.getInstance().payWx(activity, req,
                    new ResultCallback() {

                        @Override
                        public void onSuccess(String message) {

                            dismissWebDialog();

                            // Success reports code 1, unlike Alipay's 2, with the order_id taken
                            // from payInfo. If order_id is absent the game still gets code 1, but
                            // with a null value.
                            if (sdkCallback != null) {
                                try {
                                    sdkCallback.onResult(1, json.getString("order_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    sdkCallback.onResult(1, null);
                                }
                            }
                            if (toutiaoReady) {
                                EventUtils.setPurchase(null, null, null, 1, "微信", null, true, payAmount);
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            dismissWebDialog();
                            if (sdkCallback != null)
                                sdkCallback.onResult(-1, errorMessage);
                            if (toutiaoReady) {
                                EventUtils.setPurchase(null, null, null, 1, "微信", null, false, payAmount);
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            dismissWebDialog();
            if (sdkCallback != null)
                sdkCallback.onResult(-1, "请求参数错误" + payInfo.toString());
        }

    }

    /**
     * Cancellation is ignored here, so no result code reaches the game.
     */
    @Override
    public void onPayCancel(String message) {
    }


    @Override
    public void onUserLogin(UserInfo userInfo) {
        // The base login handling runs before the tracking events. A new user is tracked as a
        // registration and a returning user as a sign-in.
        super.onUserLogin(userInfo);
        if (userInfo != null) {
            if (userInfo.isNewUser()) {
                Logger.info("注册成功*************************");
                if (adwordReady) {
                    PlayMad.getInstance().sendSignupEvent();
                }
                if (toutiaoReady) {
                    // The login type picks toutiao's registration method: WX maps to "weixin", QQ
                    // to "qq", and anything else, including a null type, to "account". Returning
                    // users send no toutiao event.
                    if (userInfo.getLoginType() != null && userInfo.getLoginType().equals("WX")) {
                        EventUtils.setRegister("weixin", true);
                    } else if (userInfo.getLoginType() != null && userInfo.getLoginType().equals("QQ")) {
                        EventUtils.setRegister("qq", true);
                    } else EventUtils.setRegister("account", true);
                }
            } else {
                Logger.info("登录成功*************************");
                if (adwordReady) {
                    PlayMad.getInstance().sendSigninEvent();
                }
            }
        }
    }

    @Override
    public void loginQq() {
        showLoadingView();

        // Cleared while the QQ flow runs and set back to true in both callbacks before anything
        // else.
        dismissLoadingOnResume = false;

        PlatformManager.getInstance().loginQq(activity, new ResultCallback() {

            @Override
            public void onSuccess(String message) {
                dismissLoadingOnResume = true;

                try {
                    // All five keys are required. The gender text maps "男" to "1", "女" to "2" and
                    // anything else to "0". On success the loading view is left for authLogin to
                    // finish. On a parse error it is dismissed and a failed click is reported,
                    // just as in onFailure.
                    JSONObject json = new JSONObject(message);
                    String openid = json.getString("openid");
                    String access_token = json.getString("access_token");
                    String nickname = json.getString("nickname");
                    String gender = json.getString("gender");
                    String figureurl = json.getString("figureurl_qq_2");

                    LoginInfo info = new LoginInfo();
                    info.setOpenId(openid);
                    info.setAccessToken(access_token);
                    info.setNickname(nickname);
                    info.setGender("男".equals(gender) ? "1" : "女".equals(gender) ? "2"
                            : "0");
                    info.setAvatarUrl(figureurl);
                    info.setLoginType("QQ");

                    authLogin(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiClient.API.reportClick(activity.getApplicationContext(),
                            "login_btn_qq", "-1");
                    dismissLoadingView();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                dismissLoadingOnResume = true;

                ApiClient.API.reportClick(activity.getApplicationContext(),
                        "login_btn_qq", "-1");
                dismissLoadingView();
            }
        });
    }

    @Override
    public void loginWeChat() {
        showLoadingView();

        dismissLoadingOnResume = false;

        PlatformManager.getInstance().loginWx(activity, new ResultCallback() {

            @Override
            public void onSuccess(String message) {
                dismissLoadingOnResume = true;

                try {
                    JSONObject json = new JSONObject(message);
                    LoginInfo info = new LoginInfo();
                    info.setOpenId(json.getString("openid"));
                    info.setUnionId(json.getString("unionid"));
                    info.setNickname(json.getString("nickname"));
                    // WeChat's sex value is stored as received, unlike QQ's mapped gender. A
                    // missing unionid fails the whole login even though the other fields parsed.
                    info.setGender(json.getString("sex"));
                    info.setCountry(json.getString("country"));
                    info.setProvince(json.getString("province"));
                    info.setAvatarUrl(json.getString("headimgurl"));
                    info.setLoginType("WX");

                    authLogin(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiClient.API.reportClick(activity.getApplicationContext(),
                            "login_btn_wx", "-1");
                    dismissLoadingView();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                dismissLoadingOnResume = true;

                ApiClient.API.reportClick(activity.getApplicationContext(),
                        "login_btn_wx", "-1");
                dismissLoadingView();
            }
        });
    }

    @Override
    public void shareQq(OrderInfo orderInfo) {
        if (activity != null) {
            // When QQ login is disabled in storage, sharing goes through the base presenter's
            // shareToQq instead of the QQ platform. The platform share result is ignored either
            // way, and orderInfo must not be null.
            if (!SdkStorage.getInstance().isQqLoginEnabled(activity.getApplicationContext())) {
                shareToQq(orderInfo);
            } else {
                PlatformManager.getInstance().shareQq(activity, orderInfo.getTitle(),
                        orderInfo.getDescription(), orderInfo.getImageUrl(), orderInfo.getUrl(),
                        new ResultCallback() {
                            @Override
                            public void onSuccess(String s) {

                            }

                            @Override
                            public void onFailure(String s) {

                            }
                        });
            }
        }
    }

    @Override
    public void shareWeChat(OrderInfo orderInfo) {
        if (activity != null) {
            // Works like shareQq, but the platform share is given the application context and no
            // image, and its result is ignored.
            if (!SdkStorage.getInstance().isWxLoginEnabled(activity.getApplicationContext())) {
                shareToWeChat(orderInfo);
            } else {
                PlatformManager.getInstance().shareWx(
                        activity.getApplicationContext(), orderInfo.getUrl(),
                        orderInfo.getTitle(), orderInfo.getDescription(), null,
                        new ResultCallback() {

                            @Override
                            public void onSuccess(String message) {
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                            }
                        });
            }
        }
    }
}
