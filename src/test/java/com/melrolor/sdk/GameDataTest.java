/*
 * Robolectric tests for what the SDK does once a game is running: uploading game records and
 * created roles, unread-message badges on the float menu, the exit prompt, float menu taps and
 * drags with edge docking, teardown on destroy, and lifecycle tracking. Helpers find the
 * FloatMenuView among the window manager's views, send synthetic touch events to it, and read
 * badge text and URL query values. Results are matched on the text of recorded callback events,
 * such as "onFailureMessage(0, ...)" carrying the server's JSON answer.
 */
package com.melrolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.backend.StandInServer;
import com.melrolor.sdk.api.bridge.floatmenu.FloatMenuView;
import com.melrolor.sdk.api.dialog.JsBridge;
import com.melrolor.sdk.api.dialog.ShareDialog;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.SdkStorage;
import com.melrolor.sdk.api.util.ResourceUtil;
import com.melrolor.sdk.api.widget.BadgeView;
import com.melrolor.sdk.impl.SdkImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class GameDataTest extends SdkTestBase {

    /**
     * Set by loggedIn from the return value of addAccount and compared with the ids the SDK sends.
     */
    private String userId;

    /** Logs player1 in through the SDK's dialogs and keeps the user id. */
    private SdkImpl loggedIn() {
        userId = server.addAccount("player1", "secret1");
        SdkImpl sdk = newSdk();
        logIn(sdk, "player1", "secret1");
        return sdk;
    }

    private FloatMenuView floatView() {
        // The float menu has its own window, so it is found through the shadow of the activity's
        // window manager; null means it has been removed.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View v : wm.getViews()) {
            if (v instanceof FloatMenuView) {
                return (FloatMenuView) v;
            }
        }
        return null;
    }

    private View floatChild(String name) {
        return floatView().findViewById(ResourceUtil.getViewId(activity, name));
    }

    private void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with no meta state at view coordinates, recycled after dispatch
        // because MotionEvent.obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the logo, which lies at (0, 0) to (48, 48) in the float view. */
    private void tap(View target) {
        touch(target, MotionEvent.ACTION_DOWN, 20, 20);
        touch(target, MotionEvent.ACTION_UP, 20, 20);
        // Idling the main looper runs any work the touch handling posted, such as toggling the
        // menu.
        ShadowLooper.idleMainLooper();
    }

    /** Drags the logo from (20, 20) so that its left edge lands at x - 20. */
    private WindowManager.LayoutParams drag(View target, int x, int y) {
        touch(target, MotionEvent.ACTION_DOWN, 20, 20);
        touch(target, MotionEvent.ACTION_MOVE, x, y);
        touch(target, MotionEvent.ACTION_UP, x, y);
        // One second of looper time lets the drop settle before the window params are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The float view's params are WindowManager params, so x, y and alpha are its window
        // position and fade.
        return (WindowManager.LayoutParams) target.getLayoutParams();
    }

    /** Opens the menu with a tap on the logo, then taps the item. */
    private void menuItem(String name) {
        tap(floatView());
        assertEquals(View.VISIBLE, floatChild("gz_ll_menu").getVisibility());
        floatChild(name).performClick();
        assertEquals(View.GONE, floatChild("gz_ll_menu").getVisibility());
    }

    /** The text of the first event that starts with the prefix, less the prefix and closing ")". */
    private String event(String prefix) {
        for (String e : callback.events) {
            if (e.startsWith(prefix)) {
                // For the event "onError(0, {...})" and the prefix "onError(0, " this yields
                // "{...}".
                return e.substring(prefix.length(), e.length() - 1);
            }
        }
        return null;
    }

    private static String query(String url, String key) {
        // Splits the query on & without URL decoding and returns the first match or null; a URL
        // with no '?' is scanned from its start, because indexOf returns -1.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** Each badge of the float view (logo, then account): its number, or "-" when hidden. */
    private String badges() {
        StringBuilder out = new StringBuilder();
        for (View v : allViews(floatView(), new ArrayList<>())) {
            if (v instanceof BadgeView) {
                // A hidden badge prints "-", so "- -" means both are hidden and "5 5" means both
                // show five.
                out.append(v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() : "-").append(' ');
            }
        }
        return out.toString().trim();
    }

    private static List<View> allViews(View v, List<View> out) {
        // Depth-first with the parent before its children, so badges come out in view-tree order.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                allViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void gameRecordIsUploadedAnsweredAndUnreadCountBadgesTheMenu() throws Exception {
        SdkImpl sdk = loggedIn();
        server.setUnreadCount(userId, 5);
        // Neither badge shows before an unread count has been fetched.
        assertEquals("- -", badges());

        // onPay with user and role fields uploads a game record; the answer comes back through
        // onFailureMessage with code 0 and the record echoed under data.
        sdk.onPay(new JSONObject().put("user_id", userId).put("role_id", "r1").put("role_level", "9"));

        waitFor("record answer", () -> event("onFailureMessage(0, ") != null);
        JSONObject answer = new JSONObject(event("onFailureMessage(0, "));
        assertEquals("9", answer.getJSONObject("data").getString("role_level"));
        StandInServer.Request record = server.last("/GameClientData/record");
        assertEquals("9", record.get("role_level"));
        assertEquals(GAME_ID, record.get("game_id"));
        assertNull("record is sent unsigned", record.get("gzyx_sign"));
        // The unread count of 5 set on the server must reach both badges, and the count is
        // requested with this user's id.
        waitFor("badge", () -> "5 5".equals(badges()));
        assertEquals(userId, server.last("/Message/userunreadMsgNum").get("user_id"));
    }

    @Test
    public void createRoleIsSentAndRefusalWithoutRoleIdIsAnError() throws Exception {
        SdkImpl sdk = newSdk();
        String user = server.addAccount("player2", "secret2");

        // onLogout with role fields sends the role to /Player/iosSdkCreateRole and reports the
        // answer as onError(0, ...).
        sdk.onLogout(new JSONObject().put("user_id", user).put("role_id", "r7").put("role_name", "hero"));
        waitFor("role answer", () -> event("onError(0, ") != null);
        assertEquals("r7", new JSONObject(event("onError(0, ")).getJSONObject("data").getString("role_id"));
        assertEquals("hero", server.last("/Player/iosSdkCreateRole").get("role_name"));

        // Without role_id the refusal arrives as onError(-1, ...) with the server's message.
        sdk.onLogout(new JSONObject().put("user_id", user).put("role_name", "hero"));
        waitFor("role refusal", () -> event("onError(-1, ") != null);
        assertTrue(event("onError(-1, ").contains("缺少角色ID"));

        // answers that arrive after destroy reach no one
        callback.events.clear();
        sdk.onLogout(new JSONObject().put("user_id", user).put("role_id", "r8"));
        sdk.onPay(new JSONObject().put("user_id", user).put("role_id", "r8"));
        sdk.onDestroy();
        // Reflection reaches the SDK's OkHttp client so the test can wait until both calls have
        // finished; only then does an empty event list show the answers were dropped rather than
        // late.
        Field client = ApiClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(ApiClient.API)).dispatcher();
        waitFor("late answers", () -> calls.runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();
        assertTrue(callback.events.isEmpty());
    }

    @Test
    public void exitPromptCancelsOpensCustomerServiceOrExitsAndTearsDown() {
        SdkImpl sdk = loggedIn();

        // onRestart opens the exit prompt; cancel reports onFailure(-1) and closes it.
        sdk.onRestart();
        Dialog prompt = ShadowDialog.getLatestDialog();
        view(prompt, "gz_btn_cancel").performClick();
        assertTrue(callback.has("onFailure(-1)"));
        assertFalse(prompt.isShowing());

        sdk.onRestart();
        view(ShadowDialog.getLatestDialog(), "tv_exit_kefu").performClick();
        String url = webUrl();
        assertTrue(url, url.startsWith("https://app.gamesdk.example/Kefu/index?"));
        assertEquals(GAME_ID, query(url, "game_id"));
        // Kept to check that exiting also closes this web dialog.
        Dialog web = ShadowDialog.getLatestDialog();

        sdk.onRestart();
        // Exit reports onFailure(0), removes the float menu and must close the web dialog opened
        // earlier.
        view(ShadowDialog.getLatestDialog(), "gz_btn_exit").performClick();
        assertTrue(callback.has("onFailure(0)"));
        assertNull(floatView());
        assertFalse(web.isShowing());
    }

    @Test
    public void floatMenuTogglesAndOpensPersonalPageServiceAndShare() {
        loggedIn();
        FloatMenuView menuView = floatView();
        assertEquals(View.VISIBLE, menuView.getVisibility());
        View menu = floatChild("gz_ll_menu");
        // Two taps on the logo open the menu and then close it.
        tap(menuView);
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(menuView);
        assertEquals(View.GONE, menu.getVisibility());

        menuItem("gz_tv_account");
        String url = webUrl();
        assertTrue(url, url.startsWith("https://login.gamesdk.example/Account/personal?"));
        assertEquals("player1", query(url, "user_name"));
        // The sign is the md5 of the user name, game id, the URL's own timestamp and the sign key,
        // joined in that order.
        assertEquals(ResourceUtil.md5("player1" + GAME_ID + query(url, "timestamp") + SIGN_KEY),
                query(url, "sign"));

        menuItem("gz_tv_feedback");
        assertTrue(webUrl().startsWith("https://app.gamesdk.example/Kefu/index?"));

        menuItem("gz_tv_share");
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog && share.isShowing());
        share.dismiss();
        menuItem("gz_tv_gzh");
        // gz_tv_gzh must open a new ShareDialog, not show the dismissed one again.
        assertTrue(ShadowDialog.getLatestDialog() != share && ShadowDialog.getLatestDialog() instanceof ShareDialog);

        // with no stored login the account item switches account
        SdkStorage.getInstance().clearLoginInfo(activity);
        // Checked first, so the later onSuccess(0) can only come from the menu tap.
        assertFalse(callback.has("onSuccess(0)"));
        menuItem("gz_tv_account");
        assertTrue(callback.has("onSuccess(0)"));
    }

    @Test
    public void dragDocksToNearerEdgeFadesAfterThreeSecondsAndDestroyRemoves() {
        SdkImpl sdk = loggedIn();
        FloatMenuView menuView = floatView();
        // Screen width in pixels, which the docked x positions are compared with.
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        // Dropping 40 px short of the right edge docks right, so x ends at or past the width; y is
        // 200 less the 20 px grab offset, which is 180.
        WindowManager.LayoutParams params = drag(menuView, width - 40, 200);
        assertTrue(params.x + " docks right", params.x >= width);
        assertEquals(180, params.y);
        // Alpha is still full right after the drop and only falls below 1 later.
        assertEquals(1f, params.alpha, 0f);
        waitFor("fade", () -> ((WindowManager.LayoutParams) menuView.getLayoutParams()).alpha < 1f);
        ImageView logo = (ImageView) floatChild("gz_iv_float_logo");
        // When docked right, the logo uses the right-side drawable.
        assertEquals(ResourceUtil.getDrawableId(activity, "gz_menu_logo_right"),
                shadowOf(logo.getDrawable()).getCreatedFromResId());

        // An x of 60 is nearer the left edge, so x docks at or below 0; the next drop at y 300
        // lands at 280, again 20 px less.
        params = drag(menuView, 60, 100);
        assertTrue(params.x + " docks left", params.x <= 0);
        params = drag(menuView, 20, 300);
        assertEquals(280, params.y);
        // Dragging must leave the menu closed, unlike a tap.
        assertEquals(View.GONE, floatChild("gz_ll_menu").getVisibility());

        // destroy also closes the share, exit, loading and real-name dialogs
        menuItem("gz_tv_share");
        sdk.onRestart();
        sdk.showCustomerService();
        // The JsBridge registered as "JSModel" on the customer service web view opens the loading
        // and real-name dialogs.
        JsBridge bridge = (JsBridge) shadowOf(webView(ShadowDialog.getLatestDialog()))
                .getJavascriptInterface("JSModel");
        bridge.showLoading();
        bridge.showRealNameView("1");
        ShadowLooper.idleMainLooper();
        List<Dialog> open = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .collect(Collectors.toList());
        // Five dialogs: share, exit prompt, customer service page, loading and real name.
        assertEquals(5, open.size());
        sdk.onDestroy();
        assertNull(floatView());
        // waitFor allows the dialogs to close some time after onDestroy.
        waitFor("dialogs closed", () -> open.stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void lifecycleReachesTrackingWhenOnAndUserInfoIsStored() {
        // Without ad_sdk_setting, lifecycle calls produce no TeaAgent logs.
        SdkImpl off = newSdk();
        off.onStart(activity);
        off.onResume(activity);
        off.onPause(activity);
        assertFalse(logged("TeaAgent", "onResume"));
        assertFalse(logged("TeaAgent", "onPause"));

        // With a toutiao setting, onStart logs onResume, onResume logs no pause, and onPause logs
        // onPause.
        SdkStorage.getInstance().putString(activity.getApplicationContext(), "ad_sdk_setting", "toutiao,1234,mygame");
        SdkImpl sdk = loggedIn();
        sdk.onStart(activity);
        assertTrue(logged("TeaAgent", "onResume"));
        sdk.onResume(activity);
        assertFalse(logged("TeaAgent", "onPause"));
        sdk.onPause(activity);
        assertTrue(logged("TeaAgent", "onPause"));

        // getUserInfo must return the user id of the stored login.
        assertEquals(userId, sdk.getUserInfo(activity).getUserId());
    }
}
