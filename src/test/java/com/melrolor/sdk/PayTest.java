/*
 * Drives the pay page and its script bridge for a logged-in player. Each test calls pay, which
 * hands an order to sdk.onLogin, takes the WebDialog that opens and the JsBridge registered on its
 * WebView, and then calls bridge methods as the page's script would. It checks the callback
 * events, the server's recorded requests, toasts, the clipboard, launched intents and dialog
 * state. Answers arrive on other threads, so checks after a bridge call first run the main looper
 * through waitFor or idle.
 */
package com.melrolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.melrolor.sdk.api.dialog.JsBridge;
import com.melrolor.sdk.api.dialog.RealNameDialog;
import com.melrolor.sdk.api.dialog.SplashDialog;
import com.melrolor.sdk.api.dialog.WebDialog;
import com.melrolor.sdk.api.network.SdkStorage;
import com.melrolor.sdk.api.widget.BadgeView;
import com.melrolor.sdk.impl.SdkImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends SdkTestBase {
    /**
     * Endpoint that asks the server for an order's state; tests count its requests to see how many
     * times an order was checked.
     */
    private static final String STATE = "/payOrder/getOrderStateById";
    private SdkImpl sdk;
    /**
     * The latest pay or web dialog; each pay call overwrites it, so assertions on page refer to
     * the page opened last.
     */
    private Dialog page;

    /** Records the launch of an outside app (Robolectric records no startActivityIfNeeded). */
    public static class GameActivity extends Activity {
        /**
         * Stays null until the SDK asks to launch an outside app, so a null value proves no launch
         * happened.
         */
        Intent launched;

        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            launched = intent;
            // Passes the call on, so the activity's normal handling still runs after the intent is
            // recorded.
            return super.startActivityIfNeeded(intent, requestCode);
        }
    }

    @Before
    public void logInPlayer() {
        // Replaces the base class's plain activity with a GameActivity so launches can be read;
        // JUnit runs the superclass @Before first, so server already exists here.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        server.addAccount("player1", "secret1");
        sdk = newSdk();
        logIn(sdk, "player1", "secret1");
        // Drops the login's own onSuccessWithInfo event, so event indexes in each test count from
        // zero.
        callback.events.clear();
    }

    /** The game pays an order: the pay page opens; returns the bridge the page talks to. */
    private JsBridge pay(String orderId) throws Exception {
        // total_fee 600 and product_name gems come back as query parameters in the pay URL checked
        // below.
        sdk.onLogin(new JSONObject().put("cp_order_id", orderId).put("total_fee", 600)
                .put("product_name", "gems"));
        page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebDialog && page.isShowing());
        // JSModel is the name under which the page's script reaches the bridge; the cast fails if
        // another object was registered.
        return (JsBridge) shadowOf(webView(page)).getJavascriptInterface("JSModel");
    }

    private void idle() {
        // The condition is already true, so this runs the main looper once and returns without
        // waiting.
        waitFor("main looper", () -> true);
    }

    private String clip() {
        // Reads the first item of the primary clip; it throws if nothing was ever copied.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void payPageCarriesOrderAndAlipayReportsUnpaidThenPaid() throws Exception {
        JsBridge bridge = pay("G1");
        String url = webUrl();
        assertTrue(url, url.startsWith("https://pay.gamesdk.example/SdkPay/newPay?"));
        // device_id= and timestamp= are checked only for presence, since their values change from
        // run to run.
        for (String part : new String[]{"cp_order_id=G1", "total_fee=600", "product_name=gems",
                "game_id=" + GAME_ID, "channel_id=" + CHANNEL_ID, "device_id=", "timestamp="}) {
            assertTrue(part, url.contains(part));
        }

        WebView web = webView(page);
        String own = "https://pay.gamesdk.example/SdkPay/next";
        // A link on the same https host loads inside the dialog and becomes the last loaded URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own);
        assertEquals(own, webUrl());
        // Another host, or the same host over plain http, is not loaded: the last URL stays own,
        // and the link goes to an outside activity carrying the same data string.
        for (String away : new String[]{"https://elsewhere.example/", "http://pay.gamesdk.example/x"}) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, away);
            assertEquals(own, webUrl());
            assertEquals(away, shadowOf(activity).getNextStartedActivity().getDataString());
        }

        // With no result set through PayTask.setNextResult, the payment ends in onResult(-1, )
        // with an empty message and the page closes.
        bridge.payAlipay("app_id=1&biz_content=x");
        waitFor("alipay unpaid", () -> callback.has("onResult(-1, )"));
        assertFalse(page.isShowing());

        Map<String, String> paid = new HashMap<>();
        // Status 9000 with out_trade_no T77 inside alipay_trade_app_pay_response must yield
        // onResult(2, T77), so the trade number is read from that nested object.
        paid.put("resultStatus", "9000");
        paid.put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"T77\"}}");
        PayTask.setNextResult(paid);
        pay("G2").payAlipay("app_id=1&biz_content=y");
        waitFor("alipay paid", () -> callback.has("onResult(2, T77)"));
        assertFalse(page.isShowing());
    }

    @Test
    public void weChatPayRejectsBadJsonAndFailsWithoutWeChat() throws Exception {
        // JSON with only appid is refused; the message is the error text followed by the raw JSON
        // as sent.
        pay("G1").payWx("{\"appid\":\"wx1\"}");
        idle();
        assertEquals("onResult(-1, 请求参数错误{\"appid\":\"wx1\"})", callback.events.get(0));
        assertFalse(page.isShowing());

        // With every parameter present, the payment still fails with the WeChat-call message
        // because no WeChat app can take it here.
        pay("G2").payWx(new JSONObject().put("appid", "wx1").put("partnerid", "p").put("prepayid", "pp")
                .put("noncestr", "n").put("timestamp", "1").put("package", "Sign=WXPay")
                .put("sign", "s").put("order_id", "G2").toString());
        idle();
        assertEquals("onResult(-1, 调用微信失败)", callback.events.get(1));
        assertFalse(page.isShowing());
    }

    @Test
    public void appPayLaunchesHandlerAndAsksOrderStateOnceOnReturn() throws Exception {
        ComponentName alipayApp = new ComponentName("com.eg.android.AlipayGphone", "com.alipay.Pay");
        // Registers an activity that takes VIEW links of the alipays scheme with the DEFAULT and
        // BROWSABLE categories, so links of that scheme resolve to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(alipayApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("alipays");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(alipayApp, filter);
        String link = "intent://pay?o=1#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end";

        // a link no app handles: nothing launched, nothing armed
        JsBridge bridge = pay("G0");
        // payOrderId sets the order whose state is asked for when the game comes back after a
        // launch.
        bridge.payOrderId("O0");
        bridge.openUrl("intent://x#Intent;scheme=nobody;end");
        idle();
        // A scheme no app handles only shows the install toast.
        assertEquals("请先安装对应客户端", ShadowToast.getTextOfLatestToast());
        // an app that the link names but that takes no browsable link
        bridge.openUrl("intent://x#Intent;scheme=nobody;component=com.eg.android.AlipayGphone/com.alipay.Pay;end");
        idle();
        // The link names the component, but its filter lacks the nobody scheme, so nothing is
        // launched.
        assertNull(((GameActivity) activity).launched);
        sdk.onStart(activity);
        idle();
        // Because neither link launched anything, returning to the game sends no state query for
        // O0.
        assertTrue(server.requests(STATE).isEmpty());

        // unpaid: the launched app's order is asked for once
        bridge = pay("G1");
        bridge.payOrderId("O1");
        bridge.openUrl(link);
        idle();
        // The alipays link resolves, the handler app is launched by package, and the pay page
        // closes.
        assertEquals("com.eg.android.AlipayGphone", ((GameActivity) activity).launched.getPackage());
        assertFalse(page.isShowing());
        sdk.onStart(activity);
        // The first onStart after the launch asks for O1's state; an unpaid order is reported as
        // onSuccessMessage(-1, O1).
        waitFor("unpaid state", () -> callback.has("onSuccessMessage(-1, O1)"));
        sdk.onStart(activity);
        idle();
        // A second onStart sends nothing more, so the check is cleared after its one use.
        assertEquals(1, server.requests(STATE).size());
        assertEquals("O1", server.last(STATE).get("order_id"));
        assertEquals(callback.user.getUserId(), server.last(STATE).get("user_id"));

        // The server now reports O2 as paid, which the game gets as code 0.
        server.markOrderPaid("O2");
        bridge = pay("G2");
        bridge.payOrderId("O2");
        bridge.openUrl(link);
        idle();
        sdk.onStart(activity);
        waitFor("paid state", () -> callback.has("onSuccessMessage(0, O2)"));
        // Only the two state answers reached the game; the failed links and the page openings
        // added no events.
        assertEquals(2, callback.events.size());
    }

    @Test
    public void backOnPayPageCancelsAndElsewhereOnlyCloses() throws Exception {
        pay("G1");
        // Back on the pay page reports the cancel message and closes the page.
        page.onBackPressed();
        assertEquals("onSuccessMessage(-1, 已取消支付)", callback.events.get(0));
        assertFalse(page.isShowing());

        pay("G2");
        // The back icon behaves the same as the system back key.
        view(page, "gz_iv_back").performClick();
        assertEquals("onSuccessMessage(-1, 已取消支付)", callback.events.get(1));
        assertFalse(page.isShowing());

        // The customer-service page closes on back and on the icon too, but it reports nothing, so
        // the event count stays 2.
        sdk.showCustomerService();
        page = ShadowDialog.getLatestDialog();
        page.onBackPressed();
        assertFalse(page.isShowing());
        sdk.showCustomerService();
        page = ShadowDialog.getLatestDialog();
        view(page, "gz_iv_back").performClick();
        assertFalse(page.isShowing());
        assertEquals(2, callback.events.size());
    }

    @Test
    public void pageCommandsDriveLoadingBadgeRealNameCloseAndSwitchAccount() throws Exception {
        JsBridge bridge = pay("G1");
        bridge.showLoading();
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof SplashDialog && loading.isShowing());
        // A second showLoading while one is showing reuses the same dialog.
        bridge.showLoading();
        idle();
        assertSame(loading, ShadowDialog.getLatestDialog());
        // hidden, so the next showLoading opens a new one (Robolectric caps the endless
        // animation whose end the dialog's own dismissal waits for)
        bridge.hideLoading();
        bridge.showLoading();
        idle();
        assertNotSame(loading, ShadowDialog.getLatestDialog());
        bridge.hideLoading();

        // The badge lives outside the pay dialog, so findBadge searches every window.
        bridge.setBadge(5);
        idle();
        BadgeView badge = findBadge();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());

        bridge.showRealNameView("1");
        idle();
        Dialog realName = ShadowDialog.getLatestDialog();
        assertTrue(realName instanceof RealNameDialog && realName.isShowing());
        // showRealNameView("1") hides gz_btn_xczs and "0" shows it.
        assertEquals(View.GONE, view(realName, "gz_btn_xczs").getVisibility());
        bridge.hideRealNameView();
        idle();
        assertFalse(realName.isShowing());
        bridge.showRealNameView("0");
        idle();
        assertEquals(View.VISIBLE, view(ShadowDialog.getLatestDialog(), "gz_btn_xczs").getVisibility());
        bridge.hideRealNameView();

        // closeWindow closes the page without sending any callback.
        bridge.closeWindow();
        idle();
        assertFalse(page.isShowing());
        assertTrue(callback.events.isEmpty());

        // switchAccount closes the page, reports onSuccess(0) and clears the stored login info.
        pay("G2").switchAccount();
        idle();
        assertFalse(page.isShowing());
        assertEquals("[onSuccess(0)]", callback.events.toString());
        assertNull(SdkStorage.getInstance().getLoginInfo(activity));
    }

    private BadgeView findBadge() {
        // Returns the first BadgeView found across all window roots, searching depth first.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            BadgeView found = findBadge(root);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no menu badge");
    }

    private BadgeView findBadge(View v) {
        if (v instanceof BadgeView) {
            return (BadgeView) v;
        }
        // The instanceof check in the loop condition stops at leaf views before the cast is made.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            BadgeView found = findBadge(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void payPageTitleTapsCopyDebugInfo() throws Exception {
        pay("G1");
        String url = webUrl();
        View title = view(page, "gz_tv_tt");
        int toasts = ShadowToast.shownToastCount();
        // Six taps show no toast and leave debug mode off.
        for (int i = 0; i < 6; i++) {
            title.performClick();
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(SdkStorage.getInstance().isDebugMode(activity));

        // The seventh tap turns on debug mode, then toasts and copies the game URL; the eighth
        // toasts and copies the pay URL.
        title.performClick();
        assertTrue(SdkStorage.getInstance().isDebugMode(activity));
        assertEquals(callback.user.getGameUrl(), ShadowToast.getTextOfLatestToast());
        assertEquals(callback.user.getGameUrl(), clip());

        title.performClick();
        assertEquals(url, ShadowToast.getTextOfLatestToast());
        assertEquals(url, clip());

        // The ninth tap copies a JSON of base parameters and toasts the same text.
        title.performClick();
        JSONObject base = new JSONObject(clip());
        assertEquals(GAME_ID, base.getString("game_id"));
        // getString throws when the key is absent, so this checks that device_id is present.
        assertNotNull(base.getString("device_id"));
        assertEquals(clip(), ShadowToast.getTextOfLatestToast());
    }
}
