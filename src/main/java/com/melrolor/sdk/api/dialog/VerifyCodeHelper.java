/*
 * Drives a send-code button: startCountdown disables it, counts down 60 seconds showing the
 * seconds left, and sends the SMS request. A failed or errored request, or a call to
 * resetCountdown, stops the timer and enables the button again. The same TextView serves as both
 * the countdown display and the button.
 */
package com.melrolor.sdk.api.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.util.ResourceUtil;

import org.json.JSONObject;

public class VerifyCodeHelper {
    private TextView codeView;
    private CountDownTimer countDownTimer;

    public VerifyCodeHelper(TextView codeView) {
        this.codeView = codeView;
    }

    private void requestCode(Context context, String mobile) {
        ApiClient.API.sendSms(context,mobile, ResourceUtil.getTimestamp(), new ApiCallback<String>() {

            @Override
            protected String parse(JSONObject data) {
                // The success payload is not used; parse returns a fixed value.
                return "0";
            }

            @Override
            protected void onSuccess(String result) {
            }

            @Override
            protected void onFailure(JSONObject data) {
                // 请求失败时结束倒计时
                resetCountdown();
            }

            @Override
            protected void onError(String error) {
                resetCountdown();
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    public void startCountdown(Context context, String mobile) {
        // 60000 ms in 1000 ms steps; each tick shows the whole seconds left, truncated, e.g. 42800
        // ms shows 42s.
        countDownTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                codeView.setEnabled(false);
                codeView.setText((millisUntilFinished / 1000L) + "s");
            }

            @Override
            public void onFinish() {
                codeView.setEnabled(true);
                codeView.setText("重新获取");
                countDownTimer = null;
            }
        };
        // The timer starts and the button is disabled before the request is sent, so repeat taps
        // are blocked at once.
        countDownTimer.start();
        codeView.setEnabled(false);
        requestCode(context,mobile);
    }

    /**
     * Works with no running timer: then it only resets the text and enables the view.
     */
    public void resetCountdown() {
        codeView.setText("重新获取");
        codeView.setEnabled(true);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
