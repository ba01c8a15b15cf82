package com.melrolor.sdk.api.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.model.OrderInfo;
import com.melrolor.sdk.api.model.UserInfo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK的本地存储：参数、调试开关、设备信息、动态配置、登录记录、用户信息和分享内容
 */
public class SdkStorage {
    private static final String PREFS = "gzyx_sdk";
    /** 自动登录记录，切换账号时清除 */
    private static final String KEY_LOGIN = "login_info";
    /** 旧版本保存自动登录记录的键 */
    private static final String KEY_LEGACY_LOGIN = "gzyx_login";
    /** 最后登录的账号，切换账号后仍保留，用于预填登录框 */
    private static final String KEY_CURRENT_LOGIN = "current_login";
    private static final String KEY_USER = "user_info";
    private static final String KEY_DEBUG = "debug_mode";
    private static final String KEY_DEVICE = "device_info";
    private static final String KEY_DYNAMIC_INIT = "dynamic_init_data";
    private static final String KEY_SHARE = "game_share_content";

    private static final SdkStorage INSTANCE = new SdkStorage();

    public static SdkStorage getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public boolean isDebugMode(Context context) {
        return getBoolean(context, KEY_DEBUG);
    }

    public void setDebugMode(Context context, boolean debug) {
        putBoolean(context, KEY_DEBUG, debug);
    }

    /**
     * The stored ad_sdk_setting split on commas, e.g. {"toutiao", "1234", "mygame"}; null when
     * none is stored.
     */
    public String[] getAdSdkSettings(Context context) {
        String settings = getString(context, "ad_sdk_setting");
        return TextUtils.isEmpty(settings) ? null : settings.split(",");
    }

    /**
     * The device fields sent with every request; the device id is made once and kept.
     */
    public String getDeviceInfoJson(Context context) {
        String info = getString(context, KEY_DEVICE);
        if (TextUtils.isEmpty(info)) {
            try {
                info = new JSONObject().put("device_id", UUID.randomUUID().toString())
                        .put("model", Build.MODEL).put("os_version", Build.VERSION.RELEASE)
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            putString(context, KEY_DEVICE, info);
        }
        return info;
    }

    public JSONObject getDynamicInitData(Context context) {
        return readJson(context, KEY_DYNAMIC_INIT);
    }

    public void saveDynamicInitData(Context context, String data) {
        putString(context, KEY_DYNAMIC_INIT, data);
    }

    public boolean isQqLoginEnabled(Context context) {
        return isAppIdSet(context, "qq_appid");
    }

    public boolean isWxLoginEnabled(Context context) {
        return isAppIdSet(context, "wx_appid");
    }

    // An app id counts when the dynamic config holds one that is not "-1"
    private boolean isAppIdSet(Context context, String key) {
        JSONObject data = getDynamicInitData(context);
        JSONObject setting = data == null ? null : data.optJSONObject("app_setting");
        String appId = setting == null ? null : setting.optString(key);
        return !TextUtils.isEmpty(appId) && !appId.equals("-1");
    }

    public void saveLogin(Context context, LoginInfo info) {
        try {
            String json = info.toJson().toString();
            prefs(context).edit().putString(KEY_LOGIN, json).putString(KEY_CURRENT_LOGIN, json).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LoginInfo getLoginInfo(Context context) {
        return readLogin(context, KEY_LOGIN);
    }

    public LoginInfo getCurrentLogin(Context context) {
        return readLogin(context, KEY_CURRENT_LOGIN);
    }

    public LoginInfo getLegacyLogin(Context context) {
        return readLogin(context, KEY_LEGACY_LOGIN);
    }

    public void clearLoginInfo(Context context) {
        prefs(context).edit().remove(KEY_LOGIN).remove(KEY_LEGACY_LOGIN).apply();
    }

    private LoginInfo readLogin(Context context, String key) {
        JSONObject json = readJson(context, key);
        return json == null ? null : LoginInfo.fromJson(json);
    }

    public void saveUser(Context context, UserInfo user) {
        try {
            putString(context, KEY_USER, user.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UserInfo getUser(Context context) {
        JSONObject json = readJson(context, KEY_USER);
        return json == null ? null : UserInfo.fromJson(json);
    }

    /**
     * Keeps the share answer's data object.
     */
    public void saveGameShareContent(Context context, JSONObject answer) {
        JSONObject data = answer.optJSONObject("data");
        if (data != null) {
            putString(context, KEY_SHARE, data.toString());
        }
    }

    public OrderInfo getGameShareContent(Context context) {
        JSONObject json = readJson(context, KEY_SHARE);
        return json == null ? null : OrderInfo.fromJson(json);
    }

    private JSONObject readJson(Context context, String key) {
        String text = getString(context, key);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
