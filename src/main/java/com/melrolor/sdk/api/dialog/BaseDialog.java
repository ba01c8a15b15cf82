/*
 * Base for the SDK's dialogs: subclasses supply a layout id, wire their views in initViews and
 * react in onDialogShown, while this class adds a touch-blocking overlay with an animated logo and
 * a message bar that drops in from the top. onCreate inflates the layout and makes the dialog
 * non-cancelable before calling initViews, so a subclass may turn cancelling back on there. show
 * proceeds only while the hosting activity is alive. Both dismiss and back press remove the
 * overlay first, so its repeating animation does not outlive the dialog.
 */
package com.melrolor.sdk.api.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.util.DensityUtil;
import com.melrolor.sdk.api.util.ResourceUtil;

public abstract class BaseDialog extends Dialog implements DialogInterface.OnDismissListener {

    /**
     * Overlay currently attached to the decor view, or null when none; together with overlayShown
     * it keeps showOverlay from adding a second one.
     */
    private FrameLayout overlay;
    private boolean overlayShown;
    /**
     * Running logo animation; its bounce part repeats forever, so it is held here to be cancelled
     * in hideOverlay.
     */
    private AnimatorSet logoAnimator;

    public BaseDialog(Context context) {
        // The translucent style is looked up by name at runtime through ResourceUtil rather than
        // through a generated resource constant.
        super(context, ResourceUtil.getStyleId(context, "gz_dialog_windowbackground_translucent"));
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void onDialogShown();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero layout id skips setContentView, so a subclass returning 0 gets no content view
        // from here.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        // Non-cancelable by default; because this runs before initViews, a subclass that calls
        // setCancelable(true) there wins.
        setCancelable(false);
        this.setOnDismissListener(this);
        initViews();
    }

    public void showOverlay() {
        // Without a window there is no decor view to attach to, so nothing happens; overlayShown
        // makes repeated calls no-ops until hideOverlay resets it.
        if (getWindow() == null) return;
        if (overlayShown) return;
        overlayShown = true;
        overlay = new FrameLayout(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Consuming every touch event blocks input to the dialog's own views while the
                // overlay is up.
                return true;
            }
        };
        overlay.setLayoutParams(
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        );
        ImageView logoIv = new ImageView(getContext());
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.CENTER;
        logoIv.setLayoutParams(logoParams);
        logoIv.setScaleType(ImageView.ScaleType.CENTER);
        logoIv.setImageResource(ResourceUtil.getDrawableId(getContext(), "gz_ic_gzyx_logo"));

        overlay.addView(logoIv);
        // The overlay is added last to the decor view, so it draws over the dialog content.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.addView(overlay);
        this.playLogoAnimation(logoIv);
    }

    public void hideOverlay() {
        if (getWindow() == null) return;
        if (overlay != null) {
            // Removal errors are only printed; the fields are reset regardless, so showOverlay can
            // run again afterwards.
            try {
                overlay.removeAllViews();
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                decorView.removeView(overlay);
            } catch (Exception e) {
                e.printStackTrace();
            }
            overlay = null;
            overlayShown = false;
        }
        // Cancelling the set stops the endlessly repeating bounce on the removed logo view.
        if (logoAnimator != null) {
            logoAnimator.cancel();
            logoAnimator = null;
        }
    }

    /**
     * 显示logo的缩放淡入及弹跳动画
     */
    private void playLogoAnimation(ImageView logoIv) {
        ObjectAnimator oaScaleX = ObjectAnimator.ofFloat(logoIv, "scaleX", 0, 1);
        oaScaleX.setDuration(400);
        ObjectAnimator oaScaleY = ObjectAnimator.ofFloat(logoIv, "scaleY", 0, 1);
        oaScaleY.setDuration(400);
        ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(logoIv, "alpha", 0, 1);
        oaAlpha.setDuration(400);
        // translationY from -100 to 0 with a BounceInterpolator and repeat count -1 (infinite)
        // replays the drop every 1000 ms until the set is cancelled.
        ObjectAnimator translatAnimator = ObjectAnimator.ofFloat(logoIv, "translationY", -100, 0);
        translatAnimator.setInterpolator(new BounceInterpolator());
        translatAnimator.setRepeatCount(-1);
        translatAnimator.setRepeatMode(ValueAnimator.RESTART);
        translatAnimator.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        // The three 400 ms animators run together, and the bounce starts only after they finish.
        animatorSet.play(oaScaleX).with(oaScaleY).with(oaAlpha).before(translatAnimator);//同时执行
        animatorSet.start();
        logoAnimator = animatorSet;
    }

    public void showMessageRes(int resId) {
        String message = this.getContext().getResources().getString(resId);
        this.showMessage(message);
    }

    public void showMessage(final String message) {
        // Null or empty messages are ignored; without a window the message falls back to a long
        // Toast on the application context.
        if (TextUtils.isEmpty(message)) return;
        if (this.getWindow() == null) {
            Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return;
        }
        // 设置控件大小
        final int height = (int) DensityUtil.dipToFloatPx(getContext().getResources(), 44);
        // height (44 dp in pixels) sizes the bar and is also the slide distance, so the bar starts
        // and ends just out of view above the top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        // 创建一个显示消息的TextView组件
        final TextView tv = new TextView(getContext());
        tv.setLayoutParams(params);
        tv.setTextColor(getContext().getResources().getColor(android.R.color.white));
        tv.setBackgroundColor(getContext().getResources().getColor(ResourceUtil.getColorId(getContext(), "gz_color_fea802")));
        tv.setGravity(Gravity.CENTER);
        tv.setText(message);
        final FrameLayout decorView = (FrameLayout) this.getWindow().getDecorView();
        // Added to the decor view, the bar lies over the dialog content; each call adds its own
        // bar, so overlapping messages cover one another.
        decorView.addView(tv);
        // 上面弹出消息，停留一会，然后收起
        TranslateAnimation showAnimation = new TranslateAnimation(0, 0, -height, 0);
        showAnimation.setDuration(300);
        // setFillAfter keeps the bar at its resting place once the 300 ms slide-in ends.
        showAnimation.setFillAfter(true);
        tv.startAnimation(showAnimation);
        // 2.5s后收回去
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 2500 ms the bar slides back up over 300 ms, and only when that animation
                // ends is it removed from the decor view.
                TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, 0, -height);
                hideAnimation.setDuration(300);
                hideAnimation.setFillAfter(true);
                hideAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        decorView.removeView(tv);
                    }
                });
                tv.startAnimation(hideAnimation);
            }
        }, 2500);
    }

    @Override
    public void show() {
        // The dialog shows only when the context resolves to an activity that is not destroyed;
        // otherwise show does nothing and onDialogShown is not called.
        Activity activity = ResourceUtil.getActivity(getContext());
        if (null != activity && !ResourceUtil.isActivityDestroyed(activity)) {
            super.show();
            this.onDialogShown();
        }
    }

    @Override
    public void dismiss() {
        // Keyboard and overlay are cleared before super.dismiss, while the window and current
        // focus still exist.
        ResourceUtil.hideKeyboard(getContext(), getCurrentFocus());
        hideOverlay();
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The overlay is cleared first; the base handling then cancels the dialog only if it is
        // cancelable.
        this.hideOverlay();
        super.onBackPressed();
    }
}
