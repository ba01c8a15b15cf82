/*
 * Runs the account registration screen: it shows generated credentials as hints, lets the user
 * type real ones or fill them with one tap, can collect an SMS code, and passes a LoginInfo to the
 * host's accountLogin. initViews binds views and hides the code row and any disabled social icons.
 * onDialogShown generates the hint credentials and attaches listeners. onClick routes each tap,
 * and submitRegister checks the input and submits it. The hintFilled flag, shared by the focus
 * listeners, the one-tap branch and submitRegister, decides whether hints or typed text are
 * submitted.
 */
package com.melrolor.sdk.api.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.model.LoginInfo;
import com.melrolor.sdk.api.network.ApiClient;
import com.melrolor.sdk.api.network.SdkStorage;
import com.melrolor.sdk.api.util.ResourceUtil;

import org.json.JSONObject;

import java.security.SecureRandom;

public class RegisterDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Alphabet for generated passwords: 26 upper-case letters, 26 lower-case letters and 10
     * digits, 62 characters in all.
     */
    private static final String PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared SecureRandom instance draws the characters for every generated password.
     */
    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();
    private CheckBox agreeCheckBox;
    private TextView agreementView;
    private TextView privacyView;
    private EditText userInput;
    private EditText pwdInput;
    private EditText codeInput;
    private Button loginButton;
    private LinearLayout rootLayout;
    private ImageView qqIcon;
    private ImageView wxIcon;
    private TextView customerServiceView;
    private TextView sendCodeView;
    private TextView registerView;
    private TextView loginView;
    private FrameLayout codeLayout;
    private DialogCallback host;
    /**
     * False while the fields still show generated credentials as hints; once true, submitRegister
     * reads typed text instead of hints. Nothing in this class sets it back to false.
     */
    private boolean hintFilled;
    /**
     * Created in initViews and reset in onDismiss, so onDismiss relies on initViews having run.
     */
    private VerifyCodeHelper codeHelper;

    public RegisterDialog(Context context, DialogCallback host) {
        super(context);
        this.host = host;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(getContext(), "gz_dialog_register");
    }

    @Override
    protected void initViews() {
        rootLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(getContext(), "linl"));
        customerServiceView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_kefu"));
        sendCodeView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_hqyzm"));
        registerView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_register"));
        loginView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "tv_login"));
        userInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "et_user"));
        pwdInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "et_pwd"));
        codeInput = (EditText) findViewById(ResourceUtil.getViewId(getContext(), "et_yzm"));
        loginButton = (Button) findViewById(ResourceUtil.getViewId(getContext(), "gz_btn_login"));
        codeLayout = (FrameLayout) findViewById(ResourceUtil.getViewId(getContext(), "fl_yzm"));
        qqIcon = (ImageView) findViewById(ResourceUtil.getViewId(getContext(), "gz_iv_qq"));
        wxIcon = (ImageView) findViewById(ResourceUtil.getViewId(getContext(), "gz_iv_wx"));
        agreeCheckBox = (CheckBox) findViewById(ResourceUtil.getViewId(getContext(), "gz_register_cb_ty"));
        agreementView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_register_tv_yhxy"));
        privacyView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "gz_register_tv_yszc"));
        // The verification-code row starts hidden. Only requestCode shows it, and its visibility
        // later decides whether submitRegister demands a code.
        codeLayout.setVisibility(View.GONE);
        codeHelper = new VerifyCodeHelper(sendCodeView);
        // Social login icons are hidden when stored settings disable them, so their click branches
        // cannot be reached then.
        if (!SdkStorage.getInstance().isQqLoginEnabled(getContext())) {
            qqIcon.setVisibility(View.GONE);
        }
        if (!SdkStorage.getInstance().isWxLoginEnabled(getContext())) {
            wxIcon.setVisibility(View.GONE);
        }
    }

    public LinearLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * Builds a 10-character password: the fixed prefix Gz followed by 8 characters drawn uniformly
     * from PASSWORD_CHARS, e.g. Gz plus aB3xQ9kZ. At length 10 it always passes the six-character
     * minimum in submitRegister.
     */
    private static String generatePassword() {
        StringBuilder sb = new StringBuilder("Gz");
        for (int i = 0; i < 8; i++) {
            sb.append(PASSWORD_CHARS.charAt(PASSWORD_RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Needs a non-empty trimmed phone number. When one is present it reveals the code row, which
     * makes the code mandatory at submit, and starts the helper's countdown and SMS request.
     */
    public void requestCode() {
        String username = userInput.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            showMessage("请输入手机号");
        } else {
            codeLayout.setVisibility(View.VISIBLE);
            codeHelper.startCountdown(getContext(), username);
        }
    }

    @Override
    protected void onDialogShown() {
        // Math.random() lies in [0,1), so seed ranges from 10000 up to 1000009999, which fits in
        // an int. For example 0.5 gives 500010000 and the username gz500010000.
        int seed = (int) (Math.random() * 1000000000) + 10000;
        String username = "gz" + seed;
        String password = generatePassword();
        // The generated values are set as hints, not text, so if the user submits without focusing
        // a field, submitRegister sends exactly these hints.
        userInput.setHint(username);
        pwdInput.setHint(password);
        customerServiceView.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
        registerView.setOnClickListener(this);
        loginView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        qqIcon.setOnClickListener(this);
        wxIcon.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        // The first focus on either field swaps the generated hints for the ordinary prompt
        // strings and sets hintFilled. From then on the typed text is what gets submitted, even if
        // it is empty.
        userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !hintFilled) {
                    hintFilled = true;
                    String text = getContext().getResources().getString(
                            ResourceUtil.getStringId(getContext(), "gz_login_hint_user"));
                    userInput.setHint(text);
                    text = getContext().getResources().getString(
                            ResourceUtil.getStringId(getContext(), "gz_login_hint_pwd"));
                    pwdInput.setHint(text);
                }
            }
        });
        // Same swap as for the user field; the shared hintFilled flag makes it happen only once,
        // whichever field gains focus first.
        pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !hintFilled) {
                    hintFilled = true;
                    String text = getContext().getResources().getString(
                            ResourceUtil.getStringId(getContext(), "gz_login_hint_user"));
                    userInput.setHint(text);
                    text = getContext().getResources().getString(
                            ResourceUtil.getStringId(getContext(), "gz_login_hint_pwd"));
                    pwdInput.setHint(text);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels any running code countdown and restores the code button, so it is ready when the
        // dialog is shown again.
        codeHelper.resetCountdown();
    }

    @Override
    public void onClick(View view) {
        // View ids are looked up by name at run time, so they are not constants and the branches
        // compare them with if/else instead of a switch.
        int id = view.getId();
        if (id == ResourceUtil.getViewId(getContext(), "gz_btn_login")) {
            // The login button, QQ and WeChat branches require the agreement checkbox; the other
            // branches do not check it.
            if (!agreeCheckBox.isChecked()) {
                showMessageRes(ResourceUtil.getStringId(getContext(), "gz_dialog_yhxy"));
            } else {
                //上传登录按钮点击日志
                ApiClient.API.reportClick(getContext().getApplicationContext(),"reg_btn_confirm_reg","0");
                submitRegister();
            }
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_kefu")) {
            //上传点击客服按钮日志
            ApiClient.API.reportClick(getContext().getApplicationContext(),"reg_btn_service","0");
            host.showCustomerService();
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_hqyzm")) {
            //上传点击获取验证码日志
            ApiClient.API.reportClick(getContext().getApplicationContext(), "reg_btn_validCode","0");
            requestCode();
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_register")) {
            ApiClient.API.reportClick(getContext().getApplicationContext(),"reg_btn_one_register","0");
            // One-tap registration puts fresh generated credentials into the fields as real text
            // and sets hintFilled, so submitRegister reads that text. The hints go back to the
            // normal prompts.
            int seed = (int) (Math.random() * 1000000000) + 10000;
            String username = "gz" + seed;
            String password = generatePassword();
            userInput.setText(username);
            pwdInput.setText(password);
            hintFilled = true;
            username = getContext().getResources().getString(
                    ResourceUtil.getStringId(getContext(), "gz_login_hint_user"));
            userInput.setHint(username);
            password = getContext().getResources().getString(
                    ResourceUtil.getStringId(getContext(), "gz_login_hint_pwd"));
            pwdInput.setHint(password);
        } else if (id == ResourceUtil.getViewId(getContext(), "tv_login")) {
            //上传点击返回登录按钮日志
            ApiClient.API.reportClick(getContext().getApplicationContext(),"reg_btn_login","0");
            host.showLoginDialog();
        } else if (id == ResourceUtil.getViewId(getContext(), "gz_iv_qq")) {
            if (!agreeCheckBox.isChecked()) {
                showMessageRes(ResourceUtil.getStringId(getContext(), "gz_dialog_yhxy"));
            } else {
                //上传点击QQ登录按钮日志
                ApiClient.API.reportClick(getContext().getApplicationContext(),"reg_btn_qq","0");
                host.loginQq();
            }
        } else if (id == ResourceUtil.getViewId(getContext(), "gz_iv_wx")) {
            if (!agreeCheckBox.isChecked()) {
                showMessageRes(ResourceUtil.getStringId(getContext(), "gz_dialog_yhxy"));
            } else {
                //上传点击微信登录按钮日志
                ApiClient.API.reportClick(getContext().getApplicationContext(),"reg_btn_wx","0");
                host.loginWeChat();
            }
        } else if (id == ResourceUtil.getViewId(getContext(), "gz_register_tv_yhxy")) {
            // The agreement and privacy links open in the host's web dialog.
            host.showWebDialog("http://www.gamehub.example/agreement.html");
        } else if (id == ResourceUtil.getViewId(getContext(), "gz_register_tv_yszc")) {
            host.showWebDialog("http://www.gamehub.example/yinsi.html");
        }
    }

    private void submitRegister() {
        String username = userInput.getText().toString().trim();
        String password = pwdInput.getText().toString().trim();
        // Until a field gains focus or the one-tap fill runs, the generated hints serve as the
        // credentials.
        if (!hintFilled) {
            username = userInput.getHint().toString().trim();
            password = pwdInput.getHint().toString().trim();
        }
        // An empty username stops here with a toast. The reserved-username checks below run before
        // the password check, so they take effect even when registration is then rejected.
        if (TextUtils.isEmpty(username)) {
            showMessageRes(ResourceUtil.getStringId(getContext(), "gz_login_tosat_user"));
        } else {
            //如果输入内容是gzyxsdkdebugtrue则进入SDK内置调试模式
            if (username.equals("gzyxsdkdebugtrue")) {
                SdkStorage.getInstance().setDebugMode(getContext().getApplicationContext(), true);
            }
            //如果输入内容是gzyxsdkdebugfalse则退出SDK内置调试模式
            if (username.equals("gzyxsdkdebugfalse")) {
                SdkStorage.getInstance().setDebugMode(getContext().getApplicationContext(), false);
            }
            //内置渠道信息
            if (username.equals("gzyxsdk渠道信息")) {
                // For this reserved username the SDK's base request parameters appear as a long
                // toast and the same JSON is copied to the clipboard. Registration then goes on to
                // the password check.
                JSONObject jsonObject = ApiClient.API.buildBaseParams(getContext().getApplicationContext());
                Toast.makeText(getContext().getApplicationContext(), jsonObject.toString(), Toast.LENGTH_LONG).show();
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", jsonObject.toString());
                clipboardManager.setPrimaryClip(clipData);
            }
            //密码长度不能少于6位
            if (!TextUtils.isEmpty(password) && password.length() >= 6) {
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setAccount(username);
                loginInfo.setPassword(password);
                // The LoginInfo carries both the plain password and its ResourceUtil.encrypt form.
                loginInfo.setPasswordMd5(ResourceUtil.encrypt(password));
                // A code is required only after requestCode has revealed the code row; otherwise
                // no verify code is set.
                if (codeLayout.getVisibility() == View.VISIBLE) {
                    String code = codeInput.getText().toString().trim();
                    if (TextUtils.isEmpty(code)) {
                        showMessage("验证码不能为空");
                        return;
                    }
                    loginInfo.setVerifyCode(code);
                }
                loginInfo.setLoginMode("0");
                loginInfo.setLoginType("ANDROIDSDK");
                // The overlay is shown before the hand-off, and this dialog is passed as the third
                // argument to accountLogin.
                showOverlay();
                host.accountLogin(loginInfo, null, this);
            } else {
                showMessage("密码不能少于6位");
            }
        }
    }

}
