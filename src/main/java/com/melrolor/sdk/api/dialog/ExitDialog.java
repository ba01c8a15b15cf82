/*
 * Asks the user to confirm leaving, offering exit, cancel and customer-service controls, and
 * forwards the choice to the DialogCallback host. It turns cancelling back on in initViews, so
 * back press and outside touches also close it, and since onDismiss is empty the host is not told
 * in that case. Each click first asks the host to dismiss the prompt, then reports the choice.
 */
package com.melrolor.sdk.api.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolor.sdk.api.util.ResourceUtil;

/**
 * 退出确认对话框
 */
public class ExitDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Host to notify; cleared after exit, so later clicks do nothing.
     */
    private DialogCallback listener;


    public ExitDialog(Context context, DialogCallback listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(getContext(), "gz_dialog_exit");
    }

    @Override
    protected void initViews() {
        // Overrides the setCancelable(false) that BaseDialog.onCreate applies just before calling
        // initViews.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Button btnExit = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_exit"));
        Button btnCancel = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_cancel"));
        // This text view matches neither button id, so its clicks fall through to the
        // customer-service branch of onClick.
        TextView kefu_tel = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_exit_kefu"));
        kefu_tel.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    protected void onDialogShown() {

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Ids are compared by resolving the resource names at click time rather than with
        // constants.
        if (id == ResourceUtil.getViewId(getContext(), "gz_btn_exit")) {
            if (null != listener) {
                listener.dismissPromptDialog();
                // Exit reports 0, then runs the host's onDestroy and drops the reference, so a
                // second tap is ignored.
                listener.onExitResult(0);
                listener.onDestroy();
                listener = null;
            }
        } else if (id == ResourceUtil.getViewId(getContext(), "gz_btn_cancel")) {
            if (null != listener) {
                listener.dismissPromptDialog();
                // Cancel reports -1 and keeps the listener, so the dialog stays usable if shown
                // again.
                listener.onExitResult(-1);
            }
        } else {
            //联系客服
            if (null!=listener){
                listener.dismissPromptDialog();
                listener.showCustomerService();
            }

        }
    }
}
