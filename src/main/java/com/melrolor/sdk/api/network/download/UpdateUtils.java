/*
 * Drives the update flow after a version check: shows the dialog, decides whether to install a
 * cached APK, and starts downloads through either the system DownloadManager or DownloadService.
 * Each version's APK has a fixed path in the external cache. Both validity checks accept a file
 * only when it parses as an archive signed exactly like the installed app, and delete it
 * otherwise. Accepting the update leads through startDownloadUpdate to the system manager, whose
 * completion UpdateAppReceiver handles with pendingInstallUrl, while cancelling a type-2 update on
 * Wi-Fi queues a silent DownloadService download.
 */
package com.melrolor.sdk.api.network.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melrolor.sdk.api.dialog.UpdateDialog;
import com.melrolor.sdk.api.util.ResourceUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UpdateUtils {

    public static void showUpdateDialog(
            final Activity activity,
            final UpdateInfo checkVersionBean
    ) {
        // Null when there is no external cache directory.
        final File file = getApkFile(
                activity.getApplicationContext(),
                checkVersionBean.getVersion()
        );
        // Computed once before the dialog opens; the check also deletes an invalid cached file, so
        // any later download starts without one.
        final boolean apkIsExists = isApkValidForVersion(
                activity.getApplicationContext(),
                file,
                checkVersionBean.getVersion()
        );
        new UpdateDialog(
                activity, "" + checkVersionBean.getVersion(),
                checkVersionBean.getUpdateContent(),
                checkVersionBean.getForceUpdate() == 1,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The buttons are told apart by resource id, and any click other than
                        // cancel counts as accepting the update.
                        if (view.getId() == ResourceUtil.getId(activity, "gz_btn_cancel")) {
                            //onCancel
                            if (
                                    checkVersionBean.getForceUpdate() == 2
                                            && file != null
                                            && isWifiAvailable(activity.getApplicationContext())
                                            && !apkIsExists
                            ) {
                                // Silent prefetch happens only for type 2, on Wi-Fi, with a cache
                                // path and no valid file yet; false selects DownloadService's
                                // delayed mode without a notification.
                                UpdateUtils.downloadInBackground(
                                        activity,
                                        file.getAbsolutePath(),
                                        checkVersionBean.getDownloadUrl(),
                                        false
                                );
                            }
                        } else {
                            startDownloadUpdate(
                                    activity,
                                    checkVersionBean.getDownloadUrl(),
                                    checkVersionBean.getVersion()
                            );
                        }
                    }
                }
        ).show();

        // For a type-1 update with a valid cached APK, the installer opens right after the dialog
        // is shown, without waiting for a click.
        if (
                checkVersionBean.getForceUpdate() == 1
                        && apkIsExists
        ) {
            UpdateUtils.buildInstallIntent(activity, file, true);
        }
    }

    private static void startDownloadUpdate(
            Activity activity,
            String downloadUrl,
            String version
    ) {
        Log.d("download", "点击了立即更新");
        File file = getApkFile(
                activity.getApplicationContext(),
                version
        );
        // Without an external cache directory there is nowhere to save, so only a toast is shown.
        if (file == null) {
            Toast.makeText(
                    activity.getApplicationContext(),
                    "",
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            // Checked again when the button is clicked, so a file that finished downloading in the
            // background after the dialog opened is installed directly.
            if (isApkValidForVersion(
                    activity.getApplicationContext(),
                    file,
                    version
            )) {
                UpdateUtils.buildInstallIntent(activity, file, true);
            } else {
                // Stored for the browser fallback in UpdateAppReceiver; downloadWithSystemManager
                // sets it again when a network is available.
                pendingInstallUrl = downloadUrl;
                UpdateUtils.downloadWithSystemManager(
                        activity,
                        downloadUrl,
                        file
                );
            }
        }
    }

    /**
     * Static and shared by the whole process, it holds the last URL handed to the system download
     * path and is null until then.
     */
    public static String pendingInstallUrl = null;

    /**
     * Null or empty URLs are ignored, and a failure to start a viewer is only logged; NEW_TASK
     * lets a non-activity context such as the service or receiver start the activity.
     */
    public static void openUrl(Context context, String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * startDownload doubles as DownloadService's notification flag; with no network, true opens
     * the URL in a browser and false does nothing.
     */
    public static void downloadInBackground(
            Activity activity,
            String apkPath,
            String downloadUrl,
            boolean startDownload
    ) {
        Log.d("download", "");
        if (!isNetworkAvailable(activity)) {
            if (startDownload) {
                UpdateUtils.openUrl(
                        activity,
                        downloadUrl
                );
            }
        } else {
            Intent intent = new Intent(
                    activity,
                    DownloadService.class
            );
            intent.putExtra("apkPath", apkPath);
            intent.putExtra("download_url", downloadUrl);
            intent.putExtra("isNotification", startDownload);
            activity.startService(intent);
        }
    }

    /**
     * 使用系统下载管理
     */
    public static void downloadWithSystemManager(
            Activity activity,
            String downloadUrl,
            File file
    ) {
        Log.d("download", "使用系统下载器下载");
        try {
            // With no network, the URL goes straight to the browser.
            if (!isNetworkAvailable(activity)) {
                UpdateUtils.openUrl(activity, downloadUrl);
            } else {
                pendingInstallUrl = downloadUrl;
                Uri uri = Uri.parse(downloadUrl);
                DownloadManager downloadManager = (DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Allows both Wi-Fi and mobile data, and writes to the versioned cache file so
                // later validity checks find it there.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setVisibleInDownloadsUi(true);
                request.setTitle("正在下载最新版本");
                request.setDestinationUri(Uri.fromFile(file));
                downloadManager.enqueue(request);
            }
        } catch (Exception e) {
            // Any exception here falls back to DownloadService with a visible notification for the
            // same file and URL.
            e.printStackTrace();
            Log.d("download", "使用系统下载管理异常");
            downloadInBackground(
                    activity,
                    file.getAbsolutePath(),
                    downloadUrl,
                    true
            );
        }
    }

    /**
     * E.g. package com.example.app and version 2.3.1 give the file com.example.app_2.3.1.apk in a
     * download folder under the external cache, which is created if missing.
     */
    public static File getApkFile(Context context, String version) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }
        File download = new File(cacheDir, "download");
        if (!download.exists()) {
            download.mkdirs();
        }
        return new File(download, context.getPackageName() + "_" + version + ".apk");
    }

    /**
     * The version appears only in the log output; acceptance rests on the archive parsing and on
     * the signature match.
     */
    public static boolean isApkValidForVersion(
            Context context,
            File file,
            String version
    ) {
        if (file != null && file.exists()) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
                if (packageInfo != null && hasMatchingSignature(context, packageInfo)) {
                    Log.d("apkIsExistsVersion", "" + version + "=versionName===" + packageInfo.versionName);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for an unreadable archive, a signature mismatch or an exception; once the
            // file is deleted, the caller downloads it again.
            file.delete();
            Log.d("apkIsExistsVersion", "" + version + "=" + file);
        }
        return false;
    }

    /**
     * The same check as isApkValidForVersion, without a version parameter.
     */
    public static boolean isApkExists(Context context, File file) {
        if (file != null && file.exists()) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
                Log.d("apkIsExists", "apkIsExists==" + packageInfo);
                if (packageInfo != null && hasMatchingSignature(context, packageInfo)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            file.delete();
        }
        return false;
    }


    /**
     * The archive's signature set must equal the installed app's set: order does not matter, and
     * sets that only overlap fail. Missing or empty arrays on either side also fail.
     */
    private static boolean hasMatchingSignature(Context context, PackageInfo archiveInfo) {
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed == null || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            Set<Signature> archiveSignatures = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures));
            Set<Signature> installedSignatures = new HashSet<Signature>(Arrays.asList(installed.signatures));
            return archiveSignatures.equals(installedSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package is not found, that counts as a mismatch.
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Any active network counts, mobile data included.
        return networkInfo != null && networkInfo.isAvailable();
    }


    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True only for an active Wi-Fi connection, which the silent prefetch in showUpdateDialog
        // requires.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Builds an ACTION_VIEW intent with the APK MIME type, starts it only when needStart is true,
     * and returns it either way so a caller can wrap it in a PendingIntent.
     */
    public static Intent buildInstallIntent(Context context, File file, boolean needStart) {
        Intent localIntent = new Intent();
        localIntent.setAction(Intent.ACTION_VIEW);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // Below Android 7.0 a plain file URI works; from 7.0 file URIs shared with other apps
        // throw, so a FileProvider content URI with a read grant is used, which requires a
        // provider declared under the authority package name plus .fileprovider.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file
            );
            localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        localIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (needStart) context.startActivity(localIntent);
        return localIntent;
    }
}
