/*
 * Full-screen dialog that hosts a GameWebView created in onCreate. loadUrl shows the dialog and
 * navigates. The back button and the back key do not close the dialog themselves; they call
 * ResultListener.closeWebDialog with -1 while on the payment page and -2 otherwise. onDismiss
 * tears down the web view and drops the listener. A tap counter on the title turns on debug mode
 * and copies diagnostic text to the clipboard.
 */
package com.melrolor.sdk.api.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.model.UserInfo;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.util.ResourceUtil;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.network.SdkStorage;

import org.json.JSONObject;

public class WebDialog extends Dialog implements DialogInterface.OnDismissListener {
    private ImageView backButton;
    private GameWebView webView;
    private FrameLayout contentLayout;
    private ResultListener payCallback;
    /**
     * The tap count is never reset, so every tap after the ninth repeats the last branch.
     */
    private int clickCount = 0;
    /**
     * Set only in loadUrl. Page navigation inside the web view does not update it.
     */
    private String currentUrl;

    public WebDialog(Context context, ResultListener payCallback) {
        super(context, ResourceUtil.getStyleId(context, "gz_dialog_fullscreen"));
        this.payCallback = payCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(getContext(), "gz_dialog_web"));
        setCancelable(false);
        setOnDismissListener(this);
        // Clears the static order id each time the dialog is created.
        JsBridge.orderId = null;
        webView = new GameWebView(getContext(), payCallback);
        contentLayout = (FrameLayout) findViewById(ResourceUtil.getViewId(getContext(), "gz_fl_content"));
        backButton = (ImageView) findViewById(ResourceUtil.getViewId(getContext(), "gz_iv_back"));
        contentLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payCallback != null) {
                    // A URL whose path contains "/SdkPay/newPay" yields -1. Any other URL, or an
                    // empty one, yields -2.
                    if (!TextUtils.isEmpty(currentUrl) && currentUrl.contains("/SdkPay/newPay")) {
                        payCallback.closeWebDialog(-1);
                    } else {
                        payCallback.closeWebDialog(-2);
                    }
                }
            }
        });
        TextView titleView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_tv_tt"));
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace of the taps: the 7th tap makes clickCount 7 and takes the > 6 branch, the
                // 8th takes > 7, and the 9th and later take > 8.
                clickCount++;
                if (clickCount > 8) {
                    // The ninth and later taps set only the stored debug flag, then show and copy
                    // the base request parameters as JSON.
                    SdkStorage.getInstance().setDebugMode(getContext().getApplicationContext(), true);
                    JSONObject object=ApiClient.API.buildBaseParams(getContext().getApplicationContext());
                    Toast.makeText(getContext().getApplicationContext(), object.toString(), Toast.LENGTH_LONG).show();
                    ClipboardManager cm = (ClipboardManager) getContext().getApplicationContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("text", object.toString());
                    cm.setPrimaryClip(clipData);
                } else if(clickCount>7){
                    Toast.makeText(getContext().getApplicationContext(), currentUrl, Toast.LENGTH_LONG).show();
                    ClipboardManager cm = (ClipboardManager) getContext().getApplicationContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("text", currentUrl);
                    cm.setPrimaryClip(clipData);
                } else if (clickCount > 6) {//调试模式
                    // The seventh tap sets both the static NetworkConfig flag and the stored flag.
                    NetworkConfig.isDebug = true;
                    SdkStorage.getInstance().setDebugMode(getContext().getApplicationContext(), true);
                    UserInfo userInfo = SdkStorage.getInstance().getUser(getContext().getApplicationContext());
                    // With no saved user, this tap only turns on debug mode.
                    if (userInfo != null) {
                        Toast.makeText(getContext().getApplicationContext(), userInfo.getGameUrl(), Toast.LENGTH_LONG).show();
                        ClipboardManager cm = (ClipboardManager) getContext().getApplicationContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("text", userInfo.getGameUrl());
                        cm.setPrimaryClip(clipData);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (payCallback != null) {
            if (!TextUtils.isEmpty(currentUrl) && currentUrl.contains("/SdkPay/newPay")) {
                payCallback.closeWebDialog(-1);
            } else {
                payCallback.closeWebDialog(-2);
            }
        }
    }

    public void loadUrl(String url) {
        // show() must run first, because the first show triggers onCreate, which creates webView.
        show();
        currentUrl = url;
        webView.loadUrl(url);
        Logger.debug("加载" + url);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (webView != null) {
            // A blank page is loaded and history is cleared before the view is detached and
            // destroyed.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            if (contentLayout != null) {
                contentLayout.removeView(webView);
                contentLayout.removeAllViews();
                contentLayout = null;
            }
            webView.destroy();
            webView = null;
        }
        // With the listener cleared, back presses after dismissal do nothing.
        payCallback = null;
    }

}
