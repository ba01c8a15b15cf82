/*
 * Exercises the register, login and reset-password dialogs of a first start. openRegister calls
 * onInit on a fresh SDK and takes the RegisterDialog it shows; tests then fill fields with type,
 * tick the agreement through submit and click buttons by their view id names. Results are read
 * from the server's recorded requests and stored passwords, the recorded callback's user, toasts,
 * and messages found in the dialog's view tree. Server answers come on other threads, so waitFor
 * runs the main looper until they land, while checks that fail before anything is sent are
 * asserted right after the click.
 */
package com.melrolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolor.sdk.api.dialog.LoginDialog;
import com.melrolor.sdk.api.dialog.RegisterDialog;
import com.melrolor.sdk.api.dialog.ResetPasswordDialog;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.network.SdkStorage;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends SdkTestBase {

    private Dialog openRegister() {
        // With no stored login, onInit shows the register dialog; the assertion fails if any other
        // dialog comes up.
        newSdk().onInit();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RegisterDialog);
        return dialog;
    }

    private void submit(Dialog dialog) {
        ((CheckBox) view(dialog, "gz_register_cb_ty")).setChecked(true);
        view(dialog, "gz_btn_login").performClick();
    }

    @Test
    public void untouchedFieldsRegisterTheGeneratedAccountAndSaveItsScreenshot() {
        Dialog dialog = openRegister();
        // The hints hold a generated name and password, which are what untouched fields submit.
        String name = ((TextView) view(dialog, "et_user")).getHint().toString();
        String password = ((TextView) view(dialog, "et_pwd")).getHint().toString();
        // The name is gz followed by digits, and the password is Gz followed by eight letters or
        // digits.
        assertTrue(name.matches("gz\\d+") && password.matches("Gz[A-Za-z0-9]{8}"));

        submit(dialog);

        waitFor("registration", () -> callback.user != null);
        assertEquals(password, server.password(name));
        // Registration goes to the login endpoint with is_login set to 0.
        assertEquals("0", server.last("/AccountLogin/login").get("is_login"));
        assertEquals(server.userId(name), callback.user.getUserId());
        assertTrue(callback.user.isNewUser());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("账号密码截图已保存到相册"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneTapFillsAFreshAccountAndTypedCredentialsAreRegistered() {
        Dialog dialog = openRegister();
        String hint = ((TextView) view(dialog, "et_user")).getHint().toString();
        // tv_register fills a new name that differs from the hint and turns the hint back into the
        // plain account prompt.
        view(dialog, "tv_register").performClick();
        String filled = ((TextView) view(dialog, "et_user")).getText().toString();
        assertTrue(filled.matches("gz\\d+") && !filled.equals(hint));
        assertTrue(((TextView) view(dialog, "et_pwd")).getText().toString().matches("Gz[A-Za-z0-9]{8}"));
        assertEquals("请输入账号或手机号", ((TextView) view(dialog, "et_user")).getHint().toString());

        // Typed values replace the filled ones, so the filled name is never registered.
        type(dialog, "et_user", "player01");
        type(dialog, "et_pwd", "secret99");
        submit(dialog);

        waitFor("registration", () -> callback.user != null);
        assertEquals("secret99", server.password("player01"));
        assertNull(server.userId(filled));
    }

    @Test
    public void uncheckedAgreementShortPasswordAndEmptyNameSendNothing() {
        Dialog dialog = openRegister();
        type(dialog, "et_user", "player02");
        assertEquals("请输入密码", ((TextView) view(dialog, "et_pwd")).getHint().toString());
        type(dialog, "et_pwd", "secret99");
        // Without the tick, the agreement message shows; every later failed check shows its own
        // message, and nothing is sent.
        view(dialog, "gz_btn_login").performClick();
        assertTrue(shows(dialog, "请先阅读并勾选同意《用户协议》和《隐私政策》"));

        // Five characters fail the six-character minimum.
        type(dialog, "et_pwd", "12345");
        submit(dialog);
        assertTrue(shows(dialog, "密码不能少于6位"));

        // A single space counts as an empty name, so the name is trimmed before the check.
        type(dialog, "et_user", " ");
        submit(dialog);
        assertTrue(shows(dialog, "账号不能为空"));
        assertTrue(server.requests("/AccountLogin/login").isEmpty());
    }

    @Test
    public void phoneNumberRegistrationAsksForTheSmsCodeFirst() {
        String phone = "13800138000";
        Dialog dialog = openRegister();
        type(dialog, "et_user", phone);
        type(dialog, "et_pwd", "secret99");
        // A phone-number name first requests an SMS code and shows the fl_yzm row instead of
        // registering.
        submit(dialog);

        waitFor("code request", () -> server.lastCode(phone) != null);
        assertEquals(View.VISIBLE, view(dialog, "fl_yzm").getVisibility());
        assertNull(server.userId(phone));
        // Submitting while the code field is still empty is refused with its own message.
        submit(dialog);
        assertTrue(shows(dialog, "验证码不能为空"));

        ((TextView) view(dialog, "et_yzm")).setText(server.lastCode(phone));
        submit(dialog);

        waitFor("registration", () -> callback.user != null);
        assertEquals(server.userId(phone), callback.user.getUserId());
        assertTrue(callback.user.isNewUser());
        assertEquals("secret99", server.password(phone));
    }

    @Test
    public void smsButtonSendsTheCodeAndCountsDown() {
        Dialog dialog = openRegister();
        TextView button = view(dialog, "tv_hqyzm");
        // With no number entered, the button shows a message and stays enabled.
        button.performClick();
        assertTrue(shows(dialog, "请输入手机号"));
        assertTrue(button.isEnabled());

        type(dialog, "et_user", "13800138001");
        button.performClick();
        waitFor("code", () -> server.lastCode("13800138001") != null);
        assertEquals("13800138001", server.last("/Sms/smsSend").get("user_name"));
        // After one second the label reads 59s or 58s, depending on how the tick lines up, and the
        // button stays disabled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(button.getText().toString().matches("5[89]s"));
        assertFalse(button.isEnabled());
        // Sixty more seconds end the countdown, restoring the button with the retry label.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("重新获取", button.getText().toString());
        assertTrue(button.isEnabled());

        // the server refuses a number that is no phone number: the countdown ends at once
        type(dialog, "et_user", "12345");
        button.performClick();
        assertFalse(button.isEnabled());
        // The refusal re-enables the button without waiting out the countdown.
        waitFor("refusal", () -> button.isEnabled());
        assertEquals("重新获取", button.getText().toString());
        // The refused number still reached the server, giving two send requests in all.
        assertEquals(2, server.requests("/Sms/smsSend").size());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeAndLogsIn() {
        String phone = "13900139000";
        String userId = server.addAccount(phone, "oldpass1");
        Dialog dialog = openRegister();
        // tv_login leads to the login dialog and tv_zhaohui from there to the reset dialog.
        view(dialog, "tv_login").performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        view(login, "tv_zhaohui").performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        assertTrue(reset instanceof ResetPasswordDialog);

        type(reset, "et_user", phone);
        view(reset, "tv_hqyzm").performClick();
        waitFor("code", () -> server.lastCode(phone) != null);
        type(reset, "et_pwd", "newpass1");
        type(reset, "et_yzm", server.lastCode(phone));
        // After the reset the SDK logs in with the new password and stores it as the saved login.
        view(reset, "gz_btn_login").performClick();

        waitFor("login", () -> callback.user != null);
        assertEquals("newpass1", server.password(phone));
        assertEquals(userId, callback.user.getUserId());
        assertEquals("newpass1", SdkStorage.getInstance().getLoginInfo(activity).getPassword());
        assertFalse(reset.isShowing());
    }

    @Test
    public void resetChecksEachFieldAndShowsTheServersRefusal() {
        String phone = "13900139001";
        server.addAccount(phone, "oldpass1");
        newSdk().showResetPasswordDialog();
        Dialog reset = ShadowDialog.getLatestDialog();
        // The checks run in order: phone, new password, password length, then code; nothing
        // reaches the server until all of them pass.
        view(reset, "tv_hqyzm").performClick();
        assertTrue(shows(reset, "手机号不能为空"));
        view(reset, "gz_btn_login").performClick();
        assertTrue(shows(reset, "手机号不能为空"));
        type(reset, "et_user", phone);
        view(reset, "gz_btn_login").performClick();
        assertTrue(shows(reset, "新密码不能为空"));
        type(reset, "et_pwd", "12345");
        view(reset, "gz_btn_login").performClick();
        assertTrue(shows(reset, "密码长度不能少于6位"));
        type(reset, "et_pwd", "newpass1");
        view(reset, "gz_btn_login").performClick();
        assertTrue(shows(reset, "验证码不能为空"));
        assertTrue(server.requests("/Sms/smsSend").isEmpty());
        assertTrue(server.requests("/Account/changePassword").isEmpty());

        // A wrong code does reach the server; the refusal shows in the dialog, the password stays
        // unchanged and no user is logged in.
        type(reset, "et_yzm", "000000");
        view(reset, "gz_btn_login").performClick();
        waitFor("refusal", () -> shows(reset, "验证码错误"));
        assertEquals("oldpass1", server.password(phone));
        assertNull(callback.user);
    }

    @Test
    public void debugAndChannelKeywordsInTheRegisterName() {
        // Storage is read through the application context.
        Context app = activity.getApplicationContext();
        Dialog dialog = openRegister();
        // A name with the debug keyword turns debug mode on without registering, even with the
        // one-character password "1"; a new SDK then picks it up in NetworkConfig.isDebug.
        type(dialog, "et_user", "gzyxsdkdebugtrue");
        type(dialog, "et_pwd", "1");
        submit(dialog);
        assertTrue(SdkStorage.getInstance().isDebugMode(app));
        newSdk();
        assertTrue(NetworkConfig.isDebug);

        type(dialog, "et_user", "gzyxsdkdebugfalse");
        submit(dialog);
        assertFalse(SdkStorage.getInstance().isDebugMode(app));
        newSdk();
        assertFalse(NetworkConfig.isDebug);

        // The channel keyword copies a JSON holding game_id and channel_id.
        type(dialog, "et_user", "gzyxsdk渠道信息");
        submit(dialog);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("\"game_id\":\"" + GAME_ID + "\""));
        assertTrue(copied.contains("\"channel_id\":\"" + CHANNEL_ID + "\""));
        // None of the keyword names reached the login endpoint.
        assertTrue(server.requests("/AccountLogin/login").isEmpty());
    }
}
