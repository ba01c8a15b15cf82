/*
 * Shows a title and message with an update button and an optional cancel button, and passes either
 * tap to the caller's listener before closing. Back press and outside taps cannot dismiss it, so
 * with hideCancel set the update button is the only way out.
 */
package com.melrolor.sdk.api.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolor.sdk.api.util.ResourceUtil;

public class UpdateDialog extends BaseDialog implements View.OnClickListener {
    private String title;
    private String content;
    private boolean hideCancel;
    private Button updateButton;
    private Button cancelButton;
    private View.OnClickListener clickListener;

    public UpdateDialog(Context context, String title, String content,
                        boolean hideCancel, View.OnClickListener cliclListener) {
        super(context);
        this.title = title;
        this.content = content;
        this.hideCancel = hideCancel;
        this.clickListener = cliclListener;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(getContext(), "gz_dialog_update");
    }

    @Override
    protected void initViews() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        TextView titleView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_txt_title"));
        TextView contentView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_txt_content"));
        titleView.setText(title);
        contentView.setText(content);
        updateButton = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_update"));
        cancelButton = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_cancel"));
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // With the cancel button gone, the caller's listener only ever receives the update
        // button's view.
        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDialogShown() {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onClick(View view) {
        // The caller tells the buttons apart by the view's id. The listener runs before dismiss,
        // and dismiss happens even when no listener was given.
        if (clickListener != null) {
            clickListener.onClick(view);
        }
        dismiss();
    }

}
