/*
 * Drives the SDK's update flow under Robolectric. Each test sets the version answer on the shared
 * test server and builds a new SDK with newSdk. It then drains the main looper until an
 * UpdateDialog appears and checks what follows: started activities, DownloadManager requests,
 * started services, toasts and notifications. Cached apks are expected at
 * download/<package>_<version>.apk under the external cache dir. An apk counts as valid only when
 * the package info registered for that path carries the signature given to the app in signApp.
 * Several helpers loop on wall-clock time while draining the main looper, because some results
 * arrive late and have to be polled.
 */
package com.melrolor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melrolor.sdk.api.dialog.UpdateDialog;
import com.melrolor.sdk.api.network.download.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends SdkTestBase {
    /**
     * The signature signApp gives the app. When archive is passed the same string, a downloaded
     * apk counts as the app's own; any other string makes it foreign.
     */
    private static final Signature[] OURS = {new Signature("0a0b0c")};
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * The toast text the tests expect whenever a download fails, shown together with the browser
     * fallback.
     */
    private static final String FAILED = "下载更新异常，请使用浏览器下载";
    private Application app;
    private String pkg;

    @Before
    public void signApp() {
        app = (Application) activity.getApplicationContext();
        pkg = app.getPackageName();
        // Writes straight into Robolectric's installed package info before each test, so signature
        // lookups for pkg return OURS when an SDK later compares it with a downloaded apk.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = OURS;
    }

    private Dialog showUpdate(String version, String url, String content, int force) {
        // Remembers the dialog shown so far so the wait below ends only on a new dialog; without
        // it, a second call would return the previous UpdateDialog at once.
        Dialog before = ShadowDialog.getLatestDialog();
        server.setLatestVersion(version, url, content, force);
        newSdk();
        // Advances three seconds of main-looper time so the new SDK's delayed posts run; the
        // dialog can still arrive later, hence the poll.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        return ShadowDialog.getLatestDialog();
    }

    private File apkFile(String version) {
        // Example: version 2.0 gives <external cache>/download/<pkg>_2.0.apk, the path the
        // download request and DownloadService are both expected to write.
        return new File(app.getExternalCacheDir(), "download/" + pkg + "_" + version + ".apk");
    }

    /** Makes the package manager read the file at that path as an apk signed with signature. */
    private void archive(File apk, String version, String signature) throws Exception {
        // The content is three arbitrary bytes; validity is decided by the package info registered
        // for this path below, as the tests that reuse the same bytes with different signatures
        // show.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    private void assertInstaller(String version, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://" + pkg + ".fileprovider/external_cache/download/" + pkg + "_"
                + version + ".apk", intent.getDataString());
        assertEquals(APK_TYPE, intent.getType());
    }

    private void assertBrowser(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // A null type tells the browser fallback apart from the installer intent, which carries
        // the apk MIME type.
        assertNull(intent.getType());
    }

    private Intent nextActivity() {
        // Each call removes and returns the oldest started activity not yet read, so every
        // assertion consumes one start; null means none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void completeDownload(long id) {
        // Sends the completion broadcast for that download id, then drains the main looper so the
        // SDK's receiver runs before the caller asserts.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Drains the main looper every 10 ms for the given wall-clock time, so posts that arrive
        // from other threads during the window also run; a single idle() would miss them.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network; the background-download tests need it set
        // before the dialog is cancelled.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void updateCheckShowsServerVersionAndTextAndForcedUpdateHidesCancel() throws Exception {
        // An answer with a null download_url: the check must still reach the server, and idleFor
        // gives any late dialog time to appear before the assertNull.
        server.setLatestVersion("2.0", null, "修复问题", 0);
        newSdk();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor("update check", () -> server.last("/Version/lastest") != null);
        idleFor(500);
        assertNull("an answer without download_url shows nothing", ShadowDialog.getLatestDialog());

        Dialog d = showUpdate("2.1", "https://app.gamesdk.example/download/g.apk", "修复问题", 0);
        assertTrue(d.isShowing());
        assertEquals("2.1", ((TextView) view(d, "gz_txt_title")).getText().toString());
        assertEquals("修复问题", ((TextView) view(d, "gz_txt_content")).getText().toString());
        // Force 0 keeps the cancel button visible; force 1 below hides it.
        assertEquals(View.VISIBLE, view(d, "gz_btn_cancel").getVisibility());

        d = showUpdate("2.2", "https://app.gamesdk.example/download/g.apk", "必须更新", 1);
        assertEquals(View.GONE, view(d, "gz_btn_cancel").getVisibility());
    }

    @Test
    public void updateNowDownloadsWithSystemManagerAndInstallsOnlyAValidApk() throws Exception {
        String url = server.putDownload("game_2.0", new byte[]{1, 2, 3});
        Dialog d = showUpdate("2.0", url, "新版本", 0);
        view(d, "gz_btn_update").performClick();
        assertFalse(d.isShowing());
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        File apk = apkFile("2.0");
        assertEquals(url, shadowOf(request).getUri().toString());
        // The destination must be exactly apkFile("2.0"), the file that the archive calls below
        // register package info for.
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A foreign signature: on completion the file is expected to be deleted and the browser
        // opened at the URL instead of the installer.
        archive(apk, "2.0", "0d0e0f");
        completeDownload(0);
        assertBrowser(url, nextActivity());
        assertFalse("an apk signed by someone else is deleted", apk.exists());

        // The same download id completes again, now with the app's own signature, so the installer
        // intent is expected.
        archive(apk, "2.0", "0a0b0c");
        completeDownload(0);
        assertInstaller("2.0", nextActivity());

        // cached and valid: a forced update offers it as the dialog opens, 立即更新 offers it again
        d = showUpdate("2.0", url, "新版本", 1);
        assertInstaller("2.0", nextActivity());
        view(d, "gz_btn_update").performClick();
        assertInstaller("2.0", nextActivity());
        // Still one request: with a valid cached apk, neither opening the forced dialog nor the
        // click enqueues a new download.
        assertEquals(1, dm.getRequestCount());

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        completeDownload(0);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertBrowser(url, nextActivity());
    }

    @Test
    public void laterStartsNoBackgroundDownloadOffWifiUnlessOptionalOrWhenCached() throws Exception {
        String url = server.putDownload("game_3.0", new byte[]{1, 2, 3});
        // Three cancels: force 2 without Wi-Fi, force 0 on Wi-Fi, and force 2 with a valid cached
        // apk. None of them may start a service, checked once at the end.
        view(showUpdate("3.0", url, "x", 2), "gz_btn_cancel").performClick();
        wifi();
        view(showUpdate("3.0", url, "x", 0), "gz_btn_cancel").performClick();
        archive(apkFile("3.0"), "3.0", "0a0b0c");
        view(showUpdate("3.0", url, "x", 2), "gz_btn_cancel").performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void laterOnWifiDownloadsAfter30sAndServiceNotifiesProgressOrCleansUp() throws Exception {
        byte[] bytes = new byte[1_000_000];
        // A non-zero first byte means a file of zeros cannot pass the byte comparison below.
        bytes[0] = 7;
        String url = server.putDownload("game_3.0", bytes);
        wifi();
        view(showUpdate("3.0", url, "x", 2), "gz_btn_cancel").performClick();
        // The recorded intent is reused below to build DownloadService instances by hand, since
        // Robolectric only records started services and does not run them.
        Intent intent = shadowOf(app).getNextStartedService();
        File apk = apkFile("3.0");
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        assertEquals(apk.getAbsolutePath(), intent.getStringExtra("apkPath"));

        DownloadService silent = Robolectric.buildService(DownloadService.class, intent)
                .create().startCommand(0, 1).get();
        // 29 s of looper time is one second short of the expected 30 s delay, so the server must
        // not have seen the request yet; idleFor gives an early download time to show up before
        // the check.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        idleFor(300);
        assertTrue(server.requests("/download/game_3.0.apk").isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("background download", () -> shadowOf(silent).isStoppedBySelf());
        assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The run without isNotification must leave no notification behind.
        assertEquals(0, shadowOf(nm).size());

        // with notifications: progress in 5 % steps, then a notification that opens the installer
        archive(apk, "3.0", "0a0b0c");
        DownloadService shown;
        List<Integer> steps = new ArrayList<>();
        synchronized (server) { // no progress reaches the main looper before the first step is read
            shown = Robolectric.buildService(DownloadService.class,
                    new Intent(intent).putExtra("isNotification", true)).create().startCommand(0, 2).get();
            // Notification id 18 is the one the service is expected to use for progress.
            steps.add(shadowOf(nm).getNotification(18).extras.getInt(Notification.EXTRA_PROGRESS));
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Records each change in notification 18's progress while running one main-looper task at
        // a time, so no 5 % step is skipped between readings. The loop stops once the service
        // stops itself or after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !shadowOf(shown).isStoppedBySelf()
                && System.currentTimeMillis() < end; ) {
            int p = shadowOf(nm).getNotification(18).extras.getInt(Notification.EXTRA_PROGRESS);
            if (steps.isEmpty() || steps.get(steps.size() - 1) != p) steps.add(p);
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
        }
        List<Integer> expected = new ArrayList<>();
        // Expected steps: 0, 5, …, 100, which is 21 values, each recorded exactly once.
        for (int p = 0; p <= 100; p += 5) expected.add(p);
        assertEquals(expected, steps);
        Notification done = shadowOf(nm).getNotification(18);
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
        // The final notification's tap must open the installer, and the service must also start
        // the installer directly.
        assertInstaller("3.0", shadowOf(done.contentIntent).getSavedIntent());
        assertInstaller("3.0", nextActivity());

        // a failed download deletes the partial file and offers the browser
        String missing = url.replace("game_3.0", "gone");
        DownloadService failing = Robolectric.buildService(DownloadService.class,
                new Intent(intent).putExtra("isNotification", true).putExtra("download_url", missing))
                .create().startCommand(0, 3).get();
        waitFor("failed download", () -> shadowOf(failing).isStoppedBySelf());
        assertFalse(apk.exists());
        // The progress notification must be cancelled when the download fails.
        assertNull(shadowOf(nm).getNotification(18));
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertBrowser(missing, nextActivity());
    }
}
