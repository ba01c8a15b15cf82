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
    private String source;
    /** 本次登录是否新注册的账号 */
    private boolean register;
    private String unionId;
    private String sign;
    private String timestamp;
    private String verifyTime;
    private String verifySign;
    /** "1" 需要实名认证 */
    private String idcardStatus;
    /** "1" 必须实名认证，不能以后再说 */
    private String idcardForceVerify;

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

    public String getSource() {
        return source;
    }

    public String getLoginType() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isRegister() {
        return register;
    }

    public boolean isNewUser() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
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
        return idcardStatus;
    }

    public void setIdcardStatus(String idcardStatus) {
        this.idcardStatus = idcardStatus;
    }

    public String getRealNameForce() {
        return idcardForceVerify;
    }

    public void setIdcardForceVerify(String idcardForceVerify) {
        this.idcardForceVerify = idcardForceVerify;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("user_id", userId).put("nickname", nickname)
                .put("headimgurl", headImgUrl).put("game_url", gameUrl).put("source", source)
                .put("is_register", register).put("unionid", unionId).put("sign", sign)
                .put("timestamp", timestamp).put("verifytime", verifyTime)
                .put("verifysign", verifySign).put("idcard_status", idcardStatus)
                .put("idcard_force_verify", idcardForceVerify);
    }

    public static UserInfo fromJson(JSONObject json) {
        UserInfo user = new UserInfo();
        user.userId = json.optString("user_id", null);
        user.nickname = json.optString("nickname", null);
        user.headImgUrl = json.optString("headimgurl", null);
        user.gameUrl = json.optString("game_url", null);
        user.source = json.optString("source", null);
        user.register = json.optBoolean("is_register");
        user.unionId = json.optString("unionid", null);
        user.sign = json.optString("sign", null);
        user.timestamp = json.optString("timestamp", null);
        user.verifyTime = json.optString("verifytime", null);
        user.verifySign = json.optString("verifysign", null);
        user.idcardStatus = json.optString("idcard_status", null);
        user.idcardForceVerify = json.optString("idcard_force_verify", null);
        return user;
    }
}
