package com.melrolor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melrolor.backend.StandInServer;
import com.melrolor.sdk.api.model.UserInfo;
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
        server = StandInServer.start(SIGN_KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SdkImpl newSdk() {
        return new SdkImpl(activity, callback, GAME_ID, CHANNEL_ID, SIGN_KEY);
    }

    /** Runs the main looper until the condition holds; network answers arrive on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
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
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records every callback as "name(code, value)". */
    public static class RecordingCallback implements SdkCallback {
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
