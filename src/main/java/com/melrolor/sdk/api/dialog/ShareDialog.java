/*
 * Shows share targets for the game: QQ, WeChat, copy download link, and a catch-all more option.
 * Showing the dialog starts a share content fetch whose result is ignored here. Every tap other
 * than close fetches again and, on a successful result, reads the share content from SdkStorage
 * and runs the tapped action through the host callback. Close dismisses through the host without
 * any network call, and all taps are ignored when host is null.
 */
package com.melrolor.sdk.api.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.model.OrderInfo;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.NetworkCallback;
import com.melrolor.sdk.api.network.SdkStorage;
import com.melrolor.sdk.api.util.ResourceUtil;

public class ShareDialog extends BaseDialog implements View.OnClickListener {
    private ImageView closeIcon;
    private TextView qqButton;
    private TextView wxButton;
    private TextView copyLinkButton;
    private TextView moreButton;
    private DialogCallback host;

    public ShareDialog(Context context, DialogCallback host) {
        super(context);
        this.host = host;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(getContext(), "gz_dialog_share");
    }

    @Override
    protected void initViews() {
        // Unlike the update dialog, this one closes on back press and on taps outside it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        closeIcon = (ImageView) findViewById(ResourceUtil.getViewId(getContext(), "gz_share_iv_close"));
        qqButton = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_share_btn_qq"));
        wxButton = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_share_btn_wx"));
        copyLinkButton = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_share_btn_fzlj"));
        moreButton = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_share_btn_more"));
    }

    @Override
    protected void onDialogShown() {
        // Both callbacks are empty, so a failure of this fetch goes unnoticed.
        ApiClient.API.fetchShareContent(getContext(), new NetworkCallback() {
            @Override
            public void onResult(int code, String message) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
        closeIcon.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);
        copyLinkButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onClick(View view) {
        // With no host, every tap does nothing, close included.
        if (host != null) {
            int id = view.getId();
            if (id == ResourceUtil.getViewId(getContext(), "gz_share_iv_close")) {
                host.dismissShareDialog();
            } else {
                // The content is refreshed on every click, and the action runs only after a
                // successful result. A fetch error shows its message in the dialog.
                ApiClient.API.fetchShareContent(getContext(), new NetworkCallback() {
                    @Override
                    public void onResult(int code, String message) {
                        // host is checked again because the result arrives later. If the stored
                        // content is null, the tap does nothing and shows no message.
                        if (host != null) {
                            OrderInfo order = SdkStorage.getInstance().getGameShareContent(getContext());
                            if (order != null) {
                                // id comes from the enclosing onClick. Any id not matched here,
                                // the more button included, falls through to shareMore.
                                if (id == ResourceUtil.getViewId(getContext(), "gz_share_btn_qq")) {
                                    host.shareQq(order);
                                } else if (id == ResourceUtil.getViewId(getContext(), "gz_share_btn_wx")) {
                                    host.shareWeChat(order);
                                } else if (id == ResourceUtil.getViewId(getContext(), "gz_share_btn_fzlj")) {
                                    // Copies only the download URL of the stored content, then
                                    // confirms with a message.
                                    ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clipData = ClipData.newPlainText("text", order.getDownloadUrl());
                                    clipboardManager.setPrimaryClip(clipData);
                                    showMessage("已将游戏下载地址复制到剪切板");
                                } else {
                                    host.shareMore(order);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Shown only when no stored content has already run the action.
                        if (SdkStorage.getInstance().getGameShareContent(getContext()) == null) {
                            showMessage(message);
                        }
                    }
                });
            }
        }
    }
}
