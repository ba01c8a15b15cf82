/*
 * Reacts to system DownloadManager broadcasts for finished downloads and for notification clicks.
 * onReceive picks the download id, and handleDownloadComplete looks up that download's status. A
 * successful .apk whose signatures match the installed app opens the installer. Any other success,
 * a failure or an exception opens UpdateUtils.pendingInstallUrl in a browser. That URL is a static
 * field set before the download is enqueued, so the fallback works only while it is still set in
 * this process.
 */
package com.melrolor.sdk.api.network.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class UpdateAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // 0 is used when the extra is missing.
        long downloadId = bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        // A notification click carries its ids in a list of its own.
        long[] clickedIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        if (clickedIds != null && clickedIds.length > 0) downloadId = clickedIds[0];
        // Any other action delivered to this receiver is ignored.
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ||
                intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            handleDownloadComplete(context, downloadId);
        }
    }

    private void handleDownloadComplete(Context context, long downloadId) {
        Cursor cursor = null;
        try {
            DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // Filters on a single id, so only the first row is read.
            query.setFilterById(downloadId);
            cursor = dManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                // Pending, running and paused statuses match no case and do nothing.
                switch (cursor.getInt(columnIndex)) {

                    case DownloadManager.STATUS_SUCCESSFUL:
                        // The local URI column holds a URI string, so the file path is taken from
                        // it with Uri.parse below.
                        String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Log.d("download", "receiver download success" + filePath);
                        if (!TextUtils.isEmpty(filePath)) {
                            File apkFile = new File(Uri.parse(filePath).getPath());
                            // isApkExists deletes a file that cannot be parsed or whose signatures
                            // differ; the break skips the browser fallback once the installer has
                            // started.
                            if (filePath.endsWith(".apk") && UpdateUtils.isApkExists(context, apkFile)) {
                                UpdateUtils.buildInstallIntent(context, apkFile, true);
                                break;
                            }
                        }
                        // Reached for an empty path, a name not ending in .apk, or a rejected
                        // file; openUrl does nothing when the URL is null or empty.
                        UpdateUtils.openUrl(context, UpdateUtils.pendingInstallUrl);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Log.d("download", "receiver download err");
                        // Removes the failed entry from the download manager before falling back
                        // to the browser.
                        dManager.remove(downloadId);
                        Toast.makeText(context, "下载更新异常，请使用浏览器下载", Toast.LENGTH_SHORT).show();
                        UpdateUtils.openUrl(context, UpdateUtils.pendingInstallUrl);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("download", "receiver installApk err");
            Toast.makeText(context, "下载更新异常，请使用浏览器下载", Toast.LENGTH_SHORT).show();
            UpdateUtils.openUrl(context, UpdateUtils.pendingInstallUrl);
        } finally {
            // Runs on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
