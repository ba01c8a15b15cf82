package com.melrolor.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.backend.StandInServer;
import com.melrolor.sdk.api.dialog.LoginDialog;
import com.melrolor.sdk.api.dialog.RegisterDialog;
import com.melrolor.sdk.api.dialog.WebDialog;
import com.melrolor.sdk.api.model.UserInfo;
import com.melrolor.sdk.api.util.ResourceUtil;
import com.melrolor.sdk.client.api.SdkCallback;
import com.melrolor.sdk.impl.SdkImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A game activity, the stand-in backend, and a callback that records what the game gets. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String GAME_ID = "1001";
    protected static final String CHANNEL_ID = "42";
    protected static final String SIGN_KEY = "game-sign-key";

    protected StandInServer server;
    protected Activity activity;
    protected final RecordingCallback callback = new RecordingCallback();

    @Before
    public void startServer() throws Exception {
        // The server and every SDK from newSdk share SIGN_KEY.
        server = StandInServer.start(SIGN_KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Every call builds a new SDK on the current activity; tests use a second one as the next app
     * start.
     */
    protected SdkImpl newSdk() {
        return new SdkImpl(activity, callback, GAME_ID, CHANNEL_ID, SIGN_KEY);
    }

    /** Runs the main looper until the condition holds; network answers arrive on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 10 s. The condition is checked after each idle pass, so if it already
        // holds, one pass is enough.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The sleep lets network threads deliver before the next idle pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view with that id name in the dialog. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(Dialog dialog, String name) {
        // A wrong T fails at the caller's assignment with ClassCastException; an id absent from
        // the dialog gives null.
        return (T) dialog.findViewById(ResourceUtil.getViewId(activity, name));
    }

    /** Focuses the field, as a user does, and types the text into it. */
    protected void type(Dialog dialog, String name, String text) {
        EditText field = view(dialog, name);
        field.requestFocus();
        field.setText(text);
    }

    /** The showing dialog of that class, or null. */
    protected static <T extends Dialog> T showing(Class<T> type) {
        // The first showing match in the order the dialogs were shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return type.cast(d);
            }
        }
        return null;
    }

    /** A TextView showing exactly that text in the tree, or null. */
    protected static TextView findText(View root, String text) {
        // Exact text, not contains; the search is depth-first.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the dialog's window shows a TextView with exactly that text, such as a message. */
    protected static boolean shows(Dialog dialog, String text) {
        return findText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Whether a log line with that tag contains the text. */
    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The WebView in a web dialog's content frame. */
    protected WebView webView(Dialog dialog) {
        // Relies on the WebView being the content frame's first child.
        return (WebView) ((ViewGroup) view(dialog, "gz_fl_content")).getChildAt(0);
    }

    /** The URL last loaded by the latest dialog, which must be a showing web dialog. */
    protected String webUrl() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDialog && dialog.isShowing());
        return shadowOf(webView(dialog)).getLastLoadedUrl();
    }

    /** First run: from the register dialog to the login dialog, then logs in there; answers the user id. */
    protected String logIn(SdkImpl sdk, String name, String pwd) {
        sdk.onInit();
        // showing returns null when no register dialog is up, so this then throws.
        view(showing(RegisterDialog.class), "tv_login").performClick();
        LoginDialog login = showing(LoginDialog.class);
        type(login, "et_user", name);
        type(login, "et_pwd", pwd);
        view(login, "gz_btn_login").performClick();
        // Read before the wait; an unknown name gives null, and the wait then times out.
        String id = server.userId(name);
        waitFor("login", () -> callback.has("onSuccessWithInfo(0, " + id + ")"));
        return id;
    }

    /** Records every callback as "name(code, value)". */
    public static class RecordingCallback implements SdkCallback {
        /**
         * Callbacks and the test's reads may run on different threads.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public UserInfo user;

        public boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onResult(int code, String message) {
            events.add("onResult(" + code + ", " + message + ")");
        }

        @Override
        public void onSuccess(int action) {
            events.add("onSuccess(" + action + ")");
        }

        @Override
        public void onSuccessWithInfo(int action, UserInfo userInfo) {
            // Keeps only the latest user.
            user = userInfo;
            events.add("onSuccessWithInfo(" + action + ", " + userInfo.getUserId() + ")");
        }

        @Override
        public void onSuccessMessage(int action, String message) {
            events.add("onSuccessMessage(" + action + ", " + message + ")");
        }

        @Override
        public void onFailure(int action) {
            events.add("onFailure(" + action + ")");
        }

        @Override
        public void onFailureMessage(int action, String message) {
            events.add("onFailureMessage(" + action + ", " + message + ")");
        }

        @Override
        public void onError(int action, String message) {
            events.add("onError(" + action + ", " + message + ")");
        }
    }
}
