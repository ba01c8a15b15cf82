package com.melrolor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melrolor.sdk.api.model.UserInfo;
import com.melrolor.sdk.client.api.SdkCallback;
import com.melrolor.sdk.impl.SdkImpl;

/**
 * The shortest game: creates the SDK, prints every result it gets, forwards the lifecycle and
 * starts the login.
 */
public class GameActivity extends Activity {
    private SdkImpl sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = new SdkImpl(this, new SdkCallback() {
            @Override
            public void onResult(int code, String message) {
                System.out.println("[game] onResult " + code + " " + message);
            }

            @Override
            public void onSuccess(int action) {
                System.out.println("[game] onSuccess " + action);
            }

            @Override
            public void onSuccessWithInfo(int action, UserInfo userInfo) {
                System.out.println("[game] onSuccessWithInfo " + action + " user_id=" + userInfo.getUserId()
                        + " new=" + userInfo.isNewUser());
            }

            @Override
            public void onSuccessMessage(int action, String message) {
                System.out.println("[game] onSuccessMessage " + action + " " + message);
            }

            @Override
            public void onFailure(int action) {
                System.out.println("[game] onFailure " + action);
            }

            @Override
            public void onFailureMessage(int action, String message) {
                System.out.println("[game] onFailureMessage " + action + " " + message);
            }

            @Override
            public void onError(int action, String message) {
                System.out.println("[game] onError " + action + " " + message);
            }
        }, "1001", "42", "game-sign-key");
        sdk.onInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdk.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        sdk.onDestroy();
        super.onDestroy();
    }
}
