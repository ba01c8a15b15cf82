package com.melrolor.sdk.api.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer as JSON and delivers it on the main thread, since the hooks touch dialogs.
 * res_code 1 is success: parse runs, then onSuccess with its result; any other res_code, or a
 * null parse result, goes to onFailure with the whole answer. A failed request, a non-2xx status
 * or a body that is not JSON goes to onError. onFinish always runs last.
 */
public abstract class ApiCallback<T> implements Callback {

    protected abstract T parse(JSONObject json);

    protected abstract void onSuccess(T result);

    protected abstract void onFailure(JSONObject json);

    protected abstract void onError(String message);

    protected abstract void onFinish();

    @Override
    public void onFailure(Call call, IOException e) {
        deliver(null, "网络连接失败：" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                deliver(null, "服务器异常：" + response.code());
            } else {
                deliver(new JSONObject(body.string()), null);
            }
        } catch (IOException | JSONException e) {
            deliver(null, "数据异常：" + e.getMessage());
        }
    }

    private void deliver(final JSONObject json, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (json == null) {
                        onError(error);
                        return;
                    }
                    T result = json.optInt("res_code") == 1 ? parse(json) : null;
                    if (result == null) {
                        onFailure(json);
                    } else {
                        onSuccess(result);
                    }
                } finally {
                    onFinish();
                }
            }
        });
    }
}
