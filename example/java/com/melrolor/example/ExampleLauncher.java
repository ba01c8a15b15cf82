package com.melrolor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.backend.StandInServer;
import com.melrolor.sdk.api.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs GameActivity under Robolectric against the stand-in backend: prints the dialog that the
 * SDK shows, then registers the account it offers and prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start("game-sign-key");
        try {
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            settle(1000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("[sdk] dialog shown: " + dialog.getClass().getSimpleName());
            print(dialog.getWindow().getDecorView(), "  ");

            ((CheckBox) find(dialog, "gz_register_cb_ty")).setChecked(true);
            find(dialog, "gz_btn_login").performClick();
            settle(3000);
            System.out.println("[sdk] dialog still showing: " + dialog.isShowing());
            game.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static View find(Dialog dialog, String name) {
        return dialog.findViewById(ResourceUtil.getViewId(dialog.getContext(), name));
    }

    // Lets network answers arrive and runs the main looper meanwhile
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "[" + edit.getText() + "] hint: " + edit.getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
