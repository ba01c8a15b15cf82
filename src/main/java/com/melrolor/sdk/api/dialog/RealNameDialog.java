/*
 * Collects a real name and an ID number and passes them to DialogCallback.submitRealName. When
 * verification is not forced, a second button closes the dialog through dismissRealNameDialog. The
 * forceVerify flag is fixed in the constructor and read once in initViews to choose which buttons
 * are shown.
 */
package com.melrolor.sdk.api.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.util.ResourceUtil;

public class RealNameDialog extends BaseDialog implements View.OnClickListener {
    private DialogCallback callback;
    private Button submitButton;
    private EditText nameInput;
    private EditText idInput;
    private Button tourButton;
    private boolean forceVerify;

    public RealNameDialog(Context context, DialogCallback callback, boolean forceVerify) {
        super(context);
        this.callback = callback;
        this.forceVerify = forceVerify;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(getContext(), "gz_dialog_realname");
    }

    @Override
    protected void initViews() {
        nameInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "gz_et_realname"));
        idInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "gz_et_realnum"));
        submitButton = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_tjrz"));
        tourButton = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_xczs"));
        submitButton.setOnClickListener(this);
        tourButton.setOnClickListener(this);
        // The submit button is visible in both branches. Only the second button depends on
        // forceVerify, and it is removed when verification is forced.
        if (forceVerify) {
            submitButton.setVisibility(View.VISIBLE);
            tourButton.setVisibility(View.GONE);
        }else{
            submitButton.setVisibility(View.VISIBLE);
            tourButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDialogShown() {

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtil.getViewId(getContext(), "gz_btn_tjrz")) {
            // Only the ID number is trimmed. The name is checked and sent exactly as typed.
            String name = nameInput.getText().toString();
            String idcard = idInput.getText().toString().trim();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idcard)) {
                showMessageRes(ResourceUtil.getStringId(getContext(), "gz_dialog_sfxxbnwk"));
            } else {
                // With a null callback, both buttons do nothing after a valid input check.
                if(callback!=null){
                    callback.submitRealName(name,idcard);
                }
            }
        } else if (id == ResourceUtil.getViewId(getContext(), "gz_btn_xczs")) {
            if (callback != null) {
                callback.dismissRealNameDialog();
            }
        }
    }
}
