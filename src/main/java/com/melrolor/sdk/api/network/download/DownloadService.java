/*
 * Runs an APK download as a started service, either with a progress notification or silently after
 * a 30-second delay. The start intent carries the target path, the URL and a notification flag.
 * startDownload refuses overlapping downloads through the downloading flag, and downloadApk hands
 * the work to the shared FileDownloader. Its listener updates or cancels the notification, opens
 * the installer or a browser fallback, and finally clears state and stops the service. The
 * notification builder and manager exist only in notification mode, so every UI step first checks
 * them for null.
 */
package com.melrolor.sdk.api.network.download;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class DownloadService extends Service {
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    /**
     * A fixed id makes each progress update replace the same notification instead of adding new
     * ones.
     */
    private final int notificationId = 18;
    private CountDownTimer timer;
    /**
     * Set once a download is accepted and cleared only by the listener's onFinish; it is read and
     * set inside the synchronized startDownload.
     */
    private boolean downloading = false;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can deliver a null intent when it restarts the service; such a start is
        // ignored.
        if (intent != null) {
            String apkPath = intent.getStringExtra("apkPath");
            String downloadUrl = intent.getStringExtra("download_url");
            boolean isNotification = intent.getBooleanExtra("isNotification", true);
            // Both extras are required; without either one, no download and no notification start.
            if (TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(downloadUrl)) {
                return super.onStartCommand(intent, flags, startId);
            }
            startDownload(apkPath, downloadUrl, isNotification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Calls made while a download is pending or running are dropped without notice, including a
     * notification request that arrives during a silent countdown.
     */
    private synchronized void startDownload(final String apkPath, final String downloadUrl, boolean isNotification) {
        if (!downloading) {
            this.downloading = true;
            if (isNotification) {
                notificationManager = NotificationManagerCompat.from(this);
                notificationBuilder = new NotificationCompat.Builder(this);
                // Ongoing and not auto-cancelled, so the user cannot dismiss the notification
                // while bytes are still arriving.
                notificationBuilder.setAutoCancel(false).setOngoing(true);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("正在下载最新版本").setContentText("");
                // Starts as a determinate bar at 0 of 100, matching the percentages FileDownloader
                // reports later.
                notificationBuilder.setProgress(100, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
                downloadApk(new File(apkPath), downloadUrl);
            } else {//静默下载
                // Silent mode shows nothing and starts the download only when the 30-second
                // countdown, ticking once a second, ends; downloading stays true meanwhile, so
                // other starts are refused.
                timer = new CountDownTimer(30 * 1000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        Log.d("DownloadService", "");
                        downloadApk(new File(apkPath), downloadUrl);
                        // Drops the reference to the finished timer.
                        timer = null;
                    }
                };
                timer.start();
            }
        }
    }

    private void downloadApk(final File file, final String downloadUrl) {
        // FileDownloader posts these callbacks to the main thread.
        FileDownloader.getInstance().download(file, downloadUrl, new FileDownloader.DownloadListener() {

            @Override
            public void onProgress(int curProgress, int maxProgress) {
                // Values arrive as percentages with a maximum of 100, e.g. 35 shows the text
                // 35/100 and a bar filled to 35 of 100.
                if (notificationManager != null && notificationBuilder != null) {
                    notificationBuilder
                            .setContentText(curProgress + "/" + maxProgress)
                            .setProgress(maxProgress, curProgress, false);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }

            @Override
            public void onSuccess(String destFilePath) {
                Log.d("DownloadService", destFilePath+"");
                // In silent mode the success path only logs, and the downloaded file stays where
                // it is.
                if (notificationManager != null && notificationBuilder != null) {
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                    // The finished notification becomes dismissible, and tapping it removes it.
                    notificationBuilder
                            .setAutoCancel(true)
                            .setOngoing(false).setContentTitle("")
                            .setContentText("");
                    notificationBuilder.setProgress(100, 100, false);

                    // Tapping opens the installer for the same file; the intent is only built here
                    // (needStart false), and FLAG_UPDATE_CURRENT refreshes any earlier pending
                    // intent with request code 0.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            DownloadService.this, 0,
                            UpdateUtils.buildInstallIntent(DownloadService.this, file, false),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    notificationBuilder.setContentIntent(contentIntent);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                    // The file is checked again: if it cannot be parsed or its signatures differ,
                    // isApkExists deletes it and the user is sent to the download URL in a browser
                    // instead.
                    if (UpdateUtils.isApkExists(DownloadService.this, file)) {
                        UpdateUtils.buildInstallIntent(DownloadService.this, file, true);
                    } else {
                        Toast.makeText(getApplicationContext(), "下载更新异常，请使用浏览器下载", Toast.LENGTH_SHORT).show();
                        UpdateUtils.openUrl(DownloadService.this, downloadUrl);
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.d("DownloadService", error+"");
                if (notificationManager != null && notificationBuilder != null) {
                    // The progress notification is removed before the browser fallback opens.
                    notificationManager.cancel(notificationId);
                    Toast.makeText(getApplicationContext(), "下载更新异常，请使用浏览器下载", Toast.LENGTH_SHORT).show();
                    UpdateUtils.openUrl(DownloadService.this, downloadUrl);
                }
                // The partial file is deleted in both modes, so a later check cannot take it for a
                // complete APK.
                try {
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // Runs after both success and error; resetting the flag lets the next start
                // command through, and then the service stops itself.
                notificationBuilder = null;
                notificationManager = null;
                downloading = false;
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
