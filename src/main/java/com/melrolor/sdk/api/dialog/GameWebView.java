/*
 * WebView for the SDK's web pages: it enables JavaScript, storage and file access, exposes a
 * JsBridge to page scripts under the name JSModel, and shows load progress on a thin green bar it
 * adds as a child. Its WebViewClient routes navigation: https links to hosts ending in
 * .gamesdk.example, or every link when no ResultListener was given, load in place; other http or
 * https links go to UpdateUtils.openUrl; remaining schemes go to the listener's openUrl. A page
 * URL containing /Pay/payFinish calls the listener's closeWebDialog(0). SSL errors cancel the
 * load, and JavaScript alerts become native dialogs.
 */
package com.melrolor.sdk.api.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrolor.sdk.api.network.download.UpdateUtils;
import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.widget.ColorProgressBar;

public class GameWebView extends WebView {

    /**
     * Bar 2 dp high across the top, hidden until loading reports progress below 100.
     */
    private ColorProgressBar progressBar;
    /**
     * May be null, in which case shouldOverrideUrlLoading loads every link in this view.
     */
    private ResultListener callback;

    public GameWebView(Context context, ResultListener callback) {
        super(context);
        this.callback = callback;
        progressBar = new ColorProgressBar(context);
        ViewGroup.LayoutParams pbp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(this.getResources(), 2));
        progressBar.setLayoutParams(pbp);
        progressBar.setColor(Color.GREEN);
        // Starts at 5, and onProgressChanged only raises it above that, so the bar never shows
        // empty.
        progressBar.setProgress(5);
        progressBar.setVisibility(View.GONE);
        this.addView(progressBar);
        // Configuration runs last because the bridge captures callback, which is assigned just
        // above.
        this.configureWebView();
    }

    /**
     * 自定义webview控制效果
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        //强制cookie始终为接受状态
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        JsBridge bridge = new JsBridge(callback);
        // Page scripts reach the bridge as window.JSModel; it gets the same listener that
        // navigation and payment callbacks use.
        addJavascriptInterface(bridge, "JSModel");
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setWebViewClient(webViewClient);
        setWebChromeClient(chromeClient);
    }

    /**
     * Field initializers run before the constructor body, so this client and chromeClient already
     * exist when configureWebView installs them.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("shouldOverrideUrlLoading=====" + url);
            Uri uri = Uri.parse(url);
            // 只有SDK自己的https页面在本视图加载并可调用JSModel，其他网页交给浏览器打开
            if (null == callback || "https".equals(uri.getScheme()) && String.valueOf(uri.getHost()).endsWith(".gamesdk.example")) {
                view.loadUrl(url);
            } else if (url.startsWith("https://") || url.startsWith("http://")) {
                UpdateUtils.openUrl(getContext(), url);
            } else {
                callback.openUrl(url);
            }
            // Returning true tells WebView that the URL was handled here, including the in-place
            // loadUrl case.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debug("onPageStarted=====" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.debug("onPageFinished=====" + url);
            // A substring match on the whole URL, so any URL containing this path, even in its
            // query, closes the dialog with code 0.
            if (url.contains("/Pay/payFinish")) {
                //当前为支付结果页
                callback.closeWebDialog(0);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // On API 23 and above the error description is included in the debug log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //6.0以上的
                Logger.debug("加载异常：" + request.getMethod() + "===" + request.getUrl().toString() + "***ERR***" + error.getDescription().toString());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger.debug("加载异常：" + request.getMethod() + "===" + request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load; the page is never shown despite the certificate
            // problem.
            handler.cancel();
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The alert becomes a non-cancelable native dialog; result.confirm on OK lets the page
            // script continue, and returning true suppresses WebView's default alert.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            builder.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Logger.debug("加载进度" + newProgress);
            // Tracing it: progress 3 shows the bar at its initial 5, 40 sets it to 40, and 100
            // hides it.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                if (newProgress > 5) progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
}
