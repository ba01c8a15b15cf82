/*
 * Robolectric tests that drive the SDK's account flow against a local server: dialog login,
 * stored-account auto login behind the splash, account switching, real-name verification and
 * customer service links. Each test seeds accounts on server, builds an SDK with newSdk and acts
 * on dialog views found by resource name. It then checks server requests, recorded callback
 * events, stored login info and shown windows. Answers from the server are awaited with waitFor,
 * not assumed after one looper pass.
 */
package com.melrolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.sdk.api.bridge.floatmenu.FloatMenuView;
import com.melrolor.sdk.api.dialog.LoginDialog;
import com.melrolor.sdk.api.dialog.RealNameDialog;
import com.melrolor.sdk.api.dialog.RegisterDialog;
import com.melrolor.sdk.api.dialog.SplashDialog;
import com.melrolor.sdk.api.network.SdkStorage;
import com.melrolor.sdk.impl.SdkImpl;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountLoginTest extends SdkTestBase {

    /**
     * Searches the activity's own window, where the login banner is expected, not a dialog.
     */
    private TextView banner(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /**
     * The float menu is a separate window, so it is looked for among all window views of the
     * global window manager, not in the activity's view tree.
     */
    private static boolean floatMenuShown() {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v instanceof FloatMenuView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginDialogLogsInClosesDialogsAndShowsFloatMenu() {
        server.addAccount("player1", "secret1");
        SdkImpl sdk = newSdk();

        String id = logIn(sdk, "player1", "secret1");

        assertEquals("1", server.last("/AccountLogin/login").get("is_login"));
        assertEquals(id, callback.user.getUserId());
        assertNull(showing(LoginDialog.class));
        assertNull(showing(RegisterDialog.class));
        assertNull(showing(RealNameDialog.class));
        assertTrue(floatMenuShown());
        assertNotNull(banner("用户" + id + "，登录成功！"));
    }

    @Test
    public void loginDialogShowsItsOwnAndTheServersRefusals() {
        server.addAccount("player1", "secret1");
        SdkImpl sdk = newSdk();
        sdk.onInit();
        view(showing(RegisterDialog.class), "tv_login").performClick();
        LoginDialog login = showing(LoginDialog.class);

        view(login, "gz_btn_login").performClick();
        assertTrue(shows(login, "账号不能为空"));
        // An empty account is refused inside the dialog, before any login request is sent.
        assertNull(server.last("/AccountLogin/login"));

        type(login, "et_user", "player1");
        type(login, "et_pwd", "wrong1");
        view(login, "gz_btn_login").performClick();
        waitFor("refusal", () -> shows(login, "密码错误"));
        assertTrue(login.isShowing());
        // A refused login keeps the dialog open, reports no success and stores no login info, so
        // the next start cannot log in automatically.
        assertFalse(callback.events.toString().contains("onSuccessWithInfo"));
        assertNull(SdkStorage.getInstance().getLoginInfo(activity));
    }

    @Test
    public void storedAccountLogsInWithoutDialogAndBannerButtonSwitchesAccount() {
        server.addAccount("player1", "secret1");
        String id = logIn(newSdk(), "player1", "secret1");
        callback.events.clear();

        // the game starts again
        newSdk().onInit();
        // Auto login must send a second login request with the stored account and report success
        // without showing a login or register dialog.
        waitFor("auto login", () -> callback.has("onSuccessWithInfo(0, " + id + ")"));

        assertEquals(2, server.requests("/AccountLogin/login").size());
        assertNull(showing(LoginDialog.class));
        assertNull(showing(RegisterDialog.class));
        TextView button = banner("切换账号");
        // The banner's parent holds both the welcome text and the switch button; clicking the
        // button reports onSuccess(0) and clears the stored login info.
        assertNotNull(findText((View) button.getParent(), "用户" + id + "，登录成功！"));
        button.performClick();
        assertTrue(callback.has("onSuccess(0)"));
        assertNull(SdkStorage.getInstance().getLoginInfo(activity));
    }

    @Test
    public void autoLoginAnsweredAfterLoadingAnimationEndedClosesLoading() {
        server.addAccount("player1", "secret1");
        String id = logIn(newSdk(), "player1", "secret1");
        callback.events.clear();

        // Inside a block synchronized on server, the splash must still be showing after 1.5 s of
        // main looper time; the auto-login answer awaited afterwards must still close it.
        synchronized (server) {
            newSdk().onInit();
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            assertNotNull(showing(SplashDialog.class));
        }
        waitFor("auto login", () -> callback.has("onSuccessWithInfo(0, " + id + ")"));

        assertNull(showing(SplashDialog.class));
    }

    @Test
    public void refusedAutoLoginClosesLoadingAndShowsLoginDialog() {
        server.addAccount("player1", "secret1");
        logIn(newSdk(), "player1", "secret1");
        callback.events.clear();
        // Adding player1 again with another password makes the stored credentials fail, so auto
        // login is refused.
        server.addAccount("player1", "changed1");

        newSdk().onInit();
        waitFor("login dialog", () -> showing(LoginDialog.class) != null);

        assertNull(showing(SplashDialog.class));
        // A refused auto login reports nothing to the game and only brings up the login dialog.
        assertTrue(callback.events.isEmpty());
    }

    @Test
    public void switchAccountClearsAutoLoginAndNextInitShowsFilledLoginDialog() {
        server.addAccount("player1", "secret1");
        SdkImpl sdk = newSdk();
        logIn(sdk, "player1", "secret1");

        // Here onStop reports onSuccess(0); the next onInit shows the login dialog with the user
        // name filled in and sends no new login request.
        sdk.onStop();

        assertTrue(callback.has("onSuccess(0)"));
        sdk.onInit();
        LoginDialog login = showing(LoginDialog.class);
        assertNotNull(login);
        assertEquals("player1", ((EditText) view(login, "et_user")).getText().toString());
        assertEquals(1, server.requests("/AccountLogin/login").size());
    }

    @Test
    public void realNameDialogFollowsForceFlagAndSendsNameAndIdNumber() {
        server.addAccount("free1", "secret1");
        // The accounts differ only in the last argument, and the skip button gz_btn_xczs must be
        // visible for free1 ("0") and gone for forced1 ("1").
        server.setRealName("free1", "1", "0");
        server.addAccount("forced1", "secret1");
        server.setRealName("forced1", "1", "1");
        SdkImpl sdk = newSdk();

        logIn(sdk, "free1", "secret1");
        RealNameDialog free = showing(RealNameDialog.class);
        assertEquals(View.VISIBLE, view(free, "gz_btn_xczs").getVisibility());
        view(free, "gz_btn_xczs").performClick();
        assertFalse(free.isShowing());

        sdk.onStop();
        sdk.onInit();
        LoginDialog login = showing(LoginDialog.class);
        // Both accounts use secret1, and only et_user is typed again.
        type(login, "et_user", "forced1");
        view(login, "gz_btn_login").performClick();
        String id = server.userId("forced1");
        waitFor("second login", () -> callback.has("onSuccessWithInfo(0, " + id + ")"));
        RealNameDialog forced = showing(RealNameDialog.class);
        assertEquals(View.GONE, view(forced, "gz_btn_xczs").getVisibility());

        view(forced, "gz_btn_tjrz").performClick();
        assertTrue(shows(forced, "姓名和身份证号不能为空"));
        // Empty name and ID number are refused in the dialog before any request to
        // /AuthIdCard/auth.
        assertNull(server.last("/AuthIdCard/auth"));

        type(forced, "gz_et_realname", "张三");
        type(forced, "gz_et_realnum", "110105194912310021");
        view(forced, "gz_btn_tjrz").performClick();
        // The first ID number must be refused by the server with its message while the dialog
        // stays open; the second one is then accepted.
        waitFor("refusal", () -> "身份证号码校验位错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(forced.isShowing());

        type(forced, "gz_et_realnum", "11010519491231002X");
        view(forced, "gz_btn_tjrz").performClick();
        waitFor("verified", () -> "认证成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("张三", server.last("/AuthIdCard/auth").get("name"));
        assertEquals("11010519491231002X", server.last("/AuthIdCard/auth").get("id_card"));
        // The auth request carries the logged-in user id along with the name and id_card fields.
        assertEquals(id, server.last("/AuthIdCard/auth").get("user_id"));
        assertTrue(server.isVerified(id));
        assertFalse(forced.isShowing());
    }

    @Test
    public void customerServiceLinksOpenKefuPageWithBaseParams() {
        SdkImpl sdk = newSdk();
        sdk.onInit();
        RegisterDialog register = showing(RegisterDialog.class);
        // The customer service links of both the register dialog and the login dialog must open
        // the Kefu page; the second URL is also checked for game, channel and device parameters.
        view(register, "tv_kefu").performClick();
        String url = webUrl();
        assertTrue(url, url.startsWith("https://app.gamesdk.example/Kefu/index?"));

        view(register, "tv_login").performClick();
        view(showing(LoginDialog.class), "tv_login_kefu").performClick();
        url = webUrl();
        assertTrue(url, url.startsWith("https://app.gamesdk.example/Kefu/index?"));
        assertTrue(url, url.contains("game_id=" + GAME_ID));
        assertTrue(url, url.contains("channel_id=" + CHANNEL_ID));
        assertTrue(url, url.contains("device_id="));
    }
}
