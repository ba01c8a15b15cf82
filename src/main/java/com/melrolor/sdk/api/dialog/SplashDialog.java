/*
 * Full-screen logo splash that blocks touches and the back key. It plays an entrance animation
 * followed by an endless bounce, then closes after an exit animation. Both dismiss and a 30-second
 * timer go through release. If the animation set is still running, release cancels it; the cancel
 * listener starts the exit animation, and only that animation's end calls Dialog.dismiss. If no
 * animation is running, release dismisses at once. Because the bounce repeats forever, the set
 * keeps running until it is cancelled.
 */
package com.melrolor.sdk.api.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.util.ResourceUtil;

public class SplashDialog extends Dialog {

    /**
     * Set to null on every closing path; no other method in this class reads it.
     */
    private DialogCallback callback;
    private AnimatorSet animatorSet;
    private CountDownTimer timer;

    public SplashDialog(Context context, DialogCallback callback) {
        super(context, ResourceUtil.getStyleId(context, "gz_dialog_window_translucent"));
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createLayout());
        // Together with the empty onBackPressed, this leaves release as the only way to close the
        // dialog.
        setCancelable(false);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * 动画运行时只取消动画，退出动画结束后才真正关闭对话框；动画已停止则直接关闭
     */
    @Override
    public void dismiss() {
        release();
    }

    @SuppressLint("AnimatorKeep")
    public FrameLayout createLayout() {
        // The timer runs for 30000 ms and ticks every 1000 ms. The ticks are ignored and only
        // onFinish acts. It starts when onCreate builds the layout, so it counts from the first
        // show.
        timer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                release();
            }
        };
        timer.start();
        FrameLayout windowLayout = new FrameLayout(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        @SuppressLint("DrawAllocation") FrameLayout.LayoutParams windowLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        windowLayout.setLayoutParams(windowLayoutParams);

        final ImageView loadView = new ImageView(getContext());
        @SuppressLint("DrawAllocation") FrameLayout.LayoutParams loadParams = new FrameLayout.LayoutParams(FrameLayout
                .LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loadParams.gravity = Gravity.CENTER;
        loadView.setLayoutParams(loadParams);
        loadView.setScaleType(ImageView.ScaleType.CENTER);
        loadView.setImageResource(ResourceUtil.getDrawableId(getContext(), "gz_ic_gzyx_logo"));
        windowLayout.addView(loadView);


        // Scale X, scale Y and alpha go from 0 to 1 together over 400 ms. After that, the bounce
        // starts.
        ObjectAnimator scaleXAnimaition = ObjectAnimator.ofFloat(loadView, "scaleX", 0.0f, 1.0f);
        scaleXAnimaition.setDuration(400);
        ObjectAnimator scaleYAnimaition = ObjectAnimator.ofFloat(loadView, "scaleY", 0.0f, 1.0f);
        scaleYAnimaition.setDuration(400);

        ObjectAnimator alphaAnimaition = ObjectAnimator.ofFloat(loadView, "alpha", 0.0f, 1.0f);
        alphaAnimaition.setDuration(400);
        // The logo drops from -100 px to 0 with a bounce every 1000 ms. A repeat count of -1 makes
        // it repeat indefinitely.
        ObjectAnimator upAndDown = ObjectAnimator.ofFloat(loadView, "translationY", -100, 0);
        upAndDown.setInterpolator(new BounceInterpolator());
        upAndDown.setRepeatCount(-1);
        upAndDown.setRepeatMode(ValueAnimator.RESTART);
        upAndDown.setDuration(1000);
        animatorSet = new AnimatorSet();
        animatorSet.play(scaleXAnimaition).with(scaleYAnimaition).with(alphaAnimaition).before(upAndDown);
        animatorSet.start();
        // The listener is added after start. It still hears the cancel, because cancel can only
        // come later from release.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // 取消后播放退出动画，结束时关闭对话框
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(loadView, "scaleX", 1.0f, 0.0f);
                // The exit animation reverses the entrance over 300 ms.
                scaleX.setDuration(300);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(loadView, "scaleY", 1.0f, 0.0f);
                scaleY.setDuration(300);

                ObjectAnimator alpha = ObjectAnimator.ofFloat(loadView, "alpha", 1.0f, 0.0f);
                alpha.setDuration(300);
                AnimatorSet exitAnimatorSet = new AnimatorSet();
                exitAnimatorSet.play(scaleX).with(scaleY).with(alpha);
                exitAnimatorSet.start();
                exitAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback = null;
                        // Calls Dialog.dismiss directly, because the overridden dismiss would call
                        // release again.
                        SplashDialog.super.dismiss();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return windowLayout;
    }

    public void release() {
        Logger.debug("隐藏loadView");
        // After a first release, animatorSet is null. A second call while the exit animation plays
        // therefore takes the else branch and dismisses at once.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        } else {
            callback = null;
            super.dismiss();
        }
        if (timer != null) {
            // Cancelling the timer stops it from calling release again after the dialog has
            // closed.
            timer.cancel();
        }
        animatorSet = null;
        timer = null;
    }
}
