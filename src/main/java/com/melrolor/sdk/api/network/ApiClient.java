/*
 * Sends the SDK's HTTP requests through one OkHttp client owned by the single enum constant. Most
 * request methods start from buildBaseParams, which parses the cached device-info JSON and adds
 * the stored game, channel and signing values plus a fresh timestamp. They then add call-specific
 * fields, often compute a "sign" digest over a fixed concatenation, usually remove the stored
 * signing value, and post the JSON to a URL chosen by resolveUrl. Results arrive asynchronously,
 * either at the caller's ApiCallback or at an inline ApiCallback that turns them into
 * NetworkCallback calls. The helpers at the end convert JSON to maps, build query strings and
 * merge objects.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.text.TextUtils;

import com.melrolor.sdk.api.dialog.JsBridge;
import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.model.OrderInfo;
import com.melrolor.sdk.api.model.UserInfo;
import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.util.ResourceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single enum constant makes this a process-wide singleton, and the constructor runs once, when
 * API is first touched.
 */
public enum ApiClient {
    API;

    /**
     * Built once in the constructor and shared by every request, so timeouts and interceptors
     * cannot differ per call.
     */
    private final OkHttpClient httpClient;
    private static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Holds the device-info JSON text after the first buildBaseParams call and is reused for the
     * rest of the process. Each call parses a fresh JSONObject from it, so callers may add and
     * remove keys without touching the cache.
     */
    private static String cachedBaseParams = null;

    /**
     * Read, write and connect limits are each 30 seconds, and body-level logging is attached only
     * in debug builds.
     */
    ApiClient() {
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
        loggingInterceptor.setLevel(LoggingInterceptor.Level.BODY);

        final OkHttpClient.Builder builder = createHttpClientBuilder();
        builder.readTimeout(30000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(30000, TimeUnit.MILLISECONDS);

        // The flag is read only here, so changing it after the constructor has run does not add or
        // remove logging.
        if (NetworkConfig.isDebug) {
            builder.addInterceptor(loggingInterceptor);
        }
        httpClient = builder.build();
    }

    private OkHttpClient.Builder createHttpClientBuilder() {
        return new OkHttpClient.Builder();
    }

    // Maps the path prefix to the host serving it
    public String resolveUrl(String relative) {
        // The first matching prefix is stripped and its host is put in front, so
        // "/login/Sms/smsSend" becomes the login host followed by "/Sms/smsSend". The test is on
        // characters, not path segments, so a path such as "/applet/x" also matches "/app".
        if (relative.startsWith("/app")) {
            return "https://app.gamesdk.example" + relative.substring("/app".length(), relative.length());
        } else if (relative.startsWith("/login")) {
            return "https://login.gamesdk.example" + relative.substring("/login".length(), relative.length());
        } else if (relative.startsWith("/pay")) {
             return "https://pay.gamesdk.example" + relative.substring("/pay".length(), relative.length());
        } else if (relative.startsWith("/h5api")) {
             return "https://h5api.gamesdk.example" + relative.substring("/h5api".length(), relative.length());
        } else if (relative.startsWith("/ad")) {
             return "https://ad.gamesdk.example" + relative.substring("/ad".length(), relative.length());
        }

        // An unmatched path keeps its full text on the app host, so "/other/x" becomes the app
        // host followed by "/other/x".
        return "https://app.gamesdk.example" + relative;
    }

    /**
     * Returns a new object every call, with device fields from the cache and game_id, channel_id,
     * gzyx_sign and timestamp read fresh. On a JSONException it returns null, and every caller in
     * this class then returns without sending anything or calling its callback.
     */
    public JSONObject buildBaseParams(Context context) {
        if (cachedBaseParams == null) {
            cachedBaseParams = SdkStorage.getInstance().getDeviceInfoJson(context);
        }
        JSONObject params;
        try {
            params = new JSONObject(cachedBaseParams);
            params.put("game_id", SdkStorage.getInstance().getString(context, "game_id"));
            params.put("channel_id", SdkStorage.getInstance().getString(context, "channel_id"));
            params.put("gzyx_sign", SdkStorage.getInstance().getString(context, "gzyx_sign"));
            params.put("timestamp", ResourceUtil.getTimestamp());
        } catch (JSONException ex) {
            ex.printStackTrace();
            params = null;
        }
        return params;
    }

    public void reportInstall(Context context, ApiCallback callback) {
        // The flag is stored as "0" before the request is sent, so a later call returns here
        // whatever the outcome of the first request was.
        boolean isInstalled = "0".equals(SdkStorage.getInstance().getString(context, "userInstall"));
        if (isInstalled) return;

        SdkStorage.getInstance().putString(context, "userInstall", "0");

        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        try {
            String clientIP = DensityUtil.getIpAddress();
            // The digest covers game_id, channel_id, device_id (from the device-info JSON) and
            // gzyx_sign, in that order. If any of these keys is missing, getString throws, neither
            // ip nor sign is added, and the request is still sent.
            String sign = ResourceUtil.sign(
                    params.getString("game_id")
                            + params.getString("channel_id")
                            + params.getString("device_id")
                            + params.getString("gzyx_sign"));
            params.put("ip", clientIP);
            params.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The signing value is removed only after the digest has been computed, so the body
        // carries it only inside "sign".
        params.remove("gzyx_sign");
        Logger.log("统计安装请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/app/InstallData/userInstall"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * If a cached config exists it is delivered at once with code 0, and the network refresh runs
     * only when forceRefresh is set. A refreshed result is then saved but not delivered again, and
     * errors are not reported.
     */
    public void fetchDynamicInit(final Context context, boolean forceRefresh, final NetworkCallback callback) {
        final JSONObject localConfig = SdkStorage.getInstance().getDynamicInitData(context);
        if (localConfig != null) {
            callback.onResult(0, localConfig.toString());
            if (!forceRefresh) return;
        }

        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        params.remove("gzyx_sign");
        Logger.log("配置微信参数请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/app/AppInit/dynamicInitData"))
                .post(body)
                .build();

        // localConfig is captured so the handlers below know whether the caller has already been
        // served from the cache and must not be called a second time.
        httpClient.newCall(request).enqueue(new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject json) {
                return json;
            }

            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    // A response is accepted only if "data" holds a non-null "app_setting" object;
                    // anything else, including a JSONException, falls through to the "data error"
                    // report below.
                    if (data != null && !data.isNull("app_setting") && data.getJSONObject("app_setting") != null) {
                        SdkStorage.getInstance().saveDynamicInitData(context, data.toString());
                        if (localConfig == null) {
                            // A first-time network result is delivered with code -1, while a
                            // cached one is delivered with code 0, so the code tells the caller
                            // where the config came from.
                            callback.onResult(-1, data.toString());
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (localConfig == null) {
                    callback.onError(-1, "数据异常");
                }
            }

            @Override
            protected void onFailure(JSONObject json) {
                try {
                    if (localConfig == null) {
                        // When "msg" is missing, getString throws and the caller hears nothing at
                        // all.
                        callback.onError(-1, json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(String error) {
                if (localConfig == null) {
                    callback.onError(-1, error);
                }
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    /**
     * Once gzyx_sdk_isRegister is true, every later click report is skipped, and nothing is sent.
     */
    public void reportClick(Context context, String eventCode, String eventData) {
        if (SdkStorage.getInstance().getBoolean(context, "gzyx_sdk_isRegister")) return;

        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        try {
            params.put("control_code", eventCode);
            params.put("click_num", 1);
            params.put("click_time", ResourceUtil.getCurrentTime());

            // user_id is chosen as follows: a non-empty eventData gives "0"; one of the seven
            // register or login codes gives the stored user's id, or "-1" when there is none; any
            // other code gives "0". For example, reportClick(ctx, "login_btn_login", null) after a
            // login stored as id "42" sends user_id "42".
            if (!TextUtils.isEmpty(eventData)) {
                params.put("user_id", "0");
            } else if ("reg_btn_confirm_reg".equals(eventCode)
                    || "reg_btn_wx".equals(eventCode)
                    || "reg_btn_qq".equals(eventCode)
                    || "login_btn_login".equals(eventCode)
                    || "login_btn_wx".equals(eventCode)
                    || "login_btn_qq".equals(eventCode)
                    || "forget_btn_confirm_modify".equals(eventCode)) {
                UserInfo user = SdkStorage.getInstance().getUser(context);
                if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                    params.put("user_id", user.getUserId());
                    // Setting the flag here ends all click reporting after the first register or
                    // login click that finds a stored user.
                    SdkStorage.getInstance().putBoolean(context, "gzyx_sdk_isRegister", true);
                } else {
                    params.put("user_id", "-1");
                }
            } else {
                params.put("user_id", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.remove("gzyx_sign");
        Logger.log("请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/ad/appClick/click"))
                .post(body)
                .build();
        // Results are not needed here, so every outcome is ignored.
        httpClient.newCall(request).enqueue(new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject json) {
                return json;
            }

            @Override
            protected void onSuccess(JSONObject json) {
            }

            @Override
            protected void onFailure(JSONObject json) {
            }

            @Override
            protected void onError(String error) {
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    /**
     * The digest covers openid, game_id, channel_id, login type and gzyx_sign, in that order. If
     * openid or login type is null, the concatenation contains the text "null".
     */
    public void authLogin(Context context, LoginInfo loginInfo, ApiCallback callback) {
        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        try {
            params.put("openid", loginInfo.getOpenId());
            params.put("unionid", loginInfo.getUnionId());
            params.put("access_token", loginInfo.getAccessToken());
            params.put("nickname", loginInfo.getNickname());
            params.put("sex", loginInfo.getGender());
            params.put("country", loginInfo.getCountry());
            params.put("province", loginInfo.getProvince());
            params.put("headimgurl", loginInfo.getAvatarUrl());
            params.put("source", loginInfo.getLoginType());
            params.put("sign", ResourceUtil.sign(
                    loginInfo.getOpenId()
                            + params.getString("game_id")
                            + params.getString("channel_id")
                            + loginInfo.getLoginType()
                            + params.getString("gzyx_sign")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log("请求==sign==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/login/AuthLogin/login"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * The digest covers account, game_id, channel_id, login type and gzyx_sign. ad_url_id is read
     * from storage and is not part of the digest.
     */
    public void accountLogin(Context context, LoginInfo loginInfo, ApiCallback callback) {
        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        try {
            params.put("user_name", loginInfo.getAccount());
            params.put("user_password", loginInfo.getPassword());
            params.put("verify_code", loginInfo.getVerifyCode());
            params.put("source", loginInfo.getLoginType());
            params.put("is_login", loginInfo.getLoginMode());
            params.put("ad_url_id", SdkStorage.getInstance().getString(context, "ad_url_id"));
            params.put("sign", ResourceUtil.sign(
                    loginInfo.getAccount()
                            + params.getString("game_id")
                            + params.getString("channel_id")
                            + loginInfo.getLoginType()
                            + params.getString("gzyx_sign")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.remove("gzyx_sign");
        Logger.log("请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/login/AccountLogin/login"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    public void sendSms(Context context, String phone, String timestamp, ApiCallback callback) {
        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        try {
            params.put("user_name", phone);
            // The caller's timestamp replaces the one from buildBaseParams, so the value sent and
            // the value inside the digest are the same.
            params.put("timestamp", timestamp);
            // The digest covers phone, timestamp, game_id and gzyx_sign; channel_id is not
            // included.
            params.put("sign", ResourceUtil.sign(
                    phone
                            + timestamp
                            + params.getString("game_id")
                            + params.getString("gzyx_sign")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.remove("gzyx_sign");
        Logger.log("请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/login/Sms/smsSend"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    public void changePassword(Context context, LoginInfo loginInfo, ApiCallback callback) {
        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        try {
            params.put("user_name", loginInfo.getAccount());
            params.put("new_user_password", loginInfo.getPassword());
            params.put("verify_code", loginInfo.getVerifyCode());
            // Only account, verify code and gzyx_sign are signed, so game and channel are not
            // covered by the digest.
            params.put("sign", ResourceUtil.sign(
                    loginInfo.getAccount()
                            + loginInfo.getVerifyCode()
                            + params.getString("gzyx_sign")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.remove("gzyx_sign");
        Logger.log("请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/login/Account/changePassword"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sends no digest, so timestamp and gzyx_sign are both removed before merging.
     */
    public void uploadGameRecord(Context context, JSONObject gameInfo, ApiCallback<JSONObject> callback) {
        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        params.remove("timestamp");
        params.remove("gzyx_sign");
        // Keys from gameInfo overwrite base keys of the same name, and their values are sent as
        // strings because mergeJson copies them with getString.
        JSONObject merged = mergeJson(gameInfo, params);
        Logger.log("请求==" + merged.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, merged.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/app/GameClientData/record"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sends a GET with params placed in the query string, not a POST body, and adds no base params
     * or digest of its own.
     */
    public void fetchUnreadMsgNum(JSONObject params, final NetworkCallback callback) {
        String url = buildUrlWithJson(resolveUrl("/login/Message/userunreadMsgNum"), params);
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request).enqueue(new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject json) {
                return json;
            }

            @Override
            protected void onSuccess(JSONObject json) {
                try {
                    // The count is passed as the result code. A missing or null "data" gives 0,
                    // and a non-integer "data" makes getInt throw, which also ends in 0.
                    if (!json.isNull("data")) {
                        callback.onResult(json.getInt("data"), null);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onResult(0, null);
            }

            @Override
            protected void onFailure(JSONObject json) {
                // Failures are reported as code 0 with no message, so callers cannot tell a server
                // refusal from a transport error.
                callback.onError(0, null);
            }

            @Override
            protected void onError(String error) {
                callback.onError(0, null);
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    /**
     * Builds the body the same way as uploadGameRecord: base params without timestamp or
     * gzyx_sign, overlaid with the caller's role fields.
     */
    public void createRole(Context context, JSONObject roleInfo, ApiCallback<JSONObject> callback) {
        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        params.remove("timestamp");
        params.remove("gzyx_sign");
        JSONObject merged = mergeJson(roleInfo, params);
        Logger.log("请求==" + merged.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, merged.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/h5api/Player/iosSdkCreateRole"))
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Posts the base params as they are, with no digest and no extra fields.
     */
    public void checkLatestVersion(Context context, ApiCallback callback) {
        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        Logger.print("请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/app/Version/lastest"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    public void authIdCard(Context context, String name, String idCard, String type, ApiCallback callback) {
        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        // This log runs before name, id card and user fields are added, so it shows only the base
        // params.
        Logger.print("请求==" + params.toString());

        try {
            params.put("name", name);
            params.put("id_card", idCard);
            params.put("type", type);

            UserInfo user = SdkStorage.getInstance().getUser(context);
            // With no stored user the method returns before sending, and the callback is never
            // called.
            if (user == null) return;

            params.put("user_id", user.getUserId());
            // The digest covers name, id card and gzyx_sign. The signing value is removed inside
            // the try, so it stays in the body if any earlier put throws.
            params.put("sign", ResourceUtil.sign(
                    name
                            + idCard
                            + params.getString("gzyx_sign")));
            params.remove("gzyx_sign");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/app/AuthIdCard/auth"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * With cached content the caller is told at once with onResult(0, null), but the network
     * request is still sent. A later success only saves the response, while failures and errors
     * reach the caller in both cases.
     */
    public void fetchShareContent(final Context context, final NetworkCallback callback) {
        final OrderInfo localContent = SdkStorage.getInstance().getGameShareContent(context);
        if (localContent != null) {
            callback.onResult(0, null);
        }

        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        Logger.print("请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/app/Share/shareContent"))
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new ApiCallback<JSONObject>() {
            @Override
            protected JSONObject parse(JSONObject json) {
                return json;
            }

            @Override
            protected void onSuccess(JSONObject json) {
                // The whole response object is stored, not only its "data" field.
                SdkStorage.getInstance().saveGameShareContent(context, json);
                if (localContent == null) {
                    callback.onResult(0, null);
                }
            }

            @Override
            protected void onFailure(JSONObject json) {
                callback.onError(0, json.optString("msg"));
            }

            @Override
            protected void onError(String error) {
                callback.onError(0, error);
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    public void queryOrderState(Context context, ApiCallback callback) {
        // Both the static order id and a stored user are required; if either is missing, nothing
        // is sent and the callback is not called.
        if (JsBridge.orderId == null) return;

        UserInfo user = SdkStorage.getInstance().getUser(context);
        if (user == null) return;

        JSONObject params = buildBaseParams(context);
        if (params == null) return;

        try {
            params.put("user_id", user.getUserId());
            params.put("order_id", JsBridge.orderId);
            // The digest covers order id, user id, the timestamp from buildBaseParams and
            // gzyx_sign, so the body timestamp must not be replaced after this point.
            params.put("sign", ResourceUtil.sign(
                    JsBridge.orderId
                            + user.getUserId()
                            + params.getString("timestamp")
                            + params.getString("gzyx_sign")));
            params.remove("gzyx_sign");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.print("请求==" + params.toString());
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
        Request request = new Request.Builder()
                .url(resolveUrl("/app/payOrder/getOrderStateById"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Copies each value as a string through getString, so numbers and nested objects are sent as
     * their text form. A key whose value cannot be read is skipped.
     */
    public Map<String, String> jsonToMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                map.put(key, json.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Adds "key=value&" for each entry and then drops the last character. For example, base "u"
     * with {a=1, b=2} gives "u?a=1&b=2" (in HashMap key order), and an empty map drops the "?" and
     * gives just "u". Values are added as they are, with no URL encoding.
     */
    public String buildUrlWithMap(String baseUrl, Map<String, String> params) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(baseUrl).append("?");
        for (String key : params.keySet()) {
            stringBuffer.append(key).append("=").append(params.get(key)).append("&");
        }
        return stringBuffer.toString().substring(0, stringBuffer.toString().length() - 1);
    }

    /**
     * Works like buildUrlWithMap but walks the JSON keys and reads each value through getString. A
     * key that throws is left out of the query.
     */
    public String buildUrlWithJson(String baseUrl, JSONObject params) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(baseUrl).append("?");
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                stringBuffer.append(key).append("=").append(params.getString(key)).append("&");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stringBuffer.toString().substring(0, stringBuffer.toString().length() - 1);
    }

    /**
     * Changes json2 in place and returns it. For each key, json1's value replaces json2's and is
     * stored as a string.
     */
    public JSONObject mergeJson(JSONObject json1, JSONObject json2) {
        for (Iterator<String> it = json1.keys(); it.hasNext(); ) {
            try {
                String key = it.next();
                json2.put(key, json1.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json2;
    }
}
