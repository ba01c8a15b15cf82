// Stand-in for the QQ Connect SDK's UserInfo: getUserInfo(listener) answers the signed-in user's profile.
// No network: the profile is the one the QQ app returned with its login answer (nickname, gender,
// figureurl_qq_2, ...; see Tencent), given only for the token's own openid while its session is
// valid. The answer carries the status under the key "" (0 = ok) and no token fields.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Answers at once on this thread; the real UserInfo queries the QQ open API and answers later.
     */
    public void getUserInfo(IUiListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new UiError(-1, "not signed in to QQ", null));
            return;
        }
        JSONObject profile = token.getProfile();
        if (profile == null || !token.getOpenId().equals(profile.optString("openid"))) {
            listener.onError(new UiError(-2, "no profile for this openid", null));
            return;
        }
        try {
            JSONObject answer = new JSONObject();
            for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("access_token") && !key.equals("expires_in")) {
                    answer.put(key, profile.get(key));
                }
            }
            answer.put(Tencent.KEY_STATUS, 0);
            listener.onComplete(answer);
        } catch (JSONException e) {
            listener.onError(new UiError(-3, e.getMessage(), null));
        }
    }
}
