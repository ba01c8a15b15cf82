package com.melrolor.sdk.api.model;

import org.json.JSONObject;

/**
 * 分享内容：服务器下发的分享标题、描述、图片、链接、文案和下载地址
 */
public class OrderInfo {
    private String title;
    private String description;
    private String imageUrl;
    private String url;
    private String shareText;
    private String downloadUrl;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getShareText() {
        return shareText;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Reads the share answer's data object.
     */
    public static OrderInfo fromJson(JSONObject json) {
        OrderInfo order = new OrderInfo();
        order.title = json.optString("title");
        order.description = json.optString("description");
        order.imageUrl = json.optString("image");
        order.url = json.optString("url");
        order.shareText = json.optString("share_text");
        order.downloadUrl = json.optString("download_url");
        return order;
    }
}
