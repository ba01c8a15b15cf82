/*
 * Checks QQ and WeChat login and the share dialog against app settings served by the server.
 * startWith sets the QQ and WeChat app ids, where "-1" turns a service off, builds an SDK and
 * waits until the dynamic-config answer has been stored. Login tests click an icon on the register
 * or login dialog, read the started activity, and then feed onStart and onActivityResult to the
 * SDK as the system would on the return trip. Share tests click share buttons and read the chooser
 * intent, the clipboard or the log. A SplashDialog loading view shows while a login is pending.
 */
package com.melrolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.melrolor.backend.StandInServer;
import com.melrolor.sdk.api.dialog.LoginDialog;
import com.melrolor.sdk.api.dialog.RegisterDialog;
import com.melrolor.sdk.api.dialog.ShareDialog;
import com.melrolor.sdk.api.dialog.SplashDialog;
import com.melrolor.sdk.api.network.SdkStorage;
import com.melrolor.sdk.impl.SdkImpl;
import com.tencent.tauth.Tencent;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class SocialTest extends SdkTestBase {

    private SdkImpl startWith(String qqAppId, String wxAppId) {
        server.setAppSetting(qqAppId, wxAppId, "secret");
        // Counts earlier requests so the wait needs a new one, since a test may call startWith
        // more than once.
        int before = server.requests("/AppInit/dynamicInitData").size();
        SdkImpl sdk = newSdk();
        // Also waits for the stored flags to match, because the request is recorded before its
        // answer is saved; "-1" must read as off.
        waitFor("dynamic config", () -> server.requests("/AppInit/dynamicInitData").size() > before
                && SdkStorage.getInstance().isQqLoginEnabled(activity) == !"-1".equals(qqAppId)
                && SdkStorage.getInstance().isWxLoginEnabled(activity) == !"-1".equals(wxAppId));
        return sdk;
    }

    /** Opens the register dialog of a first start and ticks the agreement. */
    private RegisterDialog registerDialog(SdkImpl sdk) {
        sdk.onInit();
        RegisterDialog dialog = (RegisterDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) view(dialog, "gz_register_cb_ty")).setChecked(true);
        return dialog;
    }

    /** Runs the loading view's exit animation. */
    private static boolean closed(Dialog loading) {
        // Returns whether the loading view has closed after one second of main-looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return !loading.isShowing();
    }

    private Intent chooserTarget() {
        // Takes the next started activity, so each call reads the next share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        // The shared text joins the share text and the download URL.
        assertEquals("快来玩下载地址：https://dl.example/game.apk", target.getStringExtra(Intent.EXTRA_TEXT));
        return target;
    }

    @Test
    public void qqLoginLogsInThroughQqAndAgainAtNextStart() {
        SdkImpl sdk = startWith("1101", "-1");
        RegisterDialog register = registerDialog(sdk);
        // With a QQ id set and WeChat at "-1", only the QQ icon shows.
        assertEquals(View.VISIBLE, view(register, "gz_iv_qq").getVisibility());
        assertEquals(View.GONE, view(register, "gz_iv_wx").getVisibility());

        view(register, "gz_iv_qq").performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof SplashDialog && loading.isShowing());
        // QQ login starts for a result with the QQ request code and the QQ package.
        IntentForResult qq = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_LOGIN, qq.requestCode);
        assertEquals(Tencent.QQ_PACKAGE, qq.intent.getPackage());

        // back in the game (onStart), then the QQ app's answer
        sdk.onStart(activity);
        // The gender text in the answer is sent as sex 1, and the nickname and figureurl_qq_2 are
        // passed on unchanged.
        sdk.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_RESPONSE,
                "{\"\": 0, \"openid\": \"QQOPENID1\", \"access_token\": \"QQTOKEN1\", \"expires_in\": \"7776000\","
                        + " \"nickname\": \"小明\", \"gender\": \"男\", \"figureurl_qq_2\": \"https://q.example/a.png\"}"));
        // The server keys the account as QQ|openid.
        waitFor("QQ login", () -> callback.has("onSuccessWithInfo(0, " + server.userId("QQ|QQOPENID1") + ")"));
        StandInServer.Request login = server.last("/AuthLogin/login");
        assertEquals("QQTOKEN1", login.get("access_token"));
        assertEquals("QQ", login.get("source"));
        assertEquals("小明", login.get("nickname"));
        assertEquals("1", login.get("sex"));
        assertEquals("https://q.example/a.png", login.get("headimgurl"));
        assertFalse(register.isShowing());
        assertTrue(closed(loading));

        // next app start: QQ again, no dialog
        newSdk().onInit();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SplashDialog);
        waitFor("QQ auto-login", () -> server.requests("/AuthLogin/login").size() == 2
                && Collections.frequency(callback.events, "onSuccessWithInfo(0, " + server.userId("QQ|QQOPENID1") + ")") == 2);
        assertEquals("QQOPENID1", server.last("/AuthLogin/login").get("openid"));
        assertEquals("QQTOKEN1", server.last("/AuthLogin/login").get("access_token"));
    }

    @Test
    public void qqCancelClosesTheLoadingViewAndReportsAFailedClick() {
        SdkImpl sdk = startWith("1101", "-1");
        view(registerDialog(sdk), "tv_login").performClick();
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, view(login, "gz_iv_qq").getVisibility());
        assertEquals(View.GONE, view(login, "gz_iv_wx").getVisibility());
        view(login, "gz_iv_qq").performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof SplashDialog && loading.isShowing());
        assertEquals(Tencent.REQUEST_LOGIN, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Cancelling closes the loading view and leaves the login dialog open.
        sdk.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null);
        assertTrue(closed(loading));
        assertTrue(login.isShowing());
        // The click and its failure are both reported as login_btn_qq, which makes two.
        waitFor("click reports", () -> Collections.frequency(server.clickCodes(), "login_btn_qq") == 2);
        // the failure ("-1") goes out as a click with user_id 0
        for (StandInServer.Request click : server.requests("/appClick/click")) {
            assertEquals("0", click.get("user_id"));
        }
        assertTrue(server.requests("/AuthLogin/login").isEmpty());
    }

    @Test
    public void weChatLoginWithoutWeChatAppClosesTheLoadingViewAndReportsAFailedClick() {
        RegisterDialog register = registerDialog(startWith("-1", "wx0001"));
        assertEquals(View.GONE, view(register, "gz_iv_qq").getVisibility());
        // With no WeChat app, the loading view closes at once and the register dialog stays.
        view(register, "gz_iv_wx").performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof SplashDialog);
        assertTrue(closed(loading));
        assertTrue(register.isShowing());
        // Both the register and login WeChat click codes are reported.
        waitFor("WeChat click reports", () -> server.clickCodes().contains("reg_btn_wx")
                && server.clickCodes().contains("login_btn_wx"));
        assertFalse(callback.events.toString().contains("onSuccessWithInfo"));
    }

    @Test
    public void shareDialogSharesThroughTheSystemWhenQqAndWeChatAreNotConfigured() {
        SdkImpl sdk = startWith("-1", "-1");
        sdk.showShareDialog();
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        // no share content: no button does anything
        for (String button : new String[] {"gz_share_btn_qq", "gz_share_btn_wx", "gz_share_btn_fzlj", "gz_share_btn_more"}) {
            view(share, button).performClick();
        }
        // Waits for five content fetches, one more than the buttons clicked.
        waitFor("share fetches", () -> server.requests("/Share/shareContent").size() == 5);
        // Then gives 300 ms for the answers to land before asserting that nothing was started or
        // copied.
        long settled = System.currentTimeMillis() + 300;
        waitFor("answers", () -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());

        server.setShareContent("标题", "描述", "https://img.example/i.png", "https://game.example/p",
                "快来玩", "https://dl.example/game.apk");
        view(share, "gz_share_btn_qq").performClick();
        // The content is fetched on click, so the test waits for the share to start.
        waitFor("share content", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // Without a QQ or WeChat id, the QQ and WeChat buttons use the system chooser aimed at
        // those packages, and the more button has no component.
        assertEquals("com.tencent.mobileqq", chooserTarget().getComponent().getPackageName());
        view(share, "gz_share_btn_wx").performClick();
        assertEquals("com.tencent.mm", chooserTarget().getComponent().getPackageName());
        view(share, "gz_share_btn_more").performClick();
        assertNull(chooserTarget().getComponent());
        // Copying the link puts the download URL on the clipboard and shows a message in the
        // dialog.
        view(share, "gz_share_btn_fzlj").performClick();
        assertEquals("https://dl.example/game.apk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shows(share, "已将游戏下载地址复制到剪切板"));

        view(share, "gz_share_iv_close").performClick();
        assertFalse(share.isShowing());
    }

    @Test
    public void shareDialogUsesQqAndWeChatWhenConfigured() {
        server.setShareContent("标题", "描述", "https://img.example/i.png", "https://game.example/p",
                "快来玩", "https://dl.example/game.apk");
        SdkImpl sdk = startWith("-1", "wx0001");
        sdk.showShareDialog();
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        // Waits until the share content is stored before clicking.
        waitFor("share content", () -> SdkStorage.getInstance().getGameShareContent(activity) != null);
        // WeChat share goes to the WeChat API (not installed here), not to the system share
        ShadowLog.clear();
        view(share, "gz_share_btn_wx").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The log line shows WeChat set up with wx0001.
        assertTrue(logged("gzyx_sdk", "初始化了微信=wx0001"));

        // Turns QQ on; the share dialog already open now takes the QQ path, so the settings are
        // read at click time.
        startWith("1101", "wx0001");
        view(share, "gz_share_btn_qq").performClick();
        // QQ share starts for a result with REQUEST_SHARE and ACTION_SHARE, carrying the title,
        // summary and target URL from the share content.
        IntentForResult qq = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_SHARE, qq.requestCode);
        assertEquals(Tencent.ACTION_SHARE, qq.intent.getAction());
        assertEquals("标题", qq.intent.getStringExtra("title"));
        assertEquals("描述", qq.intent.getStringExtra("summary"));
        assertEquals("https://game.example/p", qq.intent.getStringExtra("targetUrl"));
    }
}
