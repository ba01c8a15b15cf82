/*
 * Asks the API client for the latest version and passes it a callback that turns a JSON object
 * into an UpdateInfo and shows the update dialog for it. The enum's single constant DOWNLOAD
 * serves as a shared instance. The failure, error and finish hooks are empty, so only a successful
 * check has any visible effect.
 */
package com.melrolor.sdk.api.network.download;

import android.app.Activity;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public enum AppUpdater {
    DOWNLOAD;
    private final int code = 18;

    public void checkUpdate(final Activity activity) {
        ApiClient.API.checkLatestVersion(activity.getApplicationContext(), new ApiCallback<UpdateInfo>() {
            @Override
            protected UpdateInfo parse(JSONObject j) {
                UpdateInfo updateInfo = null;
                try {
                    updateInfo = new UpdateInfo();
                    updateInfo.setDownloadUrl(j.getString("download_url"));
                    updateInfo.setUpdateContent(j.getString("update_content"));
                    // Kept as a raw integer; UpdateUtils treats the values 1 and 2 as separate
                    // cases.
                    updateInfo.setForceUpdate(j.getInt("force_update"));
                    updateInfo.setVersion(j.getString("version"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateInfo = null;
                }
                return updateInfo;
            }

            @Override
            protected void onSuccess(UpdateInfo updateInfo) {
                // The activity itself goes to the dialog, while only its application context was
                // handed to the API call.
                UpdateUtils.showUpdateDialog(
                        activity,
                        updateInfo
                );
            }

            @Override
            protected void onFailure(JSONObject j) {

            }

            @Override
            protected void onError(String s) {

            }

            @Override
            protected void onFinish() {

            }
        });
    }
}
