package com.melrolor.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录后服务器返回的用户信息，登录成功后保存并交给游戏
 */
public class UserInfo {
    private String userId;
    private String nickname;
    private String headImgUrl;
    private String gameUrl;
    /** 登录方式：ANDROIDSDK, QQ or WX */
    private String loginType;
    /** 本次登录是否新注册的账号 */
    private boolean newUser;
    private String unionId;
    private String sign;
    private String timestamp;
    private String verifyTime;
    private String verifySign;
    /** "1" 需要实名认证 */
    private String realNameSwitch;
    /** "1" 必须实名认证，不能以后再说 */
    private String realNameForce;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getVerifyTime() {
        return verifyTime;
    }

    public void setVerifyTime(String verifyTime) {
        this.verifyTime = verifyTime;
    }

    public String getVerifySign() {
        return verifySign;
    }

    public void setVerifySign(String verifySign) {
        this.verifySign = verifySign;
    }

    public String getRealNameSwitch() {
        return realNameSwitch;
    }

    public void setRealNameSwitch(String realNameSwitch) {
        this.realNameSwitch = realNameSwitch;
    }

    public String getRealNameForce() {
        return realNameForce;
    }

    public void setRealNameForce(String realNameForce) {
        this.realNameForce = realNameForce;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("user_id", userId).put("nickname", nickname)
                .put("headimgurl", headImgUrl).put("game_url", gameUrl).put("source", loginType)
                .put("is_register", newUser).put("unionid", unionId).put("sign", sign)
                .put("timestamp", timestamp).put("verifytime", verifyTime)
                .put("verifysign", verifySign).put("idcard_status", realNameSwitch)
                .put("idcard_force_verify", realNameForce);
    }

    public static UserInfo fromJson(JSONObject json) {
        UserInfo user = new UserInfo();
        user.userId = json.optString("user_id", null);
        user.nickname = json.optString("nickname", null);
        user.headImgUrl = json.optString("headimgurl", null);
        user.gameUrl = json.optString("game_url", null);
        user.loginType = json.optString("source", null);
        user.newUser = json.optBoolean("is_register");
        user.unionId = json.optString("unionid", null);
        user.sign = json.optString("sign", null);
        user.timestamp = json.optString("timestamp", null);
        user.verifyTime = json.optString("verifytime", null);
        user.verifySign = json.optString("verifysign", null);
        user.realNameSwitch = json.optString("idcard_status", null);
        user.realNameForce = json.optString("idcard_force_verify", null);
        return user;
    }
}
