/*
 * Exposes methods to page JavaScript through @JavascriptInterface and hands each call to a Handler
 * on the main looper, because WebView invokes these methods off the UI thread. Each method only
 * packs an integer code and an optional argument into a Message. BridgeHandler.handleMessage maps
 * the code to a ResultListener call and does nothing at all when the listener is null. Codes: 11
 * close, 13 onStop, 14 open URL, 16 Alipay, 17 WeChat, 18 onPayCancel, 19 badge, 20 store orderId,
 * 21/22 loading, 23/24 real-name dialog.
 */
package com.melrolor.sdk.api.dialog;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.melrolor.sdk.api.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    private BridgeHandler handler;

    public JsBridge(ResultListener listener) {
        handler = new BridgeHandler(listener);
    }

    /**
     * The force string is passed through unchanged; case 23 decides whether it means forced.
     */
    @JavascriptInterface
    public void showRealNameView(String force) {
        Logger.debug("调用了showRealNameView==");
        Message message = handler.obtainMessage();
        message.obj = force;
        message.what = 23;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void hideRealNameView() {
        Logger.debug("调用了hideRealNameView==");
        Message message = handler.obtainMessage();
        message.what = 24;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void showLoading() {
        Logger.debug("调用了showLoading==");
        Message message = handler.obtainMessage();
        message.what = 21;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void hideLoading() {
        Logger.debug("调用了hideLoading==");
        Message message = handler.obtainMessage();
        message.what = 22;
        handler.sendMessage(message);
    }

    /**
     * Code 19 passes the count to listener.setBadge on the main thread.
     */
    @JavascriptInterface
    public void setBadge(int count) {
        Logger.debug("调用了setBadge==" + count);
        Message message = handler.obtainMessage();
        // Autoboxed to Integer; case 19 casts it back for listener.setBadge.
        message.obj = count;
        message.what = 19;
        handler.sendMessage(message);
    }

    /**
     * Static, so it keeps no reference to the JsBridge. Binding to the main looper makes every
     * listener call run on the UI thread, whichever thread the JavaScript call came from.
     */
    private static class BridgeHandler extends Handler {

        private ResultListener listener;

        BridgeHandler(ResultListener listener) {
            super(android.os.Looper.getMainLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                case 11:
                    listener.closeWebDialog(0);
                    break;
                case 13:
                    listener.onStop();
                    break;
                case 14:
                    // Codes that carry an argument drop the message when obj is null, for example
                    // an openUrl call with a null url.
                    if (msg.obj != null) {
                        String url = (String) msg.obj;
                        listener.openUrl(url);
                    }
                    break;
                case 16:
                    if (msg.obj != null) {
                        listener.payAlipay((String) msg.obj);
                    }
                    break;
                case 17:
                    if (msg.obj != null) {
                        listener.payWeChat((String) msg.obj);
                    }
                    break;
                case 18:
                    if (msg.obj!=null) {
                        listener.onPayCancel((String) msg.obj);
                    }
                    break;
                case 19:
                    try {
                        // The cast cannot fail for messages sent by setBadge, but any exception
                        // from listener.setBadge is also swallowed here.
                        if (msg.obj!=null) {
                            listener.setBadge((Integer) msg.obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 20:
                    if (msg.obj!=null) {
                        // Writes the static field instead of calling the listener, so the value is
                        // shared by every JsBridge instance.
                        JsBridge.orderId = (String) msg.obj;
                    }
                    break;
                case 21:
                    listener.showLoadingView();
                    break;
                case 22:
                    listener.dismissLoadingView();
                    break;
                case 23:
                    if (msg.obj!=null) {
                        String arg = (String) msg.obj;
                        // Only the exact string "1" makes the real-name dialog forced; null, empty
                        // or any other value leaves it optional.
                        if (!TextUtils.isEmpty(arg) && arg.equals("1")) {
                            listener.showRealNameDialog(true);
                        } else {
                            listener.showRealNameDialog(false);
                        }
                    }else{
                        listener.showRealNameDialog(false);
                    }
                    break;
                case 24:
                    listener.dismissRealNameDialog();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Holds the last id sent through payOrderId. It is written only on the main thread, by code
     * 20.
     */
    public static String orderId = null;

    /**
     * Packs the five arguments into a map under snake_case keys and sends code 12. BridgeHandler
     * has no case for 12, so the message reaches the default branch.
     */
    @JavascriptInterface
    public void payNotifyRy(String orderId, String totalFee, String payType, String currency,String step) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("order_id", orderId);
        paramsMap.put("total_fee", totalFee);
        paramsMap.put("pay_type", payType);
        paramsMap.put("currency", currency);
        paramsMap.put("step", step);

        Message message = Message.obtain();
        message.what = 12;
        message.obj = paramsMap;
        handler.sendMessage(message);
    }


    /**
     * Code 11 becomes listener.closeWebDialog(0).
     */
    @JavascriptInterface
    public void closeWindow() {
        Message message = handler.obtainMessage();
        message.what = 11;
        handler.sendMessage(message);
    }


    @JavascriptInterface
    public void openUrl(String url) {
        Logger.debug("调用了openUrl==" + url);
        Message message = handler.obtainMessage();
        message.obj = url;
        message.what = 14;
        handler.sendMessage(message);
    }

    /**
     * Code 13 maps to listener.onStop().
     */
    @JavascriptInterface
    public void switchAccount() {
        Logger.debug("调用了switchAccount==");
        Message message = handler.obtainMessage();
        message.what = 13;
        handler.sendMessage(message);
    }


    /**
     * 支付宝支付
     */
    @JavascriptInterface
    public void payAlipay(String json) {
        // Code 16 passes the JSON string to listener.payAlipay; a null string is dropped.
        Logger.debug("调用了支付宝支付==" + json);
        Message msg = handler.obtainMessage();
        msg.what = 16;
        msg.obj = json;
        handler.sendMessage(msg);
    }

    /**
     * 微信支付
     */
    @JavascriptInterface
    public void payWx(String json) {
        // Code 17 passes the JSON string to listener.payWeChat; a null string is dropped.
        Logger.debug("调用了微信支付==" + json);
        Message msg = handler.obtainMessage();
        msg.what = 17;
        msg.obj = json;
        handler.sendMessage(msg);
    }

    /**
     * 腾讯支付
     */
    @JavascriptInterface
    public void payYsdk(String json) {
        // Code 18 passes this raw string to listener.onPayCancel.
        Logger.debug("*****************payYsdk***json*******调用了腾讯的支付" + json);
        Message msg = Message.obtain();
        msg.what = 18;
        msg.obj = json;
        handler.sendMessage(msg);
    }
    /**
     * 腾讯支付
     */
    @JavascriptInterface
    public void payYsdk(String mzoneId,String msaveValue) {
        // Builds a JSON object with the keys zoneId and saveValue. If building it throws
        // JSONException, nothing is sent.
        try {
            Message msg = Message.obtain();
            msg.what = 18;
            JSONObject json=new JSONObject();
            json.put("zoneId",mzoneId);
            json.put("saveValue",msaveValue);
            // Sent under the same code 18 as payYsdk(String) and pay, so onPayCancel receives either
            // this JSON or the raw string and cannot tell them apart.
            msg.obj = json.toString();
            handler.sendMessage(msg);
            Logger.debug("*****************payYsdk**********调用了腾讯的支付" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * The channel also travels under code 18 and so reaches listener.onPayCancel.
     */
    @JavascriptInterface
    public void pay(String channel) {

        Message msg = Message.obtain();
        msg.what = 18;
        msg.obj = channel;
        handler.sendMessage(msg);
        Logger.debug("*****************pay**********调用了支付" + channel);
    }
    /**
     * Only stores the id in JsBridge.orderId. The write is posted, so a read straight after this
     * call can still see the previous value.
     */
    @JavascriptInterface
    public void payOrderId(String orderId) {

        Message msg = Message.obtain();
        msg.what = 20;
        msg.obj = orderId;
        handler.sendMessage(msg);
        Logger.debug("*****************调用了payOrderId**********" + orderId);
    }


}
