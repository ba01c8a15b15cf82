package com.melrolor.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录信息：账号登录、注册、改密和QQ/微信登录的请求参数，也作为自动登录记录保存。
 */
public class LoginInfo {
    private String account;
    private String password;
    private String passwordMd5;
    private String verifyCode;
    /** ANDROIDSDK, QQ or WX */
    private String loginType;
    /** "1" log in, "0" register */
    private String loginMode;
    private String openId;
    private String unionId;
    private String accessToken;
    private String nickname;
    private String gender;
    private String country;
    private String province;
    private String avatarUrl;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordMd5(String passwordMd5) {
        this.passwordMd5 = passwordMd5;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public String getLoginMode() {
        return loginMode;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("account", account).put("password", password)
                .put("password_md5", passwordMd5).put("verify_code", verifyCode)
                .put("login_type", loginType).put("login_mode", loginMode).put("openid", openId)
                .put("unionid", unionId).put("access_token", accessToken).put("nickname", nickname)
                .put("gender", gender).put("country", country).put("province", province)
                .put("avatar_url", avatarUrl);
    }

    public static LoginInfo fromJson(JSONObject json) {
        LoginInfo info = new LoginInfo();
        info.account = json.optString("account", null);
        info.password = json.optString("password", null);
        info.passwordMd5 = json.optString("password_md5", null);
        info.verifyCode = json.optString("verify_code", null);
        info.loginType = json.optString("login_type", null);
        info.loginMode = json.optString("login_mode", null);
        info.openId = json.optString("openid", null);
        info.unionId = json.optString("unionid", null);
        info.accessToken = json.optString("access_token", null);
        info.nickname = json.optString("nickname", null);
        info.gender = json.optString("gender", null);
        info.country = json.optString("country", null);
        info.province = json.optString("province", null);
        info.avatarUrl = json.optString("avatar_url", null);
        return info;
    }
}
