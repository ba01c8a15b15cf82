/*
 * Tests of what constructing the SDK does: it stores the game id, channel id and sign key, starts
 * tracking from ad_sdk_setting, reports the install once, fetches dynamic config and checks for
 * updates 3 s later. Values are read back through SdkStorage on the application context, and the
 * requests are checked on server.
 */
package com.melrolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apk.channel.reader.ChannelReader;
import com.melrolor.sdk.api.network.SdkStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class InitTest extends SdkTestBase {

    private Context app() {
        return activity.getApplicationContext();
    }

    private String stored(String key) {
        return SdkStorage.getInstance().getString(app(), key);
    }

    @Test
    public void initStoresIdsStartsTrackingReportsInstallAndChecksUpdates() {
        // A toutiao setting makes construction start TeaAgent, and the log must contain the name
        // from the setting.
        SdkStorage.getInstance().putString(app(), "ad_sdk_setting", "toutiao,1234,mygame");
        server.setInstallChannel("77");

        newSdk();

        assertEquals(GAME_ID, stored("game_id"));
        assertEquals(SIGN_KEY, stored("gzyx_sign"));
        assertTrue(logged("TeaAgent", "mygame"));
        // userInstall reads "0" right after construction; the install report then stores the
        // channel id that the server answers with.
        assertEquals("0", stored("userInstall"));
        waitFor("install report", () -> "77".equals(stored("channel_id")));
        waitFor("dynamic config", () -> server.last("/AppInit/dynamicInitData") != null);
        assertEquals(GAME_ID, server.last("/InstallData/userInstall").get("game_id"));
        assertEquals(CHANNEL_ID, server.last("/InstallData/userInstall").get("channel_id"));

        // the update check runs 3 s later
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        waitFor("update check", () -> server.last("/Version/lastest") != null);

        // a later start reports no second install
        newSdk();
        // Waiting for the second config request gives the second start time to send an install
        // report if it were going to.
        waitFor("second dynamic config", () -> server.requests("/AppInit/dynamicInitData").size() == 2);
        assertEquals(1, server.requests("/InstallData/userInstall").size());
    }

    @Test
    public void channelPackedInApkWinsAndSignKeyFallsBackOnItsOwn() throws Exception {
        File apk = new File(app().getCacheDir(), "channel.apk");
        // The APK's sourceDir is pointed at a zip holding a ChannelReader.ENTRY file of key=value
        // lines.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(ChannelReader.ENTRY));
            zip.write("game_id_value=2002\nchannel_id_value=9\nad_sdk_setting=adword\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        app().getApplicationInfo().sourceDir = apk.getPath();

        newSdk();

        assertEquals("2002", stored("game_id"));
        assertEquals("9", stored("channel_id"));
        // The packed file has no sign key, so the key passed to the constructor is stored.
        assertEquals(SIGN_KEY, stored("gzyx_sign"));
        assertEquals("adword", stored("ad_sdk_setting"));
        // An ad_sdk_setting of "adword" starts PlayMad tracking instead of TeaAgent.
        assertTrue(logged("PlayMad", "open"));
    }

    @Test
    public void emptyGameIdLogsAndDoesNothingElse() {
        // An empty game id stops construction with a log line: stored values read back empty and
        // no request is sent.
        new com.melrolor.sdk.impl.SdkImpl(activity, callback, "", CHANNEL_ID, SIGN_KEY);

        assertTrue(logged("GZYXSDKimpl", "初始化参数null"));
        assertEquals("", stored("game_id"));
        assertEquals("", stored("userInstall"));
        assertTrue(server.requests().isEmpty());
    }
}
