/*
 * Holds the result of one version check: a version string, a download URL, the update text and an
 * integer force flag. UpdateUtils names the cached APK after the version and branches on the force
 * values 1 and 2.
 */
package com.melrolor.sdk.api.network.download;

public class UpdateInfo {
    private String version;
    private String downloadUrl;
    private String updateContent;
    /**
     * 0 until set; only 1 and 2 get special handling in UpdateUtils.
     */
    private int forceUpdate;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
